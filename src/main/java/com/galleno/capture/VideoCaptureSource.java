/*
 * Captures video from a camera, from frames the caller pushes, from the screen through media
 * projection, or from timer-driven overlays alone, and encodes it to H.264 with MediaCodec for
 * media event listeners. Camera callbacks and pushFrame pace raw frames into captureQueue. A
 * mixing thread decodes H.264 camera frames when needed, rotates or converts each frame (or
 * composites it through an image processor with screen and overlay layers) and fills encoderQueue.
 * An encoding thread applies the capture configuration, feeds the encoder and publishes the media
 * type and encoded samples. A reentrant lock guards configuration and device lifetime, volatile
 * flags carry changes between threads, and most stream settings must be set before start().
 */
package com.galleno.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference-counted capture source: close() tears down only when the count is zero, and stop()
 * does nothing while more than one holder remains. Listener notifications, the screen frame timer,
 * the animation timer and ImageReader callbacks all run on the Handler created in the constructor.
 */
public class VideoCaptureSource implements IVideoCaptureSource {
	/**
	 * Event listeners get onNewStream once the first encoder output has been published as the
	 * media type, then onNewSample for each encoded frame, both called on the encoding thread; the
	 * Vector synchronises the add and does not filter duplicates.
	 */
	@Override
	public void addMediaEventListener(MediaEventListener listener) {
		mediaEventListeners.add(listener);
	}

	/**
	 * State listeners get onStateChanged and onError through tasks posted to the constructor's
	 * Handler, so they run on that thread rather than on the capture threads.
	 */
	@Override
	public void addMediaStateListener(MediaStateListener listener) {
		mediaStateListeners.add(listener);
	}

	/**
	 * Each addRef must be matched by a release(); while refCount is above one, stop() returns at
	 * once and close() does nothing.
	 */
	@Override
	public void addRef() {
		lock.lock();
		++refCount;
		lock.unlock();
	}

	@Override
	public int bitrate() {
		return bitrate;
	}

	/**
	 * Read by createEncoder only when an encoder is created and copied into the published media
	 * type, so a change while running is refused rather than silently ignored.
	 */
	@Override
	public void bitrate(int value) {
		if (running) throw new IllegalStateException();
		bitrate = value;
	}

	@Override
	public int blurSize() {
		return blurSize;
	}

