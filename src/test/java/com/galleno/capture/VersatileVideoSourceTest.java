/*
 * Robolectric tests for VersatileVideoSource with no licence key. A started source with a manual
 * input and a text overlay must stay at Opened, report no samples, streams or source events, and
 * end Stopped; pushed frames must be dropped without error when the buffer pool is empty; sources
 * are keyed by kind and name together; and codec, frame-rate, preview and stream-index checks
 * throw IllegalArgumentException.
 */
package com.galleno.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.galleno.common.Codec_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.MediaState;
import com.galleno.media.OverlayText;

import java.nio.ByteBuffer;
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
public class VersatileVideoSourceTest {

    @Before
    public void setUp() {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.2f);
        // No licence key, so start goes no further than the licence check.
        License.setKey(null);
    }

    @After
    public void tearDown() {
        GlobalContext.uninitialize();
    }


    @Test
    public void stopsAtLicenceCheck() throws Exception {
        VersatileVideoSource source = new VersatileVideoSource();
        AudioSourcesTest.Events events = new AudioSourcesTest.Events();
        final List<String> sourceEvents = Collections.synchronizedList(new ArrayList<String>());
        source.addMediaEventListener(events);
        // Records added and rendered events; the list must stay empty, so even the two setSource
        // calls below may not raise onSourceAdded.
        source.addSpecificEventListener(new VersatileVideoSource.SpecificEventListener() {
            @Override
            public void onSourceAdded(Object sender, VideoSourceKind kind, String sourceName) {
                sourceEvents.add("added " + sourceName);
            }

            @Override
            public void onSourceRendered(Object sender, VideoSourceKind kind, String sourceName) {
                sourceEvents.add("rendered " + sourceName);
            }
        });
        source.codec(Codec_t.H264);
        source.width(64);
        source.height(48);
        source.setSource(VideoSourceKind.Manual, "pushed", null);
        // A text overlay "live" in the rectangle from (4, 20) to (60, 40), inside the 64 by 48
        // output, at z-order 1.
        VideoSourceAdditionalParameters overlay = new VideoSourceAdditionalParameters();
        OverlayText text = new OverlayText();
        text.text("live");
        text.location(new Rect(4, 20, 60, 40));
        overlay.overlayTexts(Collections.singletonList(text));
        overlay.zOrder(1);
        source.setSource(VideoSourceKind.Overlay, "caption", overlay);
        source.start();
        Thread.sleep(300);
        // 64 * 48 * 4 = 12288 bytes, four per pixel of the 64 by 48 frame.
        source.pushFrame(VideoSourceKind.Manual, "pushed", new byte[64 * 48 * 4], 0);
        assertEquals(MediaState.Opened, source.state());
        source.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.reported.isEmpty());
        assertTrue(sourceEvents.isEmpty());
        // stop moves the source from Opened to Stopped, and no media type was ever set.
        assertEquals(MediaState.Stopped, source.state());
        assertEquals(null, source.getMediaType(0));
    }

    @Test
    public void pushedFramesAreDroppedWhenNoBufferIsFree() {
        // Every media-sized buffer is held, so the pool has none to give
        List<PacketBuffer> held = new ArrayList<>();
        // Locks 100000-byte buffers until lockBuffer returns null, which leaves none of that size
        // for the source.
        for (PacketBuffer buffer; (buffer = GlobalContext.lockBuffer(100000)) != null; )
            held.add(buffer);
        VersatileVideoSource source = new VersatileVideoSource();
        source.setSource(VideoSourceKind.Manual, "pushed", null);
        // Frames pushed before the encoding thread refuses the licence reach the pool
        source.start();
        // Both the byte array and ByteBuffer overloads are pushed; the test passes if neither
        // throws.
        source.pushFrame(VideoSourceKind.Manual, "pushed", new byte[100000], 0);
        source.pushFrame(VideoSourceKind.Manual, "pushed", ByteBuffer.allocate(100000), 0);
        source.stop();
        // Returns the held buffers so the pool is full again for other tests.
        for (PacketBuffer buffer : held)
            buffer.Release();
    }

    @Test
    public void sourcesAreKeyedByKindAndName() {
        VersatileVideoSource source = new VersatileVideoSource();
        source.setSource(VideoSourceKind.Manual, "0", null);
        // The same name under another kind makes a second, separate source.
        source.setSource(VideoSourceKind.CaptureDevice, "0", new VideoSourceAdditionalParameters());
        // Setting Manual "0" again, now with parameters, is accepted for a key that already
        // exists.
        source.setSource(VideoSourceKind.Manual, "0", new VideoSourceAdditionalParameters());
        source.removeSource(VideoSourceKind.CaptureDevice, "0");
        source.removeSource(VideoSourceKind.Manual, "0");
        // Each source can be removed once; a second removal throws, as does an unknown name.
        assertThrows(Exception.class, () -> source.removeSource(VideoSourceKind.Manual, "0"));
        assertThrows(Exception.class, () -> source.removeSource(VideoSourceKind.Screen, "unknown"));
    }

    @Test
    public void refusesBadSettings() {
        VersatileVideoSource source = new VersatileVideoSource();
        assertThrows(IllegalArgumentException.class, () -> source.codec(Codec_t.AAC));
        // 61 frames per second is refused; 25 is accepted and read back with numerator 25.
        assertThrows(IllegalArgumentException.class, () -> source.framerate(new Rational(61, 1)));
        // previewControl refuses a String.
        assertThrows(IllegalArgumentException.class, () -> source.previewControl("not a texture"));
        // There is one stream only, so index 1 is out of range.
        assertThrows(IllegalArgumentException.class, () -> source.getMediaType(1));
        source.framerate(new Rational(25, 1));
        assertEquals(25, source.framerate().Num);
    }
}
