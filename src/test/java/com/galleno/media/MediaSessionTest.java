/*
 * Drives MediaSession with in-memory sources and a sink. Samples pushed by the test reach the sink
 * on the session's own threads, so every check polls with waitFor. Pre-buffering in memory or on
 * disk keeps the newest keyframe groups within the buffering window, drops older ones, and replays
 * them when start follows startBuffering. TestSource counts when each sample's last reference is
 * released, so a test knows the session has finished handling its pushes. GlobalContext is
 * initialized before each test and uninitialized after it, and tearDown closes the session.
 */
package com.galleno.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    /** A source whose samples the test pushes. */
    static class TestSource implements IMediaSource {
        /**
         * One MediaType for the single stream; getMediaType ignores the index.
         */
        final MediaType type;
        final Vector<MediaEventListener> listeners = new Vector<>();
        volatile MediaState state = MediaState.Initialized;
        UUID id = UUID.randomUUID();
        /** Pushed samples that the session has dispatched and released. */
        final AtomicInteger released = new AtomicInteger();

        TestSource(ContentType_t contentType) {
            type = new MediaType();
            type.ContentType = contentType;
            type.CodecId = contentType == ContentType_t.Video ? Codec_t.H264 : Codec_t.PCM;
            // A 1/1000 timescale makes Pts values milliseconds, so groups 1000 apart are one
            // second apart.
            type.Timescale = new Rational(1, 1000);
        }

        void push(long pts, boolean keyFrame, byte... payload) {
            // The payload is cloned so each sample owns its bytes; the Release override counts the
            // moment the reference count reaches zero.
            PacketBuffer buffer = new PacketBuffer(payload.clone()) {
                @Override
                public int Release() {
                    int count = super.Release();
                    if (count == 0)
                        released.incrementAndGet();
                    return count;
                }
            };
            buffer.Pts = pts;
            buffer.Dts = pts;
            buffer.KeyFrame = keyFrame;
            // Listeners run synchronously on the caller's thread, inside push.
            for (MediaEventListener listener : listeners)
                listener.onNewSample(this, buffer);
        }

        public void addMediaEventListener(MediaEventListener value) { listeners.add(value); }
        public void addMediaStateListener(MediaStateListener value) { }
        public MediaType getMediaType(int index) { return type; }
        public boolean isNetworkSource() { return false; }
        public void open() { state = MediaState.Opened; }
        public void removeMediaEventListener(MediaEventListener value) { listeners.remove(value); }
        public void removeMediaStateListener(MediaStateListener value) { }
        public void start() { state = MediaState.Started; }
        public MediaState state() { return state; }
        public void stop() { state = MediaState.Stopped; }
        public int streamCount() { return 1; }
        public UUID uniqueId() { return id; }
        public void uniqueId(UUID uniqueId) { id = uniqueId; }
        public void addRef() { }
        public void release() { }
        public void close() { }
    }

    /** A sink that keeps what it is given. */
    static class TestSink implements IMediaSink {
        /**
         * Synchronized collections, because pushMedia and addStream run on session threads while
         * the test reads them.
         */
        final Map<Integer, MediaType> streams = Collections.synchronizedMap(new HashMap<Integer, MediaType>());
        final List<Integer> indices = Collections.synchronizedList(new ArrayList<Integer>());
        final List<PacketBuffer> samples = Collections.synchronizedList(new ArrayList<PacketBuffer>());
        volatile MediaState state = MediaState.Initialized;
        UUID id = UUID.randomUUID();

        public void addMediaStateListener(MediaStateListener listener) { }
        public void addStream(int streamIndex, MediaType type) { streams.put(streamIndex, type); }
        public void close() { }
        public boolean isNetworkSink() { return false; }
        public Callable<String> nextUri() { return null; }
        public void nextUri(Callable<String> nextUriCallable) { }
        public void open() { state = MediaState.Opened; }
        public void pushMedia(int streamIndex, PacketBuffer data) {
            indices.add(streamIndex);
            // A copy with its attributes is kept, so the assertions do not depend on the passed
            // buffer after pushMedia returns.
            PacketBuffer copy = new PacketBuffer(new byte[data.ActualSize()]);
            data.CopyTo(0, copy.Buffer().array(), 0, data.ActualSize());
            data.CopyAttributes(copy);
            samples.add(copy);
        }
        public void removeMediaStateListener(MediaStateListener listener) { }
        public int rotationPeriod() { return 0; }
        public void rotationPeriod(int value) { }
        public void start() { state = MediaState.Started; }
        public MediaState state() { return state; }
        public void state(MediaState state) { this.state = state; }
        public void stop() { state = MediaState.Stopped; }
        public UUID uniqueId() { return id; }
        public void uniqueId(UUID uniqueId) { id = uniqueId; }
        public String uri() { return null; }
        public void uri(String value) { }
    }

    private MediaSession session;

    @Before
    public void setUp() {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.2f);
    }

    @After
    public void tearDown() {
        if (session != null)
            session.close();
        GlobalContext.uninitialize();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after 5 s, so a lost sample shows up as a timeout instead of
        // a hang.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    @Test
    public void routesLiveSamplesWithMappedStreamIndices() throws Exception {
        final TestSource video = new TestSource(ContentType_t.Video);
        final TestSource audio = new TestSource(ContentType_t.Audio);
        final TestSink sink = new TestSink();
        session = new MediaSession();
        session.addSource(video);
        session.addSource(audio);
        session.addSink(sink);
        session.start();
        // The sink reaches Started on a session thread; the pause after it comes before any sample
        // is pushed.
        waitFor(() -> sink.state == MediaState.Started);
        Thread.sleep(100);

        audio.push(10, true, (byte) 1);
        video.push(20, true, (byte) 2, (byte) 3);
        // Only two samples are pushed; their order at the sink is not assumed.
        waitFor(() -> sink.samples.size() == 2);

        assertEquals(2, sink.streams.size());
        for (int i = 0; i < 2; i++) {
            PacketBuffer sample = sink.samples.get(i);
            MediaType type = sink.streams.get(sink.indices.get(i));
            // The stream index the sink saw for each sample must map to the type of that sample's
            // own source: audio has pts 10, video pts 20.
            assertEquals(sample.Pts == 10 ? ContentType_t.Audio : ContentType_t.Video, type.ContentType);
        }
    }

    /**
     * Holds the source of the last preBuffer call, so a test can push more samples into the same
     * session.
     */
    private TestSource video;

    /** Buffers the same groups in each run, with the session stopped between runs. */
    private TestSink preBuffer(MediaSession.BufferingType bufferingType, int runs) throws Exception {
        video = new TestSource(ContentType_t.Video);
        final TestSink sink = new TestSink();
        session = new MediaSession();
        session.addSource(video);
        session.addSink(sink);
        for (int run = 1; run <= runs; run++) {
            if (run > 1)
                session.stop();
            // startBuffering(1, ...) holds samples back from the sink; the waits make sure
            // buffering is set up before anything is pushed.
            session.startBuffering(1, bufferingType);
            waitFor(() -> sink.state == MediaState.Started);
            Thread.sleep(100);

            // a delta frame before any keyframe is not kept; then groups at 0, 1000 and 2000 ms
            video.push(-40, false, (byte) 9);
            // Three groups, each a keyframe and a delta frame half a second later; with a
            // one-second window the group at 0 is dropped, leaving 1000, 1500, 2000 and 2500.
            for (int group = 0; group < 3; group++) {
                video.push(group * 1000, true, (byte) group, (byte) 0x10, (byte) 0x20);
                video.push(group * 1000 + 500, false, (byte) group, (byte) 0x30);
            }
            // Seven samples per run, the stray delta frame plus six; all must be released, kept or
            // not, before the sink is checked, and the count adds up across runs.
            final int pushed = 7 * run;
            waitFor(() -> video.released.get() == pushed);
            // While buffering, nothing reaches the sink.
            assertTrue(sink.samples.isEmpty());
            if (bufferingType == MediaSession.BufferingType.Disk) {
                // one file a kept group, under the session's own folder
                File[] sessions = new File(GlobalContext.context.getFilesDir(), "buffer").listFiles();
                assertEquals(1, sessions.length);
                assertEquals(2, sessions[0].listFiles().length);
            }
        }

        // start replays the buffered samples; four are expected.
        session.start();
        waitFor(() -> sink.samples.size() == 4);
        return sink;
    }

    private static void assertReplayedFromSecondGroup(TestSink sink) {
        // Expected replay: keyframe at 1000, delta at 1500, keyframe at 2000, delta at 2500, each
        // payload starting with its group number pts/1000.
        long[] pts = {1000, 1500, 2000, 2500};
        for (int i = 0; i < pts.length; i++) {
            PacketBuffer sample = sink.samples.get(i);
            assertEquals(pts[i], sample.Pts);
            assertEquals(i % 2 == 0, sample.KeyFrame);
            byte group = (byte) (pts[i] / 1000);
            byte[] expected = i % 2 == 0 ? new byte[] {group, 0x10, 0x20} : new byte[] {group, 0x30};
            byte[] actual = new byte[sample.ActualSize()];
            sample.Buffer().duplicate().get(actual);
            assertArrayEquals(expected, actual);
        }
    }

    @Test
    public void memoryPreBufferDropsOldestGroupAndFlushesFromKeyframe() throws Exception {
        TestSink sink = preBuffer(MediaSession.BufferingType.Memory, 1);
        assertReplayedFromSecondGroup(sink);

        // buffering again after a stop keeps samples until the next start
        session.stop();
        // After the stop, buffering resumes: the keyframe at 3000 is released like the others
        // (eight in all), yet the sink still holds 4 samples.
        session.startBuffering(1, MediaSession.BufferingType.Memory);
        waitFor(() -> sink.state == MediaState.Started);
        Thread.sleep(100);
        video.push(3000, true, (byte) 3);
        waitFor(() -> video.released.get() == 8);
        assertEquals(4, sink.samples.size());
    }

    @Test
    public void diskPreBufferReplaysPacketsIntactAfterAStoppedRun() throws Exception {
        // Two runs with a stop in between must still replay, from the start, the four samples of
        // the second and third groups.
        TestSink sink = preBuffer(MediaSession.BufferingType.Disk, 2);
        assertReplayedFromSecondGroup(sink);
        // the session removes its folder after the last replayed sample has been pushed
        File buffers = new File(GlobalContext.context.getFilesDir(), "buffer");
        // Polls until the buffer folder is gone or empty.
        waitFor(() -> buffers.listFiles() == null || buffers.listFiles().length == 0);
    }

    @Test
    public void preBufferTimesEachStreamInItsOwnTimescale() throws Exception {
        final TestSource video = new TestSource(ContentType_t.Video);
        final TestSource audio = new TestSource(ContentType_t.Audio);
        // Audio times count 44100 ticks a second while video stays in milliseconds.
        audio.type.Timescale = new Rational(1, 44100);
        final TestSink sink = new TestSink();
        session = new MediaSession();
        session.addSource(video);
        session.addSource(audio);
        session.addSink(sink);
        session.startBuffering(1, MediaSession.BufferingType.Memory);
        waitFor(() -> sink.state == MediaState.Started);
        Thread.sleep(100);

        // the audio lies 0.1 s after the first keyframe, so no 0.4 s group is past one second
        video.push(100000, true, (byte) 0);
        // 100100 * 441 / 10 is 4,414,410 ticks, 100.1 s in the audio timescale; read as
        // milliseconds it would be about 4414 s, far beyond the video groups.
        audio.push(100100 * 441 / 10, true, (byte) 1);
        video.push(100400, true, (byte) 2);
        video.push(100800, true, (byte) 3);
        waitFor(() -> video.released.get() == 3 && audio.released.get() == 1);
        session.start();
        waitFor(() -> sink.samples.size() == 4);
        // The first replayed sample is the earliest keyframe, so no group was dropped: 100.8 s
        // minus 100.0 s is within one second.
        assertEquals(100000, sink.samples.get(0).Pts);
    }

    @Test
    public void stopRightAfterStartReturns() throws Exception {
        session = new MediaSession();
        session.addSource(new TestSource(ContentType_t.Audio));
        session.addSink(new TestSink());
        for (int i = 0; i < 5; i++) {
            // start and stop back to back on one thread, five times; joining with a 5 s limit
            // catches a stop that never returns.
            Thread stopper = new Thread(() -> {
                session.start();
                session.stop();
            });
            stopper.start();
            stopper.join(5000);
            assertFalse("stop() did not return", stopper.isAlive());
        }
    }

    @Test
    public void fileSinkRefusesWithoutLicence() {
        try {
            // With no licence set, the FileSink constructor is expected to throw with the message
            // Invalid license.
            new FileSink();
            fail("FileSink was made without a licence");
        } catch (Exception e) {
            assertEquals("Invalid license", e.getMessage());
        }
    }
}
