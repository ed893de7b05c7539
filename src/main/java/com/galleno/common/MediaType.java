/*
 * Holds the parameters of one media stream (content type, codec, bitrate, video frame geometry,
 * audio sample layout and codec private data) as public mutable fields, and converts them to and
 * from other forms. fromParameterString reads an ampersand-separated key=value string, and
 * toParameterString writes one that it can read back. toMediaFormat builds an Android MediaFormat
 * for H.264 video or AAC audio from the private data, and toString gives a short readable summary.
 * GetProfileLevel and GetReorderingQueueDepth derive their values from the private data on first
 * call and cache them in their fields, with Long.MAX_VALUE and negative numbers meaning "not yet
 * known".
 */
package com.galleno.common;

import android.media.MediaFormat;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a media stream class and it's parameters.
 */
public class MediaType {

    /**
     * Content type of the stream (audio/video).
     */
    public ContentType_t ContentType = ContentType_t.Unknown;

    /**
     * Codec identifier.
     */
    public Codec_t CodecId = Codec_t.Unknown;

    /**
     * Average stream bitrate in bits/second.
     */
    public int Bitrate = 0;

    /**
     * For fixed-size frames, specifies frame size. 0 otherwise.
     */
    public int FrameSize = 0;

    /**
     * For fixed duration samples, specifies sample duration. 0 otherwise. Uses MediaType::Timescale.
     */
    public long FrameDuration = 0;

    /**
     * Sample duration units in seconds.
     */
    public Rational Timescale = InternalTimescale;

    /**
     * Frames of this stream are compressed.
     */
    public boolean Compressed = true;

    /**
     * Frames of this stream have a fixed size.
     */
    public boolean FixedSizeSamples = false;

    /**
     * Codec profile and level.
     */
    public long ProfileLevel = Long.MAX_VALUE;

    /**
     * Indicates expected size for uncompressed video frames in this stream. If 0, value should be calculated using media format.
     */
    public int ExpectedFrameSize = 0;

    /**
     * Binary data specific to this bitstream (i.e. SPS/PPS for H.264).
     */
    public byte[] CodecPrivateData = null;

    /**
     * Width of the frames in pixels. Applies for video streams.
     */
    public int Width = 0;

    /**
     * Height of the frames. Applies for video streams.
     */
    public int Height = 0;

    /**
     * Uncompressed pixel format. Set it to None for compressed formats.
     */
    public PixelFormat_t PixelFormat = PixelFormat_t.None;

    /**
     * Framerate in frames per second. Applies to video streams that have constant frame rate.
     */
    public Rational Framerate = new Rational();

    /**
     * Pixel aspect ratio.
     */
    public Rational PixelAspectRatio = new Rational(1);

    /**
     * Negative value means undetermined queue depth. 0 means I, P frames, no reordering. Applies to compressed video only.
     */
    public int ReorderingQueueDepth = -1;

    /**
     * Uncompressed sound sample format.
     */
    public SampleFormat_t SampleFormat = SampleFormat_t.None;

    /**
     * Sound sample rate per second.
     */
    public int SampleRate = 0;

    /**
     * Number of audio channels.
     */
    public int Channels = 0;

    /**
     * Channel layout indicators.
     */
    public long ChannelLayout = 0;

    /**
     * Bits per audio sample; read from and written to the parameter string and compared by equals
     * for audio streams.
     */
    public int BitsPerSample = 0;

