/*
 * Builds H.264 parameter sets bit by bit with a small Exp-Golomb writer and checks that
 * H264ConfigurationParser reads their dimensions, profile, frame rate and reordering depth. It
 * also checks that the parser converts between Annex-B data with start codes and avcC records in
 * both directions. A further test has ConvertToAnnexBBitstream swap 4-byte length prefixes for
 * start codes while decrypting slice payloads. sps(), pps() and annexB() are also used by
 * MediaTypeTest, so changing their fields changes what is expected there.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264ConfigurationParserTest {

    /** Writes RBSP bits, then adds the NAL header and emulation-prevention bytes. */
    static class Bits {
        /**
         * Bits are kept as '0' and '1' characters so nal() can pad them and cut them into bytes at
         * the end.
         */
        final StringBuilder bits = new StringBuilder();

        /**
         * Appends the low count bits of value, most significant first; u(1, 32) therefore writes
         * 31 zeros and then a one.
         */
        Bits u(long value, int count) {
            for (int i = count - 1; i >= 0; i--)
                bits.append((value >>> i) & 1);
            return this;
        }

        Bits ue(int value) {
            // Unsigned Exp-Golomb: for value 3, value+1 is 100 in binary (len 3), so two leading
            // zeros and then 100 give 00100; value 0 gives the single bit 1.
            int len = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(0, len - 1).u(value + 1, len);
        }

        Bits se(int value) {
            // Maps signed values to code numbers, positive k to 2k-1 and zero or negative k to
            // -2k, so se(2) is ue(3) and se(-8) is ue(16).
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        byte[] nal(int header) {
            // Adds the RBSP stop bit and zero-pads to a byte boundary before the bits are cut into
            // bytes.
            u(1, 1);
            while (bits.length() % 8 != 0)
                bits.append('0');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int zeros = 0;
            for (int i = 0; i < bits.length(); i += 8) {
                int b = Integer.parseInt(bits.substring(i, i + 8), 2);
                // After two zero bytes, any byte from 0 to 3 would imitate a start code, so 0x03
                // goes before it and the zero run starts over.
                if (zeros == 2 && b <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    /** High 4:4:4 (constraint_set1) 1920x1080, cropped from 1088, 30 fps, 2 reordered frames. */
    static byte[] sps() {
        Bits b = new Bits();
        // profile_idc 244, constraint flags 0x40, level_idc 40 (0x28) and seq_parameter_set_id 0;
        // these three bytes are what GetProfileLevel is expected to return as 0xf44028.
        b.u(244, 8).u(0x40, 8).u(40, 8).ue(0);
        // chroma_format_idc 3 (4:4:4), which also makes the scaling-list loop below cover 12
        // lists; bit depths and the bypass flag are zero.
        b.ue(3).u(0, 1).ue(0).ue(0).u(0, 1);
        // scaling matrices: the first 4x4 list ends at once with delta -8 (back to the default)
        b.u(1, 1).u(1, 1).se(-8);
        for (int i = 1; i < 12; i++)
            b.u(0, 1);
        b.ue(0);
        // pic_order_cnt_type 1, with signed offsets
        b.ue(1).u(0, 1).se(2).se(-3).ue(1).se(-37);
        // 120 macroblocks wide (119+1) times 16 is 1920 pixels; 68 map units high times 16 is
        // 1088, since frame_mbs_only_flag is 1.
        b.ue(4).u(0, 1).ue(119).ue(67).u(1, 1).u(1, 1);
        // Frame cropping with a bottom offset of 8 rows (crop unit 1 for 4:4:4 frames) brings 1088
        // down to 1080.
        b.u(1, 1).ue(0).ue(0).ue(0).ue(8);
        // VUI: timing 1/60 gives 30 fps; bitstream restriction with 2 reordered frames
        b.u(1, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 1);
        // By the standard's formula the frame rate is time_scale / (2 * num_units_in_tick) = 60 /
        // 2 = 30. The 31 zero bits before the 1 span at least three whole zero bytes, which forces
        // an emulation-prevention byte.
        b.u(1, 1).u(1, 32).u(60, 32).u(1, 1);
        b.u(0, 1).u(0, 1).u(0, 1);
        // The second-to-last value, max_num_reorder_frames 2, is what GetReorderingQueueDepth
        // should report; max_dec_frame_buffering is 4.
        b.u(1, 1).u(1, 1).ue(0).ue(0).ue(16).ue(16).ue(2).ue(4);
        // Header 0x67 has nal_ref_idc 3 and NAL type 7, SPS.
        return b.nal(0x67);
    }

    static byte[] pps() {
        // PPS fields in syntax order under header 0x68 (NAL type 8); the tests compare it only as
        // bytes, never field by field.
        return new Bits().ue(0).ue(0).u(1, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2)
                .se(-2).se(0).se(-5).u(1, 1).u(0, 1).u(0, 1).nal(0x68);
    }

    static byte[] annexB(byte[] sps, byte[] pps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four-byte start codes, the form the converters are expected to reproduce byte for byte.
        out.write(new byte[] {0, 0, 0, 1}, 0, 4);
        out.write(sps, 0, sps.length);
        out.write(new byte[] {0, 0, 0, 1}, 0, 4);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    private static void assertStream(H264ConfigurationParser parser) {
        assertEquals(1920, parser.GetWidth());
        assertEquals(1080, parser.GetHeight());
        assertEquals(0xf44028, parser.GetProfileLevel());
        assertEquals(30, parser.GetFrameRate().Num);
        assertEquals(1, parser.GetFrameRate().Den);
        assertEquals(2, parser.GetReorderingQueueDepth());
    }

    @Test
    public void parsesSpsAnnexBAndAvcC() {
        byte[] sps = sps();
        byte[] pps = pps();
        assertTrue("the SPS needs an emulation-prevention byte",
                Arrays.toString(sps).contains("0, 0, 3"));

        byte[] annexB = annexB(sps, pps);
        H264ConfigurationParser parser = new H264ConfigurationParser();
        // Parse is expected to return 1 both for the Annex-B stream and for the avcC record built
        // from it.
        assertEquals(1, parser.Parse(annexB, 0));
        assertStream(parser);

        MediaType type = new MediaType();
        type.CodecId = Codec_t.H264;
        type.ContentType = ContentType_t.Video;
        // Builds an avcC record from the Annex-B data; its first byte is configurationVersion 1,
        // and the type's reordering depth is expected to come out as 2 afterwards.
        H264ConfigurationParser.GenerateCodecPrivateData(type, annexB);
        byte[] avcc = type.CodecPrivateData;
        assertEquals(1, avcc[0]);
        parser = new H264ConfigurationParser();
        assertEquals(1, parser.Parse(avcc, 0));
        assertStream(parser);
        assertEquals(2, type.GetReorderingQueueDepth());

        // avcC back to Annex-B, both ways
        MediaType back = new MediaType();
        // Converting back must reproduce the original bytes exactly, 4-byte start codes included;
        // the in-place conversion on the type is checked the same way.
        H264ConfigurationParser.GenerateAnnexBCodecPrivateData(back, avcc);
        assertArrayEquals(annexB, back.CodecPrivateData);
        H264ConfigurationParser.ConvertCodecPrivateDataToAnnexB(type);
        assertArrayEquals(annexB, type.CodecPrivateData);
    }

    @Test
    public void readsLongParameterSetsFromAvcC() {
        // A 200-byte SPS has a length above 127, so the low byte of its avcC length has its high
        // bit set; only the header byte is non-zero.
        byte[] sps = new byte[200];
        sps[0] = 0x67;
        byte[] pps = new byte[] {0x68, 1, 2, 3};
        MediaType type = new MediaType();
        H264ConfigurationParser.GenerateCodecPrivateData(type, sps, pps);

        ArrayList<byte[]> found = H264ConfigurationParser.FindSpsPpsInInitString(type.CodecPrivateData);
        assertArrayEquals(sps, found.get(0));
        assertArrayEquals(pps, found.get(1));

        H264ConfigurationParser.ConvertCodecPrivateDataToAnnexB(type);
        assertArrayEquals(annexB(sps, pps), type.CodecPrivateData);
    }

    @Test
    public void annexBWithOneParameterSetMissing() {
        // A PPS alone still gives an avcC record, with no SPS in it
        MediaType type = new MediaType();
        // A lone PPS behind the three-byte start code 00 00 01; the record then has no SPS, which
        // FindSpsPpsInInitString reports as null in the first slot.
        H264ConfigurationParser.GenerateCodecPrivateData(type, concat((byte) 0, concat((byte) 0, concat((byte) 1, pps()))));
        ArrayList<byte[]> found = H264ConfigurationParser.FindSpsPpsInInitString(type.CodecPrivateData);
        assertEquals(null, found.get(0));
        assertArrayEquals(pps(), found.get(1));

        // An SPS alone is parsed
        H264ConfigurationParser parser = new H264ConfigurationParser();
        // A lone SPS behind a three-byte start code is still parsed for its dimensions.
        parser.Parse(concat((byte) 0, concat((byte) 0, concat((byte) 1, sps()))), 0);
        assertEquals(1920, parser.GetWidth());
    }

    @Test
    public void convertsEncryptedSlicesToAnnexB() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        // An SEI NAL (type 6) is not a slice, so it stays clear in the sample and is expected
        // unchanged in the output.
        byte[] sei = {0x06, 0x05, 0x01, 0x2a, (byte) 0x80};
        byte[] idrPayload = new byte[40];
        byte[] slicePayload = new byte[20];
        for (int i = 0; i < idrPayload.length; i++)
            idrPayload[i] = (byte) (i + 1);
        Arrays.fill(slicePayload, (byte) 0x55);

        // The first byte of a slice stays clear; the rest is encrypted on its own
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each NAL gets a 4-byte big-endian length prefix, matching the length size 4 passed to
        // the converter. The expected output swaps each prefix for a start code and holds the
        // clear payloads of 40 and 20 bytes, although the ciphertexts are 48 and 32 bytes.
        byte[][] nalus = {sei, concat((byte) 0x65, encrypt(key, idrPayload)), concat((byte) 0x41, encrypt(key, slicePayload))};
        byte[][] clear = {sei, concat((byte) 0x65, idrPayload), concat((byte) 0x41, slicePayload)};
        for (int i = 0; i < nalus.length; i++) {
            int len = nalus[i].length;
            sample.write(new byte[] {(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
            sample.write(nalus[i]);
            expected.write(new byte[] {0, 0, 0, 1});
            expected.write(clear[i]);
        }

        // 256 bytes is room enough for the converted output; ActualSize then tells how much was
        // written.
        PacketBuffer output = new PacketBuffer(new byte[256]);
        H264ConfigurationParser.ConvertToAnnexBBitstream(new PacketBuffer(sample.toByteArray()), output, 4,
                new Encrypter(EncryptionType.Hls, key));
        byte[] converted = new byte[output.ActualSize()];
        output.Buffer().get(converted);
        assertArrayEquals(expected.toByteArray(), converted);
    }

    /**
     * AES-CBC with a zero IV and PKCS5 padding, with a fresh cipher for each call, so each payload
     * is encrypted on its own.
     */
    private static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(plain);
    }

    private static byte[] concat(byte first, byte[] rest) {
        byte[] result = new byte[rest.length + 1];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }
}
