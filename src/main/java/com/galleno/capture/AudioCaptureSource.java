/*
 * Captures audio from a device and delivers either raw PCM buffers or AAC-encoded frames to
 * registered media listeners. start launches a worker thread running runEncoder, which checks the
 * license, creates a MediaCodec encoder when a codec is set, and opens an AudioCaptureDevice.
 * While running is set, the device listener queues a clone of each captured buffer in sampleQueue.
 * The worker drains that queue, feeds the encoder, publishes a MediaType built from the first
 * output buffer, and stamps each encoded frame. stop clears running, joins the worker, then
 * releases the device, the encoder and any queued buffers. The shared lock guards refCount, state
 * changes and the mediaType handoff, and state and error callbacks are posted to a Handler.
 */
package com.galleno.capture;

import android.media.AudioFormat;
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
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AudioCaptureSource implements IAudioCaptureSource {

    private static final String LogTag = "AudioCaptureSource";

    /**
     * Bridges device callbacks into the sample queue; the queue is the only path captured data
     * takes to the encoding loop.
     */
    private class MyDeviceListener implements AudioCaptureDevice.EventListener {
        private LinkedBlockingQueue<PacketBuffer> samples;

        public MyDeviceListener(LinkedBlockingQueue<PacketBuffer> samples) {
            this.samples = samples;
        }

        @Override
        public void onNewSample(PacketBuffer buffer) {
            // Buffers delivered before start or after running is cleared are ignored rather than
            // queued.
            if (running) {
                try {
                    // A clone goes into the queue so the queue holds its own reference, which
                    // whoever polls it must Release; if cloning throws, the sample is dropped and
                    // only logged.
                    samples.add(buffer.Clone());
                } catch (Exception e) {
                    FileLog.Logd(LogTag, "Allocator exhausted, drop captured buffer");
                }
            }
        }
    };

    /**
     * Guarded by lock; close refuses to run while this is above zero, and release calls close when
     * it drops to exactly zero.
     */
    private int refCount = 0;

    /**
     * Reentrant, so close and release can call stop while already holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Volatile because the worker thread writes Started or Error while other threads read it
     * through state().
     */
    private volatile MediaState state = MediaState.Initialized;

    private int deviceId = 1;
    private UUID uniqueId = UUID.randomUUID();

    /**
     * Set by start, cleared by stop or by the worker on failure; the worker loops, the device
     * listener and the tryLock spins all poll it.
     */
    private volatile boolean running = false;

    /**
     * Set as the last step of runEncoder on every exit path, including the license failure return.
     */
    private volatile boolean encodingFinished = false;

    private Thread thread = null;

    /**
     * Vector makes add and remove synchronized; notifications walk the listeners through an
     * Enumeration.
     */
    private Vector<MediaEventListener> eventListeners = new Vector<>();
    private Vector<MediaStateListener> stateListeners = new Vector<>();

    /**
     * State and error callbacks are posted here, so listeners run on this Handler's thread rather
     * than the worker thread.
     */
    private Handler handler = null;

    /**
     * These defaults, like bitrate and channelConfig, configure both the capture device and the
     * encoder format, and setters may change them only while stopped.
     */
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private int bitrate = 128000;

    /**
     * Unknown selects raw PCM passthrough; the codec setter accepts only AAC.
     */
    private Codec_t codec = Codec_t.Unknown;

    private AudioCaptureDevice captureDevice = null;
    private MyDeviceListener deviceListener = null;
    /**
     * Each entry holds one reference taken by the device listener; the worker or stop must Release
     * every entry it removes.
     */
    private LinkedBlockingQueue<PacketBuffer> sampleQueue = new LinkedBlockingQueue<>();

    private PacketBufferAllocator allocator = null;

    private MediaCodec encoder;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * The input and output buffer arrays are filled only on API 20 and below; newer versions fetch
     * buffers per index with getInputBuffer and getOutputBuffer.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Counts consecutive failed dequeues; once it reaches 1000 and at least 5000 ms have passed
     * since encoderStartTime, the worker rebuilds the encoder.
     */
    private int failCount = 0;
    private long encoderStartTime = 0;

    /**
     * Null until the first encoder output is published; written by the worker under lock and
     * copied out by getMediaType.
     */
    private MediaType mediaType = null;

    public AudioCaptureSource() {
        allocator = GlobalContext.allocator();
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one.
        handler = new Handler();
    }

    /**
     * The fatal flag and message are passed through unchanged to each state listener's onError.
     */
    private void notifyError(final String message, final boolean fatal) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> listeners = stateListeners.elements();
                    while (listeners.hasMoreElements()) {
                        listeners.nextElement().onError(AudioCaptureSource.this, message, fatal);
                    }
                }
            }
        });
    }

    /**
     * The runnable reads state when it executes, not when posted, so two quick changes can both
     * report the later state.
     */
    private void notifyStateChanged() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> listeners = stateListeners.elements();
                    while (listeners.hasMoreElements())
                        listeners.nextElement().onStateChanged(AudioCaptureSource.this, state);
                }
            }
        });
    }

    /**
     * A failure is logged and thrown, so the encoding thread ends in the Error state.
     */
    private void createEncoder() throws Exception {
        try {
            String mime = null;
            switch (codec) {
                case AAC:
                    mime = MediaFormat.MIMETYPE_AUDIO_AAC;
                    break;
            }
            encoder = MediaCodec.createEncoderByType(mime);

            // The channel count passed to the format is 1 for mono and 2 otherwise, matching
            // channels().
            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate,
                    channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            bufferInfo = new MediaCodec.BufferInfo();
            // On API 20 and below, the buffer arrays must be fetched after start and indexed by
            // the dequeue results.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            }
            // Starts the 5000 ms grace period before failCount can trigger a rebuild.
            encoderStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            FileLog.Loge(LogTag, "Audio encoder creation failed: %s", e.toString());
            throw e;
        }
    }

    /**
     * Does nothing when there is no encoder; a failing stop is ignored so release still runs, and
     * the counters are reset so the next encoder gets a fresh grace period.
     */
    private void releaseEncoder() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
            }
            encoder.release();
            encoder = null;
            failCount = 0;
            encoderStartTime = 0;
        }
    }

    /**
     * Body of the worker thread. A failed license check clears running and returns with no error
     * notification or state change.
     */
    private void runEncoder() {
        FileLog.Logd(LogTag, "Audio encoding thread started");
        try {
            if (!License.check("Capture", License.Functions.Capture)) {
                running = false;
                return;
            }

            // Create encoder if codec is specified
            if (codec != Codec_t.Unknown)
                createEncoder();

            // Open capture device
            deviceListener = new MyDeviceListener(sampleQueue);

            // The listener is attached after create, so the queue only receives samples delivered
            // after addEventListener.
            captureDevice = AudioCaptureDevice.create(deviceId, sampleRate, channels());
            captureDevice.addEventListener(deviceListener);

            // Uses 16-bit PCM, so mono is 2 bytes per frame and stereo is 4; this converts
            // consumed bytes into milliseconds below.
            int bytesPerSample = 2 * (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
            // sendFormat marks the next non-empty output as codec config data; needCsdInfo stays
            // true only until the first MediaType is published.
            boolean sendFormat = true;
            boolean needCsdInfo = true;
            // startTm, expectedLatency, firstDts, lastDts and totalSamples describe one encoder
            // session and are zeroed whenever the encoder is rebuilt.
            long startTm = 0;
            long expectedLatency = 0;
            long firstDts = 0;
            long lastDts = 0;
            long totalSamples = 0;
            while (running) {
                // Set when nothing was processed in this iteration, then the thread sleeps a bit
                boolean idle = true;

                // The raw path forwards at most one buffer per iteration.
                if (codec == Codec_t.Unknown) {
                    // No encoder specified, pass raw captured data to listeners
                    PacketBuffer data = null;
                    if (sampleQueue.size() > 0) {
                        data = sampleQueue.poll();
                        idle = false;
                    }

                    if (data != null) {
                        try {
                            if (!eventListeners.isEmpty()) {
                                Enumeration<MediaEventListener> listeners = eventListeners.elements();
                                while (listeners.hasMoreElements())
                                    listeners.nextElement().onNewSample(this, data);
                            }
                        } catch (Exception e) {

                        }
                        // The queue's reference is released after all listeners return, even if
                        // one threw.
                        data.Release();
                    }
                } else {
                    // Resetting the session state here makes the next output buffer count as
                    // config data and restarts timestamps from the next fed sample.
                    if (failCount >= 1000 && System.currentTimeMillis() - encoderStartTime >= 5000) {
                        // Looks like encoder is hanging.
                        FileLog.Logd(LogTag, "Too many buffer fails, re-creating encoder...");
                        releaseEncoder();
                        startTm = 0;
                        expectedLatency = 0;
                        firstDts = 0;
                        lastDts = 0;
                        totalSamples = 0;
                        sendFormat = true;
                    }
                    // createEncoder throws on failure, and the outer catch then ends the thread in
                    // the Error state.
                    if (encoder == null)
                        createEncoder();

                    // Encode captured data
                    if (encoder != null) {
                        // Feeds one encoder input buffer per pass until the queue empties, no
                        // input buffer is free, or running clears.
                        while (running) {
                            if (sampleQueue.size() == 0)
                                break;

                            int inIndex;
                            ByteBuffer ib;
                            PacketBuffer sample = null;
                            try {
                                // A zero timeout makes the dequeue non-blocking; a negative index
                                // means no free input buffer.
                                inIndex = encoder.dequeueInputBuffer(0);
                                if (inIndex >= 0) {
                                    failCount = 0;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                                        ib = inputBuffers[inIndex];
                                    else
                                        ib = encoder.getInputBuffer(inIndex);
                                    ib.clear();
                                } else {
                                    // Counts toward hang detection and leaves the feed loop so the
                                    // output side can still drain.
                                    failCount++;
                                    idle = true;
                                    break;
                                }

                                // Handle non-realtime processing
                                if (firstDts == 0 || sampleQueue.size() > 3) {
                                    // If more than 3 captured samples are remaining in a queue, then
                                    // non-realtime processing is in effect, and older samples are skipped.
                                    int skipPackets = 0;
                                    while (sampleQueue.size() > 1) {
                                        PacketBuffer skip = sampleQueue.poll();
                                        skip.Release();

                                        skipPackets++;
                                    }
                                    if (skipPackets > 0)
                                        FileLog.Logd(LogTag, "Non-realtime processing, dropped %d captured packets", skipPackets);
                                }

                                // Feed encoder with available input sample
                                int inSize = 0;
                                // peek leaves the sample at the queue head; AddRef keeps it valid
                                // until the Release after queueing, even after the queue's
                                // reference is dropped below.
                                sample = sampleQueue.peek();
                                sample.AddRef();
                                if (firstDts == 0)
                                    firstDts = sample.Dts;
                                int sz = sample.ActualSize() - sample.Position();
                                // Taken before any Dts advance, so the queued timestamp is the
                                // start of the chunk being fed.
                                lastDts = sample.Dts;
                                // When the sample is larger than the input buffer, a buffer-sized
                                // chunk is fed, Position moves past it, and Dts advances by the
                                // chunk's length. For example, 4096 bytes of 44100 Hz stereo gives
                                // 1000*4096/4/44100 = 23 ms. The sample stays queued for the next
                                // input buffer.
                                if (sz > ib.capacity()) {
                                    inSize = ib.capacity();
                                    sample.CopyTo(sample.Position(), ib, 0, inSize);
                                    sample.Position(sample.Position() + inSize);
                                    sample.Dts += 1000L * inSize / bytesPerSample / sampleRate;
                                    sample.Pts = sample.Dts;
                                } else {
                                    // The whole rest fits, so the sample leaves the queue and the
                                    // queue's reference is dropped; the AddRef above keeps it
                                    // alive for the copy.
                                    sampleQueue.poll();
                                    sample.Release();
                                    inSize = sample.ActualSize() - sample.Position();
                                    sample.CopyTo(sample.Position(), ib, 0, inSize);
                                }
                                ib.position(0);
                                if (startTm == 0)
                                    startTm = System.currentTimeMillis();
                                try {
                                    // Queued with offset 0, inSize bytes, lastDts as the timestamp
                                    // and no flags.
                                    encoder.queueInputBuffer(inIndex,
                                            0,
                                            inSize,
                                            lastDts,
                                            0);
                                } catch (Exception e) {
                                    // A queueing failure is only logged; the chunk is lost and the
                                    // sample reference is still released below.
                                    FileLog.Logd(LogTag, "Queueing input buffer failed, sample %d: %s", sample.Dts, e.toString());
                                }
                                sample.Release();

                                idle = false;
                            } catch (Exception e) {
                                FileLog.Logd(LogTag, "Failed to deque input buffer: %s", e.toString());
                                releaseEncoder();
                                if (sample != null)
                                    sample.Release();
                                idle = false;
                                sendFormat = true;
                                expectedLatency = 0;
                                startTm = 0;
                                firstDts = 0;
                                totalSamples = 0;
                                lastDts = 0;
                                break;
                            }
                        }
                    }

                    // Process available samples in output from the encoder
                    if (encoder != null) {
                        boolean needReset = false;
                        int outIndex = 0;
                        do {
                            try {
                                if (!running || needReset)
                                    break;
                                outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                            } catch (Exception e) {
                                // -1 is the value of INFO_TRY_AGAIN_LATER, so a dequeue exception
                                // counts as a failure and ends the drain loop.
                                outIndex = -1;
                            }

                            switch (outIndex) {
                                // Returned just to indicate that the output buffers have changed.
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    FileLog.Logd(LogTag, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                                        outputBuffers = encoder.getOutputBuffers();
                                    break;
                                // Returned to indicate that the output format has changed.
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    FileLog.Logd(LogTag, "INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
                                    break;
                                // Deque timed out
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    failCount++;
                                    break;
                                // A real buffer index; zero-size buffers are released without
                                // being delivered.
                                default:
                                    if (bufferInfo.size > 0) {
                                        failCount = 0;

                                        ByteBuffer ob;
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                                            ob = outputBuffers[outIndex];
                                        else
                                            ob = encoder.getOutputBuffer(outIndex);
                                        // The first non-empty output after each encoder creation
                                        // is taken as codec config data rather than an audio
                                        // frame.
                                        if (sendFormat) {
                                            if (needCsdInfo) {
                                                // This local shadows the field, which is set only
                                                // under the lock below.
                                                MediaType mediaType = new MediaType();
                                                mediaType.ContentType = ContentType_t.Audio;
                                                mediaType.CodecId = codec;
                                                mediaType.CodecPrivateData = new byte[bufferInfo.size];
                                                ob.get(mediaType.CodecPrivateData, 0, bufferInfo.size);
                                                mediaType.Bitrate = bitrate;
                                                mediaType.Timescale = new Rational(1, 1000);
                                                mediaType.SampleRate = sampleRate;
                                                mediaType.Channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                                                mediaType.BitsPerSample = 16;

                                                FileLog.Logd(LogTag, "Encoded audio media type is ready: codec %s, profile/level %X", mediaType.CodecId, mediaType.ProfileLevel);

                                                // Uses tryLock in a loop instead of lock because
                                                // stop holds the lock while joining this thread; the
                                                // loop gives up once running clears.
                                                boolean lockAcquired = false;
                                                do {
                                                    if (lock.tryLock()) {
                                                        lockAcquired = true;
                                                        break;
                                                    }
                                                    if (!running)
                                                        break;
                                                } while (true);
                                                if (lockAcquired) {
                                                    this.mediaType = mediaType;
                                                    lock.unlock();
                                                }

                                                // Announces a single stream at index 0, count 1, to
                                                // each media listener.
                                                if (!eventListeners.isEmpty()) {
                                                    Enumeration<MediaEventListener> listeners = eventListeners.elements();
                                                    while (listeners.hasMoreElements())
                                                        listeners.nextElement().onNewStream(this, 0, 1, mediaType);
                                                }

                                                // The state only moves forward; it is left alone if
                                                // already at or past Started. The raw path never
                                                // reaches Started.
                                                if (state.ordinal() < MediaState.Started.ordinal()) {
                                                    state = MediaState.Started;
                                                    notifyStateChanged();
                                                }
                                                sendFormat = false;
                                                needCsdInfo = false;
                                            } else {
                                                sendFormat = false;
                                            }
                                        } else {
                                            // Estimates latency as three times the delay from the
                                            // first queued input to the first frame, clamped to
                                            // 300 to 1000 ms. For example, 80 ms gives 240, raised
                                            // to 300, and 150 ms gives 450.
                                            if (expectedLatency == 0 && startTm > 0) {
                                                expectedLatency = (System.currentTimeMillis() - startTm) * 3;
                                                if (expectedLatency < 300)
                                                    expectedLatency = 300;
                                                else if (expectedLatency > 1000)
                                                    expectedLatency = 1000;
                                                FileLog.Logd(LogTag, "Expected audio encoder latency %d (actual %d)", expectedLatency, System.currentTimeMillis() - startTm);
                                            }
                                            // This reference belongs to this block and is released
                                            // once the listeners return.
                                            PacketBuffer buffer = allocator.LockBuffer();
                                            if (ob.limit() != bufferInfo.size)
                                                buffer.Append(ob, 0, bufferInfo.size);
                                            else
                                                buffer.Append(ob);
                                            ob.clear();
                                            // Frame times come from the frame count, assuming 1024
                                            // PCM samples per frame. For example, frame 10 at
                                            // 44100 Hz is 10*1024*1000/44100 = 232 ms after
                                            // firstDts.
                                            long dts = firstDts + (totalSamples * 1024 * 1000) / sampleRate;
                                            // If the input clock (lastDts) and output clock drift
                                            // apart by at least expectedLatency, a rebuild is
                                            // requested; the current frame is still delivered
                                            // because needReset is checked on the next pass.
                                            if (lastDts > 0 && totalSamples > 0 && expectedLatency > 0) {
                                                long gap = lastDts - dts;
                                                if (Math.abs(gap) >= expectedLatency) {
                                                    FileLog.Logd(LogTag, "Too big gap %d in audio encoding, encoded frames %d, re-creating encoder...", gap, totalSamples);
                                                    needReset = true;
                                                }
                                            }
                                            buffer.Pts = dts;
                                            buffer.Dts = dts;
                                            // Every encoded frame is flagged as both a clean point
                                            // and a key frame.
                                            buffer.CleanPoint = buffer.KeyFrame = true;
                                            totalSamples++;

                                            try {
                                                if (!eventListeners.isEmpty()) {
                                                    Enumeration<MediaEventListener> listeners = eventListeners.elements();
                                                    while (listeners.hasMoreElements())
                                                        listeners.nextElement().onNewSample(this, buffer);
                                                }
                                            } catch (Exception e) {

                                            }

                                            buffer.Release();
                                        }
                                    }

                                    // Every dequeued index, including config and zero-size
                                    // buffers, goes back to the codec.
                                    encoder.releaseOutputBuffer(outIndex, true);
                                    break;
                            }
                        } while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
                        // The encoder is only released here; a new one is created at the top of
                        // the next outer iteration.
                        if (needReset) {
                            releaseEncoder();
                            startTm = 0;
                            expectedLatency = 0;
                            firstDts = 0;
                            lastDts = 0;
                            totalSamples = 0;
                            sendFormat = true;
                        }
                    }
                }

                // A 1 ms sleep keeps an idle loop from spinning.
                if (idle) {
                    try { Thread.sleep(1); } catch (Exception e) {}
                }
            }

        } catch (Exception e) {
            // The full stack trace is captured as text so it can go into the log.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge(LogTag, "Unexpected encoding thread exception: %s\n%s", e.toString(), sw.toString());

            // Any unexpected exception ends the thread, stops the queuing of captured samples,
            // puts the source into the Error state and reports a fatal error.
            running = false;
            state = MediaState.Error;
            notifyError(e.getMessage(), true);
        }

        // Set after both normal loop exit and the error path.
        encodingFinished = true;
        FileLog.Logd(LogTag, "Audio encoding thread finished");
    }

    @Override
    public void addMediaEventListener(MediaEventListener listener) {
        // Vector allows duplicates, so a listener added twice is called twice per event.
        eventListeners.add(listener);
    }

    @Override
    public void addMediaStateListener(MediaStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Each call must be balanced by release, which closes the source when the count returns to
     * zero.
     */
    @Override
    public void addRef() {
        lock.lock();
        refCount++;
        lock.unlock();
    }

    @Override
    public int bitrate() {
        return bitrate;
    }

    @Override
    public void bitrate(int value) {
        // Settings are only read when the worker starts, so changes while running are rejected.
        if (running)
            throw new IllegalStateException();

        bitrate = value;
    }

    @Override
    public int channels() {
        return channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    @Override
    public void channels(int value) {
        if (running)
            throw new IllegalStateException();
        // Only mono and stereo are accepted; they map onto the two channel configurations.
        if (value != 1 && value != 2)
            throw new IllegalArgumentException();

        channelConfig = (value == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
    }

    /**
     * Throws IllegalStateException while references remain; otherwise stops under the lock.
     */
    @Override
    public void close() {
        lock.lock();
        try {
            if (refCount > 0)
                throw new IllegalStateException("Object can't be disposed if reference count is not zero");

            stop();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Codec_t codec() {
        return codec;
    }

    @Override
    public void codec(Codec_t value) {
        if (running)
            throw new IllegalStateException();
        // Only AAC is accepted, so once a codec is set, raw passthrough cannot be chosen again
        // through this setter.
        if (value != Codec_t.AAC)
            throw new IllegalArgumentException();
        codec = value;
    }

    @Override
    public int deviceId() {
        return deviceId;
    }

    @Override
    public void deviceId(int value) {
        if (running)
            throw new IllegalStateException();
        deviceId = value;
    }

    /**
     * Only stream 0 exists. The lock is polled every 10 ms, null is returned if running clears
     * while waiting, and a clone of the shared instance is returned.
     */
    @Override
    public MediaType getMediaType(int streamIdx) {
        if (streamIdx != 0)
            throw new IllegalArgumentException();
        boolean lockAcquired = false;

        do {
            if (lock.tryLock()) {
                lockAcquired = true;
                break;
            }
            if (!running)
                return null;
            try { Thread.sleep(10); } catch (Exception e) {}
        } while (true);

        MediaType cloned = (mediaType != null ? mediaType.clone() : null);

        if (lockAcquired)
            lock.unlock();

        return cloned;
    }

    @Override
    public boolean isNetworkSource() {
        return false;
    }

    /**
     * Only moves a state below Opened up to Opened; no device or encoder work happens here.
     */
    @Override
    public void open() {
        lock.lock();
        try {
            if (state.ordinal() >= MediaState.Opened.ordinal())
                return;
            state = MediaState.Opened;
            notifyStateChanged();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes only when the count reaches exactly zero, so a release without a matching addRef
     * drives it negative and never closes.
     */
    @Override
    public void release() {
        lock.lock();
        try {
            refCount--;
            if (refCount == 0)
                close();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeMediaEventListener(MediaEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public void sampleRate(int value) {
        if (running)
            throw new IllegalStateException();
        sampleRate = value;
    }

    /**
     * Does nothing if already running. running is set before the thread starts so the worker loop
     * does not exit at once.
     */
    @Override
    public void start() {
        lock.lock();
        try {
            if (running)
                return;

            running = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runEncoder();
                }
            });
            thread.start();
            // Opened is reported here; Started comes later from the worker once the first encoder
            // format is published.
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
        // Atomic
        return state;
    }

    /**
     * With more than one reference held, this returns without stopping anything.
     */
    @Override
    public void stop() {
        lock.lock();
        try {
            if (refCount > 1)
                return;

            FileLog.Logd(LogTag, "Stopping capture...");
            running = false;
            // The join comes before any teardown so the device, encoder and queue are no longer in
            // use by the worker when released.
            if (thread != null) {
                try { thread.join(); } catch (Exception e) {}
                thread = null;
            }

            if (captureDevice != null) {
                captureDevice.removeEventListener(deviceListener);
                captureDevice.release();
                captureDevice = null;
                deviceListener = null;
            }

            releaseEncoder();

            // Releases the reference each queued clone still holds.
            while (sampleQueue.size() > 0) {
                PacketBuffer buffer = sampleQueue.poll();
                buffer.Release();
            }

            // Moves to Stopped only if the state is below it, so an Error state set by the worker
            // remains.
            if (state.ordinal() < MediaState.Stopped.ordinal()) {
                state = MediaState.Stopped;
                notifyStateChanged();
            }
            FileLog.Logd(LogTag, "Capture stopped");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int streamCount() {
        return 1;
    }

    @Override
    public UUID uniqueId() {
        return uniqueId;
    }

    @Override
    public void uniqueId(UUID value) {
        // The identifier is fixed at construction; this setter always throws.
        throw new UnsupportedOperationException();
    }
}
