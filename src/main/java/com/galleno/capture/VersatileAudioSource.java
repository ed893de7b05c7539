/*
 * Mixes 16-bit PCM audio from any number of named sources (capture devices, other media sources,
 * or frames pushed by the caller) into one output stream. The result is either AAC-encoded with
 * MediaCodec or handed to media event listeners as PCM. Producers only append SourceRequest items
 * to _captureQueue: device callbacks, media-source listeners, pushFrame and the source-management
 * calls. A single encoding thread started by start() drains that queue, applies source commands,
 * decodes and mixes samples into _mixBuffer, cuts chunks into _pendingPackets, and passes them to
 * the encoder or the listeners. _lock guards the source maps and the published media type. Every
 * acquirer except the lifecycle and reference-count methods spins on tryLock and gives up once
 * _running is false, which lets stop() join the thread while it holds the lock.
 */
package com.galleno.capture;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.common.SampleFormat_t;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference counted: addRef and release track users, and the release that brings the count to zero
 * closes and stops the source. The state moves from Initialized to Opened on open or start, to
 * Started when the first output media type is built, and to Stopped on stop. It moves to Error
 * when the encoding thread fails.
 */
public class VersatileAudioSource implements IAudioCaptureSource2
{
    //region Constants
    private static final String TAG = "VersatileAudioSource";
    //endregion

    //region State and misc variables
    private final ReentrantLock _lock = new ReentrantLock();
    /**
     * Count of addRef calls minus release calls. stop() returns early while more than one holder
     * remains, and close() only proceeds when the count is zero.
     */
    private int _refCount = 0;
    /**
     * Volatile because the encoding thread writes it while state() and the runnables posted to
     * _handler read it from other threads.
     */
    private volatile MediaState _state = MediaState.Initialized;
    private UUID _sourceUuid = UUID.randomUUID();
    /**
     * Set by start() and cleared by stop() or by a fatal error on the encoding thread. Every
     * spin-wait on _lock checks it, so waiting callers give up once capture has ended.
     */
    private volatile boolean _running = false;
    /**
     * Set as the very last step of runEncodingThread, after all decoders are closed.
     */
    private volatile boolean _finished = false;
    private Thread _encodingThread = null;
    private Vector<MediaEventListener> _eventListeners = new Vector<>();
    private Vector<MediaStateListener> _stateListeners = new Vector<>();
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper, and all
     * state and error callbacks run on that thread.
     */
    private Handler _handler = null;
    //endregion

    //region Parameters
    private int _sampleRate = 44100;
    /**
     * The channels setter limits this to 1 or 2, and the byte layout used in mixing assumes 16-bit
     * interleaved samples.
     */
    private int _channels = 1;
    private int _bitrate = 128000;
    /**
     * Stays Unknown until set. The setter accepts only PCM and AAC. With Unknown the thread still
     * mixes, but it discards every mixed chunk.
     */
    private Codec_t _codec = Codec_t.Unknown;
    //endregion

    //region Encoding & buffer pools
    private PacketBufferAllocator _allocator = null;
    private MediaCodec _encoder = null;
    private MediaCodec.BufferInfo _bufferInfo = null;
    private ByteBuffer[] _inputBuffers = null;
    private ByteBuffer[] _outputBuffers = null;
    /**
     * Counts consecutive failed input dequeues and empty output polls. Reaching 1000 while the
     * encoder is at least 5 seconds old makes the thread re-create the encoder.
     */
    private int _bufferFailCount = 0;
    /**
     * Wall-clock time of the last createEncoder, used by the 5-second condition of the restart
     * rule; releaseEncoder resets it to 0.
     */
    private long _encoderStartTime = 0;
    /**
     * Written only while _lock is held, and cloned under _lock by getMediaType. It stays null
     * until the first media type is built.
     */
    private MediaType _mediaType = null;
    //endregion

    //region Capture
    private ConcurrentLinkedQueue<SourceRequest> _captureQueue = new ConcurrentLinkedQueue<>();
    /**
     * Mixed PCM chunks produced by emitMixedChunk, waiting to be fed to the encoder or forwarded
     * to listeners. While running, only the encoding thread polls it.
     */
    private ConcurrentLinkedQueue<PacketBuffer> _pendingPackets = new ConcurrentLinkedQueue<>();
    private long _lastLogTime = System.currentTimeMillis();
    /**
     * Keyed by "[kind]name", for example "[CaptureDevice]0". Every change happens under _lock.
     */
    private HashMap<String, SourceEntry> _sources = new HashMap<>();
    /**
     * Modes given to setCaptureMode that have not yet been moved onto their SourceEntry.
     * queueSourceCommand or createDecoders moves them.
     */
    private HashMap<String, AudioCaptureMode> _captureModes = new HashMap<>();
    /**
     * Per-source mixing state. Only the encoding thread adds, reads or removes entries, through
     * createDecoders, processSourceCommand, the mixing and flushing routines, and the final
     * cleanup.
     */
    private HashMap<String, SourceState> _streamStates = new HashMap<>();
    private int _bitsPerSample = 16;
    /**
     * Flush granularity. flushMixBuffer compares it with a distance in samples, and rounds the
     * emitted byte count down to a multiple of it.
     */
    private int _chunkSize = 1024;
    /**
     * Set in createDecoders to 2 bytes times the channel count, for example 4 for stereo.
     */
    private int _bytesPerFrame = 0;
    /**
     * Accumulation buffer for mixing. Its Dts holds the position of byte 0 on the output sample
     * timeline, counted in output samples from _startTimeMs.
     */
    private PacketBuffer _mixBuffer = null;
    private int _mixBufferSize = 0;
    /**
     * Number of bytes from offset 0 that hold mixed data. Bytes past it count as silence when new
     * input is mixed in.
     */
    private int _mixBufferUsed = 0;
    /**
     * Wall-clock origin of the sample timeline, set just before the encoding loop starts.
     */
    private long _startTimeMs = 0;
    /**
     * True until the first buffer has been mixed. While true, any backlog in _captureQueue causes
     * queued data to be dropped, not only a backlog of more than 10.
     */
    private boolean _realtime = true;
    /**
     * Written by emitMixedChunk on the encoding thread and read by outputLevel from any thread,
     * hence volatile.
     */
    private volatile float _level = 0.0f;
    //endregion

    //region Creation and destruction
    public VersatileAudioSource()
    {
        _allocator = GlobalContext.allocator();
        // Handler() without a Looper argument needs a Looper on the calling thread, so the
        // constructor must run on such a thread.
        _handler = new Handler();
    }
    //endregion