    /**
     * Free-form string pairs; the only key used here is "IsAdts", filled from the "isAdts"
     * parameter and written back only for AAC. equals does not compare it.
     */
    public HashMap<String, String> Metadata = new HashMap<String, String>();
    /**
     * Default internal timescale.
     */
    public static final Rational InternalTimescale = new Rational(1, 10 * 1000 * 1000);
    /**
     * Rates that GetWellKnownFramerate snaps to. Adjacent entries differ by more than 0.02, for
     * example 24000/1001 ≈ 23.976 and 24, so at most one entry lies within its 0.01 tolerance.
     */
    public static final Rational[] WellKnownFramerates = new Rational[] {
            new Rational(24000, 1001),
            new Rational(24, 1),
            new Rational(25, 1),
            new Rational(30000, 1001),
            new Rational(30, 1),
            new Rational(48, 1),
            new Rational(50, 1),
            new Rational(60000, 1001),
            new Rational(60, 1),
            new Rational(100, 1),
            new Rational(120000, 1001),
            new Rational(120, 1),
    };
    /**
     * Maps a measured rate to an exact fraction: a listed rate within 0.01, otherwise the nearest
     * whole number when within 0.1 of it and inside the range checked below. Example: 29.97 gives
     * 30000/1001, 15.04 gives 15/1, and 23.5 falls through to the default.
     */
    public static Rational GetWellKnownFramerate(Rational framerate) {
        double value = framerate.ToDouble();
        for (int i = 0; i < WellKnownFramerates.length; ++i) {
            if (Math.abs(value - WellKnownFramerates[i].ToDouble()) <= 0.01)
                return WellKnownFramerates[i];
        }
        // Values at or below 0.9 or at or above 120.1 never become a whole-number rate.
        if ((value > 0.9) && (value < 120.1) && (Math.abs(value - Math.round(value)) < 0.1))
            return new Rational((int)Math.round(value), 1);
        // Returned when nothing matched; callers get a default-constructed Rational, not null.
        return new Rational();
    }
    /**
     * Pairs without exactly one '=' and unknown keys, including privateDataSdp and profileLevel,
     * are skipped. Enum names not matching a constant make valueOf throw, and malformed numbers
     * make the parse calls throw.
     */
    public static MediaType fromParameterString(String parameters) {
        MediaType mediaType = new MediaType();
        String[] params = parameters.split("&");
        for (String param : params) {
            String[] values = param.split("=");
            if (values.length == 2) {
                switch (values[0]) {
                case "contentType":
                    mediaType.ContentType = ContentType_t.valueOf(values[1]);
                    break;
                case "codecId":
                    mediaType.CodecId = Codec_t.valueOf(values[1]);
                    break;
                case "bitrate":
                    mediaType.Bitrate = Integer.parseInt(values[1]);
                    break;
                case "privateData":
                    // Expects two hex digits per byte, as toParameterString writes them; "0142"
                    // gives {0x01, 0x42}, and "ff" parses to 255, which the cast turns into byte
                    // -1.
                    mediaType.CodecPrivateData = new byte[values[1].length() / 2];
                    for (int i = 0; i < values[1].length(); i += 2) {
                        String value = values[1].substring(i, i + 2);
                        mediaType.CodecPrivateData[i / 2] = (byte)Integer.parseInt(value, 16);
                    }
                    break;
                case "width":
                    mediaType.Width = Integer.parseInt(values[1]);
                    break;
                case "height":
                    mediaType.Height = Integer.parseInt(values[1]);
                    break;
                case "framerate":
                    // toParameterString writes the rate with two decimals, so 30000/1001 arrives
                    // as 29.97 and is built from that double.
                    mediaType.Framerate = new Rational(Double.parseDouble(values[1]));
                    break;
                case "sampleRate":
                    mediaType.SampleRate = Integer.parseInt(values[1]);
                    break;
                case "channels":
                    mediaType.Channels = Integer.parseInt(values[1]);
                    break;
                case "bitsPerSample":
                    mediaType.BitsPerSample = Integer.parseInt(values[1]);
                    break;
                case "sampleFormat":
                    mediaType.SampleFormat = SampleFormat_t.valueOf(values[1]);
                    break;
                case "isAdts":
                    // Stored under the capitalized key that toParameterString looks up.
                    mediaType.Metadata.put("IsAdts", values[1]);
                    break;
                }
            }
        }
        return mediaType;
    }

