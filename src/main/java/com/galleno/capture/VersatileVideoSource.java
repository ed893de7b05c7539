/*
 * Mixes several video inputs into one picture and, when a codec is set, encodes it to H.264.
 * Callers register sources with setSource. Cameras, screen capture and media sources push frames
 * into one concurrent queue as SourceRequest items, alongside add, update, delete and preview
 * commands. A single encoding thread, started by start(), drains that queue into
 * RsImageProcessor2, renders one output frame per frame interval into the MediaCodec input, and
 * hands encoded packets to MediaEventListeners. One ReentrantLock guards the source maps and the
 * media type, and most callers take it in tryLock loops that give up once _running is false, so
 * stop(), which holds the lock while joining the thread, is not blocked by them. Sources set
 * before start() are prepared when the thread builds the processor, and stop() tears every source
 * down and forgets it.
 */
package com.galleno.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Base64;
import android.view.TextureView;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mixes video from cameras, the screen, pushed frames and media sources into one picture with
 * RsImageProcessor2, each placed, cropped, rotated, adjusted and stacked by its parameters, and
 * encodes it to H.264 with MediaCodec, all on one encoding thread.
 */
public class VersatileVideoSource implements IVideoCaptureSource2
{
    /**
     * onSourceAdded fires when a source has been set up on the processor, onSourceRendered when a
     * frame of it has gone into a rendered output frame. Both run on the constructing thread.
     */
    public interface SpecificEventListener
    {
        void onSourceAdded(Object sender, VideoSourceKind kind, String sourceName);
        void onSourceRendered(Object sender, VideoSourceKind kind, String sourceName);
    }

