/*
 * Exercises MediaType together with the AAC and H.264 parsers. It builds AAC AudioSpecificConfig
 * bytes, reads an ADTS header and round-trips the parameter string. It also produces an Android
 * MediaFormat with csd buffers, approximates frame rates as Rationals and checks the MediaTime
 * clock. aac() is the shared audio fixture; the H.264 fixtures come from
 * H264ConfigurationParserTest.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTypeTest {

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // duplicate() reads the bytes without moving the original buffer's position, so the
        // MediaFormat buffer stays readable.
        buffer.duplicate().get(out);
        return out;
    }

    private static MediaType aac() throws Exception {
        MediaType type = new MediaType();
        type.ContentType = ContentType_t.Audio;
        type.CodecId = Codec_t.AAC;
        type.SampleRate = 44100;
        type.Channels = 2;
        type.Bitrate = 128000;
        // Packs 5 bits of object type, 4 bits of frequency index, 4 bits of channels and 3 zero
        // bits: 00010 0100 0010 000 is 0x12 0x10.
        AacConfigurationParser.GenerateCodecPrivateData(type);
        return type;
    }

    @Test
    public void buildsAacConfigAndReadsAdtsHeader() throws Exception {
        MediaType type = aac();
        // object type 2 (LC), 44100 Hz (index 4), 2 channels
        assertArrayEquals(new byte[] {0x12, 0x10}, type.CodecPrivateData);
        // Even with ProfileLevel set to Long.MAX_VALUE, GetProfileLevel is expected to give 2, the
        // AAC LC object type.
        type.ProfileLevel = Long.MAX_VALUE;
        assertEquals(2, type.GetProfileLevel());

        // ADTS: LC (profile 1), 48000 Hz (index 3), 1 channel
        byte[] adts = {(byte) 0xff, (byte) 0xf1, 0x4c, 0x40, 0, 0x1f, (byte) 0xfc};
        MediaType read = new MediaType();
        AacConfigurationParser.ReadMediaType(new PacketBuffer(adts), read);
        // ADTS stores the object type minus one, so profile 1 is read as object type 2.
        assertEquals(2, read.ProfileLevel);
        assertEquals(48000, read.SampleRate);
        assertEquals(1, read.Channels);
        AacConfigurationParser.GenerateCodecPrivateData(read);
        // Object type 2, index 3 and 1 channel pack as 00010 0011 0001 000, i.e. 0x11 0x88.
        assertArrayEquals(new byte[] {0x11, (byte) 0x88}, read.CodecPrivateData);
    }

    @Test
    public void parameterStringRoundTrips() throws Exception {
        MediaType audio = aac();
        // aac() does not set BitsPerSample; setting it here checks that it survives the string.
        audio.BitsPerSample = 16;
        MediaType audioBack = MediaType.fromParameterString(audio.toParameterString());
        assertEquals(ContentType_t.Audio, audioBack.ContentType);
        assertEquals(Codec_t.AAC, audioBack.CodecId);
        assertEquals(128000, audioBack.Bitrate);
        assertEquals(44100, audioBack.SampleRate);
        assertEquals(2, audioBack.Channels);
        assertEquals(16, audioBack.BitsPerSample);
        assertArrayEquals(audio.CodecPrivateData, audioBack.CodecPrivateData);

        GlobalContext.initialize(0.1f);
        MediaType video = new MediaType();
        video.ContentType = ContentType_t.Video;
        video.CodecId = Codec_t.H264;
        video.Width = 1920;
        video.Height = 1080;
        video.Framerate = new Rational(30000, 1001);
        video.CodecPrivateData = H264ConfigurationParserTest.annexB(
                H264ConfigurationParserTest.sps(), H264ConfigurationParserTest.pps());
        Locale locale = Locale.getDefault();
        // With a German default locale, locale-sensitive formatting would write 29.97 as 29,97;
        // the finally restores the JVM-wide default for later tests.
        Locale.setDefault(Locale.GERMANY);
        String parameters;
        try {
            parameters = video.toParameterString();
        } finally {
            Locale.setDefault(locale);
        }
        // The profile level is written as lowercase hex of profile, flags and level, with & on
        // both sides.
        assertEquals(true, parameters.contains("&profileLevel=f44028&"));
        MediaType videoBack = MediaType.fromParameterString(parameters);
        assertEquals(Codec_t.H264, videoBack.CodecId);
        assertEquals(1920, videoBack.Width);
        assertEquals(1080, videoBack.Height);
        // 30000/1001 comes back within 0.001 of 29.97.
        assertEquals(29.97, videoBack.Framerate.ToDouble(), 0.001);
        // written as avcC
        assertArrayEquals(video.CodecPrivateData, videoBack.CodecPrivateData);
        assertEquals(1, videoBack.CodecPrivateData[0]);
        assertEquals(2, videoBack.GetReorderingQueueDepth());
    }

    @Test
    public void mediaFormatCarriesCsd() throws Exception {
        byte[] sps = H264ConfigurationParserTest.sps();
        byte[] pps = H264ConfigurationParserTest.pps();
        MediaType video = new MediaType();
        video.ContentType = ContentType_t.Video;
        video.CodecId = Codec_t.H264;
        video.Width = 1920;
        video.Height = 1080;
        H264ConfigurationParser.GenerateCodecPrivateData(video, sps, pps);
        // For H.264 the data is split into csd-0 (start code and SPS) and csd-1 (start code and
        // PPS).
        MediaFormat format = video.toMediaFormat();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
        byte[] csd0 = bytes(format.getByteBuffer("csd-0"));
        byte[] csd1 = bytes(format.getByteBuffer("csd-1"));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(csd0, 4));
        assertArrayEquals(sps, Arrays.copyOfRange(csd0, 4, csd0.length));
        assertArrayEquals(pps, Arrays.copyOfRange(csd1, 4, csd1.length));

        MediaFormat audio = aac().toMediaFormat();
        assertEquals(44100, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // For AAC, csd-0 is the two AudioSpecificConfig bytes unchanged.
        assertArrayEquals(new byte[] {0x12, 0x10}, bytes(audio.getByteBuffer("csd-0")));
    }

    @Test
    public void rationalFromFramerate() {
        // 29.999 is expected to round to a whole 30/1, 29.97 to 30000/1001 and 12.5 to 25/2.
        Rational near = new Rational(29.999);
        assertEquals(30, near.Num);
        assertEquals(1, near.Den);
        Rational ntsc = new Rational(29.97);
        assertEquals(30000, ntsc.Num);
        assertEquals(1001, ntsc.Den);
        Rational half = new Rational(12.5);
        assertEquals(25, half.Num);
        assertEquals(2, half.Den);
    }

    @Test
    public void mediaTimeAfterTwentyMinutes() throws Exception {
        // startNanos is private and static, so reflection moves it back by 1200 s (twenty
        // minutes), and the finally puts it back for other tests.
        java.lang.reflect.Field start = MediaTime.class.getDeclaredField("startNanos");
        start.setAccessible(true);
        long saved = (long) start.get(null);
        start.set(null, System.nanoTime() - 1200_000_000_000L);
        try {
            // 1200 s is 12,000,000,000 units of 100 ns; the tolerance of 100,000,000 units is 10
            // s.
            assertEquals(12_000_000_000L, MediaTime.Get(), 100_000_000L);
        } finally {
            start.set(null, saved);
        }
    }
}
