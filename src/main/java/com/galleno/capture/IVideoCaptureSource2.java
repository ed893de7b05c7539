/*
 * Declares the video capture source contract on top of IMediaSource: getter and setter pairs for
 * codec, bitrate, dimensions, level, profile, frame rate, preview control and keyframe interval,
 * with sources configured per kind.
 */
package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;

public interface IVideoCaptureSource2 extends IMediaSource {

	public Codec_t codec();
	public void codec(Codec_t codec);
	public int bitrate();
	public void bitrate(int bitrate);
	public int width();
	public void width(int width);
	public int height();
	public void height(int height);
	public int level();
	public void level(int levelIdc);
	public int profile();
	public void profile(int profileIdc);
	public Rational framerate();
	public void framerate(Rational framerate);
	public Object previewControl();
	public void previewControl(Object control);
	public int keyframeInterval();
	public void keyframeInterval(int interval);
	
	/**
	 * A source is named by kind plus parameter string, the same pair taken by setCaptureMode and
	 * removeSource.
	 */
	public void setSource(VideoSourceKind sourceKind, String sourceParams, VideoSourceAdditionalParameters options);
	public void setCaptureMode(VideoSourceKind sourceKind, String sourceParams, VideoCaptureMode captureMode);
	public void removeSource(VideoSourceKind sourceKind, String sourceParams);
	
}