    //region Constants
    private static final String TAG = "VersatileVideoSource";
    // profile_idc and level_idc values, and the MediaCodec constants they stand for
    private static final int[] PROFILE_IDCS = {66, 77, 88, 100, 110, 122, 244};
    /**
     * Parallel to PROFILE_IDCS: index i of one matches index i of the other, so idc 100 at index 3
     * selects AVCProfileHigh; both arrays must keep the same length and order.
     */
    private static final int[] PROFILES = {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
            MediaCodecInfo.CodecProfileLevel.AVCProfileExtended, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422,
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444};
    /**
     * The same pairing for levels: idc 9 sits second and maps to AVCLevel1b, and 31 at index 9
     * maps to AVCLevel31.
     */
    private static final int[] LEVEL_IDCS = {10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
    private static final int[] LEVELS = {
            MediaCodecInfo.CodecProfileLevel.AVCLevel1, MediaCodecInfo.CodecProfileLevel.AVCLevel1b,
            MediaCodecInfo.CodecProfileLevel.AVCLevel11, MediaCodecInfo.CodecProfileLevel.AVCLevel12,
            MediaCodecInfo.CodecProfileLevel.AVCLevel13, MediaCodecInfo.CodecProfileLevel.AVCLevel2,
            MediaCodecInfo.CodecProfileLevel.AVCLevel21, MediaCodecInfo.CodecProfileLevel.AVCLevel22,
            MediaCodecInfo.CodecProfileLevel.AVCLevel3, MediaCodecInfo.CodecProfileLevel.AVCLevel31,
            MediaCodecInfo.CodecProfileLevel.AVCLevel32, MediaCodecInfo.CodecProfileLevel.AVCLevel4,
            MediaCodecInfo.CodecProfileLevel.AVCLevel41, MediaCodecInfo.CodecProfileLevel.AVCLevel42,
            MediaCodecInfo.CodecProfileLevel.AVCLevel5, MediaCodecInfo.CodecProfileLevel.AVCLevel51,
            MediaCodecInfo.CodecProfileLevel.AVCLevel52};
    //endregion

    //region State and misc variables
    private final ReentrantLock _lock = new ReentrantLock();
    /**
     * Counted by addRef and release. close acts only at exactly 0, and stop acts only at 1 or
     * less.
     */
    private int _refCount = 0;
    /**
     * Written by the encoding thread and by caller threads, and read by state() and by posted
     * notices, hence volatile.
     */
    private volatile MediaState _state = MediaState.Initialized;
    private UUID _sourceUuid = UUID.randomUUID();
    /**
     * Cleared by stop() and by startup failures. Every tryLock wait loop, device or media callback
     * and the encoding loop polls it, so clearing it unwinds them all.
     */
    private volatile boolean _running = false;
    /**
     * Set false by start() and set true as the encoding thread's last step.
     */
    private volatile boolean _finished = false;
    private Thread _encodingThread = null;
    /**
     * Vectors, so listeners can be added or removed from any thread while notices enumerate them.
     */
    private Vector<MediaEventListener> _eventListeners = new Vector<>();
    private Vector<MediaStateListener> _stateListeners = new Vector<>();
    private Vector<SpecificEventListener> _specificListeners = new Vector<>();
    private Handler _handler = null;
    //endregion

    //region Parameters
    private int _width = 1280;
    private int _height = 720;
    private int _bitrate = 2000000;
    /**
     * profile_idc value; 0, or any value missing from PROFILE_IDCS, leaves KEY_PROFILE unset on
     * the encoder format.
     */
    private int _profile = 0;
    /**
     * level_idc value; 0, or any value missing from LEVEL_IDCS, leaves KEY_LEVEL unset.
     */
    private int _level = 0;
    private int _framerate = 30;
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaCodec reads in seconds, so 1 asks for a key frame
     * every second.
     */
    private int _keyframeInterval = 1;
    /**
     * Unknown means no encoder is made: frames are still mixed and previewed, but nothing is
     * encoded or published. The setter accepts only H264 or Unknown.
     */
    private Codec_t _codec = Codec_t.Unknown;
    private Object _previewControl = null;
    /**
     * Screen sources pass this manager, the result code and the result data to
     * ScreenCapture.create when they start.
     */
    private MediaProjectionManager _mediaProjectionManager = null;
    private int _mediaProjectionResultCode = 0;
    private Intent _mediaProjectionResultData = null;
    //endregion

    //region Encoding & processing
    private RsImageProcessor2 _processor = null;
    private MediaCodec _encoder = null;
    private MediaCodec.BufferInfo _bufferInfo = null;
    /**
     * The layout the processor renders into. createEncoder replaces it with the layout the encoder
     * reports, before the processor is built.
     */
    private int _encoderPixelFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    /**
     * Set from the encoder's codec-config output under the lock. Encoded samples are published
     * only once it is non-null.
     */
    private MediaType _mediaType = null;
    //endregion

    //region Capture
    private ConcurrentLinkedQueue<SourceRequest> _captureQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by the bracketed kind plus the name. Guarded by _lock and cleared by stop().
     */
    private HashMap<String, SourceEntry> _sources = new HashMap<>();
    /**
     * Modes waiting to be applied. Each is removed as its entry takes it, in queueSourceCommand or
     * createProcessor.
     */
    private HashMap<String, VideoCaptureMode> _captureModes = new HashMap<>();
    /**
     * Sources the encoding thread has actually set up on the processor. Queued frames whose key is
     * missing here are dropped.
     */
    private HashMap<String, SourceState> _streamStates = new HashMap<>();
    /**
     * Keys that fed the processor since the last rendered frame. Each key becomes one
     * onSourceRendered notice.
     */
    private HashSet<String> _renderedSources = new HashSet<>();
    /**
     * Wall-clock base of the frame schedule, set once the processor is ready.
     */
    private long _startTimeMs = 0;
    //endregion

    //region Creation and destruction
    public VersatileVideoSource()
    {
        // The handler is bound to the constructing thread's Looper, and state, error and source
        // callbacks run on that thread. Android requires that thread to have a Looper.
        _handler = new Handler();
    }
    //endregion

    //region Source manipulations
    @Override
    public void setSource(VideoSourceKind sourceKind, String sourceName, VideoSourceAdditionalParameters parameters)
    {
        // Waits for the lock in 10 ms steps rather than blocking, because stop() holds the lock
        // while it joins the encoding thread. When the source is not running and the lock is busy,
        // the call returns having changed nothing.
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            // Kind and name together form the key, so the same name under two kinds gives two
            // separate entries.
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            boolean isNew = !_sources.containsKey(sourceKey);
            SourceEntry entry;
            if (isNew)
                entry = new SourceEntry();
            else
                entry = _sources.get(sourceKey);
            if (isNew)
            {
                entry.sourceKind = sourceKind;
                entry.sourceName = sourceName;
                entry.sourceKey = sourceKey;
                // Copied to a final local so the anonymous listener below can reach this entry.
                final SourceEntry changedEntry = entry;
                // Any property change on the parameters queues an UpdateSource so the encoding
                // thread hands the new placement to the processor.
                entry.propertyListener = new NotifyPropertyChangedListener()
                {
                    @Override
                    public void onPropertyChanged(Object sender, String propertyName)
                    {
                        // The same non-blocking wait as setSource. It runs on whatever thread
                        // changed the property.
                        while (!_lock.tryLock())
                        {
                            if (!_running)
                                return;
                            try { Thread.sleep(10); } catch (Exception ex) { }
                        }
                        try
                        {
                            // Checked again once the lock is held, because a stop that finished
                            // during the wait leaves nothing to queue.
                            if (_running)
                                queueSourceCommand(changedEntry, false);
                        }
                        finally
                        {
                            _lock.unlock();
                        }
                    }
                };
                // Without caller parameters, a new entry gets default parameters with the listener
                // attached. A new entry that has parameters is handled just below.
                if (parameters == null)
                {
                    entry.parameters = new VideoSourceAdditionalParameters();
                    entry.parameters.addPropertyChangedListener(entry.propertyListener);
                }
                _sources.put(sourceKey, entry);
            }
            if (parameters != null)
            {
                // A replacement detaches the listener from the old parameters, so their later
                // changes no longer reach this entry.
                if (entry.parameters != null)
                    entry.parameters.removePropertyChangedListener(entry.propertyListener);
                entry.parameters = parameters;
                entry.parameters.addPropertyChangedListener(entry.propertyListener);
            }
            // While stopped nothing is queued; the encoding thread prepares every source when it
            // starts.
            if (_running)
                queueSourceCommand(entry, isNew);
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void setCaptureMode(VideoSourceKind sourceKind, String sourceName, VideoCaptureMode mode)
    {
        // Same non-blocking wait as setSource; when stopped and the lock is busy, the mode is not
        // stored.
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            // The mode is taken by the source on its next AddSource or UpdateSource.
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            // A later mode for the same key replaces a pending one. While stopped, the mode waits
            // for createProcessor to apply it at start.
            _captureModes.put(sourceKey, mode);
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void removeSource(VideoSourceKind sourceKind, String sourceName)
    {
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            SourceEntry entry = _sources.get(sourceKey);
            // An unknown kind and name raise a checked Exception that the signature does not
            // declare.
            if (entry == null)
                throw sneakyThrow(new Exception("Source not found"));
            _sources.remove(sourceKey);
            // The pending mode goes with the source, so a new source under the same key starts
            // from its defaults.
            _captureModes.remove(sourceKey);
            // Device and media callbacks stop at once; the processor input and decoder are dropped
            // later by the encoding thread on DeleteSource.
            entry.teardown();
            // When stopped, nothing is on the processor, so no DeleteSource is needed.
            if (_running)
                _captureQueue.add(new SourceRequest(sourceKey, SourceOperation.DeleteSource));
        }
        finally
        {
            _lock.unlock();
        }
    }

    public void addSpecificEventListener(SpecificEventListener listener)
    {
        _specificListeners.add(listener);
    }

    public void removeSpecificEventListener(SpecificEventListener listener)
    {
        _specificListeners.remove(listener);
    }
    //endregion

    //region Private methods
    private void notifyStateChanged()
    {
        // The state is read when the post runs, not when it is posted. Two quick changes can
        // therefore give two notices that both show the later state.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Enumeration<MediaStateListener> e = _stateListeners.elements();
                while (e.hasMoreElements())
                    e.nextElement().onStateChanged(VersatileVideoSource.this, _state);
            }
        });
    }

    /**
     * Errors are delivered on the constructing thread's Looper, like state changes.
     */
    private void notifyError(final String errorText, final boolean fatal)
    {
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Enumeration<MediaStateListener> e = _stateListeners.elements();
                while (e.hasMoreElements())
                    e.nextElement().onError(VersatileVideoSource.this, errorText, fatal);
            }
        });
    }

    /**
     * Render notices are posted once per source per rendered frame, so at 30 fps a source fed
     * every interval yields about 30 onSourceRendered calls a second.
     */
    private void notifySourceEvent(final SourceEntry entry, final boolean added)
    {
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Enumeration<SpecificEventListener> e = _specificListeners.elements();
                while (e.hasMoreElements())
                {
                    SpecificEventListener listener = e.nextElement();
                    if (added)
                        listener.onSourceAdded(VersatileVideoSource.this, entry.sourceKind, entry.sourceName);
                    else
                        listener.onSourceRendered(VersatileVideoSource.this, entry.sourceKind, entry.sourceName);
                }
            }
        });
    }

    /**
     * Called with _lock held. A pending mode from setCaptureMode moves onto the entry now, so the
     * encoding thread sees it when it runs the command.
     */
    private void queueSourceCommand(SourceEntry entry, boolean isNew)
    {
        // Apply a pending capture mode to the source
        VideoCaptureMode mode = _captureModes.remove(entry.sourceKey);
        if (mode != null)
            entry.captureMode = mode;
        _captureQueue.add(new SourceRequest(entry.sourceKey,
                isNew ? SourceOperation.AddSource : SourceOperation.UpdateSource));
    }

    /**
     * The encoder is asked for a flexible YUV 4:2:0 input and reports the layout it picked, which
     * the processor then renders into: planar unless it is semi-planar.
     */
    private void createEncoder()
    {
        try
        {
            // Any failure from here on, in creation, configuration or start, ends in the catch
            // below.
            _encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _width, _height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, _framerate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _keyframeInterval);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Profile and level are given as idc values; MediaCodec takes its own constants
            for (int i = 0; i < PROFILE_IDCS.length; i++)
            {
                // For example, _profile 100 matches index 3 and sets AVCProfileHigh; with no match
                // the key stays out of the format.
                if (PROFILE_IDCS[i] == _profile)
                    format.setInteger(MediaFormat.KEY_PROFILE, PROFILES[i]);
            }
            for (int i = 0; i < LEVEL_IDCS.length; i++)
            {
                // For example, _level 31 matches index 9 and sets AVCLevel31.
                if (LEVEL_IDCS[i] == _level)
                    format.setInteger(MediaFormat.KEY_LEVEL, LEVELS[i]);
            }
            // No surface is given, so frames reach the encoder through input ByteBuffers filled by
            // renderFrame.
            _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            _encoder.start();
            _bufferInfo = new MediaCodec.BufferInfo();
            // Read after start(), to learn which concrete 4:2:0 layout the flexible request
            // became.
            if (_encoder.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                _encoderPixelFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            else
                _encoderPixelFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        catch (Exception ex)
        {
            // On any failure the encoder is released and left null, which runEncodingThread checks
            // to report a fatal error.
            FileLog.Loge(TAG, "Video encoder creation failed: %s", ex.toString());
            releaseEncoder();
        }
    }

    private void releaseEncoder()
    {
        if (_encoder != null)
        {
            try
            {
                // stop() may throw on a codec that never started; release() still runs after it.
                _encoder.stop();
            }
            catch (Exception ex) { }
            _encoder.release();
            _encoder = null;
        }
    }

    /**
     * Sets a source up on the processor: a decoder for a media source first, since the decoded
     * size and layout fix the processor's input.
     */
    private void addSourceToProcessor(SourceEntry entry)
    {
        // Starts the camera or screen capture, or attaches the media source, first. This can
        // change the capture mode's size and pixel format before the processor sees it.
        entry.prepare();
        SourceState state = new SourceState();
        state.entry = entry;
        // Only an IMediaSource that reported a video type gets a decoder. Without one, its packets
        // go to the processor as they arrive.
        if (entry.sourceKind == VideoSourceKind.IMediaSource && entry.mediaType != null)
        {
            state.decoder = new MediaDecoder(entry.mediaType);
            // The stream's size and the decoder's output layout replace whatever the capture mode
            // held.
            entry.captureMode.width = entry.mediaType.Width;
            entry.captureMode.height = entry.mediaType.Height;
            entry.captureMode.pixelFormat = state.decoder.getActualPixelFormat();
        }
        // Registered here, so frames queued after this command in the same drain are passed on
        // rather than skipped.
        _streamStates.put(entry.sourceKey, state);
        _processor.setSource(entry.sourceKind, entry.sourceName, entry.captureMode, entry.parameters);
        // An overlay has no frame source, so its bitmap is drawn and handed over at once.
        if (entry.sourceKind == VideoSourceKind.Overlay)
            drawOverlay(entry);
        notifySourceEvent(entry, true);
    }

    /**
     * Draws an Overlay source's images and texts into one bitmap of its capture-mode size and
     * hands it to the processor. Animated images are kept aside and drawn over it frame by frame.
     */
    private void drawOverlay(SourceEntry entry)
    {
        // Sized from the capture mode, which prepare sets to the output size when none was given:
        // 1280x720 with the defaults.
        Bitmap bitmap = Bitmap.createBitmap(entry.captureMode.width, entry.captureMode.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each redraw rebuilds the list of animated images from the current parameters.
        entry.movies.clear();
        if (entry.parameters.overlayImages() != null)
        {
            for (OverlayImage image : entry.parameters.overlayImages())
            {
                // Changes to the image redraw the overlay
                image.removePropertyChangedListener(entry.propertyListener);
                // Removing the listener first keeps repeated redraws from attaching it more than
                // once.
                image.addPropertyChangedListener(entry.propertyListener);
                drawOverlayImage(canvas, image, entry.movies);
            }
        }
        if (entry.parameters.overlayTexts() != null)
        {
            for (OverlayText text : entry.parameters.overlayTexts())
            {
                // Same remove-then-add as for the images above.
                text.removePropertyChangedListener(entry.propertyListener);
                text.addPropertyChangedListener(entry.propertyListener);
                VideoCaptureSource.drawOverlayText(canvas, text);
            }
        }
        // The old layers are recycled only after the new bitmap is complete.
        entry.releaseOverlay();
        entry.overlayBitmap = bitmap;
        // With no animation, the processor gets the still layer itself. With movies, it gets a
        // mutable copy that drawOverlayMovies repaints every frame, so the still layer stays
        // intact.
        entry.overlayFrame = entry.movies.isEmpty() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Animation time counts from this redraw.
        entry.overlayStartMs = System.currentTimeMillis();
        _processor.setInputFrame(entry.sourceKey, entry.overlayFrame);
        // Marks the overlay as rendered, so an onSourceRendered notice follows the next output
        // frame.
        _renderedSources.add(entry.sourceKey);
    }

    /**
     * An image comes from its stream, its base64 data or its pixel data. A movie longer than one
     * output frame is animated; anything else is drawn once at the image's location.
     */
    private void drawOverlayImage(Canvas canvas, OverlayImage image, ArrayList<MovieState> movies)
    {
        Movie movie = null;
        Bitmap still = null;
        try
        {
            if (image.stream() != null)
            {
                // The stream is marked so it can be read twice: as a Movie and as a Bitmap
                InputStream stream = image.stream();
                if (stream.markSupported())
                    stream.mark(Integer.MAX_VALUE);
                movie = Movie.decodeStream(stream);
                stream.reset();
                // At 30 fps the limit is 1000 / 30 = 33 ms. A movie that short, a single-frame
                // image whose duration is 0, or data that is not a movie, is drawn as a still.
                if (movie == null || movie.duration() <= 1000 / _framerate)
                {
                    still = BitmapFactory.decodeStream(stream);
                    stream.reset();
                }
            }
            else if (image.base64Data() != null)
            {
                // Base64.DEFAULT decoding, which accepts line breaks in the text.
                byte[] data = Base64.decode(image.base64Data(), Base64.DEFAULT);
                movie = Movie.decodeByteArray(data, 0, data.length);
                if (movie == null || movie.duration() <= 1000 / _framerate)
                    still = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else if (image.pixelData() != null)
            {
                // duplicate() has its own position, so rewinding it leaves the image's buffer
                // position alone. The bytes are read as ARGB_8888 at the image's width and height.
                ByteBuffer pixels = image.pixelData().Buffer().duplicate();
                pixels.position(0);
                still = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888);
                still.copyPixelsFromBuffer(pixels);
            }
        }
        catch (Exception ex)
        {
            // A decoding failure loses only this image; the other images and the texts are still
            // drawn.
            FileLog.Loge(TAG, "Overlay image decoding failed: %s", ex.toString());
        }

        if (still != null)
        {
            // A failure here loses this image only, as in VideoCaptureSource
            try
            {
                // A null source rectangle draws the whole bitmap, scaled into the image's
                // location.
                canvas.drawBitmap(still, null, image.location(), null);
            }
            catch (Exception ex)
            {
                FileLog.Loge(TAG, "Overlay image drawing failed: %s", ex.toString());
            }
            // The canvas has already copied the pixels, so the decoded bitmap can go.
            still.recycle();
        }
        else if (movie != null)
        {
            // The movie is kept with its placement, frame rate, loop flag and image for
            // drawOverlayMovies.
            MovieState state = new MovieState(movie, image.location());
            state.framerate = image.framerate();
            state.loop = image.loop();
            state.overlayImage = image;
            movies.add(state);
        }
    }

    /**
     * Draws the current frame of each animated image over the still layer. At the image's frame
     * rate the movie steps a frame at a time, at 0 it keeps its own timing; at its end it starts
     * again when looped and otherwise stays on its last frame.
     */
    private void drawOverlayMovies(SourceEntry entry, long now)
    {
        // Paints over the mutable copy made by drawOverlay: it is cleared, then the still layer is
        // drawn back under the movies.
        Canvas canvas = new Canvas(entry.overlayFrame);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(entry.overlayBitmap, 0, 0, null);
        // now is the scheduled frame time, so the animation follows the output timeline.
        long elapsed = now - entry.overlayStartMs;
        for (MovieState state : entry.movies)
        {
            if (state.framerate > 0)
            {
                // Integer steps: at 10 fps an elapsed 1234 ms gives frame 12 and position 1200 ms,
                // so the movie advances in 100 ms jumps.
                state.positionFrames = elapsed * state.framerate / 1000;
                state.positionMs = (int) (state.positionFrames * 1000 / state.framerate);
            }
            else
                state.positionMs = (int) elapsed;
            // For a 1000 ms movie, 1200 ms becomes 200 when looped and stays at 1000 otherwise.
            if (state.positionMs >= state.durationMs)
                state.positionMs = state.loop ? state.positionMs % state.durationMs : state.durationMs;
            state.movie.setTime(state.positionMs);
            // Drawn unscaled, with its top-left corner at the image's location.
            state.movie.draw(canvas, state.location.left, state.location.top);
        }
        // The processor gets the repainted frame, and a render notice follows.
        _processor.setInputFrame(entry.sourceKey, entry.overlayFrame);
        _renderedSources.add(entry.sourceKey);
    }

    /**
     * Runs on the encoding thread. The lock keeps _sources steady while a command runs, and a stop
     * in progress makes it give up.
     */
    private void processSourceCommand(String sourceKey, SourceOperation operation)
    {
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            SourceEntry sourceEntry = _sources.get(sourceKey);
            switch (operation)
            {
                case AddSource:
                    // A key removed before its command ran has no entry, so the command does
                    // nothing.
                    if (sourceEntry != null)
                        addSourceToProcessor(sourceEntry);
                    break;
                case UpdateSource:
                    // Placement, crop, rotation and adjustments go to the processor again, and an
                    // overlay is redrawn
                    if (sourceEntry != null)
                    {
                        _processor.setSource(sourceEntry.sourceKind, sourceEntry.sourceName, sourceEntry.captureMode, sourceEntry.parameters);
                        if (sourceEntry.sourceKind == VideoSourceKind.Overlay)
                            drawOverlay(sourceEntry);
                    }
                    break;
                case DeleteSource:
                {
                    // Works from the stream state rather than _sources, because removeSource has
                    // already dropped the entry.
                    SourceState state = _streamStates.remove(sourceKey);
                    if (state != null && state.decoder != null)
                        state.decoder.close();
                    // Also covers the delete-then-add pair a camera queues when it reopens at a
                    // new size.
                    _processor.removeSource(sourceKey);
                    _renderedSources.remove(sourceKey);
                }
                break;
            }
        }
        catch (Exception ex)
        {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            FileLog.Loge(TAG, "Unexpected processing input command exception: %s\n%s",
                    ex.toString(), stringWriter.toString());
        }
        finally
        {
            _lock.unlock();
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked, so the original checked exception is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
    //endregion

    //region Routines for updating the processor
    private void createProcessor()
    {
        // Called on the encoding thread with _lock held, after createEncoder has fixed
        // _encoderPixelFormat.
        _processor = new RsImageProcessor2(GlobalContext.context);
        _processor.outputWidth(_width);
        _processor.outputHeight(_height);
        _processor.outputPixelFormat(_encoderPixelFormat);
        // A control set before start reaches the processor here. Later changes come through
        // UpdatePreview requests.
        if (_previewControl != null)
            _processor.setPreviewTexture(previewTexture(_previewControl));
        // Sources added before start() had no commands queued, so they are set up here with the
        // lock held.
        for (SourceEntry entry : _sources.values())
        {
            // Pending modes are applied here, because queueSourceCommand never ran for sources set
            // while stopped.
            VideoCaptureMode mode = _captureModes.remove(entry.sourceKey);
            if (mode != null)
                entry.captureMode = mode;
            addSourceToProcessor(entry);
        }
        // Started only once every known source has its input.
        _processor.start();
    }

    private void processCapturedFrames()
    {
        // Drains everything queued, commands and frames alike in arrival order, before the next
        // frame is due.
        while (_captureQueue.size() > 0)
        {
            SourceRequest request = _captureQueue.poll();
            PacketBuffer buffer = request.buffer;
            try
            {
                // The texture may be null, which removes the preview.
                if (request.operation == SourceOperation.UpdatePreview)
                {
                    _processor.setPreviewTexture(request.texture);
                }
                else if (request.operation != SourceOperation.None)
                {
                    FileLog.Logd(TAG, "Processing input command %s source %s", request.operation, request.sourceName);
                    // For command requests, sourceName carries the source key.
                    processSourceCommand(request.sourceName, request.operation);
                }
                else
                {
                    // Frames for a key not yet added, or already deleted, are skipped. continue
                    // still runs the finally block, which releases the buffer.
                    SourceState state = _streamStates.get(request.sourceName);
                    if (state == null)
                        continue;
                    if (state.decoder != null)
                    {
                        // The compressed packet is released once decoded, and the decoded one
                        // takes its place, so the finally block releases that one. A null result
                        // passes nothing on.
                        PacketBuffer decoded = state.decoder.decode(buffer);
                        buffer.Release();
                        buffer = decoded;
                    }
                    if (buffer != null)
                    {
                        // The processor keeps the latest frame per source, so a frame is rendered
                        // from whatever each source last delivered.
                        _processor.setInputFrame(request.sourceName, buffer);
                        _renderedSources.add(request.sourceName);
                    }
                }
            }
            catch (Exception ex)
            {
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                FileLog.Loge(TAG, "Unexpected input frame exception: %s\n%s",
                        ex.toString(), stringWriter.toString());
            }
            finally
            {
                if (buffer != null)
                    buffer.Release();
            }
        }
    }

    /**
     * Renders straight into the encoder's input, or into frame when nothing is encoded.
     */
    private void renderFrame(ByteBuffer frame, long frameTimeMs)
    {
        int inputIndex = -1;
        ByteBuffer target = frame;
        if (_encoder != null)
        {
            // A timeout of 0 means no wait. With no free input buffer the frame is dropped, but
            // the caller still advances frameIndex, so later frames keep their schedule.
            inputIndex = _encoder.dequeueInputBuffer(0);
            if (inputIndex < 0)
            {
                FileLog.Logd(TAG, "Encoder is not ready, dropping frame %d", frameTimeMs);
                return;
            }
            target = _encoder.getInputBuffer(inputIndex);
        }
        ((Buffer) target).clear();
        // With an encoder, the processor writes straight into the codec's input buffer, so there
        // is no extra copy.
        _processor.renderFrame(target);
        // Notices go out only after a render. When a frame is dropped above, the keys stay and are
        // announced with the next frame.
        for (String sourceKey : _renderedSources)
        {
            SourceState state = _streamStates.get(sourceKey);
            if (state != null)
                notifySourceEvent(state.entry, false);
        }
        _renderedSources.clear();

        // Frame times are in milliseconds, and MediaCodec expects microseconds.
        if (inputIndex >= 0)
            _encoder.queueInputBuffer(inputIndex, 0, _width * _height * 3 / 2, frameTimeMs * 1000, 0);
    }

    /**
     * Takes every finished output buffer without waiting and stops at INFO_TRY_AGAIN_LATER. Each
     * buffer goes back to the codec at the bottom of the loop.
     */
    private void drainEncoder()
    {
        while (_running && _encoder != null)
        {
            int outputIndex = _encoder.dequeueOutputBuffer(_bufferInfo, 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                break;
            // Other negative codes, such as a format or buffers change, are only logged, and the
            // loop asks again.
            if (outputIndex < 0)
            {
                FileLog.Logd(TAG, "Encoder output status %d", outputIndex);
                continue;
            }
            ByteBuffer outputBuffer = _encoder.getOutputBuffer(outputIndex);
            // Empty outputs, such as a bare end-of-stream flag, go back to the codec unpublished.
            if (_bufferInfo.size > 0)
            {
                // Position and limit bound the valid bytes for the copies below.
                outputBuffer.position(_bufferInfo.offset);
                outputBuffer.limit(_bufferInfo.offset + _bufferInfo.size);
                if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    // The SPS and PPS become the published media type
                    MediaType mediaType = new MediaType();
                    mediaType.ContentType = ContentType_t.Video;
                    mediaType.CodecId = _codec;
                    // The configuration bytes are copied out, because the codec buffer is returned
                    // below.
                    mediaType.CodecPrivateData = new byte[_bufferInfo.size];
                    outputBuffer.get(mediaType.CodecPrivateData);
                    mediaType.Bitrate = _bitrate;
                    // A 1/1000 timescale matches the millisecond timestamps put on each packet
                    // further down.
                    mediaType.Timescale = new Rational(1, 1000);
                    mediaType.Width = _width;
                    mediaType.Height = _height;
                    mediaType.Framerate = new Rational(_framerate, 1);
                    FileLog.Logd(TAG, "Encoded video media type is ready: %s", mediaType.toString());

                    // Lock MediaType change
                    boolean lockAcquired = false;
                    // Spins without sleeping until the lock is free. It gives up once stopped, in
                    // which case _mediaType is not updated but listeners are still told.
                    while (true)
                    {
                        if (_lock.tryLock())
                        {
                            lockAcquired = true;
                            break;
                        }
                        if (!_running)
                            break;
                    }
                    if (lockAcquired)
                    {
                        _mediaType = mediaType;
                        _lock.unlock();
                    }

                    // Notify listeners (must not notify inside the code surrounded by lock/unlock calls!)
                    Enumeration<MediaEventListener> e = _eventListeners.elements();
                    // Listeners run on the encoding thread. An exception from onNewStream is not
                    // caught here, so it ends the thread through the outer catch with the state
                    // set to Error.
                    while (e.hasMoreElements())
                        e.nextElement().onNewStream(this, 0, 1, mediaType);

                    // Change the media state to Started
                    if (_state.ordinal() < MediaState.Started.ordinal())
                    {
                        // Started is reached only through the first codec configuration, so a
                        // source without an encoder stays Opened.
                        _state = MediaState.Started;
                        notifyStateChanged();
                    }
                }
                else if (_mediaType != null)
                {
                    // Output that arrives before the configuration is published falls outside this
                    // branch and is returned to the codec. Here the encoded bytes are copied into
                    // a pooled buffer.
                    PacketBuffer packet = GlobalContext.lockBuffer(_bufferInfo.size);
                    packet.Append(outputBuffer);
                    // presentationTimeUs came from frameTimeMs * 1000, so dividing by 1000 gives
                    // back the millisecond frame time.
                    packet.Dts = packet.Pts = _bufferInfo.presentationTimeUs / 1000;
                    // Key frames are the packets that decoding can start from, hence CleanPoint is
                    // set the same way.
                    packet.KeyFrame = (_bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    packet.CleanPoint = packet.KeyFrame;

                    // notify media events
                    try
                    {
                        // A listener exception is swallowed, so the packet is still released and
                        // draining goes on.
                        Enumeration<MediaEventListener> e = _eventListeners.elements();
                        while (e.hasMoreElements())
                            e.nextElement().onNewSample(this, packet);
                    }
                    catch (Exception ex) { }
                    // Drops this method's reference; a listener that needs the packet later must
                    // keep its own.
                    packet.Release();
                }
            }
            _encoder.releaseOutputBuffer(outputIndex, false);
        }
    }
    //endregion

    //region Encoding thread and IVideoCaptureSource2 members
    private void runEncodingThread()
    {
        FileLog.Logd(TAG, "Video encoding thread started");

        try
        {
            // Without a Capture licence the thread ends with _running cleared. The state is
            // unchanged and no error is sent, and the finally block still runs.
            if (!License.check("Capture", License.Functions.Capture))
            {
                _running = false;
                return;
            }

            // The encoder comes first: its input layout is the processor's output
            if (_codec != Codec_t.Unknown)
            {
                createEncoder();
                if (_encoder == null)
                {
                    // Encoder failure is fatal and is reported on the handler thread.
                    _state = MediaState.Error;
                    notifyError("Initial encoder creation failed", true);
                    _running = false;
                    return;
                }
            }

            // Lock the startup sequence
            while (true)
            {
                // tryLock in 10 ms steps: start() holds the lock until this thread has been
                // started, and a stop during startup ends the wait.
                if (_lock.tryLock())
                    break;
                // Returning here still runs the outer finally's cleanup.
                if (!_running)
                    return;
                try { Thread.sleep(10); } catch (Exception ex) { }
            }
            try
            {
                createProcessor();
            }
            catch (Exception ex)
            {
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                FileLog.Loge(TAG, "Unexpected processing thread start exception: %s\n%s",
                        ex.toString(), stringWriter.toString());
                _state = MediaState.Error;
                notifyError(ex.getMessage(), true);
                // The inner finally unlocks, and the outer finally then frees whatever was built.
                return;
            }
            finally
            {
                _lock.unlock();
            }

            // Render target when there is no encoder: one 4:2:0 frame of width * height * 3 / 2
            // bytes, 1,382,400 for 1280x720.
            ByteBuffer frame = ByteBuffer.allocateDirect(_width * _height * 3 / 2);
            // Frame times count from this wall-clock instant, so encoded timestamps are wall-clock
            // milliseconds.
            _startTimeMs = System.currentTimeMillis();
            long frameIndex = 0;

            // A frame is rendered every 1/framerate, from whatever each source last delivered
            while (_running)
            {
                processCapturedFrames();

                // Multiplying before dividing keeps the schedule exact: at 30 fps frame 1 is due
                // at 33 ms, frame 2 at 66 and frame 3 at 100, with no drift from rounding.
                long frameTimeMs = _startTimeMs + frameIndex * 1000 / _framerate;
                // When the loop falls behind, overdue frames render one per pass until it catches
                // up.
                if (System.currentTimeMillis() >= frameTimeMs)
                {
                    // Movies step only when the lock is free at once; otherwise each overlay keeps
                    // its previous frame this time.
                    if (_lock.tryLock())
                    {
                        try
                        {
                            for (SourceEntry entry : _sources.values())
                            {
                                if (entry.sourceKind == VideoSourceKind.Overlay && !entry.movies.isEmpty())
                                    drawOverlayMovies(entry, frameTimeMs);
                            }
                        }
                        finally
                        {
                            _lock.unlock();
                        }
                    }
                    renderFrame(frame, frameTimeMs);
                    frameIndex++;
                }

                // Drained on every pass, whether or not a frame was rendered, so output is not
                // held back.
                drainEncoder();

                // Sleeps 1 ms only when there is no pending input, so queued frames and commands
                // are handled without delay.
                if (_captureQueue.isEmpty())
                {
                    try { Thread.sleep(1); } catch (Exception ex) { }
                }
            }
        }
        catch (Exception ex)
        {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            FileLog.Loge(TAG, "Unexpected encoding thread exception: %s\n%s",
                    ex.toString(), stringWriter.toString());
            // Any unexpected exception ends encoding with a fatal error.
            _state = MediaState.Error;
            notifyError(ex.getMessage(), true);
        }
        finally
        {
            // Destroy
            for (SourceState state : _streamStates.values())
            {
                // Decoders belong to the encoding thread, so they are closed here as well as on
                // DeleteSource.
                if (state.decoder != null)
                    state.decoder.close();
            }
            _streamStates.clear();
            // _processor is still null when startup ended before createProcessor.
            if (_processor != null)
            {
                _processor.close();
                _processor = null;
            }
            releaseEncoder();

            // Marks the end of the thread, after all codec and processor resources are freed.
            _finished = true;
            FileLog.Logd(TAG, "Video encoding thread finished");
        }
    }

    @Override
    public void addRef()
    {
        // Each addRef needs a matching release before close acts.
        _lock.lock();
        _refCount++;
        _lock.unlock();
    }

    @Override
    public void release()
    {
        _lock.lock();
        try
        {
            // Reaching 0 closes, with the lock held; ReentrantLock lets close and stop take it
            // again on this thread. Releasing below 0 does not close.
            _refCount--;
            if (_refCount == 0)
                close();
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void addMediaEventListener(MediaEventListener listener)
    {
        _eventListeners.add(listener);
    }

    @Override
    public void removeMediaEventListener(MediaEventListener listener)
    {
        _eventListeners.remove(listener);
    }

    @Override
    public void addMediaStateListener(MediaStateListener listener)
    {
        _stateListeners.add(listener);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener listener)
    {
        _stateListeners.remove(listener);
    }

    @Override
    public UUID uniqueId()
    {
        // Random per instance, and fixed for its lifetime.
        return _sourceUuid;
    }

    @Override
    public void uniqueId(UUID value)
    {
        // The id cannot be set.
        throw new UnsupportedOperationException();
    }

    @Override
    public MediaState state()
    {
        return _state;
    }

    @Override
    public boolean isNetworkSource()
    {
        return false;
    }

    @Override
    public int streamCount()
    {
        // The single stream is the encoded video.
        return 1;
    }

    @Override
    public void open()
    {
        _lock.lock();
        try
        {
            // Only a fresh source moves to Opened; later states are left as they are.
            if (_state.ordinal() >= MediaState.Opened.ordinal())
                return;
            _state = MediaState.Opened;
            notifyStateChanged();
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void start()
    {
        _lock.lock();
        try
        {
            // A second start while running does nothing.
            if (_running)
                return;
            _running = true;
            // The thread is started with _lock still held here, so its first tryLock waits until
            // start() returns.
            _finished = false;
            _encodingThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runEncodingThread();
                }
            });
            _encodingThread.start();

            // Opened is announced if open() was skipped. Started follows from the encoder's first
            // configuration.
            if (_state.ordinal() < MediaState.Opened.ordinal())
            {
                _state = MediaState.Opened;
                notifyStateChanged();
            }
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void stop()
    {
        _lock.lock();
        try
        {
            // Does nothing while more than one reference is held.
            if (_refCount > 1)
                return;
            FileLog.Logd(TAG, "Stopping capture...");
            // Clearing _running while holding the lock is what makes the thread's tryLock loops
            // give up, so the join below can return.
            _running = false;
            if (_encodingThread != null)
            {
                try { _encodingThread.join(); } catch (Exception ex) { }
                _encodingThread = null;
            }
            // Every source is torn down and forgotten; after another start() the sources must be
            // set again.
            for (SourceEntry entry : _sources.values())
                entry.teardown();
            _sources.clear();
            // Releases frames still queued, so their pooled buffers are returned.
            while (_captureQueue.size() > 0)
            {
                SourceRequest request = _captureQueue.poll();
                if (request.buffer != null)
                    request.buffer.Release();
            }
            _renderedSources.clear();
            // Stopped is announced once; later states are left alone.
            if (_state.ordinal() < MediaState.Stopped.ordinal())
            {
                _state = MediaState.Stopped;
                notifyStateChanged();
            }
            FileLog.Logd(TAG, "Capture stopped");
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void close()
    {
        _lock.lock();
        try
        {
            // Only an unreferenced source stops on close, so an addRef without a matching release
            // keeps it running.
            if (_refCount != 0)
                return;
            stop();
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    protected void finalize()
    {
        // Runs close on collection, which stops the source only when no references remain.
        close();
    }

    @Override
    public MediaType getMediaType(int index)
    {
        // There is one stream, so only index 0 is valid.
        if (index != 0)
            throw new IllegalArgumentException();

        while (true)
        {
            if (_lock.tryLock())
                break;
            // Returns null when stopped and the lock is busy.
            if (!this._running)
                return null;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }
        // A copy is returned. This stays null until the encoder has given its configuration.
        MediaType mt = _mediaType != null ? _mediaType.clone() : null;
        // The lock is released before returning the copy.
        _lock.unlock();
        return mt;
    }

    @Override
    public Codec_t codec()
    {
        return _codec;
    }

    @Override
    public void codec(Codec_t value)
    {
        // All format setters refuse changes while running, because the encoder and processor are
        // built from them at start.
        if (_running)
            throw new IllegalStateException();
        // Only H.264, or Unknown for no encoding, is accepted.
        if (value != Codec_t.H264 && value != Codec_t.Unknown)
            throw new IllegalArgumentException();
        _codec = value;
    }

    @Override
    public int bitrate()
    {
        return _bitrate;
    }

    @Override
    public void bitrate(int value)
    {
        if (_running)
            throw new IllegalStateException();
        _bitrate = value;
    }

    @Override
    public int width()
    {
        return _width;
    }

    @Override
    public void width(int value)
    {
        if (_running)
            throw new IllegalStateException();
        _width = value;
    }

    @Override
    public int height()
    {
        return _height;
    }

    @Override
    public void height(int value)
    {
        if (_running)
            throw new IllegalStateException();
        _height = value;
    }

    @Override
    public int level()
    {
        return _level;
    }

    @Override
    public void level(int levelIdc)
    {
        if (_running)
            throw new IllegalStateException();
        _level = levelIdc;
    }

    @Override
    public int profile()
    {
        return _profile;
    }

    @Override
    public void profile(int profileIdc)
    {
        if (_running)
            throw new IllegalStateException();
        _profile = profileIdc;
    }

    @Override
    public Rational framerate()
    {
        // Reported as an integer rate over 1.
        return new Rational(_framerate, 1);
    }

    /**
     * Only 1 to 60 fps is accepted, and values are rounded up: 29.97 becomes 30.
     */
    @Override
    public void framerate(Rational value)
    {
        if (_running)
            throw new IllegalStateException();
        // For example 0.5 or 61 throws, and 59.94 becomes 60.
        if (value.ToDouble() > 60 || value.ToDouble() < 1)
            throw new IllegalArgumentException();
        _framerate = (int) Math.ceil(value.ToDouble());
    }

    @Override
    public int keyframeInterval()
    {
        return _keyframeInterval;
    }

    @Override
    public void keyframeInterval(int interval)
    {
        if (_running)
            throw new IllegalStateException();
        _keyframeInterval = interval;
    }

    @Override
    public Object previewControl()
    {
        return _previewControl;
    }

    /**
     * A SurfaceTexture, or a TextureView's, that shows the mixed picture; null shows nothing.
     * While running it reaches the processor through an UpdatePreview request.
     */
    @Override
    public void previewControl(Object control)
    {
        // Converted first, so an invalid control throws before replacing the stored one. A
        // TextureView whose texture is not yet available gives null, so no preview is shown.
        SurfaceTexture texture = previewTexture(control);
        _previewControl = control;
        // While stopped the control is only stored, and createProcessor applies it at start.
        if (_running)
            _captureQueue.add(new SourceRequest(texture));
    }

    private static SurfaceTexture previewTexture(Object control)
    {
        // The cast keeps null as null, so a null control clears the preview.
        if (control == null || control instanceof SurfaceTexture)
            return (SurfaceTexture) control;
        if (control instanceof TextureView)
            return ((TextureView) control).getSurfaceTexture();
        throw new IllegalArgumentException("Preview control must be a SurfaceTexture or a TextureView");
    }

    public MediaProjectionManager mediaProjectionManager()
    {
        return _mediaProjectionManager;
    }

    public void mediaProjectionManager(MediaProjectionManager value)
    {
        // The projection values are read only when a screen source starts, so changes are refused
        // while running.
        if (_running)
            throw new IllegalStateException();
        _mediaProjectionManager = value;
    }

    public int mediaProjectionResultCode()
    {
        return _mediaProjectionResultCode;
    }

    public void mediaProjectionResultCode(int value)
    {
        if (_running)
            throw new IllegalStateException();
        _mediaProjectionResultCode = value;
    }

    public Intent mediaProjectionResultData()
    {
        return _mediaProjectionResultData;
    }

    public void mediaProjectionResultData(Intent value)
    {
        if (_running)
            throw new IllegalStateException();
        _mediaProjectionResultData = value;
    }
    //endregion

    /**
     * Add new frame for the specified source; its layout is the source's capture mode.
     */
    public void pushFrame(VideoSourceKind sourceKind, String sourceName,
                          byte[] buffer, int start, int size, long dts)
    {
        // Frames pushed while stopped, when no buffer is free, or for a source not registered,
        // are dropped silently.
        if (!this._running || buffer == null || size == 0)
            return;
        // A pooled buffer from GlobalContext; when none can be had, the frame is dropped.
        PacketBuffer packet = GlobalContext.lockBuffer(size);
        if (packet == null)
            return;
        packet.Append(buffer, start, size);
        // Rewound so the processor reads the frame from its first byte.
        packet.Position(0);
        packet.Dts = dts;
        packet.Pts = dts;
        // Frames reach the queue only through the PacketBuffer overload, which checks the key.
        pushFrame(sourceKind, sourceName, packet);
        // Drops this method's reference once the request is queued.
        packet.Release();
    }

    /**
     * Add new frame for the specified source
     */
    public void pushFrame(VideoSourceKind sourceKind, String sourceName, byte[] buffer, long dts)
    {
        // The whole array is pushed.
        pushFrame(sourceKind, sourceName, buffer, 0, buffer.length, dts);
    }

    /**
     * Add new frame for the specified source
     */
    public void pushFrame(VideoSourceKind sourceKind, String sourceName, ByteBuffer buffer, long dts)
    {
        // Only the bytes between position and limit are taken.
        if (!this._running || buffer == null || buffer.remaining() == 0)
            return;
        PacketBuffer packet = GlobalContext.lockBuffer(buffer.remaining());
        if (packet == null)
            return;
        packet.Append(buffer);
        packet.Position(0);
        packet.Dts = dts;
        packet.Pts = dts;
        pushFrame(sourceKind, sourceName, packet);
        packet.Release();
    }

    /**
     * Add new frame for the specified source
     */
    public void pushFrame(VideoSourceKind sourceKind, String sourceName, PacketBuffer buffer)
    {
        // The caller's packet is queued as is, with a reference of its own.
        if (!this._running || buffer == null || buffer.ActualSize() == 0)
            return;

        // 1 ms steps rather than 10, so frame pushes wait less for the lock.
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(1); } catch (Exception ex) { }
        }

        try
        {
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            // Checked again under the lock. Frames for unregistered keys are discarded and stay
            // with the caller.
            if (this._running && this._sources.containsKey(sourceKey))
                this._captureQueue.add(new SourceRequest(sourceKey, buffer));
        }
        finally
        {
            _lock.unlock();
        }
    }

    public PacketBuffer lockPacket(int size)
    {
        // Lets callers fill a pooled buffer themselves and pass it to pushFrame(PacketBuffer),
        // skipping the copy the byte-array overloads make.
        return GlobalContext.lockBuffer(size);
    }

    //region Supportive classes
    private class SourceEntry
    {
        /**
         * Replaced by the real kind as soon as setSource creates the entry.
         */
        private VideoSourceKind sourceKind = VideoSourceKind.CaptureDevice;
        private String sourceName = null;
        private String sourceKey = null;
        /**
         * Null until setCaptureMode supplies one or prepare builds the default.
         */
        private VideoCaptureMode captureMode = null;
        private VideoSourceAdditionalParameters parameters = null;
        private NotifyPropertyChangedListener propertyListener = null;
        // CaptureDevice-specific properties
        private VideoCaptureDevice captureDevice = null;
        private VideoCaptureDevice.EventListener deviceListener = null;
        // Screen-specific properties
        private ScreenCapture screenCapture = null;
        private ImageReader imageReader = null;
        private VirtualDisplay virtualDisplay = null;
        // IMediaSource-specific properties
        private MediaType mediaType = null;
        private MediaEventListener mediaEventListener = null;
        /**
         * Stays -1 until a video stream is found; only packets with this stream index are queued.
         */
        private int streamIndex = -1;
        // Overlay-specific properties: the still layer, the frame given to the processor and the
        // animated images drawn over it
        private Bitmap overlayBitmap = null;
        private Bitmap overlayFrame = null;
        private ArrayList<MovieState> movies = new ArrayList<>();
        /**
         * Wall-clock time of the last overlay redraw, the zero point of every movie's timing.
         */
        private long overlayStartMs = 0;

        /**
         * Runs on the encoding thread for each AddSource, including the re-add after a camera size
         * change. The start methods return early when already running, so a re-add keeps the open
         * device.
         */
        private void prepare()
        {
            // Setup capture mode
            if (this.captureMode == null)
            {
                this.captureMode = new VideoCaptureMode();
                // Default size is the output size; capture modes given by the caller keep their
                // own.
                this.captureMode.width = _width;
                this.captureMode.height = _height;
            }

            // Set parameters
            if (this.parameters == null)
                this.parameters = new VideoSourceAdditionalParameters();

            switch (this.sourceKind)
            {
                case CaptureDevice:
                    this.startCaptureDevice();
                    break;
                case Screen:
                    this.startScreenCapture();
                    break;
                case IMediaSource:
                case Manual:
                    // A Manual source attaches too, but only when its mode carries a media source;
                    // otherwise it is fed only by pushFrame.
                    this.attachMediaSource();
                    break;
                // An overlay is an RGBA bitmap drawn from its parameters
                case Overlay:
                    // 0 marks an RGBA bitmap input rather than a YUV layout.
                    this.captureMode.pixelFormat = 0;
                    break;
            }
        }

        /**
         * Safe to call more than once in the sense that every step below checks for null before
         * releasing.
         */
        private void teardown()
        {
            // Detached first, so no parameter change queues work for a source being removed.
            if (this.parameters != null)
                this.parameters.removePropertyChangedListener(this.propertyListener);
            this.stopCaptureDevice();
            this.stopScreenCapture();
            this.detachMediaSource();
            if (this.parameters != null && this.parameters.overlayImages() != null)
            {
                for (OverlayImage image : this.parameters.overlayImages())
                    image.removePropertyChangedListener(this.propertyListener);
            }
            if (this.parameters != null && this.parameters.overlayTexts() != null)
            {
                for (OverlayText text : this.parameters.overlayTexts())
                    text.removePropertyChangedListener(this.propertyListener);
            }
            this.releaseOverlay();
            this.movies.clear();
        }

        private void releaseOverlay()
        {
            // Without movies both fields hold the same bitmap, so it is recycled once.
            if (overlayFrame != null && overlayFrame != overlayBitmap)
                overlayFrame.recycle();
            if (overlayBitmap != null)
                overlayBitmap.recycle();
            overlayFrame = null;
            overlayBitmap = null;
        }

        private void queueFrame(PacketBuffer frame)
        {
            _captureQueue.add(new SourceRequest(sourceKey, frame));
            // Drops the reference taken by lockBuffer or Clone after the request is queued.
            frame.Release();
        }

        private void startCaptureDevice()
        {
            if (captureDevice != null)
                return;
            // Cameras give YUV; NV21 unless the mode asks for another layout
            if (captureMode.pixelFormat == 0)
                captureMode.pixelFormat = ImageFormat.NV21;
            deviceListener = new VideoCaptureDevice.EventListener()
            {
                @Override
                public void onCameraUpdated(int width, int height, int targetFramerate)
                {
                    // Runs on the device's callback thread.
                    FileLog.Logd(TAG, "Camera %s reopened at %dx%d", sourceName, width, height);
                    while (!_lock.tryLock())
                    {
                        if (!_running)
                            return;
                        try { Thread.sleep(10); } catch (Exception ex) { }
                    }
                    try
                    {
                        // The processor fixes an entry's size when it creates it, so a camera
                        // reopened at another size has its entry removed and set again.
                        if (_running && (width != captureMode.width || height != captureMode.height))
                        {
                            // The new size goes into the mode, and the delete-then-add pair
                            // rebuilds the processor input; prepare on the re-add finds the device
                            // open and leaves it.
                            captureMode.width = width;
                            captureMode.height = height;
                            _captureQueue.add(new SourceRequest(sourceKey, SourceOperation.DeleteSource));
                            _captureQueue.add(new SourceRequest(sourceKey, SourceOperation.AddSource));
                        }
                    }
                    finally
                    {
                        _lock.unlock();
                    }
                }

                @Override
                public void onNewImage(byte[] data, int offset, int length)
                {
                    // Frames that arrive after stop are ignored.
                    if (!_running)
                        return;
                    PacketBuffer frame = GlobalContext.lockBuffer(length);
                    if (frame == null)
                        return;
                    frame.Append(data, offset, length);
                    frame.Position(0);
                    // Stamped with arrival wall-clock time, not a device timestamp.
                    frame.Dts = frame.Pts = System.currentTimeMillis();
                    queueFrame(frame);
                }
            };
            // For device sources the name must be a decimal camera index; Integer.parseInt
            // throws otherwise.
            captureDevice = VideoCaptureDevice.create(Integer.parseInt(sourceName), captureMode.width,
                    captureMode.height, _framerate, captureMode.pixelFormat, null, 0);
            // The device may open at a size other than the one asked for; the mode keeps the size
            // actually delivered.
            captureMode.width = captureDevice.getWidth();
            captureMode.height = captureDevice.getHeight();
            // The listener is attached last, once the mode holds the real size.
            captureDevice.addEventListener(deviceListener);
        }

        private void stopCaptureDevice()
        {
            if (captureDevice != null)
            {
                // The listener is detached before release, so no frame arrives during teardown.
                captureDevice.removeEventListener(deviceListener);
                deviceListener = null;
                captureDevice.release();
                captureDevice = null;
            }
        }

        /**
         * The screen needs the projection consent the caller handed in; RGBA frames come from an
         * ImageReader at the capture mode's size.
         */
        private void startScreenCapture()
        {
            if (screenCapture != null)
                return;
            // Screen frames are RGBA, so the pixel format is 0.
            captureMode.pixelFormat = 0;
            screenCapture = ScreenCapture.create(_mediaProjectionManager, _mediaProjectionResultCode, _mediaProjectionResultData);
            // Holds two images; acquireLatestImage in onScreenImage skips any older one.
            imageReader = ImageReader.newInstance(captureMode.width, captureMode.height, PixelFormat.RGBA_8888, 2);
            virtualDisplay = screenCapture.getMediaProjection().createVirtualDisplay(TAG, captureMode.width,
                    captureMode.height, screenCapture.getDensity(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
            // Image callbacks run on the handler's thread, the one that constructed this source.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public void onImageAvailable(ImageReader reader)
                {
                    onScreenImage(reader);
                }
            }, _handler);
        }

        private void onScreenImage(ImageReader reader)
        {
            Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            try
            {
                // Returning here still closes the image in the finally block.
                if (!_running)
                    return;
                // Rows in an Image can be padded beyond width * 4 bytes, so they are copied one by
                // one.
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer pixels = plane.getBuffer();
                // At 1280 pixels wide a row is 5120 bytes; with a row stride of 5376, row y is
                // read from offset y * 5376 and the padding is skipped.
                int rowBytes = captureMode.width * 4;
                PacketBuffer frame = GlobalContext.lockBuffer(rowBytes * captureMode.height);
                for (int y = 0; y < captureMode.height; y++)
                    frame.Append(pixels, y * plane.getRowStride(), rowBytes);
                frame.Position(0);
                frame.Dts = frame.Pts = System.currentTimeMillis();
                // Packed rows of exactly width * 4 bytes are what the processor receives.
                queueFrame(frame);
            }
            finally
            {
                image.close();
            }
        }

        private void stopScreenCapture()
        {
            if (screenCapture == null)
                return;
            // The display is released before the reader that feeds it is closed.
            virtualDisplay.release();
            virtualDisplay = null;
            // The callback is removed before closing, so no image arrives at a closed reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
            screenCapture.release();
            screenCapture = null;
        }

        private void attachMediaSource()
        {
            // Takes a reference on the media source, released in detachMediaSource. The first
            // video stream found is used and decoded.
            if (captureMode.mediaSource == null)
                return;
            // Keeps the media source alive while this entry uses it.
            captureMode.mediaSource.addRef();
            for (int i = 0; i < captureMode.mediaSource.streamCount(); i++)
            {
                MediaType mt = captureMode.mediaSource.getMediaType(i);
                if (mt != null && mt.ContentType == ContentType_t.Video)
                {
                    // Only the first video stream is taken; when none reports a type, mediaType
                    // stays null and no decoder is made.
                    mediaType = mt;
                    streamIndex = i;
                    break;
                }
            }
            mediaEventListener = new MediaEventListener()
            {
                @Override
                public void onNewSample(Object sender, PacketBuffer packet)
                {
                    if (!_running)
                        return;
                    // Only the chosen video stream is taken; the packet is cloned because the
                    // sender keeps ownership of it.
                    if (packet.StreamIndex != streamIndex)
                        return;
                    // Queues a clone, because the sender still owns the packet.
                    queueFrame(packet.Clone());
                }

                @Override
                public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType)
                {

                }
            };
            // Packets start arriving on the media source's thread from this point on.
            captureMode.mediaSource.addMediaEventListener(mediaEventListener);
        }

        private void detachMediaSource()
        {
            if (captureMode != null && captureMode.mediaSource != null)
            {
                captureMode.mediaSource.removeMediaEventListener(mediaEventListener);
                // Drops the reference taken in attachMediaSource, and the mode no longer holds the
                // source afterwards.
                captureMode.mediaSource.release();
                captureMode.mediaSource = null;
            }
        }
    }

    /**
     * Encoding-thread record of a source set up on the processor. It is created by
     * addSourceToProcessor and removed on DeleteSource or when the thread ends.
     */
    private class SourceState
    {
        /**
         * The source, for its notices
         */
        private SourceEntry entry = null;
        /**
         * Decoder of an IMediaSource's compressed video
         */
        private MediaDecoder decoder = null;
    }
    //endregion
}