    /**
     * Returns stream profile and level. 0 if unknown.
     */
    public long GetProfileLevel() {
        // Any value other than the sentinel, including a cached 0 or one set by SetProfileLevel,
        // is returned without reparsing.
        if (ProfileLevel != Long.MAX_VALUE)
            return ProfileLevel;

        // Set before parsing so a failed parse, missing private data or an unhandled codec caches
        // 0 and is not retried.
        ProfileLevel = 0;
        if (CodecPrivateData != null) {
            switch (CodecId) {
            case H264:
                H264ConfigurationParser h264Config = new H264ConfigurationParser();
                // A negative result from Parse leaves the 0 in place.
                if (h264Config.Parse(CodecPrivateData, 0) >= 0)
                    ProfileLevel = h264Config.GetProfileLevel();
                break;
            case AAC:
            case AAC_LATM:
                // The top five bits of the first AudioSpecificConfig byte are the audio object
                // type. For example, 0x12 gives 2 (LC). Needs at least one byte of private data.
                ProfileLevel = (CodecPrivateData[0] & 0xf8) >>> 3;
                break;
            }
        }
        return ProfileLevel;
    }

    /**
     * Returns number of unordered frames. Negative if unknown, 0 if no reordering is required.
     */
    public int GetReorderingQueueDepth() {
        // Negative means not yet derived; SetReorderingQueueDepth can preset a value that is then
        // returned directly.
        if (ReorderingQueueDepth >= 0)
            return ReorderingQueueDepth;

        // Only H.264 with parseable private data can yield a nonzero depth; every other case
        // caches 0.
        ReorderingQueueDepth = 0;
        if (CodecPrivateData != null) {
            switch (CodecId) {
            case H264:
                H264ConfigurationParser h264Config = new H264ConfigurationParser();
                if (h264Config.Parse(CodecPrivateData, 0) >= 0)
                    ReorderingQueueDepth = h264Config.GetReorderingQueueDepth();
                break;
            }
        }
        return ReorderingQueueDepth;
    }

    /**
     * Sets stream profile and level for this media type.
     */
    public void SetProfileLevel(long profileLevel) {
        ProfileLevel = profileLevel;
    }

    /**
     * Sets number of unordered frames for compressed video formats. 0 if no reordering.
     */
    public void SetReorderingQueueDepth(int reorderingQueueDepth) {
        ReorderingQueueDepth = reorderingQueueDepth;
    }

    /**
     * Private data is copied into a new array and the Rationals are cloned, so changing the copy's
     * bytes or rates leaves this object untouched. Cached profile and reordering values are copied
     * too.
     */
    public MediaType clone() {
        MediaType mediaType = new MediaType();
        mediaType.ContentType = ContentType;
        mediaType.CodecId = CodecId;
        mediaType.Bitrate = Bitrate;
        mediaType.FrameSize = FrameSize;
        mediaType.FrameDuration = FrameDuration;
        mediaType.Timescale = Timescale.clone();
        mediaType.Compressed = Compressed;
        mediaType.FixedSizeSamples = FixedSizeSamples;
        mediaType.ProfileLevel = ProfileLevel;
        mediaType.ExpectedFrameSize = ExpectedFrameSize;
        if (CodecPrivateData != null) {
            mediaType.CodecPrivateData = new byte[CodecPrivateData.length];
            System.arraycopy(CodecPrivateData, 0, mediaType.CodecPrivateData, 0, CodecPrivateData.length);
        }
        mediaType.Width = Width;
        mediaType.Height = Height;
        mediaType.PixelFormat = PixelFormat;
        mediaType.Framerate = Framerate.clone();
        mediaType.PixelAspectRatio = PixelAspectRatio.clone();
        mediaType.ReorderingQueueDepth = ReorderingQueueDepth;
        mediaType.SampleFormat = SampleFormat;
        mediaType.SampleRate = SampleRate;
        mediaType.Channels = Channels;
        mediaType.ChannelLayout = ChannelLayout;
        mediaType.BitsPerSample = BitsPerSample;
        // Entries go into the copy's own map; the strings themselves are shared.
        for (Map.Entry<String, String> item : Metadata.entrySet())
            mediaType.Metadata.put(item.getKey(), item.getValue());
        return mediaType;
    }

