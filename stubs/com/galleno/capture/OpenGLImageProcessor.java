/*
 * Stand-in for the OpenGL image processor. VideoCaptureSource names it, but its imageProcessingType
 * is private and only ever Simple or RenderScript, so no caller reaches it. It does nothing.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Implements IImageProcessor without behaviour: setters, start, close, updateScreen,
 * updateOverlayImage and both processCameraFrame overloads ignore their arguments, so output
 * buffers stay unwritten, while getters return fixed 0, false or null; after cameraWidth(640),
 * cameraWidth() still gives 0.
 */
public class OpenGLImageProcessor implements IImageProcessor {

	@Override
	public int cameraBlurSize() { return 0; }

	@Override
	public void cameraBlurSize(int value) { }

	@Override
	public float cameraBrightness() { return 0; }

	@Override
	public void cameraBrightness(float value) { }

	@Override
	public float cameraContrast() { return 0; }

	@Override
	public void cameraContrast(float value) { }

	@Override
	public int cameraHeight() { return 0; }

	@Override
	public void cameraHeight(int value) { }

	@Override
	public Rect cameraLocation() { return null; }

	@Override
	public void cameraLocation(Rect value) { }

	@Override
	public int cameraPixelFormat() { return 0; }

	@Override
	public void cameraPixelFormat(int value) { }

	@Override
	public int cameraRotation() { return 0; }

	@Override
	public void cameraRotation(int value) { }

	@Override
	public int cameraWidth() { return 0; }

	@Override
	public void cameraWidth(int value) { }

	@Override
	public int cameraZOrder() { return 0; }

	@Override
	public void cameraZOrder(int value) { }

	@Override
	public void close() { }

	@Override
	public boolean haveOverlayImage() { return false; }

	@Override
	public boolean isCameraEnabled() { return false; }

	@Override
	public boolean isScreenEnabled() { return false; }

	@Override
	public boolean isStarted() { return false; }

	@Override
	public int outputHeight() { return 0; }

	@Override
	public void outputHeight(int value) { }

	@Override
	public int outputPixelFormat() { return 0; }

	@Override
	public void outputPixelFormat(int value) { }

	@Override
	public int outputWidth() { return 0; }

	@Override
	public void outputWidth(int value) { }

	@Override
	public int overlayImageZOrder() { return 0; }

	@Override
	public void overlayImageZOrder(int value) { }

	@Override
	public void processCameraFrame(ByteBuffer in, ByteBuffer out) { }

	@Override
	public void processCameraFrame(byte[] in, byte[] out, int srcPos, int outputFrameSize) { }

	@Override
	public int screenHeight() { return 0; }

	@Override
	public void screenHeight(int value) { }

	@Override
	public Rect screenLocation() { return null; }

	@Override
	public void screenLocation(Rect value) { }

	@Override
	public int screenWidth() { return 0; }

	@Override
	public void screenWidth(int value) { }

	@Override
	public int screenZOrder() { return 0; }

	@Override
	public void screenZOrder(int value) { }

	@Override
	public void setCameraEnabled(boolean value) { }

	@Override
	public void setHaveOverlayImage(boolean haveImage) { }

	@Override
	public void setScreenEnabled(boolean value) { }

	@Override
	public void start() { }

	@Override
	public void updateOverlayImage(Bitmap bitmap) { }

	@Override
	public void updateScreen(ByteBuffer src, int srcStride) { }

}
