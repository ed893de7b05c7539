/*
 * Settings of a video capture source over IMediaSource, each a getter and setter pair. They cover
 * the encoder settings (codec, bitrate, profile, level, keyframe interval, frame rate and output
 * size) and the camera and screen layers with their locations, rotation and z order. They also
 * cover image adjustments, overlay images and texts, and a preview SurfaceView. takeSnapshot is
 * the one action.
 */
package com.galleno.capture;

import android.graphics.Rect;
import android.view.SurfaceView;

import com.galleno.common.Codec_t;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

public interface IVideoCaptureSource extends IMediaSource {

	public int bitrate();
	public void bitrate(int value);
	public int blurSize();
	public void blurSize(int value);
	public float brightness();
	public void brightness(float value);
	public int cameraId();
	public void cameraId(int value);
	public Rect cameraLocation();
	public void cameraLocation(Rect value);
	public int cameraRotation();
	public void cameraRotation(int value);
	public int cameraZOrder();
	public void cameraZOrder(int value);
	public int captureHeight();
	public void captureHeight(int value);
	public int captureWidth();
	public void captureWidth(int value);
	public Codec_t codec();
	public void codec(Codec_t value);
	public float contrast();
	public void contrast(float value);
	/**
	 * The frame rate is a Rational, so a non-integer rate such as 30000/1001 can be given.
	 */
	public Rational framerate();
	public void framerate(Rational value);
	public int height();
	public void height(int value);
	/**
	 * The camera and screen layers are switched on and off with these pairs and placed with
	 * cameraLocation and screenLocation.
	 */
	public boolean isCameraEnabled();
	public void isCameraEnabled(boolean value);
	public boolean isScreenEnabled();
	public void isScreenEnabled(boolean value);
	public int keyframeInterval();
	public void keyframeInterval(int value);
	public int level();
	public void level(int value);
	/**
	 * Overlay images and texts are whole lists, each list with one z order of its own.
	 */
	public List<OverlayImage> overlayImages();
	public void overlayImages(List<OverlayImage> value);
	public int overlayImagesZOrder();
	public void overlayImagesZOrder(int value);
	public List<OverlayText> overlayTexts();
	public void overlayTexts(List<OverlayText> value);
	public int overlayTextsZOrder();
	public void overlayTextsZOrder(int value);
	public SurfaceView previewControl();
	public void previewControl(SurfaceView value);
	public int profile();
	public void profile(int value);
	public Rect screenLocation();
	public void screenLocation(Rect value);
	public int screenZOrder();
	public void screenZOrder(int value);
	/**
	 * Gives a Callable rather than a stream; the OutputStream comes when it is called.
	 */
	public Callable<OutputStream> takeSnapshot();
	public int width();
	public void width(int value);

}
