/*
 * Wraps an Android MediaCodec to decode H.264 video or AAC/MP3 audio packets one at a time,
 * without blocking. createDecoder builds the codec from a MediaType. That MediaType is either
 * passed to the constructor or, when only the content type is known, built in decode from the
 * first packets: SPS/PPS for video, an ADTS header for audio. Each decode call feeds at most one
 * packet and returns at most one output frame, converting timestamps to and from a base DTS.
 * Several watchdogs call releaseDecoder on stalls, clock drift or missing output, and the next
 * decode call rebuilds the codec with a fresh timestamp base.
 */
package com.galleno.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.galleno.common.AacConfigurationParser;
import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaDecoder {

    private ContentType_t contentType = ContentType_t.Unknown;
    private MediaType mediaType = null;

    /**
     * Starts as YV12 and is updated only on API 21+ from the decoder's reported output color
     * format; a color format not listed in the mapping leaves the previous value.
     */
    private int actualPixelFormat = VideoCaptureSource.PixelFormatYV12;

    private MediaCodec codec = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private MediaCodec.BufferInfo bufferInfo = null;

    /**
     * Counts decode calls that found no free input buffer or got INFO_TRY_AGAIN_LATER on output.
     * It resets when an input buffer is obtained or a non-empty frame comes out, and drives the
     * hang watchdog in decode.
     */
    private int inputStallCount = 0;
    /**
     * Set when the codec starts, so the hang watchdog gives a fresh codec at least 5000 ms before
     * restarting it.
     */
    private long decoderStartTimeMs = System.currentTimeMillis();
    /**
     * DTS of the first accepted packet after a (re)start. Input timestamps are made relative to it
     * and output timestamps are shifted back by it.
     */
    private long baseDts = Long.MIN_VALUE;
    /**
     * Wall-clock time when baseDts was taken, used to compare elapsed real time with elapsed
     * stream time.
     */
    private long baseWallTimeMs = Long.MIN_VALUE;
    /**
     * Packets are dropped until a key frame arrives; this is set only for video.
     */
    private boolean waitingForKeyFrame = false;
    /**
     * Relative DTS of the first packet actually queued; with lastOutputTimeMs it detects a codec
     * that accepts input but never outputs.
     */
    private long firstFrameDts = Long.MIN_VALUE;
    private long lastDecodedDts = Long.MIN_VALUE;
    /**
     * Stays Long.MIN_VALUE until the first non-empty output frame, which disarms the no-output
     * watchdog at the end of decode.
     */
    private long lastOutputTimeMs = Long.MIN_VALUE;

    /**
     * Releases any existing codec first, which also resets all sync fields, then builds,
     * configures and starts a new one from mediaType. On any exception it logs and releases again,
     * so codec is left null and decode retries creation on its next call.
     */
    private void createDecoder() {
        releaseDecoder();

        try
        {
            String codecName = "unknown (SDK v20 or earlier)";
            
            switch (mediaType.ContentType)
            {
                case Video:
                    switch (mediaType.CodecId)
                    {
                        case H264:
                            // Element 0 is used as the SPS and element 1 as the PPS; they become
                            // csd-0 and csd-1 below.
                            ArrayList<byte[]> sps_pps =
                                    H264ConfigurationParser.FindSpsPpsInInitString(mediaType.CodecPrivateData);

                            ByteBuffer sps = ByteBuffer.wrap(sps_pps.get(0));
                            ByteBuffer pps = ByteBuffer.wrap(sps_pps.get(1));

                            MediaFormat format = new MediaFormat();
                            format.setInteger("width", mediaType.Width);
                            format.setInteger("height", mediaType.Height);
                            format.setString("mime", "video/avc");
                            format.setInteger("color-format",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

                            // On API 21+ the concrete decoder name is looked up for the format;
                            // older versions pick by MIME type and keep the placeholder name for
                            // logging.
                            if (Build.VERSION.SDK_INT >= 21)
                            {
                                codecName = new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format);
                                codec = MediaCodec.createByCodecName(codecName);
                            }
                            else
                            {
                                codec = MediaCodec.createDecoderByType("video/avc");
                            }
                            // The codec-specific data is added only after the lookup above, so
                            // findDecoderForFormat sees the format without csd buffers.
                            format.setByteBuffer("csd-0", sps);
                            format.setByteBuffer("csd-1", pps);

                            codec.configure(format, null, null, 0);
                            if (GlobalContext.BuildVersion >= 21)
                            {
                                MediaFormat outFormat = codec.getOutputFormat();

                                // The output format is read right after configure, before start,
                                // to choose the pixel format that callers get from
                                // getActualPixelFormat.
                                int colorFormat = outFormat.getInteger("color-format");

                                // map the decoder's output color format to a pixel format
                                switch (colorFormat)
                                {
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                        actualPixelFormat = VideoCaptureSource.PixelFormatYV12;
                                        break;
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                        actualPixelFormat = 1314271538;
                                        break;
                                }

                                FileLog.Logd("MediaDecoder",
                                        "Video decoder has been created, codec: %s, actual pixel format %d (%d)",
                                        codecName, colorFormat, actualPixelFormat);
                            }
                            else
                                FileLog.Logd("MediaDecoder",
                                        "Video decoder has been created, codec: %s", codecName);

                            codec.start();

                            bufferInfo = new MediaCodec.BufferInfo();

                            // On API 20 and below, the codec's buffer arrays are cached here and
                            // indexed directly in decode; newer versions fetch each buffer by
                            // index instead.
                            if (Build.VERSION.SDK_INT <= 20)
                            {
                                inputBuffers = codec.getInputBuffers();
                                outputBuffers = codec.getOutputBuffers();
                            }

                            decoderStartTimeMs = System.currentTimeMillis();

                            FileLog.Logd("MediaDecoder",
                                    "Video decoder has been started");
                            break;

                        default:
                            FileLog.Logd("MediaDecoder",
                                    "Unsupported video codec %s", mediaType.CodecId);
                            return;
                    }
                    break;

                case Audio:
                    String mime = null;
                    MediaFormat audioFormat;

                    switch (mediaType.CodecId)
                    {
                        // Both AAC variants are decoded with the same AAC MIME type.
                        case AAC:
                        case AAC_LATM:
                            mime = MediaFormat.MIMETYPE_AUDIO_AAC;
                            break;
                        case MP3:
                            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
                            break;
                        default:
                            FileLog.Logd("MediaDecoder",
                                    "Unsupported audio codec %s", mediaType.CodecId);
                            return;
                    }

                    audioFormat = new MediaFormat();
                    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mediaType.Channels);
                    audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mediaType.SampleRate);
                    audioFormat.setString(MediaFormat.KEY_MIME, mime);

                    // Only the presence of the key matters, not its value; decode sets it when it
                    // detects an ADTS header itself.
                    if (mediaType.Metadata.containsKey("IsAdts"))
                    {
                        audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                        FileLog.Logd("MediaDecoder",
                                "Source samples contain ADTS header");
                    }

                    // Without private data, no csd-0 is set and the decoder must get its
                    // configuration from the stream, for example from ADTS headers.
                    if (mediaType.CodecPrivateData != null)
                        audioFormat.setByteBuffer("csd-0",
                                ByteBuffer.wrap(mediaType.CodecPrivateData));

                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        codecName = new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(audioFormat);
                        codec = MediaCodec.createByCodecName(codecName);
                    }
                    else
                    {
                        codec = MediaCodec.createDecoderByType(mime);
                    }
                    codec.configure(audioFormat, null, null, 0);

                    FileLog.Logd("MediaDecoder",
                            "Audio decoder has been created, codec: %s", codecName);

                    codec.start();

                    bufferInfo = new MediaCodec.BufferInfo();

                    if (Build.VERSION.SDK_INT <= 20)
                    {
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    }

                    decoderStartTimeMs = System.currentTimeMillis();

                    FileLog.Logd("MediaDecoder",
                            "Audio decoder has been started");
                    break;
            }
        }
        catch (Exception ex)
        {
            FileLog.Logd("MediaDecoder",
                    "Decoder creation exception: %s", ex.toString());

            releaseDecoder();
        }
    }
    
    /**
     * Resets every sync and watchdog field as well as the codec. The next packet after a release
     * becomes the new timestamp base. Only video waits for a key frame again. Exceptions from
     * stop() are ignored so that release() still runs.
     */
    private void releaseDecoder() {

        inputStallCount = 0;
        // Long.MIN_VALUE marks each of these fields as unset; decode tests for it before using
        // them.
        decoderStartTimeMs = Long.MIN_VALUE;
        baseDts = Long.MIN_VALUE;
        baseWallTimeMs = Long.MIN_VALUE;
        waitingForKeyFrame = contentType == ContentType_t.Video;
        firstFrameDts = Long.MIN_VALUE;
        lastDecodedDts = Long.MIN_VALUE;
        lastOutputTimeMs = Long.MIN_VALUE;

        if (codec != null)
        {
            try
            {
                codec.stop();
            }
            catch (Exception e)
            {
            }

            codec.release();
            codec = null;
            inputBuffers = null;
            outputBuffers = null;
            bufferInfo = null;
        }
    }
    
    /**
     * With a known media type the codec is created immediately; if creation fails, decode retries
     * on each call.
     */
    public MediaDecoder(MediaType mediaType) {
        contentType = mediaType.ContentType;
        waitingForKeyFrame = contentType == ContentType_t.Video;
        this.mediaType = mediaType;

        createDecoder();
    }
    
    /**
     * No codec is created here; decode infers the MediaType from the first suitable packet and
     * only then creates the codec.
     */
    public MediaDecoder(ContentType_t contentType) {
        this.contentType = contentType;
        waitingForKeyFrame = contentType == ContentType_t.Video;
    }

    public void close() {
        releaseDecoder();
    }
    
    /**
     * Returns one decoded frame or null and never blocks, because both dequeue calls use a zero
     * timeout. Passing null only tries to pull output from an existing codec. A null result can
     * also mean that a watchdog just released the codec, which is rebuilt on a later call.
     */
    public PacketBuffer decode(PacketBuffer buffer) {

        long sysTicksMs = System.currentTimeMillis();

        // try to initialize decoder once we have buffer
        if (this.mediaType == null)
        {
            if (buffer == null)
                return null;
            
            switch (contentType)
            {
                case Video:
                    // Scans the packet from offset 0. If the SPS or PPS is missing, mediaType
                    // stays null and inference is tried again with the next packet.
                    ArrayList<byte[]> sps_pps = H264ConfigurationParser.FindSpsPps(buffer.Buffer(), 0);

                    if (sps_pps == null || sps_pps.get(0) == null || sps_pps.get(1) == null)
                        break;

                    this.mediaType = new MediaType();
                    this.mediaType.ContentType = ContentType_t.Video;
                    this.mediaType.CodecId = Codec_t.H264;
                    H264ConfigurationParser.GenerateCodecPrivateData(this.mediaType,
                            sps_pps.get(0), sps_pps.get(1));

                    // obtain video parameters
                    H264ConfigurationParser h264cfg = new H264ConfigurationParser();
                    h264cfg.Parse(sps_pps.get(0), 0);

                    this.mediaType.Width = h264cfg.GetWidth();
                    this.mediaType.Height = h264cfg.GetHeight();
                    this.mediaType.Bitrate = h264cfg.GetBitrate();

                    break;

                case Audio:
                    // Checks the 12-bit ADTS sync word: a first byte of 0xFF and a high nibble of
                    // 0xF in the second byte. Other audio packets leave mediaType null.
                    if ((buffer.Buffer().get(0) & 0xff) == 255 && (buffer.Buffer().get(1) & 0xf0) == 240)
                    {
                        try
                        {
                            this.mediaType = new MediaType();

                            this.mediaType.ContentType = ContentType_t.Audio;
                            this.mediaType.CodecId = Codec_t.AAC;

                            AacConfigurationParser.ReadMediaType(buffer, this.mediaType);
                            AacConfigurationParser.GenerateCodecPrivateData(this.mediaType);

                            this.mediaType.Metadata.put("IsAdts","1");
                        }
                        catch(Exception ex)
                        {
                            // A header that cannot be parsed discards the partly filled MediaType,
                            // so the next packet is tried from scratch.
                            this.mediaType = null;
                        }
                    }
                    break;
            }
        }

        if (this.codec == null)
        {
            createDecoder();

            if (this.codec == null)
                return null;
        }

        // Example: after 1000 consecutive stalls, and only once 5000 ms have passed since the
        // codec started, the codec is released and rebuilt on the next call.
        if (this.inputStallCount >= 1000 && sysTicksMs - this.decoderStartTimeMs >= 5000)
        {
            FileLog.Logd("MediaDecoder",
                    "Decoder has been hanged, restarting it...");

            releaseDecoder();

            return null;
        }

        if (buffer != null)
        {
            if (this.baseDts == Long.MIN_VALUE)
            {
                this.baseDts = buffer.Dts;

                // A negative first DTS is not accepted as a base; the packet is dropped and the
                // next one is tried.
                if (this.baseDts < 0L)
                {
                    this.baseDts = Long.MIN_VALUE;
                    return null;
                }

                this.baseWallTimeMs = sysTicksMs;

                FileLog.Logd("MediaDecoder",
                        "Set base timestamp %d, track %d", this.baseDts, buffer.StreamIndex);
            }

            long wallTime = sysTicksMs - this.baseWallTimeMs;
            long bufferTime = buffer.Dts - this.baseDts;

            // Example: 10000 ms of wall time against 75000 ms of stream time gives a gap of 65000,
            // above 60000, so the codec and base are reset. A negative duration, meaning time went
            // backwards, also resets.
            if (wallTime < 0 || bufferTime < 0 || Math.abs(wallTime - bufferTime) > 60000)
            {
                FileLog.Logd("MediaDecoder",
                        "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d",
                        wallTime, bufferTime, wallTime - bufferTime);

                releaseDecoder();

                return null;
            }

            if (waitingForKeyFrame)
            {
                // Non-key video frames are dropped without touching the codec until the first key
                // frame after a (re)start.
                if (!buffer.KeyFrame)
                    return null;

                this.waitingForKeyFrame = false;
            }

            // Both values are relative to baseDts. dts tracks decode order, and pts is what the
            // codec receives as presentation time.
            long dts = buffer.Dts - this.baseDts;
            long pts = buffer.Pts - this.baseDts;

            int bufferIndex = -1;

            try
            {
                // A zero timeout returns at once; a negative index means no input buffer is free
                // right now.
                bufferIndex = codec.dequeueInputBuffer(0);
            }
            catch (Exception ex)
            {
                FileLog.Logd("MediaDecoder",
                        "Failed to deque input buffer: %s", ex.toString());

                releaseDecoder();

                return null;
            }

            if (bufferIndex >= 0)
            {
                ByteBuffer inBuffer;

                this.inputStallCount = 0;

                if (Build.VERSION.SDK_INT <= 20)
                {
                    inBuffer = inputBuffers[bufferIndex];
                }
                else
                {
                    inBuffer = codec.getInputBuffer(bufferIndex);
                }

                // Rewinds the packet so the copy below starts at its first byte.
                buffer.Position(0);

                if (buffer.ActualSize() > inBuffer.capacity())
                {
                    FileLog.Logd("MediaDecoder",
                            "Decoding buffer is too small %d for input packet %d",
                            inBuffer.capacity(), buffer.ActualSize());

                    // The packet size is clamped to the input buffer capacity, so the size passed
                    // to queueInputBuffer never exceeds it.
                    buffer.ActualSize(inBuffer.capacity());
                }

                inBuffer.put(buffer.Buffer());
                inBuffer.position(0);

                // Recorded before queueing, so a queue failure still counts this sample as the
                // last one decoded for the watchdogs.
                lastDecodedDts = dts;

                if (firstFrameDts == Long.MIN_VALUE)
                {
                    firstFrameDts = dts;

                    FileLog.Logd("MediaDecoder",
                            "Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            buffer.StreamIndex,
                            dts, buffer.Dts, pts, buffer.Pts,
                            buffer.ActualSize(),
                            buffer.KeyFrame ? 1 : 0,
                            buffer.Id(), bufferIndex,
                            wallTime, wallTime - dts);
                }

                // queueInputBuffer(index, offset, size, timeUs, flags)
                // timeUs - Presentation timestamp in microseconds.

                try
                {
                    // pts is in milliseconds relative to baseDts; multiplying by 1000 gives the
                    // microseconds the codec expects. For example, Pts 5040 with baseDts 5000 is
                    // queued as 40000 µs.
                    codec.queueInputBuffer(bufferIndex, 0, buffer.ActualSize(),
                            pts * 1000L, 0);
                }
                catch (Exception ex)
                {
                    // A failed queue is only logged; the codec is kept and the output is still
                    // polled below.
                    FileLog.Logd("MediaDecoder",
                            "Decoding failed track %d, sample %d: %s",
                            buffer.StreamIndex, lastDecodedDts, ex.toString());
                }

                // Logs periodically whenever real elapsed time leads the stream's decode time by
                // more than a second.
                if (wallTime - lastDecodedDts > 1000L)
                {
                    FileLog.Logd("MediaDecoder",
                            "Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            buffer.StreamIndex,
                            dts, buffer.Dts, pts, buffer.Pts,
                            buffer.ActualSize(),
                            buffer.KeyFrame ? 1 : 0,
                            buffer.Id(), bufferIndex,
                            wallTime, wallTime - dts);
                }
            }
            else
            {
                // bufferIndex < 0
                this.inputStallCount++;

                // If input stalls and the new DTS is more than 60000 ms away from the last queued
                // one, the stream has jumped, so the codec is rebuilt.
                if (this.lastDecodedDts != Long.MIN_VALUE && Math.abs(dts - this.lastDecodedDts) > 30 * 2000)
                {
                    FileLog.Logd("MediaDecoder",
                            "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d",
                            this.lastDecodedDts, dts);

                    releaseDecoder();

                    return null;
                }
            }
        }

        int outputIndex = -1;
        PacketBuffer frame = null;

        try
        {
            // On exception outputIndex stays -1, which equals INFO_TRY_AGAIN_LATER, so a failure
            // counts as a stall.
            outputIndex = codec.dequeueOutputBuffer(this.bufferInfo, 0);
        }
        catch (Exception ex)
        {
        }

        // INFO_* values are negative and report state changes; any other value is a valid output
        // buffer index.
        switch (outputIndex)
        {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                FileLog.Logd("MediaDecoder",
                        "Decoder INFO_OUTPUT_BUFFERS_CHANGED");

                // Only the pre-21 cached array needs refreshing, since newer versions fetch each
                // output buffer by index.
                if (Build.VERSION.SDK_INT <= 20)
                    outputBuffers = codec.getOutputBuffers();
                break;

            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                FileLog.Logd("MediaDecoder",
                        "Decoder INFO_OUTPUT_FORMAT_CHANGED: %s", codec.getOutputFormat());
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                this.inputStallCount++;
                break;

            default:
                // outputIndex >= 0
                if (this.bufferInfo.size > 0)
                {
                    this.inputStallCount = 0;

                    ByteBuffer outputBuffer;

                    if (GlobalContext.BuildVersion < 21)
                        outputBuffer = outputBuffers[outputIndex];
                    else
                        outputBuffer = codec.getOutputBuffer(outputIndex);

                    // The frame is sized to the valid output bytes reported in bufferInfo.
                    frame = GlobalContext.lockBuffer(this.bufferInfo.size);

                    // When the buffer's limit differs from the reported size, only the first size
                    // bytes are copied.
                    if (outputBuffer.limit() != this.bufferInfo.size)
                        frame.Append(outputBuffer, 0, this.bufferInfo.size);
                    else
                        frame.Append(outputBuffer);

                    outputBuffer.clear();

                    // presentationTimeUs - Presentation timestamp in microseconds.
                    frame.Dts = frame.Pts = this.bufferInfo.presentationTimeUs / 1000L + this.baseDts;
                    frame.CleanPoint = true;
                    frame.KeyFrame = true;

                    lastOutputTimeMs = System.currentTimeMillis();
                }
                else
                {
                    FileLog.Logd("MediaDecoder",
                            "Decoder output buffer size is 0");
                }
                // Runs for empty and non-empty buffers alike, after the bytes are copied, so the
                // codec gets the buffer back in every case.
                codec.releaseOutputBuffer(outputIndex, true);
                break;
        }

        // Example: the first packet was queued at relative DTS 0 and input has reached 1000
        // without any frame coming out, so the codec is released to be rebuilt.
        if (lastOutputTimeMs == Long.MIN_VALUE &&
            lastDecodedDts - firstFrameDts >= 1000L)
        {
            FileLog.Logd("MediaDecoder",
                    "Re-creating decoders (no output), first decoded timestamp %d last %d",
                    firstFrameDts, lastDecodedDts);

            releaseDecoder();
        }

        return frame;
    }

    public int getActualPixelFormat() {
        return actualPixelFormat;
    }
}