	/**
	 * A nonzero size needs Android 5.0. The changed flag is raised only on a real change;
	 * processCameraFrame passes the value to the image processor on the next processed frame and
	 * clears the flag there, so the setting takes effect live.
	 */
	@Override
	public void blurSize(int value) {
		if (value != 0 && GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedClassVersionError("Blur is supported on Android 5.0+");

		if (blurSize != value) {
			blurSize = value;
			blurChanged = true;
		}
	}

	@Override
	public float brightness() {
		return brightness;
	}

	/**
	 * Same live path as blurSize: brightnessChanged makes processCameraFrame forward the new value
	 * once, on the mixing thread.
	 */
	@Override
	public void brightness(float value) {
		if (value != 0.0f && GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedClassVersionError("Brightness is supported on Android 5.0+");

		if (brightness != value) {
			brightness = value;
			brightnessChanged = true;
		}
	}

	@Override
	public int cameraId() {
		return cameraId;
	}

	/**
	 * When running and the id differs, the camera is released and the whole configuration
	 * reapplied, which also empties both frame queues and replaces the image processor; failures
	 * are logged and not rethrown, so the caller sees no error.
	 */
	@Override
	public void cameraId(int value) {
		lock.lock();
		try {
			final boolean changed = cameraId != value;
			cameraId = value;

			if (running && changed) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected cameraId exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Rect cameraLocation() {
		return cameraLocation;
	}

	/**
	 * Unlike cameraId, this reapplies the configuration on every call while running, even with the
	 * same rectangle. A null rectangle is replaced in applyCaptureConfig by the full output area
	 * (0, 0, width, height).
	 */
	@Override
	public void cameraLocation(Rect value) {
		lock.lock();
		try {
			cameraLocation = value;
			if (running) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected cameraLocation exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * PixelFormatH264 sends captured frames through decodeBuffer before processing, and
	 * PixelFormatYV12 makes copyRotatedFrame convert them. Before Android 5.0 with Simple
	 * processing, applyCaptureConfig forces YV12 whatever is set here.
	 */
	public int cameraPixelFormat() {
		return cameraPixelFormat;
	}

	public void cameraPixelFormat(int value) {
		if (running) throw new IllegalStateException();

		cameraPixelFormat = value;
	}

	@Override
	public int cameraRotation() {
		return cameraRotation;
	}

	/**
	 * applyCaptureConfig rewrites this field to a multiple of 90 in 0..270 from the absolute
	 * value: -100 gives 100 / 90 * 90 = 90, and 450 gives 450 % 360 = 90.
	 */
	@Override
	public void cameraRotation(int value) {
		if (running) throw new IllegalStateException();

		cameraRotation = value;
	}

	@Override
	public int cameraZOrder() {
		return cameraZOrder;
	}

	/**
	 * The z-order goes to the image processor only when it is built in applyCaptureConfig, so a
	 * change while running rebuilds the camera and processor.
	 */
	@Override
	public void cameraZOrder(int value) {
		lock.lock();
		try {
			final boolean changed = cameraZOrder != value;
			cameraZOrder = value;
			if (running && changed) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected cameraZOrder exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Forwards the screen rotation and size to VideoCaptureDevice; this class keeps none of them.
	 */
	public static void initialize(int screenRotation, int screenWidth, int screenHeight) {
		VideoCaptureDevice.initialize(screenRotation, screenWidth, screenHeight);
	}

	public static void uninitialize() {
		VideoCaptureDevice.uninitialize();
	}

	@Override
	public int captureHeight() {
		return captureHeight;
	}

	/**
	 * Zero lets applyCaptureConfig derive the capture size from the output size with the larger
	 * side as width; the camera device and onCameraUpdated can overwrite it with the size actually
	 * delivered.
	 */
	@Override
	public void captureHeight(int value) {
		if (running) throw new IllegalStateException();

		captureHeight = value;
	}

	@Override
	public int captureWidth() {
		return captureWidth;
	}

	/**
	 * Paired with captureHeight: for an output of 480x640 and zero capture sizes, the capture
	 * becomes 640x480, which a 90 or 270 degree rotation turns back into 480 wide and 640 tall.
	 */
	@Override
	public void captureWidth(int value) {
		if (running) throw new IllegalStateException();

		captureWidth = value;
	}

	/**
	 * Teardown happens only at refCount zero: stop the threads and devices, close overlay image
	 * streams, drop text overlays and recycle the canvas bitmap. Exceptions are swallowed, so
	 * finalize and release() can call this without failing.
	 */
	@Override
	public void close() {
		lock.lock();
		try {
			if (refCount == 0) {
				stop();
				closeOverlayStreams();
				clearTextOverlays();
				if (overlayCanvasBitmap != null) {
					overlayCanvasBitmap.recycle();
					overlayCanvasBitmap = null;
				}
			}
		} catch (Exception ex) {
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Codec_t codec() {
		return codec;
	}

	/**
	 * Only H264 or Unknown are accepted. Unknown runs capture without an encoder, and the encoding
	 * loop then discards queued frames. Any other codec triggers the encoder scan in
	 * chooseEncoderFormats, and any failure there is turned into IllegalArgumentException.
	 */
	@Override
	public void codec(Codec_t value) {
		if (running) throw new IllegalStateException();

		if (value != Codec_t.H264 && value != Codec_t.Unknown)
			throw new IllegalArgumentException();

		codec = value;

		if (codec != Codec_t.Unknown) {
			try {
				chooseEncoderFormats();
			} catch (Exception ex) {
				throw new IllegalArgumentException();
			}
		}
	}

	@Override
	public float contrast() {
		return contrast;
	}

	@Override
	public void contrast(float value) {
		if (value != 0.0f && GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedClassVersionError("Contrast is supported on Android 5.0+");

		if (contrast != value) {
			contrast = value;
			contrastChanged = true;
		}
	}

	/**
	 * Finalization closes the source, which tears down only if no references remain.
	 */
	@Override
	protected void finalize() {
		close();
	}

	/**
	 * The setter stores a whole number of frames per second, so the rate is returned as n/1.
	 */
	@Override
	public Rational framerate() {
		return new Rational(framerate, 1);
	}

	/**
	 * Accepts 1 to 60 fps and rounds up, so 29.97 becomes 30. The encoder failure limit scales
	 * inversely: 10000 / 30 = 333 failed polls, and 10000 / 60 = 166.
	 */
	@Override
	public void framerate(Rational value) {
		if (running) throw new IllegalStateException();

		if (value.ToDouble() > 60 || value.ToDouble() < 1)
			throw new IllegalArgumentException();

		framerate = (int) Math.ceil(value.ToDouble());
		encoderRetryLimit = 10000 / framerate;
	}

	/**
	 * Holds the lock so the camera cannot be released and reopened by a setter while it is
	 * fetched; throws while stopped.
	 */
	public Camera getCamera() {
		lock.lock();
		try {
			if (!running)
				throw new IllegalStateException("Camera is not opened");

			return cameraDevice.getCamera();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Only stream 0 exists. The lock is polled with tryLock and 10 ms sleeps rather than taken, so
	 * the call returns null once the source stops instead of waiting on a stop() that holds the
	 * lock while joining threads. The result is null until the encoding loop has published the
	 * media type.
	 */
	@Override
	public MediaType getMediaType(int streamIndex) {
		if (streamIndex != 0)
			throw new IllegalArgumentException();

		while (!lock.tryLock()) {
			if (!running)
				return null;
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}

		final MediaType result = mediaType != null ? mediaType.clone() : null;

		lock.unlock();

		return result;
	}

	@Override
	public int height() {
		return height;
	}

	/**
	 * Output and encoder height; with width it fixes captureBufferSize as width * height * 3 / 2,
	 * so 1280x720 gives 1,382,400 bytes per YUV 4:2:0 frame.
	 */
	@Override
	public void height(int value) {
		if (running) throw new IllegalStateException();

		height = value;
	}

	@Override
	public boolean isCameraEnabled() {
		return cameraEnabled;
	}

	/**
	 * Camera and manual video share the same frame path and timing fields, so enabling both is
	 * refused before the lock is taken. A change while running rebuilds the capture configuration.
	 */
	@Override
	public void isCameraEnabled(boolean value) {
		if (value && manualVideoEnabled)
			throw new IllegalArgumentException("Camera capture and manual video can't be enabled simultaneously");

		lock.lock();
		try {
			final boolean changed = cameraEnabled != value;
			cameraEnabled = value;

			if (running && changed) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected isCameraEnabled exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	public boolean isManualVideoEnabled() {
		return manualVideoEnabled;
	}

	/**
	 * Enables pushFrame. The camera is released before the flag flips and the configuration
	 * reapplied after, so releaseCamera and applyCaptureConfig each see a consistent flag.
	 */
	public void isManualVideoEnabled(boolean value) {
		if (value && cameraEnabled)
			throw new IllegalArgumentException("Camera capture and manual video can't be enabled simultaneously");

		lock.lock();
		try {
			if (manualVideoEnabled != value) {
				if (running)
					releaseCamera();

				manualVideoEnabled = value;

				if (running)
					applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected isCameraEnabled exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isNetworkSource() {
		return false;
	}

	@Override
	public boolean isScreenEnabled() {
		return screenEnabled;
	}

	/**
	 * Screen capture starts only on Android 5.0 with the media projection manager, a negative
	 * result code and result data all set; a change while running rebuilds the configuration.
	 */
	@Override
	public void isScreenEnabled(boolean value) {
		lock.lock();
		try {
			final boolean changed = screenEnabled != value;
			screenEnabled = value;

			if (running && changed) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected isScreenEnabled exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int keyframeInterval() {
		return keyframeInterval;
	}

	/**
	 * Passed as MediaFormat.KEY_I_FRAME_INTERVAL, which the platform reads in seconds.
	 */
	@Override
	public void keyframeInterval(int value) {
		if (running) throw new IllegalStateException();

		keyframeInterval = value;
	}

	@Override
	public int level() {
		return level;
	}

	/**
	 * Checked with profile by validateProfileLevel at start(); leaving both at zero keeps the
	 * encoder defaults.
	 */
	@Override
	public void level(int value) {
		if (running) throw new IllegalStateException();

		level = value;
	}

	/**
	 * Sized for one YUV 4:2:0 frame at the capture size, e.g. 640x480 gives 460,800 bytes. It may
	 * be null when no buffer is free, as the null checks elsewhere in the capture path expect.
	 */
	public PacketBuffer lockPacket() {
		return GlobalContext.lockBuffer(captureWidth * captureHeight * 3 / 2);
	}

	public MediaProjectionManager mediaProjectionManager() {
		return mediaProjectionManager;
	}

	/**
	 * Read only by startScreenCapture and stopScreenCapture, so it is frozen while running.
	 */
	public void mediaProjectionManager(MediaProjectionManager value) {
		if (running) throw new IllegalStateException();
		mediaProjectionManager = value;
	}

	public int mediaProjectionResultCode() {
		return mediaProjectionResultCode;
	}

	/**
	 * startScreenCapture proceeds only when this code is negative.
	 */
	public void mediaProjectionResultCode(int value) {
		if (running) throw new IllegalStateException();
		mediaProjectionResultCode = value;
	}

	public Intent mediaProjectionResultData() {
		return mediaProjectionResultData;
	}

	public void mediaProjectionResultData(Intent value) {
		if (running) throw new IllegalStateException();
		mediaProjectionResultData = value;
	}

	/**
	 * Moves to Opened once; calls in Opened or any later state return without notifying.
	 */
	@Override
	public void open() {
		lock.lock();
		try {
			if (state.ordinal() >= MediaState.Opened.ordinal()) {
				return;
			}

			state = MediaState.Opened;
			notifyStateChanged();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<OverlayImage> overlayImages() {
		return overlayImages;
	}

	/**
	 * Overlays need Android 5.0. The previous list's streams are closed first, which also nulls
	 * the list, and overlayChanged makes the next render redraw the overlay bitmap.
	 */
	@Override
	public void overlayImages(List<OverlayImage> value) {
		if (value != null && GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedClassVersionError("Overlay is supported on Android 5.0+");

		if (running) throw new IllegalStateException();

		closeOverlayStreams();

		overlayChanged = true;
		overlayImages = value;
	}

	@Override
	public int overlayImagesZOrder() {
		return overlayImagesZOrder;
	}

	/**
	 * Ignored before Android 5.0. Only the relative order of the image and text z-orders decides
	 * which is drawn first in renderOverlays, and the smaller one becomes the overlay layer's
	 * order in the image processor.
	 */
	@Override
	public void overlayImagesZOrder(int value) {
		if (running) throw new IllegalStateException();
		if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			overlayImagesZOrder = value;
			overlayChanged = true;
		}
	}

	@Override
	public List<OverlayText> overlayTexts() {
		return overlayTexts;
	}

	/**
	 * Same rules as overlayImages; the old text list is dropped rather than closed, since texts
	 * hold no streams.
	 */
	@Override
	public void overlayTexts(List<OverlayText> value) {
		if (value != null && GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedClassVersionError("Overlay is supported on Android 5.0+");

		if (running) throw new IllegalStateException();

		clearTextOverlays();

		overlayChanged = true;
		overlayTexts = value;
	}

	@Override
	public int overlayTextsZOrder() {
		return overlayTextsZOrder;
	}

	/**
	 * Ignored before Android 5.0; see overlayImagesZOrder for how the two orders are used.
	 */
	@Override
	public void overlayTextsZOrder(int value) {
		if (running)
			throw new IllegalStateException();

		if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			overlayTextsZOrder = value;
			overlayChanged = true;
		}
	}

	@Override
	public SurfaceView previewControl() {
		return previewView;
	}

	/**
	 * While running, the IllegalStateException is caught by the handler below and only logged, so
	 * the call then leaves the preview view unchanged.
	 */
	@Override
	public void previewControl(SurfaceView value) {
		lock.lock();
		try {
			if (running) throw new IllegalStateException();
			final boolean changed = previewView != value;
			previewView = value;

			if (running && cameraDevice != null && changed) {
				cameraDevice.surfaceView(previewView);
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected previewControl exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int profile() {
		return profile;
	}

	/**
	 * Checked with level at start(); on Android 5.0 and later createEncoder passes both only when
	 * profile is positive.
	 */
	@Override
	public void profile(int value) {
		if (running) throw new IllegalStateException();
		profile = value;
	}

	/**
	 * Takes ownership of the packet: it is queued or released on every path. Pts is in
	 * milliseconds. Frames are paced to the output rate: at 30 fps with the first packet at 1000,
	 * a packet at 1050 gets index 1 and DTS 1033 and sets the next slot to 1066; a packet at 1060
	 * is then dropped, and one at 1070 gets DTS 1066.
	 */
	public void pushFrame(PacketBuffer packet) {
		// Any frame marks the preview active, which ends the encoding thread's 30-second wait for
		// the first frame.
		if (!previewActive) {
			previewActive = true;
			FileLog.Logd(TAG, "Preview callback has been activated");
		}

		if (!running || !manualVideoEnabled || packet == null) {
			if (packet != null)
				packet.Release();
			return;
		}

		++processedCaptureFrames;
		++captureCallbackCount;

		if (captureStartTime == 0) {
			captureStartTime = packet.Pts;
			FileLog.Logd(TAG, "Image buffer size %d", packet.ActualSize());
		}

		if (packet.Pts < nextCaptureTime) {
			packet.Release();
			return;
		}

		// The index is the whole number of frame intervals since the first packet, so the DTS
		// snaps down to the frame grid.
		captureFrameIndex = (packet.Pts - captureStartTime) * framerate / 1000;
		final long dts = captureStartTime + captureFrameIndex * 1000 / framerate;

		++captureFrameIndex;
		nextCaptureTime = captureStartTime + (captureFrameIndex * 1000) / framerate;

		// Without an encoder nothing drains captureQueue, so the packet is released here instead.
		if (codec != Codec_t.Unknown) {
			packet.Pts = packet.Dts = dts;
			captureQueue.add(packet);

			if (System.currentTimeMillis() - lastQueueLogTime >= 10000) {
				FileLog.Logd(TAG, "Capture queue size %d", captureQueue.size());
				lastQueueLogTime = System.currentTimeMillis();
			}
		} else
			packet.Release();
	}

	/**
	 * The lock is reentrant, so close() can take it again while this method still holds it.
	 */
	@Override
	public void release() {
		lock.lock();
		try {
			--refCount;
			if (refCount == 0) {
				close();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeMediaEventListener(MediaEventListener listener) {
		mediaEventListeners.remove(listener);
	}

	@Override
	public void removeMediaStateListener(MediaStateListener listener) {
		mediaStateListeners.remove(listener);
	}

	@Override
	public Rect screenLocation() {
		return screenLocation;
	}

	/**
	 * Reapplies on every call while running, even with the same rectangle; null becomes the full
	 * output area in applyCaptureConfig.
	 */
	@Override
	public void screenLocation(Rect value) {
		lock.lock();
		try {
			screenLocation = value;
			if (running) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected screenLocation exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int screenZOrder() {
		return screenZOrder;
	}

	/**
	 * A change while running rebuilds the capture configuration so the image processor gets the
	 * new order.
	 */
	@Override
	public void screenZOrder(int value) {
		lock.lock();
		try {
			final boolean changed = screenZOrder != value;
			screenZOrder = value;
			if (running && changed) {
				releaseCamera();
				applyCaptureConfig();
			}
		} catch (final Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected cameraZOrder exception: %s\n%s", ex.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Only the encoder checks run here; the devices are opened by the encoding thread through
	 * applyCaptureConfig. The three flags make the first encoder output be taken as codec data and
	 * published once, and make the feeder trim the backlog. running is set before the threads
	 * start because both loops exit as soon as it is false; the mixing thread exists only when
	 * encoding.
	 */
	@Override
	public void start() {
		lock.lock();
		try {
			if (running)
				return;

			FileLog.Logd(TAG, "Starting capture...");

			// This validates the encoder setup on the calling thread, so an unsupported codec,
			// profile or level throws from start() and leaves the source stopped.
			if (codec != Codec_t.Unknown) {
				FileLog.Logd(TAG, "Starting encoding...");
				chooseEncoderFormats();
				validateProfileLevel();
				codecDataPending = true;
				encoderFresh = true;
				awaitingCodecData = true;
				processedCaptureFrames = encodedFrameCount = 0;
			}

			running = true;

			encodingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runEncodingLoop();
				}
			});
			encodingThread.start();

			if (codec != Codec_t.Unknown) {
				mixingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runMixingLoop();
					}
				});
				mixingThread.start();
			}

			if (state.ordinal() < MediaState.Opened.ordinal()) {
				state = MediaState.Opened;
				notifyStateChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public MediaState state() {
		return state;
	}

	/**
	 * Returns early while other holders remain. running is cleared before joining so both loops
	 * end; the lock is held during the joins, which is why the loops and callbacks acquire it with
	 * tryLock and give up once running is false. Devices, encoder and decoder are then released,
	 * and the queues drained again in case a frame arrived meanwhile.
	 */
	@Override
	public void stop() {
		lock.lock();
		try {
			if (refCount > 1)
				return;

			running = false;

			FileLog.Logd(TAG, "Stopping capture...");

			if (encodingThread != null) {
				try {
					encodingThread.join();
				} catch (Exception e) {
				}
				encodingThread = null;
			}

			if (mixingThread != null) {
				try {
					mixingThread.join();
				} catch (Exception e) {
				}
				mixingThread = null;
			}

			FileLog.Logd(TAG, "Threads stopped");

			clearOverlayBitmaps();
			animationStartTime = 0;

			releaseCamera();
			FileLog.Logd(TAG, "Capture device released");

			releaseEncoder();
			FileLog.Logd(TAG, "Encoder released");

			releaseDecoder();
			FileLog.Logd(TAG, "Decoder released");

			while (encoderQueue.size() > 0) {
				encoderQueue.poll().Release();
			}

			while (captureQueue.size() > 0) {
				captureQueue.poll().Release();
			}

			if (state != MediaState.Stopped && state != MediaState.Closed && state != MediaState.Error) {
				state = MediaState.Stopped;
				notifyStateChanged();
			}

			FileLog.Logd(TAG, "Capture stopped");
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int streamCount() {
		return 1;
	}

	/**
	 * Take snapshot from camera video preview.
	 * Snapshot data will be returned as JPEG stream.
	 *
	 * @return Callable which should be executed to take snapshot from preview.
	 */
	@Override
	public Callable<OutputStream> takeSnapshot() {
		// The callable raises snapshotRequested, and onPreviewFrame copies the next camera frame
		// into snapshotData. It polls every 10 ms for up to 10 s while running, then compresses
		// that frame as NV21 at the capture size with JPEG quality 80. Only camera frames with
		// data fill the snapshot, so pushed frames and screen-only capture end in the timeout and
		// a null result.
		return new Callable() {
			public OutputStream captureSnapshot() {
				snapshotReady = false;
				snapshotRequested = true;
				OutputStream result = null;
				try {
					byte[] data = null;
					final long startTime = System.currentTimeMillis();
					while (running && System.currentTimeMillis() - startTime < 10000) {
						if (snapshotReady && lock.tryLock()) {
							try {
								data = snapshotData;
								break;
							} finally {
								lock.unlock();
							}
						}

						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
					}

					if (data == null) {
						FileLog.Loge(TAG, "Snapshot waiting timeout");
						return null;
					}

					result = new ByteArrayOutputStream();
					YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, captureWidth, captureHeight, null);
					yuvImage.compressToJpeg(new Rect(0, 0, captureWidth, captureHeight), 80, result);
				} catch (Exception ex) {
					FileLog.Loge(TAG, "Failed to take snapshot: %s", ex.toString());
				}

				return result;
			}

			// Callable's entry point; the work is in captureSnapshot.
			@Override
			public Object call() {
				return captureSnapshot();
			}
		};
	}

	@Override
	public UUID uniqueId() {
		return uuid;
	}

	/**
	 * The id is a random UUID fixed at construction.
	 */
	@Override
	public void uniqueId(UUID value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int width() {
		return width;
	}

	/**
	 * Output and encoder width; see height for the frame size it implies.
	 */
	@Override
	public void width(int value) {
		if (running) throw new IllegalStateException();

		width = value;
	}

	/**
	 * Camera pixel format value that makes the mixer decode captured frames as H.264 before
	 * processing them.
	 */
	public static final int PixelFormatH264 = 0x34363268;
	public static final int PixelFormatNV21 = 0x00000011; // ImageFormat.NV21
	public static final int PixelFormatYV12 = 0x32315659; // ImageFormat.YV12

	private static final String TAG = "VideoCaptureSource";

	/**
	 * Simple uses copyRotatedFrame; RenderScript and OpenGL pass frames through an
	 * IImageProcessor, which also composites the screen and overlay layers.
	 */
	public enum ImageProcessingType {
		Simple,
		RenderScript,
		OpenGL
	}

	/**
	 * Guards configuration changes and the lifetime of the camera, screen capture and image
	 * processor.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private int refCount = 0;
	/**
	 * Volatile because the capture threads write it and the posted notification tasks read it on
	 * the Handler thread.
	 */
	private volatile MediaState state = MediaState.Initialized;

	private UUID uuid = UUID.randomUUID();
	private long creationTime = System.currentTimeMillis();

	private PacketBufferAllocator videoAllocator = null;
	private PacketBufferAllocator mediaAllocator = null;

	/**
	 * Loop condition for both threads and the exit check for each tryLock spin; clearing it is how
	 * stop() and fatal errors end capture.
	 */
	private volatile boolean running = false;
	private volatile boolean encodingFinished = false;
	private volatile boolean mixingFinished = false;

	private Thread encodingThread = null;
	private Thread mixingThread = null;

	private Vector<MediaEventListener> mediaEventListeners = new Vector<MediaEventListener>();
	private Vector<MediaStateListener> mediaStateListeners = new Vector<MediaStateListener>();
	private Handler handler = null;

	private int width = 0;
	private int height = 0;
	private int framerate = 30;
	private int keyframeInterval = 1;
	private int bitrate = 1000000;
	private int profile = 0;
	private int level = 0;

	private Codec_t codec = Codec_t.Unknown;
	/**
	 * Bytes in one output frame, width * height * 3 / 2, set by applyCaptureConfig and used for
	 * every mixer destination buffer.
	 */
	private int captureBufferSize = 0;
	private String encoderMimeType = null;
	/**
	 * Candidate encoder colour formats in try order, seeded by the constructor and filtered and
	 * reordered by chooseEncoderFormats.
	 */
	private ArrayList<Integer> supportedPixelFormats = new ArrayList<Integer>();
	private int encoderPixelFormat = 0;
	private int actualPixelFormat = 0; // Actual encoder pixel format
	/**
	 * Maps each profile to its levels from the encoder capabilities; validateProfileLevel checks
	 * requests against it.
	 */
	private Hashtable<Integer, ArrayList<Integer>> supportedProfileLevels = null;

	private MediaCodec encoder = null;
	private MediaCodec.BufferInfo encoderBufferInfo = null;
	private ByteBuffer[] encoderInputBuffers = null; // SDK 20 and earlier
	private ByteBuffer[] encoderOutputBuffers = null; // SDK 20 and earlier
	/**
	 * Counts failed input and output polls; reaching encoderRetryLimit on an encoder at least 5 s
	 * old gets it recreated.
	 */
	private int encoderFailCount = 0;
	/**
	 * Counts creations since the encoder last accepted input or produced output; the fifth
	 * creation fails the source.
	 */
	private int encoderCreateCount = 0;
	/**
	 * True from encoder creation until its first accepted input buffer; meanwhile the feeder trims
	 * the backlog to the newest frame and drops frames the encoder cannot take.
	 */
	private boolean encoderFresh = true;

	/**
	 * True until the first codec data of this start has been published; recreated encoders do not
	 * publish again.
	 */
	private boolean codecDataPending = true;
	/**
	 * Means the next encoder output is taken as codec data; releaseEncoder sets it again so a
	 * recreated encoder's first output is not sent as a sample.
	 */
	private boolean awaitingCodecData = true;

	private long mixedFrameCount = 0;
	private long encodedFrameCount = 0;
	private long encoderStartTime = 0;

	/**
	 * Published by the encoding loop under the lock and handed out as clones by getMediaType.
	 */
	private MediaType mediaType = null;

	private IImageProcessor imageProcessor = null;
	private long processingTimeTotal = 0;
	private long processingCount = 0;
	private long processingStatsTime = System.currentTimeMillis();

	private volatile boolean snapshotRequested = false;
	private volatile boolean snapshotReady = false;
	private byte[] snapshotData = null;

	/**
	 * Replaced by 10000 / framerate whenever the frame rate is set.
	 */
	private int encoderRetryLimit = 100;
	/**
	 * No setter is shown, so the processing path is fixed per instance: Simple before Android 5.0,
	 * otherwise RenderScript.
	 */
	private ImageProcessingType imageProcessingType = GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP ? ImageProcessingType.Simple : ImageProcessingType.RenderScript;

	private boolean cameraEnabled = false;
	private boolean manualVideoEnabled = false;
	private int cameraId = 0;
	private int cameraRotation = 0;
	/**
	 * Rotation handed to copyRotatedFrame and the processor; its sign encodes the camera facing,
	 * as set in applyCaptureConfig.
	 */
	private int actualCameraRotation = 0;
	private int captureWidth = 0;
	private int captureHeight = 0;
	private volatile float brightness = 0.0f;
	private volatile boolean brightnessChanged = false;
	private volatile float contrast = 0.0f;
	private volatile boolean contrastChanged = false;
	private volatile int blurSize = 0;
	private volatile boolean blurChanged = false;
	private SurfaceView previewView = null;
	/**
	 * Set by the first frame from any path; the encoding thread waits up to 30 s for it.
	 */
	private volatile boolean previewActive = false;
	private int cameraZOrder = 1;
	private Rect cameraLocation = null;
	private VideoCaptureDevice cameraDevice = null;
	private VideoCaptureDevice.EventListener cameraEventListener = null;
	/**
	 * Raw frames from the camera callback and pushFrame to the mixing thread; every entry is an
	 * owned PacketBuffer that must be released if dropped.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> captureQueue = new ConcurrentLinkedQueue<PacketBuffer>();
	/**
	 * Processed output-size frames from the mixing thread to the encoder feeder, with the same
	 * ownership rule.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> encoderQueue = new ConcurrentLinkedQueue<PacketBuffer>();
	/**
	 * In thousandths of a frame per second, as the comparisons with framerate * 1000 show, so
	 * 30000 means 30 fps.
	 */
	private int captureFramerate = 30;
	/**
	 * When true, onPreviewFrame drops frames that arrive before the next slot of the output frame
	 * rate.
	 */
	private boolean adjustFramerate = false;
	/**
	 * When true, frame timestamps use the wall clock instead of the nominal time derived from
	 * captureFramerate.
	 */
	private boolean variableFramerate = false;
	private long nextCaptureTime = 0;
	private long captureStartTime = 0;
	private long processedCaptureFrames = 0; // Frames counted since capture start, including dropped ones
	private long captureCallbackCount = 0;
	private long captureFrameIndex = 0;

	/**
	 * Half of the capture width and height: one chroma sample per 2x2 luma block.
	 */
	private int chromaWidth = 0;
	private int chromaHeight = 0;
	private int alignedWidth = 0;
	private int chromaStride = 0; // Aligned chroma row size of the camera frame
	/**
	 * Bytes in the source luma plane, alignedWidth * captureHeight, which is also where the first
	 * source chroma plane starts.
	 */
	private int lumaSize = 0;
	/**
	 * Distance in the source frame from the first chroma plane to the second.
	 */
	private int chromaPlaneOffset = 0;
	private int lumaStride = 0; // Row size
	private int chromaRowStride = 0;
	private int chromaOffset = 0; // Offset of first chroma plane
	private int planeOffset = 0; // Offset to next chroma plane

	/**
	 * Frame format requested from the camera device.
	 */
	private int cameraPixelFormat = ImageFormat.NV21;
	private long lastQueueLogTime = System.currentTimeMillis();

	private boolean screenEnabled = false;
	private Rect screenLocation = null;
	private int screenZOrder = 0;
	private MediaProjectionManager mediaProjectionManager = null;
	private int mediaProjectionResultCode = 0; // Used for MediaProjection on Android 5.0+
	private Intent mediaProjectionResultData = null; // Used for MediaProjection on Android 5.0+
	/**
	 * Screen pacing, the same scheme as pushFrame but against the wall clock.
	 */
	private long nextScreenFrameTime = 0;
	private long screenStartTime = 0;
	private long screenFrameCount = 0;
	private long screenFrameIndex = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private ScreenCapture screenCapture = null; // Used for MediaProjection on Android 5.0+
	private VirtualDisplay virtualDisplay = null; // Used for MediaProjection on Android 5.0+
	private ImageReader imageReader = null; // Used for MediaProjection on Android 5.0+
	private Runnable screenFrameTask = null; // Used for MediaProjection on Android 5.0+

	private List<OverlayImage> overlayImages = null;
	private int overlayImagesZOrder = 2; // Image overlay is displayed below text by default
	private List<OverlayText> overlayTexts = null;
	private int overlayTextsZOrder = 3;
	/**
	 * Overlay movies lasting longer than one frame interval, redrawn by the animation task.
	 */
	private ArrayList<MovieState> animatedOverlays = null;
	private Bitmap overlayBitmap = null; // Static image overlays bitmap
	private Bitmap overlayCanvasBitmap = null; // Overlay which applied to canvas
	/**
	 * Draws into overlayCanvasBitmap; with animations only the animation task redraws it.
	 */
	private Canvas overlayCanvas = null;
	private Runnable animationTask = null;
	private long animationStartTime = 0;
	private long animationFrame = 0;
	/**
	 * Set when overlayCanvasBitmap has changes the image processor has not received; the mixing
	 * thread clears it after passing the bitmap on.
	 */
	private volatile boolean overlayDirty = false;
	/**
	 * Set by overlay setters and overlay property listeners; the encoding loop re-renders the
	 * overlays while it is true.
	 */
	private volatile boolean overlayChanged = false;
	/**
	 * Serialises overlay bitmap rendering, animation drawing and the handoff to the image
	 * processor across the encoding, Handler and mixing threads.
	 */
	private Object overlayLock = new Object();
	/**
	 * One listener shared by every overlay image and text, created on first use.
	 */
	private NotifyPropertyChangedListener overlayListener = null;

	// Decoder
	private MediaType decoderMediaType = null;
	/**
	 * Decodes H.264 camera frames back to raw YUV for the mixer.
	 */
	private MediaCodec decoder = null;
	private ByteBuffer[] decoderInputBuffers = null; // SDK 20 and earlier
	private ByteBuffer[] decoderOutputBuffers = null; // SDK 20 and earlier
	private MediaCodec.BufferInfo decoderBufferInfo = null;
	private int decoderStallCount = 0;
	private long decoderStartTime = System.currentTimeMillis();
	/**
	 * DTS of the first sample after a decoder (re)start and the wall clock at that moment; their
	 * gaps detect drift.
	 */
	private long baseDts = Long.MIN_VALUE;
	private long baseTime = Long.MIN_VALUE;
	/**
	 * After each decoder reset, input is skipped until a keyframe arrives.
	 */
	private boolean waitingKeyFrame = true;
	private long firstDecodedDts = Long.MIN_VALUE;
	private long lastDecodedDts = Long.MIN_VALUE;
	private long lastDecodeOutputTime = Long.MIN_VALUE;

	// Enqueueing statistics
	private long maxEnqueueTime = 0;
	private long totalEnqueueTime = 0;
	private long enqueueCount = 0;
	private long enqueueStatsTime = System.currentTimeMillis();

	/**
	 * new Handler() binds to the calling thread's Looper, so the source must be built on a Looper
	 * thread, which then runs notifications, timers and ImageReader callbacks. Planar and
	 * semi-planar are always candidates; flexible is added on Android 5.0 and later.
	 */
	public VideoCaptureSource() {
		handler = new Handler();

		supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

		if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
			supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
	}

	/**
	 * Called by the mixer with one H.264 packet, or with null so output can still drain when no
	 * frame is queued. At most one packet is queued and one decoded frame returned per call; null
	 * means no output this time, or a reset. The caller keeps ownership of the sample.
	 */
	private PacketBuffer decodeBuffer(PacketBuffer sample) {
		PacketBuffer decodedPacket = null;
		long actualTime = System.currentTimeMillis();

		// The media type is built once from SPS and PPS found in a sample, with the size read from
		// the SPS; samples before that return null. releaseDecoder does not clear it, so restarted
		// decoders reuse it.
		if (decoderMediaType == null) {
			if (sample == null)
				return null;

			final ArrayList<byte[]> spsPps = H264ConfigurationParser.FindSpsPps(sample.Buffer(), 0);

			if (spsPps != null && spsPps.get(0) != null && spsPps.get(1) != null) {
				decoderMediaType = new MediaType();
				decoderMediaType.ContentType = ContentType_t.Video;
				decoderMediaType.CodecId = Codec_t.H264;
				H264ConfigurationParser.GenerateCodecPrivateData(decoderMediaType, spsPps.get(0), spsPps.get(1));

				final H264ConfigurationParser parser = new H264ConfigurationParser();
				parser.Parse(spsPps.get(0), 0);

				decoderMediaType.Width = parser.GetWidth();
				decoderMediaType.Height = parser.GetHeight();
				decoderMediaType.Bitrate = parser.GetBitrate();
			} else
				return null;
		}

		// createDecoder leaves the decoder null on failure, and the next call tries again.
		if (decoder == null) {
			createDecoder();
			if (decoder == null)
				return null;
		}

		// Recreate codec if it has been stalled for >= 5 seconds
		if (decoder != null && decoderStallCount >= 1000 && actualTime - decoderStartTime >= 5000) {
			FileLog.Logd(TAG, "Decoder has been hanged, restarting it...");
			releaseDecoder();
			return null;
		}

		if (sample != null) {
			// The first sample after a reset fixes the base; a negative DTS makes the call return
			// null.
			if (baseDts == Long.MIN_VALUE) {
				baseDts = sample.Dts;
				if (baseDts < 0)
					return null;
				baseTime = actualTime;
				FileLog.Logd(TAG, "Set base timestamp %d, track %d", baseDts, sample.StreamIndex);
			}

			long playbackTime = actualTime - baseTime;
			long timestampDuration = sample.Dts - baseDts;

			// Resets when playback and timestamps diverge by over a minute: base DTS 5000 at wall
			// time 100000, then a sample with DTS 6000 at 170000, gives 70000 against 1000, a gap
			// of 69000, so the decoder is released and the next sample re-bases.
			if (playbackTime < 0 || timestampDuration < 0 || Math.abs(playbackTime - timestampDuration) > 60000) {
				FileLog.Logd(TAG, "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d", playbackTime, timestampDuration, playbackTime - timestampDuration);
				releaseDecoder();
				return null;
			}

			if (waitingKeyFrame) {
				if (sample.KeyFrame)
					waitingKeyFrame = false;
				else
					return null;
			}

			// Times are relative to the base so the decoder starts near zero; they are multiplied
			// by 1000 below because MediaCodec takes microseconds.
			final long dts = sample.Dts - baseDts;
			final long pts = sample.Pts - baseDts;

			int inputBufferIndex = -1;
			try {
				// A zero timeout keeps the mixing thread from blocking.
				inputBufferIndex = decoder.dequeueInputBuffer(0);
			} catch (Exception ex) {
				FileLog.Logd(TAG, "Failed to deque input buffer: %s", ex.toString());
				releaseDecoder();
				return null;
			}
			if (inputBufferIndex >= 0) {
				decoderStallCount = 0;

				final ByteBuffer inputBuffer;
				if (Build.VERSION.SDK_INT <= 20)
					inputBuffer = decoderInputBuffers[inputBufferIndex];
				else
					inputBuffer = decoder.getInputBuffer(inputBufferIndex);

				// Copies the sample's remaining bytes, then rewinds the input buffer.
				inputBuffer.put(sample.Buffer());
				inputBuffer.position(0);

				lastDecodedDts = dts;

				if (firstDecodedDts == Long.MIN_VALUE) {
					firstDecodedDts = dts;
					FileLog.Logd(TAG, "Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d", sample.StreamIndex, lastDecodedDts, sample.Dts, pts, sample.Pts, sample.ActualSize(), sample.KeyFrame ? 1 : 0, sample.Id(), inputBufferIndex, playbackTime, playbackTime - lastDecodedDts);
				}

				try {
					decoder.queueInputBuffer(inputBufferIndex, 0, sample.ActualSize(), pts * 1000, 0);
				} catch (Exception ex) {
					FileLog.Logd(TAG, "Decoding failed track %d, sample %d: %s", sample.StreamIndex, lastDecodedDts, ex.toString());
				}

				// Logs when the wall clock has run more than 1 s ahead of the decoded timestamps.
				if (playbackTime - lastDecodedDts > 1000) {
					FileLog.Logd(TAG, "Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d", sample.StreamIndex, lastDecodedDts, sample.Dts, pts, sample.Pts, sample.ActualSize(), sample.KeyFrame ? 1 : 0, sample.Id(), inputBufferIndex, playbackTime, playbackTime - lastDecodedDts);
				}
			} else {
				++decoderStallCount;

				// Recreate the codec on a timestamp jump of more than 1 minute
				if (lastDecodedDts != Long.MIN_VALUE && Math.abs(dts - lastDecodedDts) > 60000) {
					FileLog.Logd(TAG, "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d", lastDecodedDts, dts);
					releaseDecoder();
					return null;
				}
			}
		}

		int status = -1;
		try {
			// INFO_TRY_AGAIN_LATER is -1, so an exception here counts as a stall.
			status = decoder.dequeueOutputBuffer(decoderBufferInfo, 0);
		} catch (Exception ex) {
			// Not ready
		}

		switch (status) {
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				++decoderStallCount;
				break;

			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
				FileLog.Logd(TAG, "Decoder INFO_OUTPUT_FORMAT_CHANGED: %s", decoder.getOutputFormat());
				break;
			}
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				FileLog.Logd(TAG, "Decoder INFO_OUTPUT_BUFFERS_CHANGED");
				if (Build.VERSION.SDK_INT <= 20)
					decoderOutputBuffers = decoder.getOutputBuffers();
				break;

			// A real output index: the raw frame is copied to a pooled buffer and marked keyframe
			// and clean point, since a decoded picture depends on no other.
			default: {
				if (decoderBufferInfo.size > 0) {
					decoderStallCount = 0;
					final ByteBuffer outputBuffer;
					if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
						outputBuffer = decoderOutputBuffers[status];
					else
						outputBuffer = decoder.getOutputBuffer(status);
					decodedPacket = GlobalContext.lockBuffer(decoderBufferInfo.size);
					if (outputBuffer.limit() != decoderBufferInfo.size) {
						decodedPacket.Append(outputBuffer, 0, decoderBufferInfo.size);
					} else {
						decodedPacket.Append(outputBuffer);
					}
					outputBuffer.clear();
					// Restores the capture timeline: base 5000 and a presentation time of 40000 us
					// give 40 + 5000 = 5040.
					decodedPacket.Pts = decodedPacket.Dts = decoderBufferInfo.presentationTimeUs / 1000 + baseDts;
					decodedPacket.CleanPoint = true;
					decodedPacket.KeyFrame = true;

					lastDecodeOutputTime = System.currentTimeMillis();
				} else {
					FileLog.Logd(TAG, "Decoder output buffer size is 0");
				}
				decoder.releaseOutputBuffer(status, true);
				break;
			}
		}

		// If a second's worth of input produced no output at all, the decoder is recreated.
		if (lastDecodeOutputTime == Long.MIN_VALUE && lastDecodedDts - firstDecodedDts >= 1000) {
			FileLog.Logd(TAG, "Re-creating decoders (no output), first decoded timestamp %d last %d", firstDecodedDts, lastDecodedDts);
			releaseDecoder();
		}

		return decodedPacket;
	}

	/**
	 * Runs on the mixing thread while running. Each pass takes one captured frame, decodes it if
	 * the camera delivers H.264, turns it into an output-size frame and queues it for the encoder;
	 * with nothing to do it sleeps 10 ms.
	 */
	private void runMixingLoop() {
		FileLog.Logd(TAG, "Video mixing thread started");

		while (running) {
			PacketBuffer capturedBuffer = null;
			PacketBuffer destBuffer = null;

			try {
				int droppedFrames = 0;

				if (captureQueue.size() > 0) {
					// An H.264 stream is never trimmed, because dropping packets would break
					// decoding of the frames that reference them; other formats keep only the
					// newest ones.
					if (cameraPixelFormat != PixelFormatH264) {
						// Keep only the latest captured frames unless the camera delivers H.264
						while (captureQueue.size() > 10) {
							capturedBuffer = captureQueue.poll();
							capturedBuffer.Release();
							++droppedFrames;
						}
					}

					capturedBuffer = captureQueue.poll();
				}

				// Called even without a captured packet so decoded frames already inside the
				// decoder still come out.
				if (cameraPixelFormat == PixelFormatH264) {
					final PacketBuffer decodedBuffer = decodeBuffer(capturedBuffer);

					// capturedBuffer has been passed to decoder, so should be released
					if (capturedBuffer != null)
						capturedBuffer.Release();

					capturedBuffer = decodedBuffer;
				}

				if (capturedBuffer != null) {
					if (droppedFrames > 0)
						FileLog.Logd(TAG, "Non-realtime processing, dropped %d captured packets", droppedFrames);

					// continue still runs the finally block, which releases the captured frame.
					destBuffer = GlobalContext.lockBuffer(captureBufferSize);
					if (destBuffer == null) {
						FileLog.Logd(TAG, "No more empty capture buffers, dropping frame %d", capturedBuffer.Dts);
						continue;
					}

					switch (imageProcessingType) {
						case Simple:
							copyRotatedFrame(capturedBuffer.Buffer().array(), destBuffer);
							break;

						case OpenGL:
						case RenderScript:
							processCameraFrame(imageProcessor, capturedBuffer, destBuffer);
							break;
					}

					// An empty destination means nothing was produced, such as an unsupported
					// rotation; the AddRef balances the finally Release, leaving the queue one
					// reference.
					if (destBuffer.ActualSize() > 0) {
						destBuffer.Position(0);
						destBuffer.Dts = destBuffer.Pts = capturedBuffer.Dts;
						encoderQueue.add(destBuffer);
						// Increment ref-count since we want to keep this buffer too.
						destBuffer.AddRef();
					}

					continue;
				}

				try {
					// No captured frames, sleep a bit
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				FileLog.Loge(TAG, "Unexpected mixer thread exception: %s\n%s", ex.toString(), sw.toString());
			} finally {
				if (capturedBuffer != null) capturedBuffer.Release();
				if (destBuffer != null) destBuffer.Release();
			}
		}

		mixingFinished = true;

		FileLog.Logd(TAG, "Video mixing thread finished");
	}

	/**
	 * Render all static image overlays on the canvas; animated images are collected for the animation task.
	 * @param canvas Canvas to paint on it.
	 */
	private void drawImageOverlays(Canvas canvas) {
		if (overlayImages == null)
			return;

		// Overlay property changes set overlayChanged so the encoding loop re-renders.
		if (overlayListener == null) {
			overlayListener = new NotifyPropertyChangedListener() {
				@Override
				public void onPropertyChanged(Object sender, String fieldName) {
					synchronized (overlayLock) {
						overlayChanged = true;
					}
				}
			};
		}

		for (OverlayImage overlayImage : overlayImages) {
			overlayImage.addPropertyChangedListener(overlayListener);

			// The mark lets the stream be rewound after Movie.decodeStream, so the same bytes can
			// be decoded again as a bitmap.
			if (overlayImage.stream().markSupported())
				overlayImage.stream().mark(Integer.MAX_VALUE);

			Movie movie = null;
			try {
				movie = Movie.decodeStream(overlayImage.stream());
			} catch (Exception ex) {
			}

			try {
				overlayImage.stream().reset();
			} catch (Exception ex) {
			}

			// Only movies longer than one frame interval are animated: 1000 / 30 = 33 ms at 30
			// fps; shorter ones are drawn once below as static bitmaps.
			if (movie != null && movie.duration() > 1000 / framerate) {
				if (animatedOverlays == null)
					animatedOverlays = new ArrayList<MovieState>();
				animatedOverlays.add(new MovieState(movie, overlayImage.location()));

				continue;
			}

			Bitmap bitmap = null;

			try {
				bitmap = BitmapFactory.decodeStream(overlayImage.stream());
				// The bitmap is scaled into the overlay's location rectangle.
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), overlayImage.location(), null);
			} catch (Exception ex) {
			} finally {
				if (bitmap != null)
					bitmap.recycle();
			}

			try {
				overlayImage.stream().reset();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Runs on the Handler thread for each screen image. acquireLatestImage skips older images,
	 * frames are paced to the output rate as in pushFrame, and the RGBA plane and row stride go to
	 * the image processor, which composites it into the next processed frame. The image is closed
	 * in finally so the two-image reader does not run out.
	 */
	private void onScreenImage(ImageReader reader) {
		if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			return;

		Image image = null;

		try {
			final long actualTime = System.currentTimeMillis();

			if (screenStartTime == 0) {
				screenStartTime = actualTime;
			}

			++screenFrameCount;

			image = reader.acquireLatestImage();

			if (image == null) {
				FileLog.Logd(TAG, "Frame %d, screen image not available", actualTime);
				return;
			}

			if (actualTime < nextScreenFrameTime)
				return;

			// At 30 fps with the start at 0, an image at 50 ms gives index 1, then 2, so the next
			// accepted time is 66.
			screenFrameIndex = (actualTime - screenStartTime) * framerate / 1000;

			++screenFrameIndex;
			nextScreenFrameTime = screenStartTime + (screenFrameIndex * 1000) / framerate;

			final Image.Plane[] planes = image.getPlanes();
			final ByteBuffer buffer = planes[0].getBuffer();
			imageProcessor.updateScreen(buffer, planes[0].getRowStride());
		} catch (Exception ex) {
			FileLog.Loge(TAG, "Process screen frame failed: %s", ex.toString());
		} finally {
			if (image != null) {
				image.close();
			}
		}
	}

	/**
	 * Runs on the mixing thread. Settings changed by setters on other threads are forwarded first,
	 * then a dirty overlay bitmap under overlayLock, then the frame is processed. Each flag is
	 * cleared even when forwarding throws, so a failing value is not retried.
	 */
	private void processCameraFrame(IImageProcessor imageProcessor, PacketBuffer capturedBuffer, PacketBuffer destBuffer) {
		if (imageProcessor == null) {
			return;
		}

		// The processor is started lazily, on the thread that uses it.
		if (!imageProcessor.isStarted()) {
			imageProcessor.start();
		}

		if (blurChanged) {
			try {
				imageProcessor.cameraBlurSize(blurSize);
			} catch (Exception ex) {
				final StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				FileLog.Loge(TAG, "Unexpected configure blur exception: %s\n%s", ex.toString(), sw.toString());
			}
			blurChanged = false;
		}

		if (brightnessChanged) {
			try {
				imageProcessor.cameraBrightness(brightness);
			} catch (Exception ex) {
				final StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				FileLog.Loge(TAG, "Unexpected configure brightness exception: %s\n%s", ex.toString(), sw.toString());
			}
			brightnessChanged = false;
		}

		if (contrastChanged) {
			try {
				imageProcessor.cameraContrast(contrast);
			} catch (Exception ex) {
				final StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				FileLog.Loge(TAG, "Unexpected configure contrast exception: %s\n%s", ex.toString(), sw.toString());
			}
			contrastChanged = false;
		}

		if (overlayDirty) {
			synchronized (overlayLock) {
				try {
					imageProcessor.updateOverlayImage(overlayCanvasBitmap);
				} catch (Exception ex) {
					final StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					FileLog.Loge(TAG, "Unexpected static image exception: %s\n%s", ex.toString(), sw.toString());
				}

				overlayDirty = false;
			}
		}

		try {
			long processingStartTime = System.currentTimeMillis();
			destBuffer.ActualSize(captureBufferSize);
			// A zero-size capture, such as a screen or overlay tick, is passed as null so only the
			// other layers are composed.
			imageProcessor.processCameraFrame(capturedBuffer.ActualSize() == 0 ? null : capturedBuffer.Buffer(), destBuffer.Buffer());
			long processingEndTime = System.currentTimeMillis();
			processingTimeTotal += processingEndTime - processingStartTime;
			++processingCount;
			if (System.currentTimeMillis() - processingStatsTime >= 10000) {
				FileLog.Logd(TAG, "Average RS processing time %d", processingTimeTotal / processingCount);
				processingStatsTime = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected process frame exception: %s\n%s", ex.toString(), sw.toString());
		}

		// The size is set again so the destination always counts as a full frame, even after a
		// processing exception.
		destBuffer.ActualSize(captureBufferSize);
	}

	/**
	 * The device reports a new size or rate. The lock is polled so the call gives up once stop()
	 * holds it. The framerate parameter shadows the field: a current captureFramerate of 15000
	 * against a reported 30 (30000) triggers reconfiguration with the reported size.
	 */
	private void onCameraUpdated(Object sender, int width, int height, int framerate) {
		while (!lock.tryLock()) {
			if (!running) {
				return;
			}

			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}

		try {
			if (captureWidth != width || captureHeight != height || captureFramerate < framerate * 1000) {
				releaseCamera();
				captureWidth = width;
				captureHeight = height;
				applyCaptureConfig();
			}
		} catch (Exception ex) {
			FileLog.Loge(TAG, "Unexpected OnCameraUpdated exception: %s", ex.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Camera frames arrive here, and the screen and animation timers call it with a null buffer as
	 * a tick that yields an empty frame. With a fixed rate, the timestamp is nominal:
	 * captureFramerate 30000 and 45 processed frames give start + 45 * 1000000 / 30000 = start +
	 * 1500 ms, resynchronised to the wall clock when 100 ms or more off.
	 */
	private void onPreviewFrame(Object sender, byte[] sampleBuffer, int offset, int length) {
		final long callbackTime = System.currentTimeMillis();

		++captureCallbackCount;

		PacketBuffer sample = null;

		try {
			if (!previewActive) {
				previewActive = true;
				FileLog.Logd(TAG, "Preview callback has been activated");
			}

			// The snapshot copy spins on tryLock without sleeping and gives up when the source
			// stops.
			if (sampleBuffer != null && snapshotRequested) {
				while (true) {
					if (lock.tryLock())
						break;
					if (!running)
						return;
				}

				try {
					if (snapshotData == null || snapshotData.length != length) {
						snapshotData = new byte[length];
					}
					System.arraycopy(sampleBuffer, offset, snapshotData, 0, length);
					snapshotReady = true;
				} finally {
					lock.unlock();
				}

				snapshotRequested = false;
			}

			if (!running) {
				return;
			}

			final long actualTime = System.currentTimeMillis();

			if (captureStartTime == 0) {
				captureStartTime = actualTime;
				if (sampleBuffer != null) {
					FileLog.Logd(TAG, "Preview buffer size %d", length);
				}
			}

			long captureTime = actualTime;
			// Variable framerate: use the current time
			if (variableFramerate) {
				captureTime = actualTime;
			} else {
				// Fixed framerate: use the expected timestamp and resynchronize if it is too far from the current time
				captureTime = captureStartTime + (processedCaptureFrames * 1000 * 1000) / captureFramerate;

				long gap = captureTime - actualTime;
				if (Math.abs(gap) >= 100) {
					FileLog.Logd(TAG, "Resynchronized from %d to %d, gap %d, processed frames %d", captureTime, actualTime, gap, processedCaptureFrames);
					captureStartTime = actualTime;
					captureTime = actualTime;
					processedCaptureFrames = 0;
					captureFrameIndex = 0;
				}
			}

			++processedCaptureFrames;

			// Pacing to the output rate as in pushFrame, but on the wall-clock or nominal
			// timestamp.
			if (adjustFramerate) {
				if (captureTime < nextCaptureTime) {
					return;
				}

				captureFrameIndex = (captureTime - captureStartTime) * this.framerate / 1000;
				captureTime = captureStartTime + (captureFrameIndex * 1000) / this.framerate;

				++captureFrameIndex;
				nextCaptureTime = captureStartTime + (captureFrameIndex * 1000) / this.framerate;
			}

			// A null buffer from a timer tick gets a zero-length packet with no data appended.
			sample = GlobalContext.lockBuffer(length);
			if (sample == null) {
				FileLog.Logd(TAG, "No more empty capture buffers, dropping frame %d", captureTime);
				return;
			}

			if (sampleBuffer != null) {
				sample.Append(sampleBuffer, offset, length);
			}

			sample.Position(0);
			sample.Pts = captureTime;
			sample.Dts = captureTime;

			// Setting sample to null hands ownership to the queue; otherwise the finally block
			// releases it.
			if (running && codec != Codec_t.Unknown) {
				captureQueue.add(sample);
				sample = null;
				if (actualTime - lastQueueLogTime >= 10000) {
					FileLog.Logd(TAG, "Capture queue size %d", captureQueue.size());
					lastQueueLogTime = actualTime;
				}
			}
		} catch (Exception ex) {
			// The frame is dropped
		} finally {
			if (sample != null)
				sample.Release();
			final long sampleTime = System.currentTimeMillis() - callbackTime;
			totalEnqueueTime += sampleTime;
			++enqueueCount;
			if (sampleTime > maxEnqueueTime)
				maxEnqueueTime = sampleTime;

			// Every 10 s, logs and resets the enqueue timing and callback statistics.
			if (System.currentTimeMillis() - enqueueStatsTime >= 10000) {
				double duration = (System.currentTimeMillis() - enqueueStatsTime) / 1000.0;
				FileLog.Logd(TAG, "Average enqueueing time %d, max %d, capture framerate %f (%d frames), capture queue size %d",
						totalEnqueueTime / enqueueCount, maxEnqueueTime,
						captureCallbackCount / duration, captureCallbackCount,
						captureQueue.size());

				totalEnqueueTime = 0;
				enqueueCount = 0;
				maxEnqueueTime = 0;
				captureCallbackCount = 0;
				enqueueStatsTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Posts to the Handler so error listeners run on the constructing thread, not the capture
	 * thread.
	 */
	private void notifyError(final String message, final boolean critical) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!mediaStateListeners.isEmpty()) {
					Enumeration<MediaStateListener> eListeners = mediaStateListeners.elements();
					while (eListeners.hasMoreElements()) {
						eListeners.nextElement().onError(VideoCaptureSource.this, message, critical);
					}
				}
			}
		});
	}

	/**
	 * Remap odd camera pixel format, or rotate YUV frame if needed.
	 * Destination buffer position always must be at beginning.
	 */
	private void copyRotatedFrame(byte[] sampleBuffer, PacketBuffer destBuffer) {
		// Input is YV12: a Y plane with rows alignedWidth bytes, then V and U planes with rows
		// chromaStride bytes. Output is packed at the capture size, as NV12 with Cb before Cr for
		// semi-planar, or as Y, U, V planes. A rotation that is not a multiple of 90 leaves the
		// destination empty, and the mixer drops it.
		if (cameraPixelFormat != PixelFormatYV12) {
			// Camera video buffer is already in required format
			destBuffer.Append(sampleBuffer);
			return;
		}

		final int rotation = Math.abs(actualCameraRotation);
		if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270 && rotation != 360)
			return;

		// Each pass moves one 2x2 luma block and its chroma pair. Source pixel (r, c) lands at
		// output row captureWidth - 1 - c, column r, so the output is captureHeight wide; writing
		// starts on the last output row and moves up two rows per source column pair.
		if (rotation == 90) {
			int srcChromaRow = lumaSize;
			final int dstOffset = captureHeight * (captureWidth - 1);

			destBuffer.ActualSize(captureBufferSize);
			final byte[] destData = destBuffer.Buffer().array();

			if (actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				// Rotated chroma rows are captureHeight bytes of interleaved pairs, and there are
				// chromaWidth of them; writing starts on the last one.
				final int dstCbOffset = chromaOffset + captureHeight * (chromaWidth - 1);
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					int dstRowOffset = dstOffset + (row << 1);
					int dstChromaRowOffset = dstCbOffset + (row << 1);

					for (int col = 0; col < chromaWidth; ++col) {
						// Luma plane
						final int srcLuma = srcLumaRow + (col << 1);
						destData[dstRowOffset] = sampleBuffer[srcLuma];
						destData[dstRowOffset - captureHeight] = sampleBuffer[srcLuma + 1];
						destData[dstRowOffset + 1] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstRowOffset - captureHeight + 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int srcChroma = srcChromaRow + col;
						destData[dstChromaRowOffset + 1] = sampleBuffer[srcChroma];
						destData[dstChromaRowOffset + 0] = sampleBuffer[srcChroma + chromaPlaneOffset];

						dstRowOffset -= captureHeight << 1;
						dstChromaRowOffset -= captureHeight;
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
				}
			} else {
				// Rotated chroma planes are chromaHeight wide and chromaWidth tall; the V byte
				// goes planeOffset further into the second plane.
				final int dstCbOffset = chromaOffset + chromaHeight * (chromaWidth - 1);
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					int dstRowOffset = dstOffset + (row << 1);
					int dstChromaRowOffset = dstCbOffset + row;

					for (int col = 0; col < chromaWidth; ++col) {
						// Luma plane
						final int srcLuma = srcLumaRow + (col << 1);
						destData[dstRowOffset] = sampleBuffer[srcLuma];
						destData[dstRowOffset - captureHeight] = sampleBuffer[srcLuma + 1];
						destData[dstRowOffset + 1] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstRowOffset - captureHeight + 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int srcChroma = srcChromaRow + col;
						destData[dstChromaRowOffset + planeOffset] = sampleBuffer[srcChroma];
						destData[dstChromaRowOffset + 0] = sampleBuffer[srcChroma + chromaPlaneOffset];

						dstRowOffset -= captureHeight << 1;
						dstChromaRowOffset -= chromaHeight;
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
				}
			}
		} else if (rotation == 180) {
			int srcChromaRow = lumaSize;

			destBuffer.ActualSize(captureBufferSize);
			final byte[] destData = destBuffer.Buffer().array();

			if (actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				int dstRowOffset = captureHeight * lumaStride - 1;
				// Starts at the Cb byte of the last interleaved pair; each chroma row moves back
				// captureWidth bytes.
				int dstChromaRowOffset = chromaOffset + chromaHeight * captureWidth - 2;
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					for (int col = 0; col < chromaWidth; ++col) {
						final int colOffset = col << 1;

						// Luma plane
						final int dstLuma = dstRowOffset - colOffset;
						final int srcLuma = srcLumaRow + colOffset;
						destData[dstLuma] = sampleBuffer[srcLuma];
						destData[dstLuma - 1] = sampleBuffer[srcLuma + 1];
						destData[dstLuma - lumaStride] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstLuma - lumaStride - 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int dstChroma = dstChromaRowOffset - colOffset;
						final int srcChroma = srcChromaRow + col;
						destData[dstChroma + 1] = sampleBuffer[srcChroma];
						destData[dstChroma + 0] = sampleBuffer[srcChroma + chromaPlaneOffset];
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
					dstRowOffset -= lumaStride << 1;
					dstChromaRowOffset -= chromaRowStride << 1;
				}
			} else {
				int dstRowOffset = captureHeight * lumaStride - 1;
				int dstChromaRowOffset = chromaOffset + chromaHeight * chromaRowStride - 1;
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					for (int col = 0; col < chromaWidth; ++col) {
						final int colOffset = col << 1;

						// Luma plane
						final int dstLuma = dstRowOffset - colOffset;
						final int srcLuma = srcLumaRow + colOffset;
						destData[dstLuma] = sampleBuffer[srcLuma];
						destData[dstLuma - 1] = sampleBuffer[srcLuma + 1];
						destData[dstLuma - lumaStride] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstLuma - lumaStride - 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int dstChroma = dstChromaRowOffset - col;
						final int srcChroma = srcChromaRow + col;
						destData[dstChroma + planeOffset] = sampleBuffer[srcChroma];
						destData[dstChroma + 0] = sampleBuffer[srcChroma + chromaPlaneOffset];
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
					dstRowOffset -= lumaStride << 1;
					dstChromaRowOffset -= chromaRowStride;
				}
			}
		} else if (rotation == 270) {
			int srcChromaRow = lumaSize;

			destBuffer.ActualSize(captureBufferSize);
			final byte[] destData = destBuffer.Buffer().array();

			if (actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					final int rowOffset = row << 1;
					int dstRowOffset = captureHeight - 1 - rowOffset;
					int dstChromaRowOffset = chromaOffset + captureHeight - 1 - rowOffset;

					for (int col = 0; col < chromaWidth; ++col) {
						// Luma plane
						final int srcLuma = srcLumaRow + (col << 1);
						destData[dstRowOffset] = sampleBuffer[srcLuma];
						destData[dstRowOffset + captureHeight] = sampleBuffer[srcLuma + 1];
						destData[dstRowOffset - 1] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstRowOffset + captureHeight - 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int srcChroma = srcChromaRow + col;
						destData[dstChromaRowOffset + 0] = sampleBuffer[srcChroma];
						destData[dstChromaRowOffset - 1] = sampleBuffer[srcChroma + chromaPlaneOffset];

						dstRowOffset += captureHeight << 1;
						dstChromaRowOffset += captureHeight;
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
				}
			} else {
				int srcLumaRow = 0;

				for (int row = 0; row < chromaHeight; ++row) {
					int dstRowOffset = captureHeight - 1 - (row << 1);
					int dstChromaRowOffset = chromaOffset + chromaHeight - 1 - row;

					for (int col = 0; col < chromaWidth; ++col) {
						// Luma plane
						final int srcLuma = srcLumaRow + (col << 1);
						destData[dstRowOffset] = sampleBuffer[srcLuma];
						destData[dstRowOffset + captureHeight] = sampleBuffer[srcLuma + 1];
						destData[dstRowOffset - 1] = sampleBuffer[srcLuma + alignedWidth];
						destData[dstRowOffset + captureHeight - 1] = sampleBuffer[srcLuma + alignedWidth + 1];

						// Chroma planes
						final int srcChroma = srcChromaRow + col;
						destData[dstChromaRowOffset + planeOffset] = sampleBuffer[srcChroma];
						destData[dstChromaRowOffset + 0] = sampleBuffer[srcChroma + chromaPlaneOffset];

						dstRowOffset += captureHeight << 1;
						dstChromaRowOffset += chromaHeight;
					}

					srcLumaRow += alignedWidth << 1;
					srcChromaRow += chromaStride;
				}
			}
		} else {
			// No rotation (0 or 360 degrees): copy luma, convert chroma planes
			destBuffer.Append(sampleBuffer, 0, lumaSize);
			destBuffer.ActualSize(captureBufferSize);

			if (actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				int crOffset = lumaSize;
				int cbOffset = lumaSize + chromaPlaneOffset;
				int outOffset = chromaOffset;
				// An NV12 chroma row holds chromaRowStride interleaved pairs, which is
				// captureWidth bytes.
				final int nv12Stride = chromaRowStride << 1;

				final byte[] destData = destBuffer.Buffer().array();

				for (int y = 0; y < chromaHeight; ++y) {
					for (int x = 0; x < chromaWidth; ++x) {
						destData[outOffset + (x << 1) + 1] = sampleBuffer[crOffset + x];
						destData[outOffset + (x << 1) + 0] = sampleBuffer[cbOffset + x];
					}

					crOffset += chromaStride;
					cbOffset += chromaStride;
					outOffset += nv12Stride;
				}
			} else {
				// Strides match when the half-width is already a multiple of 16: at 320 wide both
				// are 160, so whole planes are copied with U and V swapped; at 176 wide
				// chromaStride is 96 against 88, so rows are copied one at a time.
				if (chromaStride == chromaRowStride) {
					// Same strides: swap whole chroma planes, YV12 stores V before U
					destBuffer.Insert(chromaOffset, sampleBuffer, lumaSize + chromaPlaneOffset, chromaPlaneOffset);
					destBuffer.Insert(chromaOffset + planeOffset, sampleBuffer, lumaSize, chromaPlaneOffset);
				} else {
					final int cbDstStart = chromaOffset + 0;
					final int crDstStart = chromaOffset + planeOffset;

					for (int row = 0; row < chromaHeight; ++row) {
						destBuffer.Insert(cbDstStart + row * chromaRowStride, sampleBuffer, lumaSize + chromaPlaneOffset + row * chromaStride, chromaWidth); // Cb plane

						destBuffer.Insert(crDstStart + row * chromaRowStride, sampleBuffer, lumaSize + row * chromaStride, chromaWidth); // Cr plane
					}
				}
			}
		}
	}

	/**
	 * Feeds mixed frames from encoderQueue to the encoder
	 * and delivers encoded samples to media event listeners.
	 */
	private void runEncodingLoop() {
		FileLog.Logd(TAG, "Video encoding thread started");

		long start = System.currentTimeMillis();

		try {
			// Without a license the thread ends; clearing running also ends the mixing thread.
			if (!License.check("Capture", License.Functions.Capture)) {
				running = false;
				return;
			}

			videoAllocator = GlobalContext.allocator();
			mediaAllocator = GlobalContext.mediaAllocator();

			// The pixel format is probed only once per instance; later starts reuse the format
			// found.
			if (codec != Codec_t.Unknown && actualPixelFormat == 0) {
				if (!chooseEncoderPixelFormat())
					return;
			}

			// Configuration runs on this thread under the lock, which is polled so a stop()
			// already holding it while joining this thread is not blocked.
			while (!lock.tryLock()) {
				if (!running)
					return;

				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}

			try {
				applyCaptureConfig();
			} finally {
				lock.unlock();
			}

			long startCaptureTime = System.currentTimeMillis();

			// The first frame from any source must arrive within 30 s, or the source fails.
			while (running && !previewActive) {
				if (System.currentTimeMillis() - startCaptureTime >= 30000) {
					state = MediaState.Error;
					notifyError("Capture start failed", true);
					running = false;
					break;
				}

				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}

			while (running) {
				final long actualTime = System.currentTimeMillis();

				boolean sleepRequired = true;

				// Without a codec no encoder is kept, and queued frames are discarded each pass.
				if (codec == Codec_t.Unknown) {
					if (encoder != null) {
						FileLog.Logd(TAG, "Releasing encoder, video codec %d", codec);
						releaseEncoder();
					}

					while (captureQueue.size() > 0)
						captureQueue.poll().Release();

					while (encoderQueue.size() > 0)
						encoderQueue.poll().Release();
				} else {
					// At 30 fps the limit is 333 failures, and the encoder must also be at least 5
					// s old, so a new encoder is not recreated while it warms up.
					if (encoderFailCount >= encoderRetryLimit && actualTime - encoderStartTime >= 5000) {
						FileLog.Logd(TAG, "Too many buffer fails, releasing encoder...");
						releaseEncoder();
						FileLog.Logd(TAG, "Encoder released");
					}

					if (encoder == null) {
						FileLog.Logd(TAG, "(Re)creating encoder...");
						createEncoder();
						FileLog.Logd(TAG, "Encoder (re)created");
					}

					if (encoder != null) {
						// Send pending samples
						while (running && encoderQueue.size() > 0) {
							ByteBuffer encoderBuffer = null;
							PacketBuffer packet = null;
							boolean queued = false;

							try {
								int bufferId = encoder.dequeueInputBuffer(0);

								if (bufferId >= 0) {
									if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
										encoderBuffer = encoderInputBuffers[bufferId];
									else
										encoderBuffer = encoder.getInputBuffer(bufferId);

									encoderBuffer.clear();

									// On the first accepted input after creation, the backlog is
									// cut to the newest frame so encoding starts from the present.
									if (encoderFresh) {
										FileLog.Logd(TAG, "Input video buffer size %d", encoderBuffer.capacity());
										FileLog.Logd(TAG, "Ready to start encoding, dropping %d mixed frames", encoderQueue.size() - 1);
										while (encoderQueue.size() > 1) {
											encoderQueue.poll().Release();
										}
									}
									encoderFresh = false;
									encoderFailCount = 0;
									encoderCreateCount = 0;

									final int queueSize = encoderQueue.size();

									final int totalSize;

									// The AddRef keeps the frame alive across the copy. A frame
									// larger than the input buffer sends one capacity-sized chunk,
									// advances its position and stays at the queue head. Otherwise
									// it is polled, and the Release drops the queue's reference
									// while the AddRef one lasts until after queueInputBuffer.
									packet = encoderQueue.peek();
									packet.AddRef();

									if (packet.ActualSize() - packet.Position() > encoderBuffer.capacity()) {
										totalSize = encoderBuffer.capacity();
										packet.CopyTo(packet.Position(), encoderBuffer, 0, totalSize);
										packet.Position(packet.Position() + totalSize);
									} else {
										packet = encoderQueue.poll();
										++mixedFrameCount;
										packet.Release();
										totalSize = packet.ActualSize() - packet.Position();
										encoderBuffer.put(packet.Buffer());
									}

									encoderBuffer.position(0);

									try {
										// DTS in milliseconds becomes the presentation time in
										// microseconds.
										encoder.queueInputBuffer(bufferId, 0, totalSize, packet.Dts * 1000, 0);
									} catch (Exception ex) {
										FileLog.Logd(TAG, "Queueing input buffer failed, sample %d: %s", packet.Dts, ex.toString());
									}

									if (packet != null) {
										packet.Release();
										packet = null;
									}

									queued = true;
								} else {
									encoderBuffer = null;
									++encoderFailCount;
									if (encoderFresh) {
										PacketBuffer encoderQueuePacket = encoderQueue.poll();
										FileLog.Logd(TAG, "Encoder is not ready, dropping frame %d", encoderQueuePacket.Dts);
										encoderQueuePacket.Release();
									}
								}
							} catch (Exception ex) {
								// The encoder is released after an input error, and the next pass
								// creates a new one.
								FileLog.Logd(TAG, "Failed to deque input buffer: %s", ex.toString());
								releaseEncoder();
								if (encoderFresh) {
									PacketBuffer encoderQueuePacket = encoderQueue.poll();
									FileLog.Logd(TAG, "Encoder is not ready, dropping frame %d", encoderQueuePacket.Dts);
									encoderQueuePacket.Release();
								}
							} finally {
								if (packet != null)
									packet.Release();
							}

							sleepRequired = false;

							// Stop feeding until the next iteration if the encoder did not accept the frame
							if (!queued)
								break;
						}

						// Get and save encoded samples
						if (encoder != null && !encoderFresh) {
							boolean bufferEmpty = false;
							while (running && !bufferEmpty) {
								int bufferId = -1;
								try {
									bufferId = encoder.dequeueOutputBuffer(encoderBufferInfo, 0);
								} catch (Exception ex) {
									FileLog.Logd(TAG, "Dequeue output buffer exception %s", ex.toString());
									// An output exception is treated as no output available, which
									// also counts toward the failure limit.
									bufferId = MediaCodec.INFO_TRY_AGAIN_LATER;
								}

								if (bufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
									FileLog.Logd(TAG, "Encoder INFO_OUTPUT_BUFFERS_CHANGED");
									if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
										encoderOutputBuffers = encoder.getOutputBuffers();
								} else if (bufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
									FileLog.Logd(TAG, "Encoder INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
								} else if (bufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
									++encoderFailCount;
									bufferEmpty = true;
								} else {
									if (encoderBufferInfo.size <= 0) {
										FileLog.Logd(TAG, "Lock output buffer size is 0");
									} else {
										encoderFailCount = 0;
										encoderCreateCount = 0;

										final ByteBuffer encoderBuffer;
										if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
											encoderBuffer = encoderOutputBuffers[bufferId];
										else
											encoderBuffer = encoder.getOutputBuffer(bufferId);

										// The first output after each creation is taken as codec
										// private data; only the first of this start is published
										// and announced through onNewStream.
										if (awaitingCodecData) {
											awaitingCodecData = false;

											if (codecDataPending) {
												codecDataPending = false;

												final MediaType newMediaType = new MediaType();
												newMediaType.ContentType = ContentType_t.Video;
												newMediaType.CodecId = codec;
												newMediaType.CodecPrivateData = new byte[encoderBufferInfo.size];
												encoderBuffer.get(newMediaType.CodecPrivateData, 0, encoderBufferInfo.size);
												newMediaType.Bitrate = bitrate;
												newMediaType.Timescale = new Rational(1, 1000);
												newMediaType.Width = width;
												newMediaType.Height = height;
												newMediaType.Framerate = new Rational(framerate, 1);

												FileLog.Logd(TAG, "Encoded video media type is ready: codec %s, profile/level %X", newMediaType.CodecId, newMediaType.GetProfileLevel());

												// The lock is spun without sleeping and skipped once
												// stopped, so publishing never blocks a stop().
												boolean locked = false;
												while (true) {
													if (lock.tryLock()) {
														locked = true;
														break;
													}
													if (!running)
														break;
												}

												if (locked) {
													mediaType = newMediaType;
													lock.unlock();
												}

												if (!mediaEventListeners.isEmpty()) {
													Enumeration<MediaEventListener> eListeners = mediaEventListeners.elements();
													while (eListeners.hasMoreElements()) {
														eListeners.nextElement().onNewStream(VideoCaptureSource.this, 0, 1, newMediaType);
													}
												}

												// The source reaches Started only after its media
												// type is published.
												if (state.ordinal() < MediaState.Started.ordinal()) {
													state = MediaState.Started;
													notifyStateChanged();
												}
											}
										} else {
											// The video allocator is used when its buffers fit the
											// encoded frame, otherwise the general media
											// allocator.
											PacketBufferAllocator allocator = videoAllocator.BufferSize() >= encoderBufferInfo.size ? videoAllocator : mediaAllocator;
											PacketBuffer sample = allocator.LockBuffer();

											if (encoderBuffer.limit() != encoderBufferInfo.size) {
												sample.Append(encoderBuffer, 0, encoderBufferInfo.size);
											} else {
												sample.Append(encoderBuffer);
											}

											encoderBuffer.clear();
											sample.Dts = sample.Pts = encoderBufferInfo.presentationTimeUs / 1000;

											// The same flag value under its older and newer
											// constant names.
											if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
												sample.KeyFrame = (encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
											else
												sample.KeyFrame = (encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
											sample.CleanPoint = sample.KeyFrame;

											++encodedFrameCount;

											try {
												// Listener exceptions do not end the loop. The
												// sample is released right after, so a listener that
												// keeps it must hold its own reference.
												if (!mediaEventListeners.isEmpty()) {
													Enumeration<MediaEventListener> eListeners = mediaEventListeners.elements();
													while (eListeners.hasMoreElements()) {
														eListeners.nextElement().onNewSample(VideoCaptureSource.this, sample);
													}
												}
											} catch (Exception ex) {
											}

											sample.Release();
											sleepRequired = false;
										}
									}

									encoder.releaseOutputBuffer(bufferId, true);
								}
							}
						}
					}
				}

				// Overlays are re-rendered on this thread when their configuration or properties
				// change.
				if (overlayChanged) {
					clearOverlayBitmaps();
					renderOverlays();
				}

				if (System.currentTimeMillis() - start >= 10000) {
					double duration = (System.currentTimeMillis() - start) / 1000.0;
					FileLog.Logd(TAG, "Average mixing framerate %f encoding framerate %f", mixedFrameCount / duration, encodedFrameCount / duration);

					start = System.currentTimeMillis();
					mixedFrameCount = 0;
					encodedFrameCount = 0;
				}

				// The loop sleeps only when no frame moved this pass.
				try {
					if (sleepRequired)
						Thread.sleep(10);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(TAG, "Unexpected capture thread exception: %s\n%s", ex.toString(), sw.toString());
			state = MediaState.Error;
			notifyError(ex.getMessage(), true);
		} finally {
			videoAllocator = null;
			mediaAllocator = null;
			encodingFinished = true;

			FileLog.Logd(TAG, "Video encoding thread finished");
		}
	}

	/**
	 * Uses the same shared property listener as the image overlays.
	 */
	private void drawTextOverlays(Canvas canvas) {
		if (overlayTexts == null)
			return;

		if (overlayListener == null) {
			overlayListener = new NotifyPropertyChangedListener() {
				@Override
				public void onPropertyChanged(Object sender, String fieldName) {
					synchronized (overlayLock) {
						overlayChanged = true;
					}
				}
			};
		}

		for (OverlayText overlayText : overlayTexts) {
			overlayText.addPropertyChangedListener(overlayListener);
			drawOverlayText(canvas, overlayText);
		}
	}

	/**
	 * Draws one text overlay with its font, size, style, colour and outline; VersatileVideoSource
	 * draws its overlay texts with it too.
	 */
	static void drawOverlayText(Canvas canvas, OverlayText overlayText) {
		// With no font colour, text is white when outlined and black otherwise; size defaults to
		// 10. The outline stroke is drawn first so the fill sits over it, and location's left and
		// top give the text baseline origin.
		Paint mainPaint = new Paint();
		mainPaint.setStyle(Paint.Style.FILL);

		if (overlayText.fontColor() != 0)
			mainPaint.setColor(overlayText.fontColor());
		else if (overlayText.outlineWidth() > 0) {
			mainPaint.setColor(0xFFFFFFFF);
		} else {
			mainPaint.setColor(Color.BLACK);
		}

		int style = overlayText.fontBold() ? Typeface.BOLD : 0;
		style |= overlayText.fontItalic() ? Typeface.ITALIC : 0;

		mainPaint.setTypeface(Typeface.create(overlayText.fontFamily(), style));
		mainPaint.setTextSize(overlayText.fontSize() > 0 ? overlayText.fontSize() : 10);

		if (overlayText.outlineWidth() > 0) {
			Paint outlinePaint = new Paint();
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth(overlayText.outlineWidth());
			outlinePaint.setColor(overlayText.outlineColor() != 0 ? overlayText.outlineColor() : Color.BLACK);
			outlinePaint.setTypeface(Typeface.create(overlayText.fontFamily(), style));
			outlinePaint.setTextSize(mainPaint.getTextSize());
			canvas.drawText(overlayText.text(), overlayText.location().left, overlayText.location().top, outlinePaint);
		}

		canvas.drawText(overlayText.text(), overlayText.location().left, overlayText.location().top, mainPaint);
	}

	/**
	 * Scans every encoder for video/avc and collects all their colour formats; the first planar or
	 * semi-planar one (before Android 5.0) or flexible one (after) is preferred. The profile table
	 * is rebuilt for each matching encoder, so the last one with profiles wins. Removals persist,
	 * since the candidate list is a field.
	 */
	private void chooseEncoderFormats() {
		encoderMimeType = null;
		int preferredPixelFormat = 0;

		switch (codec) {
			case H264:
				encoderMimeType = "video/avc";
				break;

			default:
				throw new IllegalArgumentException("Unsupported video codec");
		}

		ArrayList<Integer> pixelFormats = new ArrayList<Integer>();

		for (int n = 0; n < MediaCodecList.getCodecCount(); ++n) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(n);

			if (!codecInfo.isEncoder())
				continue;

			String[] mimeTypes = codecInfo.getSupportedTypes();
			for (int typeIndex = 0; typeIndex < mimeTypes.length; ++typeIndex) {
				if (mimeTypes[typeIndex].equalsIgnoreCase(encoderMimeType)) {
					try {
						int colorFormat;
						MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(encoderMimeType);
						for (int i = 0; i < capabilities.colorFormats.length; ++i) {
							colorFormat = capabilities.colorFormats[i];
							FileLog.Logd(TAG, "Encoder pixel format %x", colorFormat);
							pixelFormats.add(colorFormat);

							if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
								if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
									if (preferredPixelFormat == 0) {
										preferredPixelFormat = colorFormat;
									}
									FileLog.Logd(TAG, "Found supported encoder pixel format COLOR_FormatYUV420Planar");
								} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
									if (preferredPixelFormat == 0) {
										preferredPixelFormat = colorFormat;
									}
									FileLog.Logd(TAG, "Found supported encoder pixel format COLOR_FormatYUV420SemiPlanar");
								}
							} else {
								if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
									if (preferredPixelFormat == 0) {
										preferredPixelFormat = colorFormat;
									}
									FileLog.Logd(TAG, "Found supported encoder pixel format COLOR_FormatYUV420Flexible");
								}
							}
						}
						if (capabilities.profileLevels != null && capabilities.profileLevels.length > 0) {
							supportedProfileLevels = new Hashtable<Integer, ArrayList<Integer>>();
							for (MediaCodecInfo.CodecProfileLevel pl : capabilities.profileLevels) {
								if (!supportedProfileLevels.containsKey(pl.profile)) {
									supportedProfileLevels.put(pl.profile, new ArrayList<Integer>());
								}
								ArrayList<Integer> supportedLevels = supportedProfileLevels.get(pl.profile);
								if (!supportedLevels.contains(pl.level)) {
									supportedLevels.add(pl.level);
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}

		// Respect original order
		for (int supportedPixelFormat : new ArrayList<Integer>(supportedPixelFormats)) {
			if (!pixelFormats.contains(supportedPixelFormat))
				supportedPixelFormats.remove(Integer.valueOf(supportedPixelFormat));
		}

		// Example on Android 5.0: encoders list flexible and semi-planar; filtering leaves
		// semi-planar and flexible, flexible moves to the front, and planar is appended below,
		// giving flexible, semi-planar, planar.
		if (preferredPixelFormat > 0) {
			if (supportedPixelFormats.contains(preferredPixelFormat))
				supportedPixelFormats.remove(Integer.valueOf(preferredPixelFormat));
			supportedPixelFormats.add(0, preferredPixelFormat);
		}

		if (supportedPixelFormats.size() == 0) {
			FileLog.Loge(TAG, "No compatible encoder pixel format found");
			throw sneakyThrow(new Exception("No compatible encoder pixel format found"));
		} else {
			// chooseEncoderPixelFormat accepts only a planar or semi-planar actual format, so
			// these are appended as fallbacks.
			if (supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) {
				if (!supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
					supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				if (!supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
					supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so a checked Exception passes
		// without a throws clause, and "throw sneakyThrow(...)" lets the compiler see the
		// statement always throws.
		throw (T) thrown;
	}

	/**
	 * Both zero keeps encoder defaults; one alone is refused, and the pair must appear in the
	 * table from chooseEncoderFormats.
	 */
	private void validateProfileLevel() {
		if (profile == 0 && level == 0)
			return;

		if (profile == 0 || level == 0)
			throw new IllegalArgumentException("Both profile and level must be specified");

		if ((supportedProfileLevels == null || !supportedProfileLevels.containsKey(profile)
				|| !supportedProfileLevels.get(profile).contains(level))) {
			throw new IllegalArgumentException("Specified profile or level is not supported by local encoder");
		}
	}

	/**
	 * Called under the lock on the encoding thread at start, and after releaseCamera from setters
	 * and onCameraUpdated; that earlier release has already closed the previous image processor.
	 * Opens the camera, computes the frame layouts, builds the processor, wires camera callbacks
	 * and starts screen capture and overlays.
	 */
	private void applyCaptureConfig() {
		if (cameraRotation != 0)
			cameraRotation = (Math.abs(cameraRotation) / 90 * 90) % 360;
		actualCameraRotation = cameraRotation;

		captureBufferSize = width * height * 3 / 2;

		if (cameraEnabled || manualVideoEnabled) {
			if (cameraLocation == null)
				cameraLocation = new Rect(0, 0, width, height);

			if (captureWidth == 0 || captureHeight == 0) {
				if (width > height) {
					captureWidth = width;
					captureHeight = height;
				} else {
					captureWidth = height;
					captureHeight = width;
				}
			}
		}

		if (cameraEnabled) {
			// Simple processing before Android 5.0 takes YV12 camera frames
			if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP && imageProcessingType == ImageProcessingType.Simple)
				cameraPixelFormat = ImageFormat.YV12;

			// The device may choose a different size, so the actual size is read back.
			cameraDevice = VideoCaptureDevice.create(cameraId, captureWidth, captureHeight, framerate, cameraPixelFormat, previewView, cameraRotation);

			captureWidth = cameraDevice.getWidth();
			captureHeight = cameraDevice.getHeight();

			// The sign of actualCameraRotation tells copyRotatedFrame and the processor how to
			// rotate; the caller's cameraRotation is kept. A front camera keeps the angle negated
			// and turns 0 into -360 so the sign survives. A back camera uses the complement, for
			// example 90 becomes 270.
			if (cameraDevice.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				actualCameraRotation = -cameraRotation;
				if (actualCameraRotation == 0)
					actualCameraRotation = -360;
			} else {
				actualCameraRotation = (360 - cameraRotation) % 360;
			}
		}

		if (cameraEnabled || manualVideoEnabled) {
			// These are source offsets for a camera YV12 frame. Luma rows are alignedWidth bytes,
			// rounded up to a multiple of 16. Chroma rows are chromaStride bytes, rounded up to
			// a multiple of 16. For 176x144: alignedWidth 176, chromaStride (88 + 15) / 16 * 16 =
			// 96, lumaSize 25344 and chromaPlaneOffset 96 * 72 = 6912.
			chromaWidth = captureWidth / 2;
			chromaHeight = captureHeight / 2;
			alignedWidth = (captureWidth + 15) / 16 * 16;
			chromaStride = (alignedWidth / 2 + 15) / 16 * 16; // Stride must be aligned by 16
			lumaSize = alignedWidth * captureHeight;
			chromaPlaneOffset = chromaStride * captureHeight / 2;

			lumaStride = captureWidth;
			chromaRowStride = captureWidth / 2;
			chromaOffset = lumaStride * captureHeight;
			planeOffset = chromaRowStride * captureHeight / 2;
		}

		// The screen layer's size is its location rectangle, by default the whole output.
		if (screenEnabled) {
			if (screenLocation == null)
				screenLocation = new Rect(0, 0, width, height);

			screenWidth = screenLocation.width();
			screenHeight = screenLocation.height();
		}

		// A processor exists only for non-Simple processing while encoding with at least one
		// layer; the Simple path uses copyRotatedFrame instead.
		if (imageProcessingType != ImageProcessingType.Simple && codec != Codec_t.Unknown && (cameraEnabled || manualVideoEnabled || screenEnabled || overlayImages != null || overlayTexts != null)) {
			IImageProcessor newImageProcessor = null;
			switch (imageProcessingType) {
				case RenderScript:
					newImageProcessor = new RsImageProcessor(GlobalContext.context);
					break;

				case OpenGL:
					newImageProcessor = new OpenGLImageProcessor();
					break;
			}

			newImageProcessor.outputWidth(width);
			newImageProcessor.outputHeight(height);
			newImageProcessor.outputPixelFormat(actualPixelFormat);

			if (cameraEnabled | manualVideoEnabled) {
				newImageProcessor.setCameraEnabled(true);
				newImageProcessor.cameraZOrder(cameraZOrder);
				newImageProcessor.cameraWidth(captureWidth);
				newImageProcessor.cameraHeight(captureHeight);
				// The processor gets decoded frames, so it is told YV12 in place of
				// PixelFormatH264.
				newImageProcessor.cameraPixelFormat(cameraPixelFormat == PixelFormatH264 ? PixelFormatYV12 : cameraPixelFormat);
				newImageProcessor.cameraRotation(actualCameraRotation);
				newImageProcessor.cameraLocation(cameraLocation);
				if (brightness != 0.0f)
					newImageProcessor.cameraBrightness(brightness);
				if (contrast != 0.0f)
					newImageProcessor.cameraContrast(contrast);
				if (blurSize != 0)
					newImageProcessor.cameraBlurSize(blurSize);
			}

			if (screenEnabled) {
				newImageProcessor.setScreenEnabled(true);
				newImageProcessor.screenZOrder(screenZOrder);
				newImageProcessor.screenWidth(screenWidth);
				newImageProcessor.screenHeight(screenHeight);
				newImageProcessor.screenLocation(screenLocation);
			}

			if (overlayImages != null || overlayTexts != null) {
				newImageProcessor.setHaveOverlayImage(true);
				// Images and texts are rendered into one bitmap, so the layer takes the lower of
				// the two orders.
				newImageProcessor.overlayImageZOrder(Math.min(overlayImagesZOrder, overlayTextsZOrder));
			}

			imageProcessor = newImageProcessor;
		}

		FileLog.Logd(TAG, "Video params: %dx%d, rotation %d, camera pixel format %d", width, height, actualCameraRotation, cameraPixelFormat);

		if (cameraEnabled) {
			captureFramerate = cameraDevice.getCaptureFramerate();
			adjustFramerate = cameraDevice.getAdjustFramerate();
			variableFramerate = cameraDevice.getVariableFramerate();

			// A camera faster than the output, e.g. 60000 against 30000, is paced down to the
			// output rate.
			if (captureFramerate > framerate * 1000)
				adjustFramerate = true;

			// The device calls back with size changes and frames, routed into onCameraUpdated and
			// onPreviewFrame.
			cameraEventListener = new VideoCaptureDevice.EventListener() {
				@Override
				public void onCameraUpdated(int width, int height, int framerate) {
					VideoCaptureSource.this.onCameraUpdated(cameraDevice, width, height, framerate);
				}

				@Override
				public void onNewImage(byte[] buffer, int offset, int length) {
					onPreviewFrame(cameraDevice, buffer, offset, length);
				}
			};

			cameraDevice.addEventListener(cameraEventListener);
		} else if (manualVideoEnabled) {
			adjustFramerate = true;
		}

		// renderOverlays draws only when overlayChanged is set, so applying the configuration
		// again keeps an unchanged overlay.
		if (screenEnabled)
			startScreenCapture();

		if (overlayImages != null || overlayTexts != null) {
			renderOverlays();
		}
	}

	/**
	 * The listener is detached before the device is released, so no frame or update reaches a
	 * stale device. Both queues are emptied because their frames match the old configuration, and
	 * the processor is closed for applyCaptureConfig to rebuild.
	 */
	private void releaseCamera() {
		stopScreenCapture();

		if (cameraDevice != null) {
			cameraDevice.removeEventListener(cameraEventListener);
			cameraEventListener = null;

			if (previewView != null)
				cameraDevice.surfaceView(null);

			cameraDevice.release();
			cameraDevice = null;
		}

		while (captureQueue.size() > 0) {
			captureQueue.poll().Release();
		}

		while (encoderQueue.size() > 0) {
			encoderQueue.poll().Release();
		}

		if (imageProcessor != null) {
			imageProcessor.close();
			imageProcessor = null;
		}
	}

	/**
	 * Each candidate is tried until the encoder reports a planar or semi-planar actual input
	 * format. The probe encoder is released, and the loop later creates the working one. Each
	 * probe counts toward createEncoder's limit of five, which resets only once an encoder accepts
	 * input or produces output. Returns running, so it is false after any fatal error.
	 */
	private boolean chooseEncoderPixelFormat() {
		FileLog.Logd(TAG, "Choosing encoder pixel format");

		boolean pixelFormatFound = false;
		for (int pixelFormat : supportedPixelFormats) {
			FileLog.Logd(TAG, "Trying pixel format %d", pixelFormat);
			encoderPixelFormat = pixelFormat;
			actualPixelFormat = 0;
			createEncoder();
			if (encoder != null && (actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || actualPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
				FileLog.Logd(TAG, "Encoder successfully created with pixel format %d, actual pixel format %d", encoderPixelFormat, actualPixelFormat);
				pixelFormatFound = true;
				break;
			} else {
				FileLog.Logd(TAG, "Encoder creation failed, encoder %d, actual pixel format %d", encoder != null ? 1 : 0, actualPixelFormat);
			}
			releaseEncoder();
		}
		releaseEncoder();

		if (!pixelFormatFound) {
			state = MediaState.Error;
			notifyError("Initial encoder creation failed", true);
			running = false;
		}

		return running;
	}

	/**
	 * A failed creation leaves encoder null and the encoding loop retries next pass; the fifth
	 * creation without progress fails the source.
	 */
	private void createEncoder() {
		try {
			++encoderCreateCount;
			if (encoderCreateCount >= 5) {
				state = MediaState.Error;
				notifyError("Too many encoder errors", true);
				running = false;
				return;
			}

			encoder = MediaCodec.createEncoderByType(encoderMimeType);
			final MediaFormat encoderFormat = MediaFormat.createVideoFormat(encoderMimeType, width, height);
			encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
			encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
			encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
			encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderPixelFormat);

			// Profile and level are set only on Android 5.0 and later, and only when a profile was
			// given.
			if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP && profile > 0) {
				encoderFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
				encoderFormat.setInteger(MediaFormat.KEY_LEVEL, level);
			}

			encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();

			encoderBufferInfo = new MediaCodec.BufferInfo();

			if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
				encoderInputBuffers = encoder.getInputBuffers();
				encoderOutputBuffers = encoder.getOutputBuffers();
			}

			// On Android 5.0 and later the encoder reports the concrete format it uses, which
			// resolves a flexible request to a real layout.
			if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				actualPixelFormat = encoder.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
				FileLog.Logd(TAG, "Created encoder real input pixel format: %d", actualPixelFormat);
			} else {
				actualPixelFormat = encoderPixelFormat;
				FileLog.Logd(TAG, "Created encoder with input pixel format: %d", actualPixelFormat);
			}

			encoderFresh = true;
			encoderStartTime = System.currentTimeMillis();
		} catch (Exception ex) {
			FileLog.Loge(TAG, "Video encoder creation failed: %s", ex.toString());
			releaseEncoder();
		}
	}

	/**
	 * Does nothing when no encoder exists. Flush and stop errors are ignored so release always
	 * runs, and the counters reset for a new encoder.
	 */
	private void releaseEncoder() {
		if (encoder != null) {
			try {
				encoder.flush();
			} catch (Exception ex) {
			}
			try {
				encoder.stop();
			} catch (Exception ex) {
			}
			if (GlobalContext.BuildVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
				encoder.reset();
			encoder.release();
			encoder = null;
			encoderFailCount = 0;
			encoderStartTime = 0;
			awaitingCodecData = true;
		}
	}

	/**
	 * Needs Android 5.0 and a negative projection result code. The virtual display mirrors into a
	 * two-image RGBA reader whose callbacks run on the Handler.
	 */
	private void startScreenCapture() {
		if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
			return;

		if (mediaProjectionManager != null && mediaProjectionResultCode < 0 && mediaProjectionResultData != null) {
			screenCapture = ScreenCapture.create(mediaProjectionManager, mediaProjectionResultCode, mediaProjectionResultData);
			imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
			virtualDisplay = screenCapture.getMediaProjection().createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, screenCapture.getDensity(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					onScreenImage(reader);
				}
			}, handler);

			if (!cameraEnabled && !manualVideoEnabled) {
				// Without a camera, a timer drives the capture pipeline
				adjustFramerate = true;
				variableFramerate = true;

				screenFrameTask = new Runnable() {
					@Override
					public void run() {
						onPreviewFrame(null, null, 0, 0);
						handler.postDelayed(screenFrameTask, 1000 / framerate / 2);
					}
				};

				// The tick runs at half the frame interval, 1000 / 30 / 2 = 16 ms at 30 fps, and
				// pacing drops the extra ticks.
				handler.postDelayed(screenFrameTask, 1000 / framerate / 2);
			}
		}
	}

	/**
	 * Uses the same guard as startScreenCapture, so it only undoes what that method could have
	 * created.
	 */
	private void stopScreenCapture() {
		if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP || mediaProjectionManager == null || mediaProjectionResultCode >= 0 || mediaProjectionResultData == null)
			return;

		if (screenFrameTask != null) {
			handler.removeCallbacks(screenFrameTask);
			screenFrameTask = null;
		}

		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}

		if (imageReader != null) {
			// The listener is removed before close so no callback arrives for a closed reader.
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
			imageReader = null;
		}

		if (screenCapture != null) {
			screenCapture.release();
			screenCapture = null;
		}
	}

	/**
	 * Draws images and texts in z-order into a new output-size bitmap. Static overlays become the
	 * canvas bitmap and are marked dirty for the mixer. With animations the drawing is kept as the
	 * base, and a copy is redrawn each frame interval by the animation task.
	 */
	private void renderOverlays() {
		if (GlobalContext.BuildVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
			overlayChanged = false;
			return;
		}

		synchronized (overlayLock) {
			if (!overlayChanged)
				return;

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			// Below code draws overlay images on empty bitmap then renders text overlays over them or vice versa
			if (overlayImagesZOrder < overlayTextsZOrder) {
				drawImageOverlays(canvas);
				drawTextOverlays(canvas);
			} else {
				drawTextOverlays(canvas);
				drawImageOverlays(canvas);
			}

			animationFrame = 0;

			if (overlayCanvasBitmap != null)
				overlayCanvasBitmap.recycle();

			if (animatedOverlays != null) {
				// overlayCanvas changes only in animation task
				overlayBitmap = bitmap;

				overlayCanvasBitmap = Bitmap.createBitmap(overlayBitmap);
				overlayCanvas = new Canvas(overlayCanvasBitmap);

				// With no other source, the animation timer ticks the pipeline, so frames are
				// paced by wall clock.
				if (!cameraEnabled && !manualVideoEnabled && !screenEnabled) {
					// Force setup variable framerate usage
					variableFramerate = true;
					adjustFramerate = true;
				}

				animationTask = new Runnable() {
					@Override
					public void run() {
						drawAnimatedOverlays();
						handler.postDelayed(animationTask, 1000 / framerate);
					}
				};

				// At 30 fps the task reruns every 1000 / 30 = 33 ms.
				handler.postDelayed(animationTask, 1000 / framerate);
			} else {
				overlayCanvasBitmap = bitmap;
				overlayCanvas = new Canvas(overlayCanvasBitmap);
				overlayDirty = true;
			}

			overlayChanged = false;
		}
	}

	/**
	 * Stop overlay animation and release the static overlay bitmap.
	 */
	private void clearOverlayBitmaps() {
		// The listener is removed only from image overlays, and clearing animatedOverlays makes
		// the next render rebuild the list.
		synchronized (overlayLock) {
			if (overlayImages != null) {
				for (OverlayImage image : overlayImages) {
					image.removePropertyChangedListener(overlayListener);
				}
			}

			if (animationTask != null) {
				handler.removeCallbacks(animationTask);
				animationTask = null;
			}

			if (overlayBitmap != null) {
				overlayBitmap.recycle();
				overlayBitmap = null;
			}

			animatedOverlays = null;
		}
	}

	/**
	 * Image streams are closed one by one with failures ignored, and the list is dropped.
	 */
	private void closeOverlayStreams() {
		if (overlayImages != null) {
			for (OverlayImage image : overlayImages)
				try {
					image.stream().close();
				} catch (Exception ex) {
				}
			overlayImages = null;
		}
	}

	private void clearTextOverlays() {
		if (overlayTexts != null) {
			overlayTexts = null;
		}
	}

	/**
	 * Render animated overlay over existing static overlay image.
	 * The result is passed to the image processor with the next processed frame.
	 */
	private void drawAnimatedOverlays() {
		// Frame times snap to the frame grid: start 1000, now 1090, 30 fps gives index 90 * 30 /
		// 1000 = 2 and frame time 1066. Each movie's time is that frame time modulo its duration,
		// and it is drawn unscaled at its location's top-left over the static base.
		if (overlayBitmap == null || overlayCanvasBitmap == null || animatedOverlays == null)
			return;

		final long nowTime = System.currentTimeMillis();
		if (animationStartTime == 0)
			animationStartTime = nowTime;

		try {
			final long frameIndex = (nowTime - animationStartTime) * framerate / 1000;
			animationFrame = frameIndex;
			final long frameTime = animationStartTime + (1000 * frameIndex) / framerate;
			animationFrame = frameIndex + 1;

			synchronized (overlayLock) {
				overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				overlayCanvas.drawBitmap(overlayBitmap, 0, 0, null);

				for (MovieState movie : animatedOverlays) {
					int relTime = (int) (frameTime % movie.durationMs);
					movie.movie.setTime(relTime);
					movie.movie.draw(overlayCanvas, movie.location.left, movie.location.top);
				}

				overlayDirty = true;
			}
		} catch (Exception ex) {
			FileLog.Loge(TAG, "Process animated overlays failed: %s", ex.toString());
		}

		// Without other sources, the animation drives the capture pipeline
		if (!cameraEnabled && !manualVideoEnabled && !screenEnabled)
			onPreviewFrame(null, null, 0, 0);
	}

	/**
	 * State is read when the posted task runs, so listeners see the value current at delivery.
	 */
	private void notifyStateChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!mediaStateListeners.isEmpty()) {
					Enumeration<MediaStateListener> eListeners = mediaStateListeners.elements();
					while (eListeners.hasMoreElements()) {
						MediaStateListener listener = eListeners.nextElement();
						listener.onStateChanged(VideoCaptureSource.this, state);
					}
				}
			}
		});
	}

	/**
	 * SPS and PPS come from the private data built in decodeBuffer. On Android 5.0 and later a
	 * decoder is chosen by format; earlier versions get them as csd-0 and csd-1. With no output
	 * surface, output buffers hold raw frames; a failure leaves decoder null for decodeBuffer to
	 * retry.
	 */
	private void createDecoder() {
		releaseDecoder();

		MediaType mediaType = decoderMediaType;
		switch (mediaType.CodecId) {
			case H264: {
				try {
					ArrayList<byte[]> spsPps = H264ConfigurationParser.FindSpsPpsInInitString(mediaType.CodecPrivateData);

					final ByteBuffer sps = ByteBuffer.wrap(spsPps.get(0));
					final ByteBuffer pps = ByteBuffer.wrap(spsPps.get(1));

					MediaFormat format = new MediaFormat();
					format.setInteger(MediaFormat.KEY_WIDTH, mediaType.Width);
					format.setInteger(MediaFormat.KEY_HEIGHT, mediaType.Height);
					format.setString(MediaFormat.KEY_MIME, "video/avc");
					// Force YUV420Planar
					format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

					String codecName = "unknown (SDK v20 or earlier)";
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
						codecName = codecList.findDecoderForFormat(format);
						decoder = MediaCodec.createByCodecName(codecName);
					} else {
						decoder = MediaCodec.createDecoderByType("video/avc");
						format.setByteBuffer("csd-0", sps);
						format.setByteBuffer("csd-1", pps);
					}

					decoder.configure(format, null, null, 0);

					FileLog.Logd(TAG, "Video decoder has been created, codec: %s", codecName);
					decoder.start();

					decoderBufferInfo = new MediaCodec.BufferInfo();

					if (Build.VERSION.SDK_INT <= 20) {
						decoderInputBuffers = decoder.getInputBuffers();
						decoderOutputBuffers = decoder.getOutputBuffers();
					}

					decoderStartTime = System.currentTimeMillis();

					FileLog.Logd(TAG, "Video decoder has been started");
				} catch (Exception ex) {
					FileLog.Logd(TAG, "Video decoder creation exception: %s", ex.toString());
					releaseDecoder();
				}
				break;
			}

			default:
				FileLog.Logd(TAG, "Unsupported video codec %s", mediaType.CodecId);
				break;
		}
	}

	/**
	 * Resets every timing and sync field so the next sample re-bases and waits for a keyframe;
	 * decoderMediaType is kept.
	 */
	private void releaseDecoder() {
		decoderStallCount = 0;
		decoderStartTime = Long.MIN_VALUE;
		baseDts = Long.MIN_VALUE;
		baseTime = Long.MIN_VALUE;
		waitingKeyFrame = true;

		firstDecodedDts = Long.MIN_VALUE;
		lastDecodedDts = Long.MIN_VALUE;
		lastDecodeOutputTime = Long.MIN_VALUE;

		if (decoder != null) {
			try {
				decoder.stop();
			} catch (Exception ex) {
			}

			decoder.release();

			decoder = null;
			decoderInputBuffers = null;
			decoderOutputBuffers = null;
			decoderBufferInfo = null;
		}
	}
}
