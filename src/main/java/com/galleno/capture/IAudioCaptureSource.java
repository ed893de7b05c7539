/*
 * Audio capture settings as getter and setter pairs over IMediaSource: bitrate, channel count,
 * codec, capture device id and sample rate.
 */
package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.media.IMediaSource;

public interface IAudioCaptureSource extends IMediaSource {

	public int bitrate();
	public void bitrate(int value);
	public int channels();
	public void channels(int value);
	public Codec_t codec();
	public void codec(Codec_t value);
	public int deviceId();
	public void deviceId(int value);
	public int sampleRate();
	public void sampleRate(int value);

}
