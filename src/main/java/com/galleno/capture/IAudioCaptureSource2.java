/*
 * Declares the audio capture source contract on top of IMediaSource: getter and setter pairs for
 * codec, bitrate, sample rate and channel count, plus source setup, mode and removal keyed by
 * source kind and a parameter string.
 */
package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.media.IMediaSource;

public interface IAudioCaptureSource2 extends IMediaSource {

	public Codec_t codec();
	public void codec(Codec_t codec);
	public int bitrate();
	public void bitrate(int bitrate);
	public int sampleRate();
	public void sampleRate(int sampleRate);
	public int channels();
	public void channels(int channels);
	
	public void setSource(AudioSourceKind sourceKind, String sourceParams, AudioSourceAdditionalParameters options);
	public void setCaptureMode(AudioSourceKind sourceKind, String sourceParams, AudioCaptureMode mode);
	public void removeSource(AudioSourceKind sourceKind, String sourceParams);
	
}
