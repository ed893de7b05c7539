/*
 * Settings and calls for a processor that combines a camera layer, a screen layer and an overlay
 * image into one output frame. Each layer has its own size, location and z order. The camera layer
 * also has blur, brightness, contrast, rotation and pixel format, and the output has its own size
 * and pixel format. Frames come in through processCameraFrame, updateScreen and
 * updateOverlayImage, between start and close.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface IImageProcessor {

	public int cameraBlurSize();
	public void cameraBlurSize(int value);
	public float cameraBrightness();
	public void cameraBrightness(float value);
	public float cameraContrast();
	public void cameraContrast(float value);
	public int cameraHeight();
	public void cameraHeight(int value);
	public Rect cameraLocation();
	public void cameraLocation(Rect value);
	public int cameraPixelFormat();
	public void cameraPixelFormat(int value);
	public int cameraRotation();
	public void cameraRotation(int value);
	public int cameraWidth();
	public void cameraWidth(int value);
	public int cameraZOrder();
	public void cameraZOrder(int value);
	public void close();
	public boolean haveOverlayImage();
	public boolean isCameraEnabled();
	public boolean isScreenEnabled();
	public boolean isStarted();
	public int outputHeight();
	public void outputHeight(int value);
	public int outputPixelFormat();
	public void outputPixelFormat(int value);
	public int outputWidth();
	public void outputWidth(int value);
	public int overlayImageZOrder();
	public void overlayImageZOrder(int value);
	/**
	 * Two forms of one call: whole buffers, or arrays with a start offset into the input and the
	 * output frame's size.
	 */
	public void processCameraFrame(ByteBuffer in, ByteBuffer out);
	public void processCameraFrame(byte[] in, byte[] out, int srcPos, int outputFrameSize);
	public int screenHeight();
	public void screenHeight(int value);
	public Rect screenLocation();
	public void screenLocation(Rect value);
	public int screenWidth();
	public void screenWidth(int value);
	public int screenZOrder();
	public void screenZOrder(int value);
	public void setCameraEnabled(boolean value);
	public void setHaveOverlayImage(boolean haveImage);
	public void setScreenEnabled(boolean value);
	public void start();
	public void updateOverlayImage(Bitmap bitmap);
	/**
	 * The stride gives the bytes per row of src, so rows may carry padding past the visible width.
	 */
	public void updateScreen(ByteBuffer src, int srcStride);

}
