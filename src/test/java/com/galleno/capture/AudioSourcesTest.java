/*
 * Robolectric tests for AudioCaptureSource and VersatileAudioSource with no licence key set.
 * Started sources are expected to stay at Opened and report nothing, and bad codec, channel,
 * source and sample-rate settings are expected to throw, the rate mismatch only once start runs.
 * Events records every report into one list, so an empty list means neither a sample nor a new
 * stream came.
 */
package com.galleno.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galleno.common.Codec_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.IMediaSource;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSourcesTest {

    /** Counts what a source reports. */
    static class Events implements MediaEventListener {
        /**
         * Synchronized because reports may arrive on a source's own thread while the test thread
         * reads the list.
         */
        final List<Object> reported = Collections.synchronizedList(new ArrayList<>());

        public void onNewSample(Object sender, PacketBuffer buffer) { reported.add(buffer); }
        public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType) { reported.add(mediaType); }
    }

    @Before
    public void setUp() {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.2f);
        // No key is set, so each started source ends at the licence check the test names refer to.
        License.setKey(null);
    }

    @After
    public void tearDown() {
        GlobalContext.uninitialize();
    }

    @Test
    public void captureSourceStopsAtLicenceCheck() throws Exception {
        AudioCaptureSource source = new AudioCaptureSource();
        Events events = new Events();
        source.addMediaEventListener(events);
        source.codec(Codec_t.AAC);
        source.start();
        // Gives the start 300 ms to reach the licence check; Opened, not Started, is the expected
        // result.
        Thread.sleep(300);
        assertEquals(MediaState.Opened, source.state());
        source.stop();
        // Runs anything stop posted to the main looper, so a late report would reach Events before
        // the emptiness check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.reported.isEmpty());
        assertEquals(null, source.getMediaType(0));
    }

    @Test
    public void versatileSourceStopsAtLicenceCheck() throws Exception {
        VersatileAudioSource source = new VersatileAudioSource();
        Events events = new Events();
        source.addMediaEventListener(events);
        source.codec(Codec_t.PCM);
        source.setSource(AudioSourceKind.Manual, "pushed", null);
        source.start();
        Thread.sleep(300);
        // A frame pushed after the gate must not come out as a sample either.
        source.pushFrame(AudioSourceKind.Manual, "pushed", new byte[4410], 0);
        Thread.sleep(100);
        assertEquals(MediaState.Opened, source.state());
        source.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.reported.isEmpty());
    }


    @Test
    public void sourcesRefuseBadSettingsBeforeTheGate() {
        AudioCaptureSource capture = new AudioCaptureSource();
        // MP3 is refused for capture, and so are three channels.
        assertThrows(IllegalArgumentException.class, () -> capture.codec(Codec_t.MP3));
        assertThrows(IllegalArgumentException.class, () -> capture.channels(3));

        VersatileAudioSource mixer = new VersatileAudioSource();
        mixer.codec(Codec_t.AAC);
        // The mixer accepts both AAC and PCM; H264 and zero channels are refused.
        mixer.codec(Codec_t.PCM);
        assertThrows(IllegalArgumentException.class, () -> mixer.codec(Codec_t.H264));
        assertThrows(IllegalArgumentException.class, () -> mixer.channels(0));
        // Removing a source that was never set throws.
        assertThrows(Exception.class, () -> mixer.removeSource(AudioSourceKind.Manual, "unknown"));
        // the same name under another kind is another source
        mixer.setSource(AudioSourceKind.Manual, "a", null);
        assertThrows(Exception.class, () -> mixer.removeSource(AudioSourceKind.IMediaSource, "a"));
        // Removal works only under the kind the source was set with.
        mixer.removeSource(AudioSourceKind.Manual, "a");

        AudioCaptureMode mode = new AudioCaptureMode();
        mode.sampleRate = 48000;
        mixer.sampleRate(44100);
        // A 48000 Hz capture mode against a 44100 Hz mixer is accepted here; the mismatch is
        // refused only by start.
        mixer.setCaptureMode(AudioSourceKind.Manual, "b", mode);
        assertThrows(IllegalArgumentException.class, mixer::start);
        // The failed start leaves the source in Initialized.
        assertEquals(MediaState.Initialized, mixer.state());
    }
}
