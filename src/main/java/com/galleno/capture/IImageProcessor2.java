/*
 * Declares an image processor contract: output pixel format and size as getter and setter pairs, a
 * preview texture, named sources fed frames as packet buffers, bitmaps or byte buffers, start and
 * close, and rendering a frame into a ByteBuffer.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.galleno.common.PacketBuffer;

import java.nio.ByteBuffer;

public interface IImageProcessor2 {

	public int outputPixelFormat();
	public void outputPixelFormat(int pixelFmt);
	public int outputWidth();
	public void outputWidth(int width);
	public int outputHeight();
	public void outputHeight(int height);
	
	public void setPreviewTexture(SurfaceTexture texture);
	
	public void setSource(VideoSourceKind sourceKind, String sourceName, VideoCaptureMode captureMode, VideoSourceAdditionalParameters options);
	public void setInputFrame(String sourceName, PacketBuffer buff);
	public void setInputFrame(String sourceName, Bitmap bmp);
	public void setInputFrame(String sourceName, ByteBuffer buff);
	public void removeSource(String sourceName);
	
	public void start();
	public void close();
	public void renderFrame(ByteBuffer buff);
	
}
