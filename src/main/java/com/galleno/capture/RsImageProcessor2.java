/*
 * Composites several video sources into one YUV frame using RenderScript. setSource registers or
 * updates a source and builds its chain of stages: YUV-to-RGBA conversion, crop, resize, rotate
 * and blur. It keeps sources ordered by zOrder, and indexByKey maps each key to its list position.
 * start allocates the mix target, the per-slot parameter buffers and the RGB-to-YUV stages from
 * the output width, height and pixel format, so those must be set first. setInputFrame fills a
 * source's input allocation; renderFrame then runs every chain, mixes the results, may push the
 * mix to a preview surface, and copies the YUV bytes into the caller's buffer.
 */
package com.galleno.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import com.galleno.common.PacketBuffer;
import com.galleno.common.ScriptC_convertToYUV;
import com.galleno.common.ScriptC_crop;
import com.galleno.common.ScriptC_mixBitmapsEx;
import com.galleno.common.ScriptC_rotate;
import com.galleno.common.ScriptC_swapUVSemiPlanes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RsImageProcessor2 implements IImageProcessor2 {

	private RenderScript renderScript;
	/**
	 * Kept in ascending zOrder. A source's list index is also its slot in the ten-entry parameter
	 * arrays and its input number in the mix script.
	 */
	private List<SourceEntry> sources;
	/**
	 * Maps each source key of the form "[kind]name" to its current index in sources. It is rebuilt
	 * whenever entries shift.
	 */
	private HashMap<String, Integer> indexByKey;
	private ScriptC_mixBitmapsEx mixScript;
	private Allocation mixedAllocation;
	private ScriptIntrinsicColorMatrix colorMatrixScript;
	private Allocation rgbaAllocation;
	private ScriptC_convertToYUV convertScript;
	private Allocation yuvOutAllocation;
	/**
	 * Host-side staging array for the output frame. start allocates it below API 23; on API 23
	 * renderFrame creates it on first use for direct buffers.
	 */
	private byte[] yuvBuffer;
	private boolean started;
	/**
	 * Ten-slot host copies of the per-source bounds and adjustment values, uploaded to the
	 * matching allocations by uploadSourceParams.
	 */
	private int[] leftBounds;
	private int[] rightBounds;
	private int[] topBounds;
	private int[] bottomBounds;
	private int[] adjustFlags;
	private float[] brightnessValues;
	private float[] contrastValues;
	private Allocation xFromAllocation;
	private Allocation xToAllocation;
	private Allocation yFromAllocation;
	private Allocation yToAllocation;
	private Allocation adjustImageAllocation;
	private Allocation brightnessAllocation;
	private Allocation contrastAllocation;
	private SurfaceTexture previewTexture;
	/**
	 * True only for a texture created here, which close and setPreviewTexture then release; a
	 * texture passed in by the caller is never released here.
	 */
	private boolean ownsPreviewTexture;
	
	private int outWidth = 0;
	private int outHeight = 0;
	/**
	 * Codec color format; start compares it to COLOR_FormatYUV420SemiPlanar to choose the chroma
	 * stride.
	 */
	private int outPixelFormat = 0;
	
	/****************************************************************************
	 * SourceEntry
	 ****************************************************************************/	
	private class SourceEntry
	{
		public VideoSourceKind kind;
		public String key;
		public int zOrder = 0;
		public int sourceWidth = 0;
		public int sourceHeight = 0;
		/**
		 * Bytes per input row. It is set to 4 * width only for RGBA sources and is used to repack
		 * rows when the allocation stride differs.
		 */
		public int rowBytes = 0;
		/**
		 * Size after cropping, kept so the next setSource call can tell whether the crop output
		 * must be reallocated.
		 */
		public int lastCropWidth = 0;
		public int lastCropHeight = 0;
		/**
		 * Resize target before rotation: the location size, with width and height swapped for
		 * 90-degree turns.
		 */
		public int scaledWidth = 0;
		public int scaledHeight = 0;
		public int lastLocationWidth = 0;
		public int lastLocationHeight = 0;
		public Rect location = null;
		public Rect crop = null;
		public int pixelFormat = 0;
		public int rotation = 0;
		public float brightness = 0.0f;
		public float contrast = 0.0f;
		public int blurSize = 0;
		/**
		 * Set when a YUV frame arrives, so renderFrame runs the conversion stages.
		 */
		public boolean inputDirty = false;
		/**
		 * Staging copy for direct or array-less inputs. It is sized from the first frame copied
		 * through it and reused afterwards.
		 */
		public byte[] copyBuffer = null;
		
		public ScriptIntrinsicYuvToRGB yuvToRgbScript;
		public ScriptC_swapUVSemiPlanes swapScript;
		public ScriptC_crop cropScript;
		public ScriptIntrinsicResize resizeScript;
		public ScriptC_rotate rotateScript;
		public ScriptIntrinsicBlur blurScript;
		
		public Allocation swapOutput;
		public Allocation yuvInput;
		public Allocation rgbaInput;
		public Allocation cropOutput;
		public Allocation resizeOutput;
		public Allocation rotateOutput;
		public Allocation blurOutput;
	}
	
	public RsImageProcessor2(Context context) {
		sources = new ArrayList<SourceEntry>();
		indexByKey = new HashMap<String, Integer>();
		leftBounds = new int[10];
		rightBounds = new int[10];
		topBounds = new int[10];
		bottomBounds = new int[10];
		adjustFlags = new int[10];
		brightnessValues = new float[10];
		contrastValues = new float[10];
		previewTexture = null;
		ownsPreviewTexture = false;
		started = false;
		
		// Below Lollipop no RenderScript context exists, and setSource, start, renderFrame and
		// removeSource return at once, so no source is ever registered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		renderScript = RenderScript.create(context);
	}
	
	@Override
	protected void finalize() {
		close();
	}	
	
	/**
	 * Copies each source's location rectangle and brightness/contrast into the ten-slot arrays and
	 * uploads them to the allocations bound in start, so it must not run before start. An entry
	 * with zero brightness and contrast only clears its flag, and its old values stay in the
	 * arrays unused.
	 */
	private void uploadSourceParams() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		mixScript.set_bitmapCount(sources.size());
		for (int i = 0; i < sources.size(); i++) {
			SourceEntry source = sources.get(i);
			leftBounds[i] = source.location.left;
			rightBounds[i] = source.location.right;
			topBounds[i] = source.location.top;
			bottomBounds[i] = source.location.bottom;
			
			if ((source.brightness == 0.0f) && (source.contrast == 0.0f)) {
				adjustFlags[i] = 0;	
			} else {
				adjustFlags[i] = 1;
				brightnessValues[i] = source.brightness * 12.7f;
				// Brightness 10 becomes 127. Contrast 10 gives C = 127 and a factor (127 + 255) *
				// 259 / ((259 - 127) * 255) ≈ 2.94, while contrast 0 gives exactly 1.
				contrastValues[i] = (source.contrast * 12.7f + 255.0f) * 259.0f / ((259.0f - source.contrast * 12.7f) * 255.0f);
			}
		}
		
		xFromAllocation.copyFrom(leftBounds);
		xToAllocation.copyFrom(rightBounds);
		yFromAllocation.copyFrom(topBounds);
		yToAllocation.copyFrom(bottomBounds);
		adjustImageAllocation.copyFrom(adjustFlags);
		brightnessAllocation.copyFrom(brightnessValues);
		contrastAllocation.copyFrom(contrastValues);
	}

	@Override
	public void close() {
		// Drops all sources and stage objects and releases a texture created here. A
		// caller-supplied texture stays set, so the next start attaches it again.
		started = false;
		sources.clear();
		indexByKey.clear();
		if ((mixedAllocation != null) && (previewTexture != null))
			mixedAllocation.destroy();
		if ((previewTexture != null) && ownsPreviewTexture) {
			previewTexture.release();
			previewTexture = null;
		}
		mixedAllocation = null;
		rgbaAllocation = null;
		yuvOutAllocation = null;
		mixScript = null;
		colorMatrixScript = null;
		convertScript = null;
		yuvBuffer = null;
	}

	@Override
	public int outputHeight() {
		return outHeight;
	}

	@Override
	public void outputHeight(int value) {
		outHeight = value;
	}

	@Override
	public int outputPixelFormat() {
		return outPixelFormat;
	}

	@Override
	public void outputPixelFormat(int value) {
		outPixelFormat = value;
	}

	@Override
	public int outputWidth() {
		return outWidth;
	}

	@Override
	public void outputWidth(int value) {
		outWidth = value;
	}

	@Override
	public void removeSource(String sourceId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		// Removing an entry shifts every later entry down one, so the key map is rebuilt from
		// scratch. An unknown id still triggers the rebuild and, once started, a parameter upload.
		if (indexByKey.containsKey(sourceId)) {
			int index = indexByKey.get(sourceId);
			sources.remove(index);
			indexByKey.remove(sourceId);
		}
		SourceEntry source;
		indexByKey.clear();
		for (int i = 0; i < sources.size(); i++) {
			source = sources.get(i);
			indexByKey.put(source.key, i);
		}
		if (started) {
			uploadSourceParams();
		}
	}

	@Override
	public void renderFrame(ByteBuffer buffer) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		for (int i = 0; i < sources.size(); i++) {
			Allocation sourceAllocation = null;
			
			SourceEntry source = sources.get(i);
			
			// Each stage is optional: a null script is skipped and the previous allocation flows
			// on, so with no crop, resize, rotate or blur the RGBA input reaches the mixer
			// unchanged. Overlay sources skip every stage, and other kinds leave sourceAllocation
			// null.
			switch (source.kind) {
			case CaptureDevice:
			case Manual:
			case IMediaSource:
			case Screen:
				if ((source.yuvToRgbScript == null) || source.inputDirty) {
					// When raw bytes were written into swapOutput, the swap script first rewrites
					// them into yuvInput, which the conversion then reads.
					if (source.swapScript != null)
						source.swapScript.forEach_swapUVSemiPlanes(source.swapOutput);
					Allocation input = source.yuvInput;
					if (source.yuvToRgbScript != null) {
						source.yuvToRgbScript.setInput(input);
						source.yuvToRgbScript.forEach(source.rgbaInput);
					}
				}
				sourceAllocation = source.rgbaInput;
				if (source.cropScript != null) {
					source.cropScript.forEach_crop(sourceAllocation);
					sourceAllocation = source.cropOutput;
				}
				if (source.resizeScript != null) {
					source.resizeScript.setInput(sourceAllocation);
					source.resizeScript.forEach_bicubic(source.resizeOutput);
					sourceAllocation = source.resizeOutput;
				}
				if (source.rotateScript != null) {
					source.rotateScript.forEach_rotate(sourceAllocation);
					sourceAllocation = source.rotateOutput;
				}
				if ((source.blurSize > 0) && (source.blurScript != null)) {
					source.blurScript.setInput(sourceAllocation);
					source.blurScript.forEach(source.blurOutput);
					sourceAllocation = source.blurOutput;	
				}
				break;
			case Overlay:
				sourceAllocation = source.rgbaInput;
				break;
			default:
				//do nothing
				break;
			}
			
			// The list index picks the mixer input slot from bitmapIn0 to bitmapIn7; an index with
			// no matching case binds nothing.
			switch (i) {
			case 0:
				mixScript.set_bitmapIn0(sourceAllocation);
				break;
			case 1:
				mixScript.set_bitmapIn1(sourceAllocation);
				break;
			case 2:
				mixScript.set_bitmapIn2(sourceAllocation);
				break;
			case 3:
				mixScript.set_bitmapIn3(sourceAllocation);
				break;
			case 4:
				mixScript.set_bitmapIn4(sourceAllocation);
				break;
			case 5:
				mixScript.set_bitmapIn5(sourceAllocation);
				break;
			case 6:
				mixScript.set_bitmapIn6(sourceAllocation);
				break;
			case 7:
				mixScript.set_bitmapIn7(sourceAllocation);
				break;
			}
		}
			
		mixScript.forEach_mixBitmapsEx(mixedAllocation);
		
		Allocation lastAllocation = mixedAllocation;
		// Only a caller-supplied preview surface receives the mixed frame; a texture created here
		// gets no ioSend.
		if ((previewTexture != null) && !ownsPreviewTexture)
			mixedAllocation.ioSend();
		
		// The color matrix turns RGBA into YUV with the chroma channels offset by 0.5. The convert
		// script then packs the result into the planar or semi-planar layout configured in start.
		colorMatrixScript.forEach(lastAllocation, rgbaAllocation);
		
		convertScript.forEach_convertToYUV(rgbaAllocation);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// On API 24 and later the allocation's own byte buffer is copied directly, and its
			// position is reset so the next frame reads from the start.
			ByteBuffer readBuffer = yuvOutAllocation.getByteBuffer();
			buffer.put(readBuffer);
			readBuffer.position(0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23, direct or array-less buffers go through yuvBuffer, allocated on first
			// use. Heap buffers receive the bytes straight into their backing array at the current
			// position.
			if (!buffer.hasArray() || buffer.isDirect()) {
				if (yuvBuffer == null)
					yuvBuffer = new byte[outWidth * outHeight * 3 / 2];
				yuvOutAllocation.copyTo(yuvBuffer);
				buffer.put(yuvBuffer, 0, buffer.limit() - buffer.position());
			} else {
				yuvOutAllocation.copy1DRangeToUnchecked(buffer.position(), buffer.limit() - buffer.position(), buffer.array());
			}
		} else {
			yuvOutAllocation.copyTo(yuvBuffer);
			buffer.put(yuvBuffer, 0, buffer.limit() - buffer.position());
		}
		// Rewinds the output so the caller reads the frame from byte 0.
		buffer.position(0);
	}

	/**
	 * Copies the bitmap straight into the source's RGBA input; an unknown id is ignored.
	 */
	@Override
	public void setInputFrame(String sourceId, Bitmap bitmap) {
		if (indexByKey.containsKey(sourceId)) {
			int index = indexByKey.get(sourceId);
			SourceEntry source = sources.get(index);
			source.rgbaInput.copyFrom(bitmap);
		}
	}
	
	@Override
	public void setInputFrame(String sourceId, PacketBuffer buffer) {
		if (indexByKey.containsKey(sourceId)) {
			int index = indexByKey.get(sourceId);
			SourceEntry source = sources.get(index);
			
			Allocation inputAllocation;
			
			// YUV sources receive bytes into swapOutput when a UV swap is set up, otherwise into
			// yuvInput, and are marked dirty for conversion. RGBA sources write rgbaInput
			// directly.
			boolean useConversion = source.yuvToRgbScript != null;
			if (useConversion) {
				source.inputDirty = true;
				if (source.swapOutput != null)
					inputAllocation = source.swapOutput;
				else
					inputAllocation = source.yuvInput;
			} else {
				inputAllocation = source.rgbaInput;
			}
			
			// On API 24 and later RGBA data is written into the allocation's buffer. If its row
			// stride differs from rowBytes, rows are copied one by one: for example, width 1000
			// gives rowBytes 4000, and row y lands at y * 4096 when the stride is 4096.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !useConversion) {
				ByteBuffer writeBuffer = inputAllocation.getByteBuffer();
				int allocationRowBytes = (int)inputAllocation.getStride();
				
				if (allocationRowBytes == source.rowBytes) {
					buffer.CopyTo(0, writeBuffer, 0, buffer.ActualSize());
				} else {			
					for (int y = 0; y < source.sourceHeight; y++) {
						buffer.CopyTo(y * source.rowBytes, writeBuffer, y * allocationRowBytes, source.rowBytes);
					}
				}
				writeBuffer.position(0);
			} else if (!buffer.Buffer().hasArray() || buffer.Buffer().isDirect()) {
				if (source.copyBuffer == null)
					source.copyBuffer = new byte[buffer.ActualSize()];
				buffer.CopyTo(0, source.copyBuffer, 0, buffer.ActualSize());
				inputAllocation.copyFromUnchecked(source.copyBuffer);
			} else {
				inputAllocation.copyFromUnchecked(buffer.Buffer().array());
			}
		}
	}

	@Override
	public void setInputFrame(String sourceId, ByteBuffer buffer) {
		if (indexByKey.containsKey(sourceId)) {
			int index = indexByKey.get(sourceId);
			SourceEntry source = sources.get(index);
			
			Allocation inputAllocation;
			
			boolean useConversion = source.yuvToRgbScript != null;
			if (useConversion) {
				source.inputDirty = true;
				if (source.swapOutput != null)
					inputAllocation = source.swapOutput;
				else
					inputAllocation = source.yuvInput;
			} else {
				inputAllocation = source.rgbaInput;
			}
			
			// Same routing as the packet overload. The per-row loop narrows the caller's limit and
			// position for each row, leaving both at the end of the last row.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !useConversion) {
				ByteBuffer writeBuffer = inputAllocation.getByteBuffer();
				int allocationRowBytes = (int)inputAllocation.getStride();
				
				if (allocationRowBytes == source.rowBytes) {
					writeBuffer.put(buffer);
				} else {			
					for (int y = 0; y < source.sourceHeight; y++) {
						buffer.limit((y + 1) * source.rowBytes);
						buffer.position(y * source.rowBytes);
						writeBuffer.position(y * allocationRowBytes);
						writeBuffer.put(buffer);
					}
				}
				writeBuffer.position(0);
			} else if (!buffer.hasArray() || buffer.isDirect()) {
				if (source.copyBuffer == null)
					source.copyBuffer = new byte[buffer.limit()];
				buffer.get(source.copyBuffer, 0, buffer.limit());
				inputAllocation.copyFromUnchecked(source.copyBuffer);
			} else {
				inputAllocation.copyFromUnchecked(buffer.array());
			}			
		}

	}
	
	/**
	 * Before start the texture is only stored, and start attaches it. After start, a null texture
	 * is replaced by a new one owned here, so the mixed allocation always keeps an output surface.
	 */
	@Override
	public void setPreviewTexture(SurfaceTexture texture) {
		if ((previewTexture != null) && ownsPreviewTexture)
			previewTexture.release();
		previewTexture = texture;
		ownsPreviewTexture = false;
		if (started) {
			if (texture == null) {
				previewTexture = new SurfaceTexture(0);
				ownsPreviewTexture = true;
			}
			mixedAllocation.setSurface(new Surface(previewTexture));
		}
	}

	/**
	 * Registers a new source or updates an existing one, rebuilding only the stages whose sizes
	 * changed. A missing location defaults to the full output, so the output size should be set
	 * before this call. Parameters go to the mixer here only when already started; otherwise start
	 * uploads them.
	 */
	@Override
	public void setSource(VideoSourceKind kind, String sourceName,
			VideoCaptureMode captureMode, VideoSourceAdditionalParameters additionalParameters) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		// Sources are keyed by kind plus name, so one name registered under two kinds gives two
		// separate sources.
		String key = String.format("[%s]%s", kind.toString(), sourceName);
		boolean changedZOrder;
		int newIndex, oldIndex;
	
		SourceEntry source = null;
		if (indexByKey.containsKey(key)) {
			oldIndex = indexByKey.get(key);
			source = sources.get(oldIndex);
			// A changed zOrder takes the entry out of the list here; the end of this method puts
			// it back at its new position.
			if (source.zOrder != additionalParameters.zOrder()) {
				sources.remove(source);
				indexByKey.clear();
			}
		}
		if (source == null) {
			indexByKey.clear();
			source = new SourceEntry();
			source.kind = kind;
			source.key = key;
			// A new entry starts at zOrder -1, so the comparison near the end inserts it into the
			// list whenever the requested zOrder differs.
			source.zOrder = -1;
			source.sourceWidth = captureMode.width;
			source.sourceHeight = captureMode.height;
			source.pixelFormat = captureMode.pixelFormat;
			// A nonzero pixel format marks YUV input, which gets a YUV allocation and a
			// YUV-to-RGBA intrinsic. Format 0 means RGBA at 4 bytes per pixel.
			if (source.pixelFormat != 0) {
				int pixelFormat;
				// 1314271538 is the NV12 fourcc
				if (source.pixelFormat == 1314271538)
				{
					pixelFormat = ImageFormat.NV21; 
				}
				else
				{	
					pixelFormat = source.pixelFormat;
				}
				Type.Builder yuvInTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(source.sourceWidth).setY(source.sourceHeight).setYuvFormat(pixelFormat);
				source.yuvInput = Allocation.createTyped(renderScript, yuvInTypeBuilder.create(), Allocation.USAGE_SCRIPT);
				if (source.pixelFormat == 1314271538)
				{
					// Raw semi-planar bytes land in this width x (height * 3 / 2) buffer, so
					// 1280x720 gives 1280x1080. The swap script writes the reordered data into
					// yuvInput.
					Type.Builder swapOutTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(source.sourceWidth).setY(source.sourceHeight * 3 / 2);
					source.swapOutput = Allocation.createTyped(renderScript, swapOutTypeBuilder.create(), Allocation.USAGE_SCRIPT);
					source.swapScript = new ScriptC_swapUVSemiPlanes(renderScript);
					source.swapScript.set_swappedOut(source.yuvInput);
					source.swapScript.set_actualWidth(source.sourceWidth);
					source.swapScript.set_actualHeight(source.sourceHeight);
				}
				source.yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
			}
			else {
				source.rowBytes = 4 * source.sourceWidth;
			}
			
			Type.Builder rgbaInTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(source.sourceWidth).setY(source.sourceHeight);
			source.rgbaInput = Allocation.createTyped(renderScript, rgbaInTypeBuilder.create(), Allocation.USAGE_SCRIPT);
		}
		source.rotation = additionalParameters.rotation();
		
		source.brightness = additionalParameters.brightness();
		source.contrast = additionalParameters.contrast();
		source.blurSize = additionalParameters.blurSize();
		
		// A copy, since a negative rotation swaps its margins below.
		source.crop = additionalParameters.crop() != null ? new Rect(additionalParameters.crop()) : null;
		if (source.crop == null)
			source.crop = new Rect(0, 0, 0, 0);
		
		source.location = additionalParameters.location();
		if (source.location == null)
			source.location = new Rect(0, 0, outWidth, outHeight);
		
		switch (kind) {
		case CaptureDevice:
		case Manual:
		case IMediaSource:
		case Screen:
			int origWidth, origHeight;
			origWidth = source.lastCropWidth;
			origHeight = source.lastCropHeight;
			// Crop rectangle fields are margins removed from each edge: width 1280 with left 100
			// and right 60 gives 1120.
			source.lastCropWidth = source.sourceWidth - (source.crop.left + source.crop.right);
			source.lastCropHeight = source.sourceHeight - (source.crop.top + source.crop.bottom);
			int tmp;
			// The swap comes after the cropped size is computed, so only the range given to the
			// crop script sees the mirrored margins.
			if (source.rotation < 0) {
				tmp = source.crop.right;
				source.crop.right = source.crop.left;
				source.crop.left = tmp;
			}
			
			if ((source.lastCropWidth == source.sourceWidth) &&
				(source.lastCropHeight == source.sourceHeight)){
				source.cropOutput = null;
				source.cropScript = null;
			} else {
				
				// The crop output and script are rebuilt only when the cropped size changes, while
				// the range is re-sent on every call.
				if ((source.cropOutput == null) ||
					(origWidth != source.lastCropWidth) ||
					(origHeight != source.lastCropHeight)) {
					
					Type.Builder rgbaCropTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(source.lastCropWidth).setY(source.lastCropHeight);
					source.cropOutput = Allocation.createTyped(renderScript, rgbaCropTypeBuilder.create(), Allocation.USAGE_SCRIPT);
					source.cropScript = new ScriptC_crop(renderScript);
				}
				
				source.cropScript.set_xFrom(source.crop.left);
				source.cropScript.set_xTo(source.sourceWidth - source.crop.right);
				source.cropScript.set_yFrom(source.crop.top);
				source.cropScript.set_yTo(source.sourceHeight - source.crop.bottom);
				source.cropScript.set_croppedOut(source.cropOutput);
			}
			
			origWidth = source.scaledWidth;
			origHeight = source.scaledHeight;
			// For 90 or 270 degrees the resize target is the location with width and height
			// swapped, so the rotation lands on the location's shape: a 640x360 location at 90
			// degrees resizes to 360x640.
			if (Math.abs(source.rotation) % 180 == 0) {
				source.scaledWidth = source.location.width();
				source.scaledHeight = source.location.height();
			} else {
				source.scaledWidth = source.location.height();
				source.scaledHeight = source.location.width();
			}
			// When the cropped size already equals the target, the resize stage is dropped.
			if ((source.scaledWidth == source.lastCropWidth) &&
				(source.scaledHeight == source.lastCropHeight)) {
				source.resizeOutput = null;
				source.resizeScript = null;
			} else {
				
				// The resize script receives its input in renderFrame, so only the output size
				// matters here.
				if ((source.resizeOutput == null) ||
					(origWidth != source.scaledWidth) ||
					(origHeight != source.scaledHeight)) {
					
					Type.Builder rgbaResizeTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(source.scaledWidth).setY(source.scaledHeight);
					source.resizeOutput = Allocation.createTyped(renderScript, rgbaResizeTypeBuilder.create(), Allocation.USAGE_SCRIPT);
					source.resizeScript = ScriptIntrinsicResize.create(renderScript);
				}
			}
			
			// The rotate and blur stages both compare against these previous location sizes to
			// decide reallocation.
			origWidth = source.lastLocationWidth;
			origHeight = source.lastLocationHeight;
			source.lastLocationWidth = source.location.width();
			source.lastLocationHeight = source.location.height();
			
			// Rotation output is sized to the location and rebuilt only when the location size
			// changes; the angle is sent every time.
			if (source.rotation != 0) {
				if ((source.rotateOutput == null) ||
					(origWidth != source.lastLocationWidth) ||
					(origHeight != source.lastLocationHeight)) {
				
					Type.Builder rgbaRotateTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(source.lastLocationWidth).setY(source.lastLocationHeight);
					source.rotateOutput = Allocation.createTyped(renderScript, rgbaRotateTypeBuilder.create(), Allocation.USAGE_SCRIPT);
					source.rotateScript = new ScriptC_rotate(renderScript);
				}
				source.rotateScript.set_width(source.lastLocationWidth);
				source.rotateScript.set_height(source.lastLocationHeight);
				source.rotateScript.set_rotation(source.rotation);
				source.rotateScript.set_rotatedOut(source.rotateOutput);
			} else {
				source.rotateOutput = null;
				source.rotateScript = null;
			}
			
			// ScriptIntrinsicBlur accepts radii above 0 up to 25, so a larger blurSize throws in
			// setRadius. The blur output is sized to the location and created together with the
			// script, again when the location size changes.
			if (source.blurSize > 0) {
				if ((source.blurScript == null) ||
					(origWidth != source.lastLocationWidth) ||
					(origHeight != source.lastLocationHeight)) {
					Type.Builder rgbaBlurTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(source.lastLocationWidth).setY(source.lastLocationHeight);
					source.blurOutput = Allocation.createTyped(renderScript, rgbaBlurTypeBuilder.create(), Allocation.USAGE_SCRIPT);
					source.blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
				}
				source.blurScript.setRadius(source.blurSize);
			} else {
				source.blurOutput = null;
				source.blurScript = null;
			}
			break;
		default:
			//do nothing
			break;
		}
		
		// The entry goes before the first one with a strictly greater zOrder, so equal zOrders
		// keep arrival order: with zOrders 0 and 2, a new 1 lands at index 1. The key map is then
		// rebuilt because later entries shifted.
		changedZOrder = source.zOrder != additionalParameters.zOrder();
		if (changedZOrder) {
			source.zOrder = additionalParameters.zOrder();
			boolean inserted = false;
			for (newIndex = 0; newIndex < sources.size(); newIndex++) {
				if (sources.get(newIndex).zOrder > source.zOrder) {
					sources.add(newIndex, source);
					indexByKey.put(key, newIndex);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				sources.add(source);
				indexByKey.put(key, sources.size() - 1);
			}
			for (int i = 0; i < sources.size(); i++) {
				source = sources.get(i);
				indexByKey.put(source.key, i);
			}
		}

		if (started) {
			uploadSourceParams();
		}
	}

	@Override
	public void start() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		int stride = outWidth;
		int uvStride;
		// pixel format 21 has interleaved UV rows as wide as the luma rows
		if (outPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
			uvStride = outWidth;
		else
			uvStride = outWidth / 2;
		// For 640x480, uStart is 307200. Planar output gives uvStride 320 and vStart 307200 + 320
		// * 240 = 384000, and frameSize is 460800 bytes for either layout.
		int uStart = stride * outHeight;
		int vStart = uStart + uvStride * outHeight / 2;
		int frameSize = outWidth * outHeight * 3 / 2;
		
		Type.Builder mixTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(outWidth).setY(outHeight);
		// USAGE_IO_OUTPUT lets this allocation feed a Surface, which setSurface must attach before
		// ioSend is used.
		mixedAllocation = Allocation.createTyped(renderScript, mixTypeBuilder.create(), Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
		mixScript = new ScriptC_mixBitmapsEx(renderScript);
		mixScript.set_mixedOut(mixedAllocation);
		
		// Without a caller texture, a texture with name 0 is created and owned here so the mixed
		// allocation still has a surface.
		if (previewTexture == null) {
			previewTexture = new SurfaceTexture(0);
			ownsPreviewTexture = true;
		}
		mixedAllocation.setSurface(new Surface(previewTexture));
		// Ten-entry parameter arrays bound to the mix script. uploadSourceParams fills them, so it
		// must follow these bindings.
		xFromAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), 10);
		mixScript.bind_xFrom(xFromAllocation);
		xToAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), 10);
		mixScript.bind_xTo(xToAllocation);
		yFromAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), 10);
		mixScript.bind_yFrom(yFromAllocation);
		yToAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), 10);
		mixScript.bind_yTo(yToAllocation);
		adjustImageAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), 10);
		mixScript.bind_adjustImage(adjustImageAllocation);
		brightnessAllocation = Allocation.createSized(renderScript, Element.F32(renderScript), 10);
		mixScript.bind_brightness(brightnessAllocation);
		contrastAllocation = Allocation.createSized(renderScript, Element.F32(renderScript), 10);
		mixScript.bind_contrast(contrastAllocation);
		
		uploadSourceParams();
		
		Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(outWidth).setY(outHeight);
		rgbaAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
		colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);
		colorMatrixScript.setRGBtoYUV();
		colorMatrixScript.setAdd(0.0f, 0.5f, 0.5f, 0.0f);
        
		Type.Builder yuvOutTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameSize);
		yuvOutAllocation = Allocation.createTyped(renderScript, yuvOutTypeBuilder.create(), Allocation.USAGE_SCRIPT);
		// Below API 23 renderFrame always stages through yuvBuffer, so the buffer is allocated
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			yuvBuffer = new byte[frameSize];
		
		convertScript = new ScriptC_convertToYUV(renderScript);
		convertScript.set_width(outWidth);
		convertScript.set_height(outHeight);
		convertScript.set_yStride(stride);
		convertScript.set_uvStride(uvStride);
		convertScript.set_uStart(uStart);
		convertScript.set_vStart(vStart);
		convertScript.set_pixelFormat(outPixelFormat);
		convertScript.set_yuvOut(yuvOutAllocation);
		
		// From now on setSource, removeSource and setPreviewTexture update the live pipeline
		// instead of only storing state.
		started = true;
	}
}