    /**
     * An overload taking MediaType, not an override of equals(Object). Compares the common fields,
     * then only video or only audio fields by content type; FrameSize, FrameDuration, Compressed,
     * ProfileLevel and Metadata are not compared.
     */
    public boolean equals(MediaType mediaType) {
        if (ContentType != mediaType.ContentType)
            return false;
        if (!CodecId.equals(mediaType.CodecId))
            return false;
        if (Bitrate != mediaType.Bitrate)
            return false;
        if (!Timescale.equals(mediaType.Timescale))
            return false;
        // Returns false when exactly one side has private data.
        if ((CodecPrivateData != null) && (mediaType.CodecPrivateData == null) ||
            (CodecPrivateData == null) && (mediaType.CodecPrivateData != null))
            return false;
        if (CodecPrivateData != null) {
            if (!Arrays.equals(CodecPrivateData, mediaType.CodecPrivateData))
                return false;
        }
        if (ContentType == ContentType_t.Video) {
            if (Width != mediaType.Width)
                return false;
            if (Height != mediaType.Height)
                return false;
            if (PixelFormat != mediaType.PixelFormat)
                return false;
            if (!Framerate.equals(mediaType.Framerate))
                return false;
            if (!PixelAspectRatio.equals(mediaType.PixelAspectRatio))
                return false;
        } else if (ContentType == ContentType_t.Audio) {
            if (SampleFormat != mediaType.SampleFormat)
                return false;
            if (SampleRate != mediaType.SampleRate)
                return false;
            if (Channels != mediaType.Channels)
                return false;
            if (ChannelLayout != mediaType.ChannelLayout)
                return false;
            if (BitsPerSample != mediaType.BitsPerSample)
                return false;
        }
        return true;
    }

