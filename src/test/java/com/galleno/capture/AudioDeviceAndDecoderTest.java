/*
 * Robolectric tests that feed the audio capture device and MediaDecoder from shadowed platform
 * classes and check what comes out. The device test installs a fake AudioRecord whose reads a flag
 * can turn into failures, keeps the first three samples through two listeners, then makes reads
 * fail and expects create to return a new device. The two decoder tests register fake codecs in
 * the shadow codec list before building a MediaDecoder: one reads back the configured input format
 * for the parameter sets, the other pushes four AAC packets, drains with null and checks
 * timestamps and payloads.
 */
package com.galleno.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceAndDecoderTest {

    @Before
    public void setUp() {
        // The application context is stored before initialize runs; tearDown's uninitialize pairs
        // with it so each test starts from fresh global state.
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.2f);
    }

    @After
    public void tearDown() {
        // The fake recording source is static shadow state, so it is cleared here or the next
        // test's AudioRecord would read from it.
        ShadowAudioRecord.clearSource();
        GlobalContext.uninitialize();
    }

    @Test
    public void deviceDeliversRecordedPcmToListeners() throws Exception {
        // Set from the test thread once three samples are in; from then on every read returns -1,
        // the error that ends the capture.
        final AtomicBoolean failing = new AtomicBoolean();
        // Each read fills the requested bytes with i % 100, so the pattern 0 to 99 repeats (byte
        // 150 holds 50), and reports the full size as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                if (failing.get())
                    return -1;
                for (int i = 0; i < sizeInBytes; i++)
                    buffer.put(i, (byte) (i % 100));
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                return sizeInBytes;
            }
        });
        // Filled from the listener calls and polled by the test thread, so size and add go through
        // one lock.
        final List<PacketBuffer> samples = Collections.synchronizedList(new ArrayList<PacketBuffer>());
        final AtomicLong firstPts = new AtomicLong(-1);
        // The second create below gets the same three arguments, so the two results can be
        // compared as instances.
        final AudioCaptureDevice device = AudioCaptureDevice.create(7, 44100, 1);
        // a listener that leaves in its first call does not hide that sample from the next one
        device.addEventListener(new AudioCaptureDevice.EventListener() {
            @Override
            public void onNewSample(PacketBuffer buffer) {
                // Records the timestamp of the first sample this listener sees, compared later
                // with the first sample the second listener kept.
                firstPts.set(buffer.Pts);
                // Removes itself while a sample is being handed out; the second listener must
                // still get that same sample.
                device.removeEventListener(this);
            }
        });
        device.addEventListener(new AudioCaptureDevice.EventListener() {
            @Override
            public void onNewSample(PacketBuffer buffer) {
                // Only the first three samples are kept, each as a clone, so the checks below do
                // not depend on what the device does with its own buffer afterwards.
                if (samples.size() < 3)
                    samples.add(buffer.Clone());
            }
        });
        // Waits at most 5 s for three samples; if they never arrive the loop ends and the size
        // assertion fails rather than the test hanging.
        long end = System.currentTimeMillis() + 5000;
        while (samples.size() < 3 && System.currentTimeMillis() < end)
            Thread.sleep(10);

        // after a read error has ended the capture, the next user gets a new device
        failing.set(true);
        // Waits up to 5 s for the capture to end on the first failing read before asking for a
        // device again.
        device.join(5000);
        AudioCaptureDevice again = AudioCaptureDevice.create(7, 44100, 1);
        assertTrue(again != device);
        again.release();
        device.release();

        assertEquals(3, samples.size());
        PacketBuffer first = samples.get(0);
        // The first sample kept by the second listener must be the one the first listener saw and
        // left on.
        assertEquals(firstPts.get(), first.Pts);
        byte[] data = new byte[first.ActualSize()];
        first.CopyTo(0, data, 0, data.length);
        // Every byte must equal its index mod 100, so the payload is exactly what the fake read
        // produced.
        for (int i = 0; i < data.length; i++)
            assertEquals(i % 100, data[i]);
        // mono 16-bit: the next packet starts one packet's duration later
        long duration = first.ActualSize() / 2 * 1000L / 44100;
        // A delta of 1 absorbs rounding in the millisecond timestamps.
        assertEquals(first.Pts + duration, samples.get(1).Pts, 1);
    }

    @Test
    public void videoDecoderIsGivenTheParameterSets() throws Exception {
        // The fake decoder must be in the shadow codec list before MediaDecoder is built, so a
        // matching AVC decoder can be found.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        // The shadow codec copies each input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MediaType type = new MediaType();
        type.ContentType = ContentType_t.Video;
        type.CodecId = Codec_t.H264;
        type.Width = 640;
        type.Height = 480;
        // Stores the two byte arrays in the media type as codec private data; they are expected
        // back unchanged as the codec's csd-0 and csd-1.
        H264ConfigurationParser.GenerateCodecPrivateData(type, new byte[] {0x67, 0x42, 0, 0x1e}, new byte[] {0x68, 1});

        MediaDecoder decoder = new MediaDecoder(type);
        // The configured codec sits in a private field named codec, read by reflection; renaming
        // that field breaks this test.
        Field codec = MediaDecoder.class.getDeclaredField("codec");
        codec.setAccessible(true);
        MediaFormat configured = ((MediaCodec) codec.get(decoder)).getInputFormat();
        decoder.close();
        ByteBuffer sps = configured.getByteBuffer("csd-0");
        ByteBuffer pps = configured.getByteBuffer("csd-1");
        // The first array must appear as csd-0 and the second as csd-1, not swapped or merged.
        assertEquals(ByteBuffer.wrap(new byte[] {0x67, 0x42, 0, 0x1e}), sps);
        assertEquals(ByteBuffer.wrap(new byte[] {0x68, 1}), pps);
    }

    @Test
    public void decoderDecodesPushedAdtsWithRebasedTimestamps() throws Exception {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        // Only the content type is given; no MediaType with codec details is passed in.
        MediaDecoder decoder = new MediaDecoder(ContentType_t.Audio);
        List<PacketBuffer> frames = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // ADTS header (LC, 48000 Hz, mono), no KeyFrame flag, as pushFrame's copies are
            byte[] adts = {(byte) 0xff, (byte) 0xf1, 0x4c, 0x40, 0, 0x1f, (byte) 0xfc, (byte) i};
            PacketBuffer packet = new PacketBuffer(adts);
            // Timestamps 5000, 5021, 5042 and 5063, one per packet, set as both Dts and Pts.
            packet.Dts = packet.Pts = 5000 + i * 21;
            // decode may return null while the codec has no output ready yet; only real frames are
            // kept.
            PacketBuffer frame = decoder.decode(packet);
            if (frame != null)
                frames.add(frame);
        }
        // Passing null drains what the codec still holds; at most eight calls are made, stopping
        // once four frames are in.
        for (int i = 0; i < 8 && frames.size() < 4; i++) {
            PacketBuffer frame = decoder.decode(null);
            if (frame != null)
                frames.add(frame);
        }
        decoder.close();

        assertEquals(4, frames.size());
        for (int i = 0; i < 4; i++) {
            // Output Dts must equal the input timestamps, e.g. 5042 for the third frame, not times
            // counted from zero.
            assertEquals(5000 + i * 21, frames.get(i).Dts);
            byte[] data = new byte[frames.get(i).ActualSize()];
            frames.get(i).CopyTo(0, data, 0, data.length);
            // Byte 7 of each packet carried its index, so this checks both payload and order.
            assertEquals(i, data[7]);
        }
    }
}
