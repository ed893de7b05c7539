/*
 * Robolectric tests for VideoCaptureSource and VideoCaptureDevice. setUp registers a front-facing
 * shadow camera at index 0 and clears the licence key, and addH264Encoder puts a fake AVC encoder
 * into the shadow codec list, which the H.264 checks need. Camera and manual-frame starts go
 * through assertStopsAtLicenceCheck; the settings test shows that accepting H264 and starting
 * depend on that encoder being listed, and the device test drives a preview frame through the
 * shadow camera to a listener.
 */
package com.galleno.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.galleno.common.Codec_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.Rational;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

    @Before
    public void setUp() {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.2f);
        License.setKey(null);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is front-facing; the device test checks getFacing against this.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        // Removes the encoders a test registered so the next test starts with none listed.
        ShadowMediaCodecList.reset();
        GlobalContext.uninitialize();
    }

    /**
     * The codec is marked as an encoder on both the info and its capabilities, for 1280 by 720 AVC
     * with YUV420Flexible input.
     */
    static void addH264Encoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }


    /**
     * Shared by the start tests: after the main looper has run, an empty event list and a null
     * media type show nothing got past the licence check.
     */
    private static void assertStopsAtLicenceCheck(VideoCaptureSource source) throws Exception {
        AudioSourcesTest.Events events = new AudioSourcesTest.Events();
        source.addMediaEventListener(events);
        source.start();
        Thread.sleep(300);
        assertEquals(MediaState.Opened, source.state());
        source.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.reported.isEmpty());
        assertEquals(null, source.getMediaType(0));
    }

    @Test
    public void cameraCaptureStopsAtLicenceCheck() throws Exception {
        addH264Encoder();
        VideoCaptureSource source = new VideoCaptureSource();
        // Accepted only because addH264Encoder ran first.
        source.codec(Codec_t.H264);
        source.isCameraEnabled(true);
        assertStopsAtLicenceCheck(source);
    }

    @Test
    public void pushedFramesStopAtLicenceCheck() throws Exception {
        VideoCaptureSource source = new VideoCaptureSource();
        source.isManualVideoEnabled(true);
        assertStopsAtLicenceCheck(source);
    }

    @Test
    public void sourceRefusesBadSettingsBeforeTheGate() {
        VideoCaptureSource source = new VideoCaptureSource();
        assertThrows(IllegalArgumentException.class, () -> source.codec(Codec_t.AAC));
        // no H.264 encoder known yet
        assertThrows(IllegalArgumentException.class, () -> source.codec(Codec_t.H264));
        // the platform caches the codec list: reset it before adding one
        ShadowMediaCodecList.reset();
        addH264Encoder();
        source.codec(Codec_t.H264);
        assertEquals(Codec_t.H264, source.codec());

        assertThrows(IllegalArgumentException.class, () -> source.framerate(new Rational(61, 1)));
        // Rates above 60 or below 1 frame per second are refused; 30000/1001, about 29.97, is read
        // back with numerator 30.
        assertThrows(IllegalArgumentException.class, () -> source.framerate(new Rational(1, 2)));
        source.framerate(new Rational(30000, 1001));
        assertEquals(30, source.framerate().Num);

        // Camera and manual video exclude each other: enabling one while the other is on throws.
        source.isCameraEnabled(true);
        assertThrows(IllegalArgumentException.class, () -> source.isManualVideoEnabled(true));
        source.isCameraEnabled(false);
        source.isManualVideoEnabled(true);
        assertThrows(IllegalArgumentException.class, () -> source.isCameraEnabled(true));

        // Only stream 0 exists.
        assertThrows(IllegalArgumentException.class, () -> source.getMediaType(1));

        // with the encoder gone, start() refuses and leaves the source stopped
        ShadowMediaCodecList.reset();
        assertThrows(Exception.class, source::start);
        // After the failed start the source still takes settings.
        source.framerate(new Rational(25, 1));
        assertEquals(25, source.framerate().Num);
    }

    @Test
    public void cameraDeviceHandsPreviewFramesToListeners() {
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
        // Opens shadow camera 0 at 640 by 480 in NV21; the test expects preview already running
        // when create returns.
        VideoCaptureDevice device = VideoCaptureDevice.create(0, 640, 480, 30, ImageFormat.NV21, null, 90);
        device.addEventListener(new VideoCaptureDevice.EventListener() {
            @Override
            public void onCameraUpdated(int width, int height, int targetFramerate) { }

            @Override
            public void onNewImage(byte[] data, int offset, int length) {
                // Copies just offset to offset + length, so the kept frame matches exactly what
                // was handed over.
                frames.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
            }
        });
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, device.getFacing());
        assertEquals(640, device.getWidth());
        assertTrue(shadowOf(device.getCamera()).isPreviewing());

        // 640 * 480 * 3 / 2 = 460800 bytes, the NV21 size: a full-size Y plane plus half as many
        // bytes of interleaved chroma.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // A non-zero marker, so the array comparison fails if the frame arrives zeroed or shifted.
        frame[7] = 42;
        shadowOf(device.getCamera()).invokePreviewCallback(frame);
        // Checked right after the callback, so delivery is expected on the calling thread.
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));

        // Kept before release so the shadow can still be asked whether the camera was released.
        Camera camera = device.getCamera();
        device.release();
        assertTrue(shadowOf(camera).isReleased());
    }
}