    /**
     * Returns null for content types or codecs other than H.264 video and AAC audio, and for H.264
     * when SPS and PPS are not both found. Private data must be present for both codecs, with at
     * least one byte for H.264.
     */
    public MediaFormat toMediaFormat() {
        switch (ContentType) {
        case Video:
        {
            switch (CodecId) {
            case H264:
                ByteBuffer bSPS = null, bPPS = null;
                ArrayList<byte[]> spsPps = null;
                // A first byte of 1 is the configuration version of an AVC decoder configuration
                // record; otherwise the bytes are searched as a start-code stream in a pooled
                // buffer.
                if (CodecPrivateData[0] == 1)
                    spsPps = H264ConfigurationParser.FindSpsPpsInInitString(CodecPrivateData);
                else {
                    PacketBuffer buf = GlobalContext.lockBuffer(CodecPrivateData.length);
                    buf.Append(CodecPrivateData);
                    spsPps = H264ConfigurationParser.FindSpsPps(buf.Buffer(), 0);
                    // Released only after FindSpsPps has read from buf.Buffer().
                    buf.Release();
                }
                if ((spsPps != null) && (spsPps.size() == 2) &&
                        (spsPps.get(0) != null) && (spsPps.get(1) != null)) {
                    byte[] sps = spsPps.get(0);
                    byte[] pps = spsPps.get(1);
                    // Each parameter set gets a four-byte 00 00 00 01 start code, so a 20-byte SPS
                    // yields a 24-byte buffer. Position is reset to 0 so the whole buffer is read
                    // from its start.
                    bSPS = ByteBuffer.allocate(4 + sps.length);
                    bSPS.put((byte)0x00); bSPS.put((byte)0x00); bSPS.put((byte)0x00); bSPS.put((byte)0x01);
                    bSPS.put(sps);
                    ((Buffer) bSPS).position(0);
                    bPPS = ByteBuffer.allocate(4 + pps.length);
                    bPPS.put((byte)0x00); bPPS.put((byte)0x00); bPPS.put((byte)0x00); bPPS.put((byte)0x01);
                    bPPS.put(pps);
                    ((Buffer) bPPS).position(0);
                    // Android expects the SPS as csd-0 and the PPS as csd-1 for AVC.
                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC, Width, Height);
                    if (bSPS != null)
                        mediaFormat.setByteBuffer("csd-0", bSPS);
                    if (bPPS != null)
                        mediaFormat.setByteBuffer("csd-1", bPPS);
                    return mediaFormat;
                }
                return null;
            }
            return null;
        }

        case Audio:
        {
            ByteBuffer bConfig = null;
            switch (CodecId) {
            case AAC:
                // The AudioSpecificConfig bytes go unchanged into csd-0. AAC_LATM is not handled
                // and returns null.
                bConfig = ByteBuffer.allocate(CodecPrivateData.length);
                bConfig.put(CodecPrivateData);
                ((Buffer) bConfig).position(0);

                MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,SampleRate, Channels);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, Bitrate);
                if (bConfig != null)
                    mediaFormat.setByteBuffer("csd-0", bConfig);
                return mediaFormat;
            }
            return null;
        }

        default:
            return null;
        }
    }

    /**
     * Writes contentType, codecId and bitrate first, then private data, then video or audio
     * fields, then isAdts for AAC. Each byte prints as two lowercase hex digits, so byte -1 gives
     * "ff", matching what fromParameterString decodes.
     */
    public String toParameterString() {
        StringBuilder sb = new StringBuilder();
        sb.append("contentType=");
        sb.append(ContentType.toString());
        sb.append("&codecId=");
        sb.append(CodecId.toString());
        sb.append("&bitrate=");
        sb.append(Bitrate);
        if (CodecPrivateData != null) {
            sb.append("&privateData=");
            if (CodecId == Codec_t.H264)
                H264ConfigurationParser.ConvertCodecPrivateDataToAvc(this);
            for (int i = 0; i < CodecPrivateData.length; ++i)
                sb.append(String.format("%02x", CodecPrivateData[i]));
            if (CodecId == Codec_t.H264) {
                ArrayList<byte[]> spsPps = null;
                if (CodecPrivateData[0] == 1)
                    spsPps = H264ConfigurationParser.FindSpsPpsInInitString(CodecPrivateData);
                else {
                    PacketBuffer buf = GlobalContext.lockBuffer(CodecPrivateData.length);
                    buf.Append(CodecPrivateData);
                    spsPps = H264ConfigurationParser.FindSpsPps(buf.Buffer(), 0);
                    buf.Release();
                }
                if ((spsPps != null) && (spsPps.size() == 2) &&
                        (spsPps.get(0) != null) && (spsPps.get(1) != null)) {
                    byte[] sps = spsPps.get(0);
                    byte[] pps = spsPps.get(1);
                    // SPS and PPS are base64-encoded with NO_WRAP so no line breaks enter the
                    // string, joined by a comma. The profile level prints as at least six hex
                    // digits, so 0x42c01e gives "42c01e".
                    sb.append("&privateDataSdp=");
                    sb.append(Base64.encodeToString(sps, Base64.NO_WRAP));
                    sb.append(",");
                    sb.append(Base64.encodeToString(pps, Base64.NO_WRAP));
                    sb.append("&profileLevel=");
                    sb.append(String.format("%06x", GetProfileLevel()));
                }
            }
        }
        switch (ContentType) {
        case Video:
            sb.append("&width=");
            sb.append(Width);
            sb.append("&height=");
            sb.append(Height);
            sb.append("&framerate=");
            // Locale.US keeps '.' as the decimal separator, which Double.parseDouble in
            // fromParameterString requires.
            sb.append(String.format(Locale.US, "%.2f", Framerate.ToDouble()));
            break;
        case Audio:
            sb.append("&sampleRate=");
            sb.append(SampleRate);
            sb.append("&channels=");
            sb.append(Channels);
            sb.append("&bitsPerSample=");
            sb.append(BitsPerSample);
            break;
        }
        // Only AAC writes isAdts; AAC_LATM and other codecs omit it even when the key is present.
        switch (CodecId) {
        case AAC:
            if (Metadata.containsKey("IsAdts")) {
                sb.append("&isAdts=");
                sb.append(Metadata.get("IsAdts"));
            }
        }
        return sb.toString();
    }

    /**
     * Bitrate is divided as an integer, so 128500 prints as 128 kbps.
     */
    public String toString() {
        switch (ContentType) {
        case Video:
            return String.format("%s %s %d kbps %dx%d %5.2f fps",
                    ContentType.toString(),
                    CodecId.toString(),
                    Bitrate / 1000,
                    Width,
                    Height,
                    Framerate.ToDouble());
        case Audio:
            return String.format("%s %s %d kbps %d Hz %d ch",
                    ContentType.toString(),
                    CodecId.toString(),
                    Bitrate / 1000,
                    SampleRate,
                    Channels);
        }
        // Content types other than video and audio print just the type name.
        return String.format("%s",
                ContentType);
    }
}