    //region Source manipulations
    @Override
    public void setSource(AudioSourceKind sourceKind, String sourceName, AudioSourceAdditionalParameters parameters)
    {
        // Spins on tryLock instead of blocking. If the source is not running and another thread
        // holds the lock, the call returns without storing anything.
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            // Same key format as pushFrame, removeSource and setCaptureMode, for example kind
            // CaptureDevice and name "1" give "[CaptureDevice]1". All of them must agree for
            // lookups to match.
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
                final SourceEntry changedEntry = entry;
                // Any property change on the entry's parameters queues an UpdateSource command, so
                // the encoding thread picks up the new volume. It uses the same
                // give-up-when-stopped lock spin as the public methods.
                entry.propertyListener = new NotifyPropertyChangedListener()
                {
                    @Override
                    public void onPropertyChanged(Object sender, String propertyName)
                    {
                        while (!_lock.tryLock())
                        {
                            if (!_running)
                                return;
                            try { Thread.sleep(10); } catch (Exception ex) { }
                        }
                        try
                        {
                            queueSourceCommand(changedEntry, false);
                        }
                        finally
                        {
                            _lock.unlock();
                        }
                    }
                };
                // A new entry without caller parameters gets a default parameter object, so it
                // always has one with the listener attached.
                if (parameters == null)
                {
                    entry.parameters = new AudioSourceAdditionalParameters();
                    entry.parameters.addPropertyChangedListener(entry.propertyListener);
                }
                _sources.put(sourceKey, entry);
            }
            if (parameters != null)
            {
                // Moves the listener from the previous parameter object to the new one, so changes
                // to the old object no longer trigger updates.
                if (entry.parameters != null)
                    entry.parameters.removePropertyChangedListener(entry.propertyListener);
                entry.parameters = parameters;
                entry.parameters.addPropertyChangedListener(entry.propertyListener);
            }
            // While stopped, the entry is only stored, and createDecoders prepares every stored
            // entry when the thread starts. While running, an Add or Update command is queued for
            // the encoding thread.
            if (entry.parameters != null && _running)
                queueSourceCommand(entry, isNew);
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void removeSource(AudioSourceKind sourceKind, String sourceName)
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
            // sneakyThrow lets this checked Exception leave a method that declares none. The
            // finally block still releases the lock.
            if (entry == null)
                throw sneakyThrow(new Exception("Source not found"));
            _sources.remove(sourceKey);
            // Drops any pending mode too, so it cannot apply to a later source registered under
            // the same key.
            if (_captureModes.containsKey(sourceKey))
                _captureModes.remove(sourceKey);
            // Stops the device or detaches the media source on the caller's thread, so no further
            // data is queued for this key. Data already queued is still mixed until the
            // DeleteSource command is reached.
            entry.teardown();
            // The encoding thread closes the decoder and drops the SourceState when it reaches
            // this command. When not running there is no state to drop, because the thread clears
            // _streamStates as it ends.
            if (_running)
                _captureQueue.add(new SourceRequest(sourceKey, SourceOperation.DeleteSource));
        }
        finally
        {
            _lock.unlock();
        }
    }
    //endregion

    //region Private methods
    private void notifyStateChanged()
    {
        // _state is read when the posted runnable executes, not when it is posted. Two quick
        // changes may therefore both report the later state.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_stateListeners.isEmpty())
                {
                    Enumeration<MediaStateListener> e = _stateListeners.elements();
                    while (e.hasMoreElements())
                    {
                        MediaStateListener listener = e.nextElement();
                        listener.onStateChanged(VersatileAudioSource.this, _state);
                    }
                }
            }
        });
    }

    private void notifyError(final String errorText, final boolean fatal)
    {
        // Posted like state changes, so onError runs on the Handler's thread. fatal is passed
        // through unchanged, and every call here passes true.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_stateListeners.isEmpty())
                {
                    Enumeration<MediaStateListener> e = _stateListeners.elements();
                    while (e.hasMoreElements())
                    {
                        MediaStateListener listener = e.nextElement();
                        listener.onError(VersatileAudioSource.this, errorText, fatal);
                    }
                }
            }
        });
    }

    /**
     * Callers hold _lock. A mode waiting in _captureModes is moved onto the entry here, so the
     * encoding thread's prepare sees it when it handles the command.
     */
    private void queueSourceCommand(SourceEntry entry, boolean isNew)
    {
        // Apply a pending capture mode to the source
        AudioCaptureMode mode = _captureModes.get(entry.sourceKey);
        if (mode != null)
        {
            entry.captureMode = mode;
            _captureModes.remove(entry.sourceKey);
        }
        _captureQueue.add(new SourceRequest(entry.sourceKey,
                isNew ? SourceOperation.AddSource : SourceOperation.UpdateSource));
    }

    /**
     * A failure is logged and thrown, so the encoding thread ends in the Error state.
     */
    private void createEncoder() throws Exception
    {
        // Only AAC maps to a MIME type here. The thread calls this only for codecs other than
        // Unknown and PCM, and the codec setter accepts only PCM and AAC.
        try
        {
            String mime = null;
            switch (_codec)
            {
                case AAC:
                    mime = "audio/mp4a-latm";
                    break;
            }
            _encoder = MediaCodec.createEncoderByType(mime);
            MediaFormat format = MediaFormat.createAudioFormat(mime, _sampleRate, _channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
            _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            _encoder.start();
            _bufferInfo = new MediaCodec.BufferInfo();
            // On API 20 and lower, buffers are fetched from these arrays by index. Newer levels
            // call getInputBuffer/getOutputBuffer for each index instead.
            if (Build.VERSION.SDK_INT <= 20)
            {
                _inputBuffers = _encoder.getInputBuffers();
                _outputBuffers = _encoder.getOutputBuffers();
            }
            _encoderStartTime = System.currentTimeMillis();
        }
        catch (Exception ex)
        {
            FileLog.Loge(TAG, "Audio encoder creation failed: %s", ex.toString());
            throw ex;
        }
    }

    /**
     * A failing stop() is ignored so that release() still runs. The counters are reset so the
     * restart rule starts fresh for the next encoder.
     */
    private void releaseEncoder()
    {
        if (_encoder != null)
        {
            try
            {
                _encoder.stop();
            }
            catch (Exception ex) { }
            _encoder.release();
            _encoder = null;
            _bufferFailCount = 0;
            _encoderStartTime = 0;
        }
    }

    /**
     * Runs on the encoding thread, called from mixCapturedPackets after the request's data step.
     * Any exception is logged and the command is abandoned.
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
            SourceEntry sourceEntry = null;
            // Add and Update need the entry, and a command whose entry has already been removed is
            // ignored. DeleteSource works from the key alone, because removeSource has already
            // taken the entry out of _sources.
            if (operation == SourceOperation.AddSource || operation == SourceOperation.UpdateSource)
            {
                sourceEntry = _sources.get(sourceKey);
                if (sourceEntry == null)
                    return;
            }
            switch (operation)
            {
                case AddSource:
                {
                    // prepare fills in a default capture mode and parameters, then starts the
                    // capture device or attaches the media source, so data can begin arriving for
                    // this key.
                    sourceEntry.prepare();
                    SourceState state = new SourceState();
                    if (sourceEntry.parameters != null)
                        state.volume = sourceEntry.parameters.volume();
                    if (sourceEntry.sourceKind == AudioSourceKind.IMediaSource)
                    {
                        // A media source's timestamps are converted using its own timescale. Other
                        // kinds keep the default 1/1000, so their Dts values are read as
                        // milliseconds.
                        state.timescale = sourceEntry.mediaType.Timescale;
                    }
                    // A decoder is created unless the mode is Uncompressed. For a media source,
                    // PCM streams are also mixed as they are.
                    if (sourceEntry.captureMode.codec != Codec_t.Uncompressed)
                    {
                        switch (sourceEntry.sourceKind)
                        {
                            case IMediaSource:
                                if (sourceEntry.mediaType.CodecId != Codec_t.PCM)
                                    state.decoder = new MediaDecoder(sourceEntry.mediaType);
                                break;
                            default:
                                state.decoder = new MediaDecoder(ContentType_t.Audio);
                                break;
                        }
                    }
                    // put replaces any earlier state for the same key, for example when AddSource
                    // arrives twice.
                    _streamStates.put(sourceKey, state);
                }
                break;
                case UpdateSource:
                {
                    // Update volume
                    SourceState state = _streamStates.get(sourceKey);
                    if (state == null)
                        break;
                    if (sourceEntry.parameters != null)
                        state.volume = sourceEntry.parameters.volume();
                }
                break;
                case DeleteSource:
                {
                    SourceState state = _streamStates.get(sourceKey);
                    if (state == null)
                        break;
                    // Closes the decoder before dropping the state, so no decoder stays open for a
                    // removed source.
                    if (state.decoder != null)
                        state.decoder.close();
                    _streamStates.remove(sourceKey);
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
        // Erasure makes the cast to T unchecked at runtime, so the original checked exception is
        // thrown unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }
    //endregion

    //region Routines for updating MIX buffer
    private void createDecoders()
    {
        // Runs once under _lock before the loop. It sizes the mix buffer and builds a SourceState
        // for every source stored before start, doing the same work as AddSource in
        // processSourceCommand.
        _bitsPerSample = 16;
        _bytesPerFrame = ((_bitsPerSample / 8) * _channels);
        // Two seconds of output: 16-bit mono at 44100 Hz gives 2 × 44100 × 2 = 176400 bytes.
        _mixBufferSize = _bytesPerFrame * _sampleRate * 2;
        _mixBuffer = GlobalContext.lockBuffer(_mixBufferSize);
        _mixBuffer.ActualSize(_mixBufferSize);
        _mixBufferUsed = 0;

        for (SourceEntry entry : _sources.values())
        {
            // Applies a mode set while stopped. remove returns null when none is pending, and the
            // entry then keeps its earlier mode.
            AudioCaptureMode mode = _captureModes.remove(entry.sourceKey);
            if (mode != null)
                entry.captureMode = mode;
            entry.prepare();
            SourceState state = new SourceState();
            if (entry.parameters != null)
                state.volume = entry.parameters.volume();
            if (entry.sourceKind == AudioSourceKind.IMediaSource)
                state.timescale = entry.mediaType.Timescale;
            if (entry.captureMode.codec != Codec_t.Uncompressed)
            {
                switch (entry.sourceKind)
                {
                    case IMediaSource:
                        if (entry.mediaType.CodecId != Codec_t.PCM)
                            state.decoder = new MediaDecoder(entry.mediaType);
                        break;
                    default:
                        state.decoder = new MediaDecoder(ContentType_t.Audio);
                        break;
                }
            }
            _streamStates.put(entry.sourceKey, state);
        }
    }

    /**
     * Copies a range of the mix buffer into a new pooled packet, stamps it with a wall-clock time
     * in milliseconds, queues it for the encoder, and updates the output level.
     */
    private void emitMixedChunk(final PacketBuffer buffer, final int offset, final int size)
    {
        PacketBuffer result = GlobalContext.lockBuffer(size);
        result.Append(buffer.Buffer(), offset, size);
        // Converts the sample position to milliseconds. Dts 22050 at 44100 Hz gives 22050 × 1000 /
        // 44100 = 500, so the packet is stamped 500 ms after _startTimeMs.
        result.Dts = result.Pts = (_mixBuffer.Dts * 1000)/ _sampleRate + _startTimeMs;
        result.CleanPoint = true;
        result.KeyFrame = true;
        _pendingPackets.add(result);

        // Calculate audio level
        int samples = (size / _bytesPerFrame) / 4;
        long sum = 0;
        for (int i = 0; i < samples; i++)
        {
            sum += Math.abs(buffer.Buffer().getShort(i * _bytesPerFrame + offset));
        }
        sum /= samples;
        // The mean absolute sample divided by full scale, capped at 1. A mean of 16384 gives a
        // level of 0.5.
        float level = sum / 32768.0f;
        _level = level > 1 ? 1 : level;
    }

    /**
     * Drains _captureQueue until it is empty, one request per iteration. Each iteration first
     * handles the request's data, then its command. An exception only abandons that one request.
     */
    private void mixCapturedPackets()
    {
        while (_captureQueue.size() > 0)
        {
            PacketBuffer buffer = null;
            PacketBuffer newBuffer = null;
            SourceState state = null;
            String sourceKey;
            SourceOperation operation = SourceOperation.None;

            try
            {
                long now = System.currentTimeMillis();
                SourceRequest request = _captureQueue.poll();
                sourceKey = request.sourceName;
                buffer = request.buffer;
                operation = request.operation;
                // A command request carries no data. It instead gives the first decoder with
                // pending output a chance to supply one decoded buffer, which is then mixed under
                // that decoder's state.
                if (buffer == null)
                {
                    // Request without data: pull pending output from the decoders
                    if (_streamStates.size() > 0)
                    {
                        Iterator<SourceState> iterator = _streamStates.values().iterator();
                        while (iterator.hasNext())
                        {
                            SourceState decoderState = iterator.next();
                            if (decoderState.decoder != null)
                            {
                                newBuffer = decoderState.decoder.decode(null);
                                if (newBuffer != null)
                                {
                                    buffer = newBuffer;
                                    state = decoderState;
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Drop queued packets when processing falls behind
                    if (_realtime || _captureQueue.size() > 10)
                    {
                        int dropped = 0;
                        while (_captureQueue.size() > 1)
                        {
                            if (buffer != null)
                                buffer.Release();
                            buffer = null;
                            if (_captureQueue.peek().buffer == null)
                                break;
                            _captureQueue.poll().buffer.Release();
                            dropped++;
                        }
                        if (buffer == null)
                        {
                            FileLog.Logd(TAG, "Non-realtime processing, dropped %d captured packets", dropped);
                            continue;
                        }
                    }

                    // The decoder's output replaces the compressed input, which is released here.
                    // The output may be null, and then nothing is mixed for this request.
                    state = _streamStates.get(sourceKey);
                    if (state.decoder != null)
                    {
                        newBuffer = state.decoder.decode(buffer);
                        buffer.Release();
                        buffer = newBuffer;
                    }
                }
                if (buffer != null)
                {
                    // From the first mixed buffer on, dropping only happens when more than 10
                    // requests are queued.
                    _realtime = false;

                    if ((now - _lastLogTime) >= 10000)
                    {
                        FileLog.Logd(TAG, "Capture queue size %d", _captureQueue.size());
                        _lastLogTime = now;
                    }

                    // Calculate timestamp
                    long sampleTime = buffer.Dts;
                    // Converts the source timestamp to output samples from _startTimeMs. With
                    // timescale 1/1000 and 44100 Hz, a Dts 500 ms after start becomes 500 × 44100
                    // × 1 / 1000 = 22050.
                    sampleTime -= ((_startTimeMs * state.timescale.Den) / 1000) / state.timescale.Num;
                    sampleTime *= _sampleRate;
                    sampleTime *= state.timescale.Num;
                    sampleTime /= state.timescale.Den;
                    // Whole frames in the input. 4096 bytes of stereo is 1024 frames.
                    int sampleCount = buffer.ActualSize() / _bytesPerFrame;

                    // Insert buffer
                    mix:
                    if (_mixBufferUsed == 0 && _mixBuffer.Dts == 0)
                    {
                        // Create new buffer. What Insert copied (up to its new position) is
                        // scaled by the stream's volume and saturated as the mixing below does.
                        _mixBuffer.Insert(buffer.Buffer(), 0, buffer.ActualSize());
                        // Reached when nothing has been mixed and the timeline is still at 0,
                        // normally for the first buffer after start. That buffer's own position
                        // becomes the start of the mix buffer instead of being aligned to it.
                        _mixBuffer.Buffer().order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i + 1 < _mixBuffer.Position(); i += 2)
                        {
                            int result = Math.round(_mixBuffer.Buffer().getShort(i) * state.volume);
                            result = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, result));
                            _mixBuffer.Buffer().putShort(i, (short) result);
                        }
                        _mixBuffer.Dts = sampleTime;
                        _mixBufferUsed = buffer.ActualSize();
                    }
                    else
                    {
                        // A jump larger than sampleRate/500 samples (88 at 44100 Hz, about 2 ms)
                        // re-anchors the stream at the new position. Smaller jitter is absorbed by
                        // placing the input right after the stream's previous buffer.
                        if (Math.abs(sampleTime - state.nextSampleTime) > _sampleRate / 500)
                        {
                            FileLog.Logd(TAG, "Stream %s re-synchronizing SR timestamp %d to the actual SR timestamp %d",
                                    sourceKey, state.nextSampleTime, sampleTime);
                            state.nextSampleTime = sampleTime;
                        }
                        else
                            sampleTime = state.nextSampleTime;

                        if (sampleTime < _mixBuffer.Dts)
                        {
                            FileLog.Logd(TAG, "Stream %s align input timestamp %d to the start of the mixing buffer %d",
                                    sourceKey, sampleTime, _mixBuffer.Dts);
                            // Input that starts before the mix buffer loses its early part. For
                            // example, with Dts 1000, input at 900 and 300 frames, 100 frames are
                            // skipped and 200 are mixed starting at 1000.
                            int discardSampleCount = (int)(_mixBuffer.Dts - sampleTime);
                            if (sampleCount <= discardSampleCount)
                            {
                                FileLog.Logd(TAG, "Stream %s input buffer end %d is earlier than mixer buffer start %d",
                                        sourceKey, sampleTime + sampleCount, _mixBuffer.Dts);
                                // Leaves the labelled block without mixing. The stream's
                                // nextSampleTime below is still advanced past this input.
                                break mix;
                            }
                            sampleTime = _mixBuffer.Dts;
                            sampleCount -= discardSampleCount;
                            buffer.Position(discardSampleCount * _bytesPerFrame);
                        }

                        // Byte offset of the input within the mix buffer. Input at sample 1500
                        // with Dts 1000 in stereo gives (1500 − 1000) × 4 = 2000.
                        int offset = (int)((sampleTime - _mixBuffer.Dts) * _bytesPerFrame);
                        if (offset < 0)
                            offset = 0;
                        // The input lies beyond the two-second window. The used part is emitted,
                        // the buffer restarts at the input's position, and streams behind that
                        // position are moved up to it so they are not re-anchored backwards.
                        if (offset > _mixBufferSize)
                        {
                            FileLog.Logw(TAG, "Stream %s timestamp %d offset %d is outside of the buffer size %d",
                                    sourceKey, sampleTime, offset, _mixBufferSize);
                            if (_mixBufferUsed > 0)
                            {
                                FileLog.Logd(TAG, "Flush mixed timestamp %d, size %d",
                                        _mixBuffer.Dts, _mixBufferSize);
                                emitMixedChunk(_mixBuffer, 0, _mixBufferUsed);
                            }
                            _mixBuffer.Position(0);
                            _mixBuffer.ActualSize(_mixBufferSize);
                            _mixBuffer.Dts = sampleTime;
                            _mixBufferUsed = 0;
                            Iterator<SourceState> i = _streamStates.values().iterator();
                            while (i.hasNext())
                            {
                                SourceState streamState = i.next();
                                if (streamState.nextSampleTime < sampleTime)
                                    streamState.nextSampleTime = sampleTime;
                            }
                            offset = 0;
                        }

                        // Mix additional data
                        int endPos = offset + buffer.ActualSize() - buffer.Position();
                        // Input running past the end of the buffer is cut to the frames that fit
                        // after offset. The rest is not mixed.
                        if (endPos > _mixBufferSize)
                            sampleCount = (_mixBufferSize - offset) / _bytesPerFrame;

                        // If we are short in samples - fill the buffer with empty samples
                        if (offset > _mixBufferUsed)
                        {
                            for (int i = _mixBufferUsed; i < offset; i++)
                                _mixBuffer.Buffer().put(i, (byte) 0);
                        }
                        ByteOrder bo = ByteOrder.LITTLE_ENDIAN;
                        buffer.Buffer().order(bo);
                        _mixBuffer.Buffer().order(bo);
                        int bytesPerChannel = _bytesPerFrame / _channels;
                        for (int i = 0; i < sampleCount; i++)
                        {
                            for (int c = 0; c < _channels; c++)
                            {
                                short captured = buffer.Buffer()
                                        .getShort(buffer.Position() + i * _bytesPerFrame + c * bytesPerChannel);
                                short mixed = 0;
                                int mixedPos = i * _bytesPerFrame + offset + c * bytesPerChannel;
                                // Positions below _mixBufferUsed already hold mixed audio and are
                                // added to. Positions above it are written as if the buffer held
                                // silence.
                                if (mixedPos < _mixBufferUsed)
                                    mixed = _mixBuffer.Buffer().getShort(mixedPos);
                                // Volume is applied before summing, and the sum is saturated to 16
                                // bits. For example, 30000 captured at volume 1 plus 10000 already
                                // mixed gives 40000, which is clamped to 32767.
                                int result = Math.round(captured * state.volume) + mixed;
                                if (result > Short.MAX_VALUE)
                                    result = Short.MAX_VALUE;
                                if (result < Short.MIN_VALUE)
                                    result = Short.MIN_VALUE;
                                _mixBuffer.Buffer().putShort(mixedPos, (short) result);
                            }
                        }

                        if (offset + (sampleCount * _bytesPerFrame) > _mixBufferUsed)
                            _mixBufferUsed = offset + (sampleCount * _bytesPerFrame);
                    }
                    // The next buffer from this stream is expected right after this one, which the
                    // 2 ms jitter check above relies on.
                    state.nextSampleTime = sampleTime + sampleCount;
                }
                // The command is applied after the data step. For a command request, the buffer
                // mixed above (if any) came from a decoder drain.
                if (operation != SourceOperation.None)
                {
                    FileLog.Logd(TAG, "Processing input command %s source %s", request.operation, request.sourceName);
                    processSourceCommand(sourceKey, operation);
                }
            }
            catch (Exception ex)
            {
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                FileLog.Loge(TAG, "Unexpected mixer thread exception: %s\n%s",
                        ex.toString(), stringWriter.toString());
            }
            finally
            {
                // Releases whatever buffer ended up here: the original input, the decoder's
                // output, or the drained buffer.
                if (buffer != null)
                    buffer.Release();
            }
        }
    }

    /**
     * Decides how much of the mix buffer is complete and emits it in whole chunks. Silence fills
     * time that no stream has covered.
     */
    private void flushMixBuffer()
    {
        // Pass 1: Fill the gap between the end of the mixer buffer and the current playout point
        int fillStart = -1;
        int fillEnd = -1;
        // Wall-clock play-out position in output samples. Two seconds after start at 44100 Hz this
        // is 88200.
        long flushPos = ((System.currentTimeMillis() - _startTimeMs) * _sampleRate) / 1000;

        // With no streams, the buffer simply follows the clock. It is stamped on first use and
        // filled up to the current position, later zeroed as silence.
        if (_streamStates.size() == 0)
        {
            if (_mixBuffer.Dts == 0)
                _mixBuffer.Dts = flushPos;
            fillStart = _mixBufferUsed;
            _mixBufferUsed = (int) ((flushPos - _mixBuffer.Dts) * _bytesPerFrame);
            if (_mixBufferUsed > _mixBufferSize)
                _mixBufferUsed = _mixBufferSize;
            if (_mixBufferUsed < 0)         // We are detach from the flush time already
                _mixBufferUsed = 0;
            fillEnd = _mixBufferUsed;
        }
        else
        {
            // Mixing is only complete up to the slowest stream, so the earliest nextSampleTime
            // limits the flush.
            long nextSampleTime = Long.MAX_VALUE;
            Iterator<SourceState> i = _streamStates.values().iterator();
            while (i.hasNext())
            {
                SourceState state = i.next();
                if (state.nextSampleTime < nextSampleTime)
                    nextSampleTime = state.nextSampleTime;
            }
            // A stream more than one second behind the clock no longer holds the output back. The
            // buffer is filled with silence up to one second before now and flushed to there.
            if (nextSampleTime < (flushPos - _sampleRate))
            {
                flushPos -= _sampleRate;            // Flush old buffers
                fillStart = _mixBufferUsed;
                _mixBufferUsed = (int) ((flushPos - _mixBuffer.Dts) * _bytesPerFrame);
                if (_mixBufferUsed > _mixBufferSize)
                    _mixBufferUsed = _mixBufferSize;
                if (_mixBufferUsed < 0)         // We are detach from the flush time already
                    _mixBufferUsed = 0;
                fillEnd = _mixBufferUsed;
            }
            else
                flushPos = nextSampleTime;
        }

        // Zeroes only the range just marked as used by the clock-driven passes above. Ranges that
        // already held mixed data are below fillStart and are left untouched.
        if (fillStart >= 0 && fillEnd > fillStart)
        {
            for (int i = fillStart; i < fillEnd; i++)
                _mixBuffer.Buffer().put(i, (byte) 0);
        }

        // Pass 2: Check if the buffer is used up to 80% or more
        if ((flushPos - _mixBuffer.Dts) < _chunkSize && _mixBufferUsed >= (_mixBufferSize * 8) / 10)
        {
            // Flush the part above 80%, at least one chunk
            long delta = (_mixBufferUsed - (_mixBufferSize * 8) / 10) / _bytesPerFrame;
            // Pass 2 forces out the part above 80% of the buffer, at least one chunk. With 176400
            // bytes, 80% is 141120, so using 150000 bytes in mono gives (150000 − 141120) / 2 =
            // 4440 samples.
            if (delta < _chunkSize)
                delta = _chunkSize;
            flushPos = _mixBuffer.Dts + delta;
            // The forced flush still stops at the slowest stream's position.
            Iterator<SourceState> i = _streamStates.values().iterator();
            while (i.hasNext())
            {
                SourceState state = i.next();
                if (state.nextSampleTime < flushPos)
                    flushPos = state.nextSampleTime;
            }
            FileLog.Logd(TAG, "Forcibly flushing %d ms to prevent buffer overflow (used %d of %d)",
                    delta / 10000, _mixBufferUsed, _mixBufferSize);
        }

        // Pass 3: Check if the flush time is at least one chunk ahead
        if ((flushPos - _mixBuffer.Dts) >= _chunkSize)
        {
            // Converts the flush distance to bytes, caps it at the mixed data, and rounds it down
            // to whole chunks. 3000 mono samples are 6000 bytes, which becomes 5 × 1024 = 5120.
            int flushSize = (int)((flushPos - _mixBuffer.Dts) * _bytesPerFrame);
            if (flushSize > _mixBufferUsed)
                flushSize = _mixBufferUsed;
            flushSize = (int)(Math.floor(flushSize / (double)_chunkSize) * _chunkSize);
            if (flushSize > 0)
            {
                // Computed before Flush replaces the buffer. 5120 bytes of mono advance Dts by
                // 2560 samples.
                long mixBufferDts = _mixBuffer.Dts + (flushSize / _bytesPerFrame);
                emitMixedChunk(_mixBuffer, 0, flushSize);
                _mixBuffer.Position(flushSize);
                // The returned buffer replaces _mixBuffer, and from here on the remaining mixed
                // bytes are treated as starting at offset 0 under the advanced Dts.
                _mixBuffer = _mixBuffer.Flush();
                _mixBufferUsed -= flushSize;
                if (_mixBufferUsed < 0)
                    _mixBufferUsed = 0;
                _mixBuffer.ActualSize(_mixBufferSize);
                _mixBuffer.Dts = mixBufferDts;
            }
        }
    }
    //endregion

    //region Encoding thread and IAudioCaptureSource members
    private void runEncodingThread()
    {
        // Body of the encoding thread. After a license check and locked setup, it loops while
        // _running: it mixes queued input, flushes complete chunks, and then feeds the encoder and
        // drains its output, or forwards PCM, or discards chunks for codec Unknown. Local timing
        // values are reset whenever the encoder is re-created.
        FileLog.Logd(TAG, "Audio encoding thread started");

        // Process encoding queue
        try
        {
            // needInputFormat is cleared once, when the first media type is published.
            // needOutputFormat is set again on each re-creation, so the codec data output by a new
            // encoder is consumed without being sent.
            boolean needOutputFormat = true;
            boolean needInputFormat = true;
            long expectedLatency = 0;
            long firstInputTime = 0;
            long firstDts = 0;
            long nextEncodedDts = 0;
            long lastInputDts = 0;
            // Without a license the thread ends at once, with _running cleared and no state change
            // or error notification.
            if (!License.check("Capture", License.Functions.Capture))
            {
                _running = false;
                return;
            }

            // Lock the startup sequence
            while (true)
            {
                // Setup takes _lock so that source changes cannot run while createDecoders walks
                // _sources. If stop() holds the lock, the thread gives up here.
                if (_lock.tryLock())
                    break;
                if (!_running)
                    return;
                try { Thread.sleep(10); } catch (Exception ex) { }
            }
            try
            {
                // Create decoders if needed
                createDecoders();
            }
            catch (Exception ex)
            {
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                FileLog.Loge(TAG, "Unexpected processing thread start exception: %s\n%s",
                        ex.toString(), stringWriter.toString());
                // A setup failure is fatal: the state becomes Error and listeners are told. This
                // early return skips the decoder cleanup at the end of the method.
                _state = MediaState.Error;
                notifyError(ex.getMessage(), true);
                return;
            }
            finally
            {
                _lock.unlock();
            }

            // Create encoder
            if (_codec != Codec_t.Unknown && _codec != Codec_t.PCM)
                createEncoder();
            // Bytes per frame of 16-bit samples
            int frameSize = _channels * 2;

            // Zero point of the sample timeline, set after decoders and encoder exist so that
            // setup time is not counted.
            _startTimeMs = System.currentTimeMillis();

            // Start encoding loop
            while (_running)
            {
                // Set when no work was found in this pass. The loop then sleeps 1 ms instead of
                // spinning.
                boolean noDataAvailable = false;

                // Process the capture queue
                if (_captureQueue.size() > 0)
                    mixCapturedPackets();
                else
                    noDataAvailable = true;

                // Check if there are enough data to encode
                flushMixBuffer();

                // Process encoded output
                if (_codec != Codec_t.Unknown && _codec != Codec_t.PCM)
                {
                    // Artificial restart
                    long currentTime = System.currentTimeMillis();
                    // Restart rule: 1000 consecutive failures, and at least 5 seconds since the
                    // encoder was created. All timing state is reset as for a new encoder.
                    if (_bufferFailCount >= 1000 && currentTime - _encoderStartTime >= 5000)
                    {
                        FileLog.Logd(TAG, "Too many buffer fails, re-creating encoder...");
                        releaseEncoder();
                        needOutputFormat = true;
                        expectedLatency = 0;
                        firstInputTime = 0;
                        firstDts = 0;
                        nextEncodedDts = 0;
                        lastInputDts = 0;
                    }

                    // Creates the encoder again after a restart or after a feed error. A failure
                    // here throws to the outer catch and ends the thread in the Error state.
                    if (_encoder == null)
                        createEncoder();

                    if (_encoder != null)
                    {
                        // Feed pending mixed packets to the encoder
                        while (_running && _pendingPackets.size() > 0)
                        {
                            PacketBuffer buffer = null;
                            try
                            {
                                // A timeout of 0 makes dequeueInputBuffer non-blocking. A negative
                                // index means no input buffer is free yet.
                                int inputIndex = _encoder.dequeueInputBuffer(0);
                                if (inputIndex < 0)
                                {
                                    _bufferFailCount++;
                                    noDataAvailable = true;
                                    break;
                                }
                                _bufferFailCount = 0;

                                ByteBuffer inputBuffer;
                                if (Build.VERSION.SDK_INT <= 20)
                                    inputBuffer = _inputBuffers[inputIndex];
                                else
                                    inputBuffer = _encoder.getInputBuffer(inputIndex);
                                inputBuffer.clear();

                                // At the first input after (re)creation, or when more than 3
                                // chunks are waiting, all but the newest chunk are dropped. This
                                // keeps the encoder close to real time.
                                if (firstDts == 0 || _pendingPackets.size() > 3)
                                {
                                    // Lost realtime processing, need to flush accumulated queue
                                    int dropped = 0;
                                    while (_pendingPackets.size() > 1)
                                    {
                                        _pendingPackets.poll().Release();
                                        dropped++;
                                    }
                                    if (dropped > 0)
                                        FileLog.Logd(TAG, "Non-realtime processing, dropped %d mixed packets", dropped);
                                }

                                // Copy to the buffer if we still have some
                                buffer = _pendingPackets.peek();
                                // The extra reference keeps the packet valid during the copy. In
                                // the consuming branch the queue's reference is dropped right
                                // after poll, and the release after queueing balances this one.
                                buffer.AddRef();

                                // Initialize timestamps if needed
                                if (firstDts == 0)
                                    firstDts = buffer.Dts;
                                lastInputDts = buffer.Dts;

                                // Copy as much of the packet as fits into the input buffer
                                int amount = 0;
                                // A chunk larger than the input buffer is sent in parts. Its
                                // position and Dts advance by the part sent: 4096 mono bytes at
                                // 44100 Hz add 4096 × 1000 / 2 / 44100 = 46 ms.
                                if (buffer.ActualSize() - buffer.Position() > inputBuffer.capacity())
                                {
                                    amount = inputBuffer.capacity();
                                    buffer.CopyTo(buffer.Position(), (ByteBuffer) inputBuffer, 0, amount);
                                    buffer.Position(buffer.Position() + amount);
                                    buffer.Dts += (amount * 1000L) / frameSize / _sampleRate;
                                    buffer.Pts = buffer.Dts;
                                }
                                else
                                {
                                    // Consume this buffer
                                    _pendingPackets.poll();
                                    // Drops the reference the queue held. The AddRef taken above
                                    // still keeps the packet alive for the copy below.
                                    buffer.Release();
                                    amount = buffer.ActualSize() - buffer.Position();
                                    buffer.CopyTo(buffer.Position(), (ByteBuffer) inputBuffer, 0, amount);
                                }
                                // Position 0 with the given size makes the encoder read the copied
                                // bytes from the start of its buffer.
                                inputBuffer.position(0);
                                if (firstInputTime == 0)
                                    firstInputTime = System.currentTimeMillis();

                                // Queue encoding
                                try
                                {
                                    // The chunk's Dts is passed as the presentation time. A
                                    // queueing failure is only logged, and the input buffer index
                                    // is not returned.
                                    _encoder.queueInputBuffer(inputIndex, 0, amount, lastInputDts, 0);
                                }
                                catch (Exception ex)
                                {
                                    FileLog.Logd(TAG, "Queueing input buffer failed, sample %d: %s",
                                            buffer.Dts, ex.toString());
                                }
                                buffer.Release();
                                noDataAvailable = false;
                            }
                            catch (Exception ex)
                            {
                                // Any other feed failure drops the encoder and all timing state.
                                // The next pass re-creates the encoder, and the chunk being fed is
                                // released.
                                FileLog.Loge(TAG, "Failed to deque input buffer", ex);
                                releaseEncoder();
                                if (buffer != null)
                                    buffer.Release();
                                noDataAvailable = false;
                                expectedLatency = 0;
                                firstInputTime = 0;
                                firstDts = 0;
                                nextEncodedDts = 0;
                                lastInputDts = 0;
                                needOutputFormat = true;
                                break;
                            }
                        }
                    }

                    if (_encoder != null)
                    {
                        boolean reloadEncoder = false;
                        int outputIndex = 0;
                        // Drains all ready output in this pass. It stops at TRY_AGAIN_LATER, when
                        // the thread is stopping, or when a restart has been requested.
                        while (_running && !reloadEncoder && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
                        {
                            // Read encoded data
                            try
                            {
                                outputIndex = _encoder.dequeueOutputBuffer(_bufferInfo, 0);
                            }
                            catch (Exception ex)
                            {
                                // An exception while dequeuing is treated as no output, which ends
                                // the drain for this pass.
                                outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                            }
                            switch (outputIndex)
                            {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    FileLog.Logd(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    if (Build.VERSION.SDK_INT <= 20)
                                        _outputBuffers = _encoder.getOutputBuffers();
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    FileLog.Logd(TAG, "INFO_OUTPUT_FORMAT_CHANGED: %s", _encoder.getOutputFormat().toString());
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    _bufferFailCount++;
                                    break;
                                default:
                                    // Empty output buffers are only returned to the codec at the
                                    // end of this case. They do not reset the failure count.
                                    if (_bufferInfo.size > 0)
                                    {
                                        _bufferFailCount = 0;
                                        ByteBuffer outputBuffer;
                                        if (Build.VERSION.SDK_INT <= 20)
                                            outputBuffer = _outputBuffers[outputIndex];
                                        else
                                            outputBuffer = _encoder.getOutputBuffer(outputIndex);
                                        // The first non-empty output after (re)creation is taken
                                        // as codec data and not sent as a sample. Only the very
                                        // first one builds and publishes the media type, from
                                        // those bytes.
                                        if (needOutputFormat)
                                        {
                                            if (needInputFormat)
                                            {
                                                MediaType mediaType = new MediaType();
                                                mediaType.ContentType = ContentType_t.Audio;
                                                mediaType.CodecId = _codec;
                                                mediaType.CodecPrivateData = new byte[_bufferInfo.size];
                                                outputBuffer.get(mediaType.CodecPrivateData, 0, _bufferInfo.size);
                                                mediaType.Bitrate = _bitrate;
                                                mediaType.Timescale = new Rational(1, 1000);
                                                mediaType.SampleRate = _sampleRate;
                                                mediaType.Channels = _channels;
                                                mediaType.BitsPerSample = 16;
                                                FileLog.Logd(TAG, "Encoded audio media type is ready: %s, profile/level %X", mediaType.toString(), mediaType.GetProfileLevel());

                                                // Lock MediaType change
                                                boolean lockAcquired = false;
                                                while (true)
                                                {
                                                    // Spins until the lock is free so that getMediaType
                                                    // never sees a half-written value. It gives up if
                                                    // the thread is stopping, and then the type is not
                                                    // stored.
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
                                                if (!_eventListeners.isEmpty())
                                                {
                                                    // Listeners are called after the lock is released,
                                                    // so a listener that calls back into this object
                                                    // cannot hold it up.
                                                    Enumeration<MediaEventListener> e = _eventListeners.elements();
                                                    while (e.hasMoreElements())
                                                    {
                                                        MediaEventListener listener = e.nextElement();
                                                        listener.onNewStream(this, 0, 1, mediaType);
                                                    }
                                                }

                                                // Change the media state to Started
                                                if (_state.ordinal() < MediaState.Started.ordinal())
                                                {
                                                    // The state only moves forward, so a source already
                                                    // Stopped or in Error is not set back to Started.
                                                    _state = MediaState.Started;
                                                    notifyStateChanged();
                                                }

                                                needInputFormat = false;
                                            }
                                            needOutputFormat = false;
                                        }
                                        else
                                        {
                                            // Check if the encoder introduced appropriate latency
                                            if (expectedLatency == 0 && firstInputTime > 0)
                                            {
                                                // Three times the delay from the first input to the
                                                // first real output, kept within 300–1000 ms. A
                                                // measured 150 ms gives 450 ms.
                                                expectedLatency = (System.currentTimeMillis() - firstInputTime) * 3;
                                                if (expectedLatency < 300)
                                                    expectedLatency = 300;
                                                else if (expectedLatency > 1000)
                                                    expectedLatency = 1000;
                                                FileLog.Logd(TAG, "Expected audio encoder latency %d (actual %d)", expectedLatency,
                                                        System.currentTimeMillis() - firstInputTime);
                                            }

                                            // Create packet
                                            PacketBuffer packet = this._allocator.LockBuffer();
                                            // When the buffer's limit differs from the reported
                                            // size, only that many bytes from offset 0 are copied.
                                            // Otherwise the whole buffer from position 0 is
                                            // copied.
                                            if (outputBuffer.limit() != _bufferInfo.size)
                                                packet.Append(outputBuffer, 0, _bufferInfo.size);
                                            else
                                            {
                                                outputBuffer.position(0);
                                                packet.Append(outputBuffer);
                                            }
                                            outputBuffer.clear();

                                            // Initialize timestamp
                                            long newDts = firstDts + (nextEncodedDts * 1024000L) / _sampleRate;

                                            // Check if the encoder lagged too much behind
                                            if (lastInputDts > 0 && nextEncodedDts > 0 && expectedLatency > 0)
                                            {
                                                // newDts counts 1024 samples per encoded frame from
                                                // the first input's Dts. Frame 10 at 44100 Hz is 10
                                                // × 1024000 / 44100 = 232 ms after firstDts.
                                                // Drifting from the last input time by the expected
                                                // latency or more requests a restart.
                                                long delta = lastInputDts - newDts;
                                                if (Math.abs(delta) >= expectedLatency)
                                                {
                                                    FileLog.Logd(TAG, "Too big gap %d in audio encoding, encoded frames %d, re-creating encoder...",
                                                            delta, nextEncodedDts);
                                                    // The packet is still sent. The encoder is
                                                    // re-created after the drain loop ends.
                                                    reloadEncoder = true;
                                                }
                                            }

                                            // Set timestamp and flags
                                            packet.Pts = newDts;
                                            packet.Dts = newDts;
                                            packet.CleanPoint = true;
                                            packet.KeyFrame = true;
                                            nextEncodedDts++;

                                            // notify media events
                                            try
                                            {
                                                if (!_eventListeners.isEmpty())
                                                {
                                                    Enumeration<MediaEventListener> e = _eventListeners.elements();
                                                    while (e.hasMoreElements())
                                                    {
                                                        MediaEventListener listener = e.nextElement();
                                                        // Listener exceptions are swallowed, so one failing
                                                        // listener also skips any listeners after it for
                                                        // this packet.
                                                        listener.onNewSample(this, packet);
                                                    }
                                                }
                                            }
                                            catch (Exception ex) { }
                                            // Drops this method's reference once every listener
                                            // has been called.
                                            packet.Release();
                                        }
                                    }
                                    _encoder.releaseOutputBuffer(outputIndex, true);
                                    break;
                            }
                        }

                        // Artificial restart
                        if (reloadEncoder)
                        {
                            // Same reset as the restart rule, so the next encoder starts with
                            // fresh timestamps and latency measurement.
                            releaseEncoder();
                            needOutputFormat = true;
                            expectedLatency = 0;
                            firstInputTime = 0;
                            firstDts = 0;
                            nextEncodedDts = 0;
                            lastInputDts = 0;
                        }
                    }
                }
                else
                {
                    // Encoder option
                    if (_codec == Codec_t.PCM)
                    {
                        // The PCM path needs no encoder, so any existing encoder is released.
                        if (_encoder != null)
                        {
                            FileLog.Logd(TAG, "Releasing encoder, video codec %d", _codec);
                            releaseEncoder();
                        }

                        // Create media type
                        if (needInputFormat)
                        {
                            MediaType mediaType = new MediaType();
                            mediaType.ContentType = ContentType_t.Audio;
                            mediaType.CodecId = _codec;
                            // Raw 16-bit bitrate: 44100 Hz mono gives 44100 × 1 × 16 = 705600 bits
                            // per second.
                            mediaType.Bitrate = _sampleRate * _channels * 16;
                            mediaType.Timescale = new Rational(1, 1000);
                            mediaType.SampleRate = _sampleRate;
                            mediaType.Channels = _channels;
                            mediaType.BitsPerSample = 16;
                            FileLog.Logd(TAG, "Encoded audio media type is ready: %s", mediaType.toString());

                            // Lock MediaType change
                            boolean lockAcquired = false;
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
                            if (!_eventListeners.isEmpty())
                            {
                                Enumeration<MediaEventListener> e = _eventListeners.elements();
                                while (e.hasMoreElements())
                                {
                                    MediaEventListener listener = e.nextElement();
                                    listener.onNewStream(this, 0, 1, mediaType);
                                }
                            }

                            // Change the media state to Started
                            if (_state.ordinal() < MediaState.Started.ordinal())
                            {
                                _state = MediaState.Started;
                                notifyStateChanged();
                            }

                            needOutputFormat = false;
                            needInputFormat = false;
                        }

                        // Forward all pending packets to listeners
                        while (_pendingPackets.size() > 0)
                        {
                            // Each mixed chunk goes to the listeners unchanged and is then
                            // released. Unlike the encoder path, no backlog is dropped.
                            PacketBuffer packet = _pendingPackets.poll();

                            // notify media events
                            try
                            {
                                if (!_eventListeners.isEmpty())
                                {
                                    Enumeration<MediaEventListener> e = _eventListeners.elements();
                                    while (e.hasMoreElements())
                                    {
                                        MediaEventListener listener = e.nextElement();
                                        listener.onNewSample(this, packet);
                                    }
                                }
                            }
                            catch (Exception ex) { }
                            packet.Release();
                        }
                    }
                    else
                    {
                        // With codec Unknown nothing is output. Chunks are released so the packet
                        // pool is not exhausted.
                        if (_encoder != null)
                        {
                            FileLog.Logd(TAG, "Releasing encoder, video codec %d", _codec);
                            releaseEncoder();
                        }

                        // Flush pending packets
                        while (_pendingPackets.size() > 0)
                            _pendingPackets.poll().Release();
                    }
                }

                if (noDataAvailable)
                {
                    // A short sleep keeps the loop from spinning when there is no input, or no
                    // free encoder input buffer.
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
            // A fatal error ends the loop, marks the source as Error and tells state listeners.
            // Cleanup below still runs.
            _running = false;
            _state = MediaState.Error;
            notifyError(ex.getMessage(), true);
        }

        // Destroy
        Iterator<SourceState> i = _streamStates.values().iterator();
        // Reached after the loop ends normally or after the catch. The early returns above skip
        // it.
        while (i.hasNext())
        {
            SourceState state = i.next();
            if (state.decoder != null)
                state.decoder.close();
        }
        _streamStates.clear();

        _finished = true;
        FileLog.Logd(TAG, "Audio encoding thread finished");
    }

    // IAudioCaptureSource methods
    @Override
    public void addRef()
    {
        // Blocking lock, unlike the data paths. The count is only changed under _lock.
        _lock.lock();
        _refCount++;
        _lock.unlock();
    }

    @Override
    public void release()
    {
        // At zero, close and then stop run on this thread, and the reentrant lock lets them take
        // _lock again.
        _lock.lock();
        try
        {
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
        // Vector methods are synchronized, so listeners can be added while the thread enumerates
        // them. The change may still be missed for an enumeration already in progress.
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
        return _sourceUuid;
    }

    @Override
    public void uniqueId(UUID value)
    {
        // The identifier is fixed at construction and cannot be replaced.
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
        // The mixed output is always exposed as the single stream with index 0.
        return 1;
    }

    @Override
    public void open()
    {
        _lock.lock();
        try
        {
            // Only moves forward from Initialized. Repeated calls, or calls after start, do
            // nothing.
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
            if (_running)
                return;
            // Modes set while stopped are checked here. 0 means unspecified, and any other value
            // must equal the output format.
            for (AudioCaptureMode mode : _captureModes.values())
            {
                if (mode.sampleRate != 0 && mode.sampleRate != _sampleRate)
                    throw new IllegalArgumentException("Source sample rate must match output sample rate");
                if (mode.channels != 0 && mode.channels != _channels)
                    throw new IllegalArgumentException("Source channels must match output channels");
            }
            _running = true;
            // Each start creates a new thread. The check above ensures only one runs at a time.
            _encodingThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runEncodingThread();
                }
            });
            _encodingThread.start();

            // Starting implies opening, so listeners see Opened before Started.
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
            // Another holder still uses the source, so stop() does nothing.
            if (_refCount > 1)
                return;
            FileLog.Logd(TAG, "Stopping capture...");
            _running = false;
            if (_encodingThread != null)
            {
                // Joining while holding _lock is possible because every lock attempt on the
                // encoding thread is a tryLock loop that exits once _running is false.
                try { _encodingThread.join(); } catch (Exception ex) { }
                _encodingThread = null;
            }
            // All sources are torn down and forgotten, so they must be set again before another
            // start.
            for (SourceEntry entry : _sources.values())
                entry.teardown();
            _sources.clear();
            releaseEncoder();
            // Releases chunks and capture data that the thread did not consume, so their pooled
            // buffers go back to the pool.
            while (_pendingPackets.size() > 0)
                _pendingPackets.poll().Release();
            while (_captureQueue.size() > 0)
            {
                SourceRequest request = _captureQueue.poll();
                if (request.buffer != null)
                    request.buffer.Release();
            }
            if (_mixBuffer != null)
            {
                _mixBuffer.Release();
                _mixBuffer = null;
            }
            // Does not replace Error or a later state.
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
            // Still referenced, so close() does nothing.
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
        // Runs close() at garbage collection, which stops capture only if no references remain.
        close();
    }

    @Override
    public void setCaptureMode(AudioSourceKind sourceKind, String sourceName, AudioCaptureMode mode)
    {
        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }

        try
        {
            // While stopped, modes are checked in start() instead.
            if (_running)
            {
                if (mode.sampleRate != 0 && mode.sampleRate != _sampleRate)
                    throw new IllegalArgumentException("Source sample rate must match output sample rate");
                if (mode.channels != 0 && mode.channels != _channels)
                    throw new IllegalArgumentException("Source channels must match output channels");
            }
            // The mode only takes effect for a running source at its next queueSourceCommand: a
            // later setSource call or a parameter change. Otherwise it is applied when the thread
            // starts.
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            if (_captureModes.containsKey(sourceKey))
                _captureModes.remove(sourceKey);
            _captureModes.put(sourceKey, mode);
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public MediaType getMediaType(int index)
    {
        // Only stream 0 exists.
        if (index != 0)
            throw new IllegalArgumentException();

        while (true)
        {
            if (_lock.tryLock())
                break;
            if (!this._running)
                return null;
            try { Thread.sleep(10); } catch (Exception ex) { }
        }
        // Returns a clone, so callers cannot change the published type. The result is null until
        // the first output media type is built.
        MediaType mt = _mediaType != null ? _mediaType.clone() : null;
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
        // Output format settings are fixed while running, because the thread and encoder read them
        // without locking.
        if (_running)
            throw new IllegalStateException();
        switch (value)
        {
            case PCM:
            case AAC:
                _codec = value;
                break;
            default:
                throw new IllegalArgumentException();
        }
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
    public int sampleRate()
    {
        return _sampleRate;
    }

    @Override
    public void sampleRate(int value)
    {
        if (_running)
            throw new IllegalStateException();
        _sampleRate = value;
    }

    @Override
    public int channels()
    {
        return _channels;
    }

    @Override
    public void channels(int value)
    {
        if (_running)
            throw new IllegalStateException();
        if (value == 1 || value == 2)
            _channels = value;
        else
            throw new IllegalArgumentException();
    }
    //endregion

    /**
     * Add new sample for the specified source
     */
    public void pushFrame(AudioSourceKind sourceKind, String sourceName,
                          byte[] buffer, int start, int size, long dts)
    {
        // Nothing is queued while stopped, for a null buffer, or for zero bytes.
        if (!this._running || buffer == null || size == 0)
            return;

        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(1); } catch (Exception ex) { }
        }

        PacketBuffer packet = null;
        try
        {
            // Frames for a key that is not registered are silently ignored.
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            SourceEntry entry = this._sources.get(sourceKey);
            if (entry == null)
                return;
            packet = GlobalContext.lockBuffer(size);
            if (packet == null)
                return;
            // The data is copied into a pooled buffer, so the caller may reuse its array after the
            // call returns.
            packet.Append(buffer, start, size);
            packet.Position(0);
            packet.Dts = dts;
            packet.Pts = dts;
            // Checked again because stop may have started while this thread waited for the lock.
            if (this._running)
                this._captureQueue.add(new SourceRequest(sourceKey, packet));
        }
        catch (Exception ex)
        {

        }
        finally
        {
            _lock.unlock();
            // The local reference is released whether or not the packet was queued. Exceptions
            // above are swallowed, and the frame is then lost.
            if (packet != null) packet.Release();
        }
    }

    /**
     * Add new sample for the specified source
     */
    public void pushFrame(AudioSourceKind sourceKind, String sourceName, byte[] buffer, long dts)
    {
        // Passes the whole array, with Dts in the source's time units (milliseconds for non-media
        // sources).
        pushFrame(sourceKind, sourceName, buffer, 0, buffer.length, dts);
    }

    /**
     * Add new sample for the specified source
     */
    public void pushFrame(AudioSourceKind sourceKind, String sourceName, ByteBuffer buffer, long dts)
    {
        if (!this._running || buffer == null || buffer.remaining() == 0)
            return;

        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(1); } catch (Exception ex) { }
        }

        PacketBuffer packet = null;
        try
        {
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            SourceEntry entry = this._sources.get(sourceKey);
            if (entry == null)
                return;
            // Copies the buffer's remaining bytes into a pooled packet of exactly that size.
            packet = GlobalContext.lockBuffer(buffer.remaining());
            if (packet == null)
                return;
            packet.Append(buffer);
            packet.Position(0);
            packet.Dts = dts;
            packet.Pts = dts;
            if (this._running)
                this._captureQueue.add(new SourceRequest(sourceKey, packet));
        }
        catch (Exception ex)
        {

        }
        finally
        {
            _lock.unlock();
            if (packet != null) packet.Release();
        }
    }

    /**
     * Add new sample for the specified source
     */
    public void pushFrame(AudioSourceKind sourceKind, String sourceName, PacketBuffer buffer)
    {
        if (!this._running || buffer == null || buffer.ActualSize() == 0)
            return;

        while (!_lock.tryLock())
        {
            if (!this._running)
                return;
            try { Thread.sleep(1); } catch (Exception ex) { }
        }

        try
        {
            String sourceKey = String.format("[%s]%s", sourceKind.toString(), sourceName);
            SourceEntry entry = this._sources.get(sourceKey);
            if (entry == null)
                return;
            if (this._running)
            {
                // Queues the caller's PacketBuffer object itself, not a copy as the other
                // overloads do.
                this._captureQueue.add(new SourceRequest(sourceKey, buffer));
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            _lock.unlock();
        }
    }

    public PacketBuffer lockPacket(int size)
    {
        // Gives callers a pooled buffer of the requested size to fill and pass to pushFrame.
        return GlobalContext.lockBuffer(size);
    }

    public float outputLevel()
    {
        // Average level of the most recently emitted chunk, between 0 and 1.
        return _level;
    }

    //region Supportive classes
    private class SourceEntry
    {
        /**
         * Registration of one source and its links to the device or media source. The kind default
         * is always overwritten by setSource.
         */
        private AudioSourceKind sourceKind = AudioSourceKind.CaptureDevice;
        private String sourceName = null;
        private String sourceKey = null;
        /**
         * Null until a mode is applied or prepare fills in the output sample rate and channel
         * count.
         */
        private AudioCaptureMode captureMode = null;
        private AudioSourceAdditionalParameters parameters = null;
        private NotifyPropertyChangedListener propertyListener = null;
        // CaptureDevice-specific properties
        private AudioCaptureDevice captureDevice = null;
        private AudioCaptureDevice.EventListener deviceListener = null;
        private long lastSampleTime = 0;
        private long lastDeviceTime = 0;
        private long lastEventTime = 0;
        // IMediaSource-specific properties
        private MediaType mediaType = null;
        private MediaEventListener mediaEventListener = null;
        /**
         * Index of the first audio stream found by attachMediaSource. Packets from other streams
         * are ignored.
         */
        private int streamIndex = -1;

        SourceEntry()
        {

        }

        /**
         * Called on the encoding thread when the source is added. It guarantees a mode and
         * parameters before capture starts.
         */
        private void prepare()
        {
            // Setup capture mode
            if (this.captureMode == null)
            {
                this.captureMode = new AudioCaptureMode();
                this.captureMode.sampleRate = _sampleRate;
                this.captureMode.channels = _channels;
            }

            // Set parameters
            if (this.parameters == null)
                this.parameters = new AudioSourceAdditionalParameters();

            // Manual sources also go through attachMediaSource, which only does something when the
            // mode names a media source.
            switch (this.sourceKind)
            {
                case CaptureDevice:
                    this.startCaptureDevice();
                    break;
                case IMediaSource:
                case Manual:
                    this.attachMediaSource();
                    break;
            }
        }

        /**
         * Undoes prepare and the listener hookup. It can run on any thread that holds _lock,
         * including through removeSource and stop.
         */
        private void teardown()
        {
            if (this.parameters != null)
            {
                this.parameters.removePropertyChangedListener(this.propertyListener);
            }
            this.stopCaptureDevice();
            this.detachMediaSource();
        }

        private void startCaptureDevice()
        {
            // The device is created only once per entry, so a repeated prepare does not open it
            // twice.
            if (captureDevice == null)
            {
                deviceListener = new AudioCaptureDevice.EventListener()
                {
                    @Override
                    public void onNewSample(PacketBuffer buffer)
                    {
                        if (!_running)
                            return;
                        try
                        {
                            if (!_running)
                                return;
                            PacketBuffer copy = null;
                            try
                            {
                                // Clone packet buffer
                                copy = buffer.Clone();
                                // Each callback buffer is cloned before queueing, and the local
                                // reference to the clone is released in the finally block.
                                // Allocation failures drop the sample.
                                _captureQueue.add(new SourceRequest(sourceKey, copy));
                            }
                            catch (Exception ex2)
                            {
                            }
                            finally
                            {
                                if (copy != null)
                                    copy.Release();
                            }
                        }
                        catch (Exception ex)
                        {
                            // Drop sometimes when no free buffers
                            FileLog.Logd(TAG, "Allocator exhausted, drop captured buffer");
                        }
                    }
                };
                // The source name must be the decimal device index, for example "0".
                // Integer.parseInt throws NumberFormatException otherwise, and
                // processSourceCommand logs it.
                captureDevice = AudioCaptureDevice.create(
                        Integer.parseInt(sourceName), captureMode.sampleRate, captureMode.channels);
                captureDevice.addEventListener(deviceListener);
            }
        }

        private void stopCaptureDevice()
        {
            if (captureDevice != null)
            {
                captureDevice.removeEventListener(deviceListener);
                deviceListener = null;
                captureDevice.release();
                captureDevice = null;
            }
        }

        private void attachMediaSource()
        {
            // Takes a reference on the media source and keeps it until detachMediaSource releases
            // it.
            if (captureMode.mediaSource != null)
            {
                captureMode.mediaSource.addRef();
                for (int i = 0; i < captureMode.mediaSource.streamCount(); i++)
                {
                    MediaType mt = captureMode.mediaSource.getMediaType(i);
                    if (mt.ContentType == ContentType_t.Audio)
                    {
                        mediaType = mt;
                        streamIndex = i;
                        break;
                    }
                }
                // The mode is overwritten with the stream's own format, and captureMode.codec
                // decides later whether a decoder is created.
                captureMode.sampleRate = mediaType.SampleRate;
                captureMode.channels = mediaType.Channels;
                captureMode.codec = mediaType.CodecId;
                captureMode.sampleFormat = SampleFormat_t.S16;
                mediaEventListener = new MediaEventListener()
                {
                    @Override
                    public void onNewSample(Object sender, PacketBuffer packet)
                    {
                        if (!_running)
                            return;
                        // Only packets of the chosen audio stream are cloned and queued.
                        if (packet.StreamIndex != streamIndex)
                            return;
                        PacketBuffer copy = packet.Clone();
                        _captureQueue.add(new SourceRequest(sourceKey, copy));
                        copy.Release();
                    }

                    @Override
                    public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType)
                    {

                    }
                };
                captureMode.mediaSource.addMediaEventListener(mediaEventListener);
            }
        }

        /**
         * Removes the listener before releasing the source, so no callbacks arrive for this entry
         * afterwards.
         */
        private void detachMediaSource()
        {
            if (captureMode != null)
            {
                if (captureMode.mediaSource != null)
                {
                    captureMode.mediaSource.removeMediaEventListener(mediaEventListener);
                    captureMode.mediaSource.release();
                    captureMode.mediaSource = null;
                }
            }
        }
    }

    /**
     * Mixing state of one source, owned by the encoding thread. Position, volume, timestamp scale
     * and optional decoder are kept separate from SourceEntry, so capture setup and mixing stay
     * apart.
     */
    private class SourceState
    {
        /**
         * Time of the next sample, expressed in the destination encoding sample rate
         */
        private long nextSampleTime = 0;
        /**
         * Volume of the source
         */
        private float volume = 1.0f;
        /**
         * Time scale factor
         */
        private Rational timescale = new Rational(1, 1000);
        /**
         * Decoder
         */
        private MediaDecoder decoder = null;
    }
    //endregion
}
