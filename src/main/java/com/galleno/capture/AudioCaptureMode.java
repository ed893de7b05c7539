package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.common.SampleFormat_t;
import com.galleno.media.IMediaSource;

/*
 * Format of one audio source; 0 means not set.
 */
public class AudioCaptureMode {
    public int sampleRate;
    public int channels;
    public Codec_t codec = Codec_t.Uncompressed;
    public SampleFormat_t sampleFormat = SampleFormat_t.None;
    public IMediaSource mediaSource;
}
