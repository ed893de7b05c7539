/*
 * Exposes the image processor through a flat API, forwarding each method to one RsImageProcessor2.
 * setSource first packs its scalar arguments into a capture-mode object and an
 * additional-parameters object. Finalization closes the processor.
 */
package com.galleno.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public class RsImageProcessor2Wrapper {
	private RsImageProcessor2 processor;

	
	public RsImageProcessor2Wrapper(Context context) {
		processor = new RsImageProcessor2(context);
	}
	
    /**
     * Closing on finalization releases a processor that was left open when the wrapper is
     * finalized.
     */
    @Override
    protected void finalize()
    {
    	close();
    }
    
    public void close() {
    	processor.close();
    }
    
    
	public int outputHeight() {
		return processor.outputHeight();
	}

	public void outputHeight(int value) {
		processor.outputHeight(value);
	}

	public int outputPixelFormat() {
		return processor.outputPixelFormat();
	}

	public void outputPixelFormat(int value) {
		processor.outputPixelFormat(value);
	}

	public int outputWidth() {
		return processor.outputWidth();
	}

	public void outputWidth(int value) {
		processor.outputWidth(value);
	}

	public void removeSource(String sourceId) {
		processor.removeSource(sourceId);
	}

	public void renderFrame(ByteBuffer buffer) {
		processor.renderFrame(buffer);
	}

	public void setInputFrame(String sourceId, Bitmap bitmap) {
		processor.setInputFrame(sourceId, bitmap);
		
	}

	public void setInputFrame(String sourceId, ByteBuffer buffer) {
		processor.setInputFrame(sourceId, buffer);
	}

	public void setPreviewTexture(SurfaceTexture texture) {
		processor.setPreviewTexture(texture);
	}

	/**
	 * Only width, height and pixel format fill the capture mode. sourceId becomes the source name,
	 * which the processor combines with kind to form its key.
	 */
	public void setSource(VideoSourceKind kind, String sourceId, int width, int height,
			int pixelFormat, int zOrder, int rotation, Rect location,
			Rect crop, float brightness, float contrast, int blurSize) {
		
		VideoCaptureMode captureMode = new VideoCaptureMode();
		captureMode.width = width;
		captureMode.height = height;
		captureMode.pixelFormat = pixelFormat;
		
		VideoSourceAdditionalParameters additionalParameters = new VideoSourceAdditionalParameters();
		additionalParameters.zOrder(zOrder);
		additionalParameters.rotation(rotation);
		additionalParameters.location(location);
		additionalParameters.crop(crop);
		additionalParameters.brightness(brightness);
		additionalParameters.contrast(contrast);
		additionalParameters.blurSize(blurSize);
		
		processor.setSource(kind, sourceId, captureMode, additionalParameters);
	}

	public void start() {
		processor.start();		
	}

}
