/*
 * Reads H.264 decoder configuration and converts NAL unit framing between two layouts: avcC-style
 * records (a header followed by length-prefixed SPS and PPS units) and Annex B data (units
 * separated by 00 00 01 or 00 00 00 01 start codes). The static helpers do this both for codec
 * private data on a MediaType and for whole sample buffers in PacketBuffers. An instance is used
 * by calling Parse first. Parse resets the SPS, PPS and bit-rate state, strips emulation
 * prevention bytes, and decodes SPS and PPS units with a shared ByteBitPosition cursor that the
 * Exp-Golomb and fixed-width readers advance field by field. The Get methods then derive width,
 * height, frame rate, aspect ratio, bitrate and profile values from the stored SPS.
 */
package com.galleno.common;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Instance state is rebuilt by each Parse call and read by the Get methods. sps and pps are
 * created only in resetState, so Parse must run before any Get method. The static conversion
 * helpers use no instance state.
 */
public class H264ConfigurationParser {
    /**
     * NAL HRD bit rates in bits per second, one per CPB entry, in the order ParseSps read them;
     * vclBitRates is the same for the VCL HRD. resetState clears both, so within one Parse call
     * they gather entries from every SPS parsed.
     */
    private ArrayList<Integer> nalBitRates;
    private PPS264struct pps;
    /**
     * The configuration bytes last given to Parse; the avcC and length-prefixed branches index
     * into it.
     */
    private byte[] rawData;
    /**
     * The unescaped copy of the unit being decoded, made by RemoveForbiddenSequenceEmulation;
     * ParseSps and ParsePps read bits from it.
     */
    private byte[] rbspData;
    private SPS264struct sps;
    private ArrayList<Integer> vclBitRates;

    /**
     * Hypothetical reference decoder fields as read by ParseSps, one instance for the NAL
     * parameters and one for the VCL parameters. Per-CPB arrays are filled at indices 0 to
     * Cpb_cnt_minus1.
     */
    public class HrdParameters {
        public int Bit_rate_scale;
        public int[] Bit_rate_value_minus1;
        public int Cbr_flag[];
        public int Cpb_cnt_minus1;
        public int Cpb_removal_delay_length_minus1;
        public int Cpb_size_scale;
        public int[] Cpb_size_value_minus1;
        public int Dpb_output_delay_length_minus1;
        public int Initial_cpb_removal_delay_length_minus1;
        public int Time_offset_length;

        public HrdParameters() {
            // Fixed at 32 entries; ParseSps rejects a Cpb_cnt_minus1 of 32 or more before filling
            // them, so indices stay in range.
            this.Bit_rate_value_minus1 = new int[32];
            this.Cpb_size_value_minus1 = new int[32];
            this.Cbr_flag = new int[32];
        }
    }

    /**
     * Holds PPS fields as read by ParsePps. The slice-group arrays stay null unless the matching
     * Slice_group_map_type allocated them.
     */
    public class PPS264struct {
        public int[] Bottom_right;
        public int Chroma_qp_index_offset;
        public int Constrained_intra_pred_flag;
        public int Deblocking_filter_control_present_flag;
        public int Entropy_coding_mode_flag;
        public int Num_ref_idx_I0_active_minus1;
        public int Num_ref_idx_I1_active_minus1;
        public int Num_slice_groups_minus1;
        public int Pic_init_qp_minus26;
        public int Pic_init_qs_minus26;
        public int Pic_order_present_flag;
        public int Pic_parameter_set_id;
        public int Pic_size_in_map_units_minus1;
        public int Redundant_pic_cnt_present_flag;
        public int[] Run_length_minus1;
        public int Seq_parameter_set_id;
        public int Slice_group_change_direction_flag;
        public int Slice_group_change_rate_minus1;
        public int[] Slice_group_id;
        public int Slice_group_map_type;
        public int[] Top_left;
        public int Weighted_bipred_idc;
        public int Weighted_pred_flag;

        public PPS264struct() {
        }
    }

    /**
     * Holds SPS fields as read by ParseSps, including the optional VUI and HRD parts. Fields whose
     * presence flag is zero keep their default of zero, except Chroma_format_idc, which ParseSps
     * sets to 1 when the profile does not carry it.
     */
    public class SPS264struct {
        public int Aspect_ratio_idc;
        public int Aspect_ratio_info_present_flag;
        public int Bit_depth_chroma_minus8;
        public int Bit_depth_luma_minus8;
        public int Bitstream_restriction_flag;
        public int Chroma_format_idc;
        public int Chroma_loc_info_present_flag;
        public int Chroma_sample_loc_type_bottom_field;
        public int Chroma_sample_loc_type_top_field;
        public int Colour_description_present_flag;
        public int Colour_primaries;
        public int Constraint_set0_flag;
        public int Constraint_set1_flag;
        public int Constraint_set2_flag;
        public int Delta_pic_order_always_zero_flag;
        public int Direct_8x8_inference_flag;
        public int Fixed_frame_rate_flag;
        public int Frame_crop_bottom_offset;
        public int Frame_crop_left_offset;
        public int Frame_crop_right_offset;
        public int Frame_crop_top_offset;
        public int Frame_cropping_flag;
        public int Frame_mbs_only_flag;
        public int Gaps_in_frame_num_value_allowed_flag;
        public int Level_idc;
        public int Log2_max_mv_length_horizontal;
        public int Log2_max_mv_length_vertical;
        public int Log2_max_pic_order_cnt_lab_minus4;
        public int Log_max_frame_num_minus4;
        public int Low_delay_hrd_flag;
        public int Matrix_coefficients;
        public int Max_bits_per_mb_denom;
        public int Max_bytes_per_pic_denom;
        public int Max_dec_frame_buffering;
        public int Max_num_reorder_frames;
        public int Mb_adaptive_frame_field_flag;
        public int Motion_vectors_over_pic_boundaries_flag;
        public int Nal_hrd_parameters_present_flag;
        public HrdParameters Nal_hrd_parameters;
        public int Num_ref_frame_in_pic_order_cnt_cycle;
        public int Num_ref_frames;
        public long Num_units_in_tick;
        public int Offset_for_non_ref_pic;
        public int[] Offset_for_ref_frame;
        public int Offset_for_top_to_bottom_field;
        public int Overscan_appropriate_flag;
        public int Overscan_info_present_flag;
        public int Pic_height_in_mbs_minus1;
        public int Pic_order_cnt_type;
        public int Pic_struct_present_flag;
        public int Pic_width_in_mbs_minus1;
        public int Profile_idc;
        public int Qpprime_y_zero_transform_bypass_flag;
        public int Reserved_zero_5bit;
        public int Sar_height;
        public int Sar_width;
        public int Separate_colour_plane_flag;
        public int Seq_parameter_set_id;
        public int Seq_scaling_matrix_present_flag;
        public long Time_scale;
        public int Timing_info_present_flag;
        public int Transfer_characteristics;
        public int Vcl_hrd_parameters_present_flag;
        public HrdParameters Vcl_hrd_parameters;
        public int Video_format;
        public int Video_full_range_flag;
        public int Video_signal_type_present_flag;
        public int Vui_parameters_present_flag;
        /**
         * Scaling-list state for up to six 4x4 and six 8x8 lists. ParseSps sets a present flag for
         * each list it reads, and fills entries only for lists marked present.
         */
        public boolean[] ScalingList4x4PresentFlag = new boolean[6];
        /**
         * Array.newInstance with dimensions {6, 16} builds the same rectangular array as new
         * int[6][16]; the 8x8 lists below use {6, 64}.
         */
        public int[][] ScalingList4x4 = ((int[][]) Array.newInstance(Integer.TYPE, new int[]{6, 16}));
        public boolean[] UseDefaultScalingMatrix4x4Flag = new boolean[6];
        public boolean[] ScalingList8x8PresentFlag = new boolean[6];
        public int[][] ScalingList8x8 = ((int[][]) Array.newInstance(Integer.TYPE, new int[]{6, 64}));
        public boolean[] UseDefaultScalingMatrix8x8Flag = new boolean[6];

        public SPS264struct() {
            // Both HRD objects exist even when the SPS has no HRD, so ParseSps and GetBitrate can
            // write and read them without null checks.
            this.Nal_hrd_parameters = new HrdParameters();
            this.Vcl_hrd_parameters = new HrdParameters();
        }
    }

    /**
     * A read cursor into an RBSP byte array: bytePosition is the byte index and bitPosition counts
     * 0 to 7 from the most significant bit. haveError is sticky; once it is set, every reader here
     * returns 0 (consumeStopBit returns false) without moving the cursor.
     */
    public static class ByteBitPosition {
        public boolean haveError;
        public int bitPosition;
        public int bytePosition;

        public ByteBitPosition(int startByte, int startBit) {
            this.haveError = false;
            this.bytePosition = startByte;
            this.bitPosition = startBit;
        }
    }

    /**
     * Rewrites avcC-style codec private data as Annex B. Data that is null, empty, or whose first
     * byte is 0 (already in start-code form) is left alone. Every SPS entry is walked to reach the
     * PPS count, but only the first SPS and first PPS are kept. If either is missing,
     * GenerateAnnexBCodecPrivateData leaves CodecPrivateData null.
     */
    public static void ConvertCodecPrivateDataToAnnexB(MediaType type) {
        if (type.CodecPrivateData != null) {
            if (type.CodecPrivateData.length >= 1) {
                if (type.CodecPrivateData[0] != 0) {
                    int pos = 6;
                    byte[] sps = null;
                    byte[] pps = null;
                    // Byte 5 carries the SPS count in its low five bits. Entries start at byte 6,
                    // each as a two-byte big-endian length followed by the unit.
                    int numSps = type.CodecPrivateData[5] & 31;
                    for (int i = 0; i < numSps; i++) {
                        // Example: length bytes 0x00 0x19 give 0 * 256 + 25 = 25 bytes.
                        int spsLen = ((type.CodecPrivateData[pos] & 255) * 256) + (type.CodecPrivateData[pos + 1] & 255);
                        pos += 2;
                        if (sps == null) {
                            sps = new byte[spsLen];
                            System.arraycopy(type.CodecPrivateData, pos, sps, 0, spsLen);
                        }
                        pos += spsLen;
                    }
                    // After the last SPS comes a one-byte PPS count, followed by PPS entries in
                    // the same length-prefixed form.
                    int numPps = type.CodecPrivateData[pos];
                    pos++;
                    for (int i = 0; i < numPps; i++) {
                        int ppsLen = ((type.CodecPrivateData[pos] & 255) * 256) + (type.CodecPrivateData[pos + 1] & 255);
                        pos += 2;
                        if (pps == null) {
                            pps = new byte[ppsLen];
                            System.arraycopy(type.CodecPrivateData, pos, pps, 0, ppsLen);
                        }
                        pos += ppsLen;
                    }
                    GenerateAnnexBCodecPrivateData(type, sps, pps);
                }
            }
        }
    }

    /**
     * Rewrites Annex B codec private data as an avcC-style record. Data already starting with byte
     * 1, the record's version value, is left alone, and anything else is treated as start-code
     * data. CodecPrivateData becomes null when neither an SPS nor a PPS is found.
     */
    public static void ConvertCodecPrivateDataToAvc(MediaType type) {
        if (type.CodecPrivateData != null) {
            if (type.CodecPrivateData.length >= 1) {
                if (type.CodecPrivateData[0] != 1) {
                    GenerateCodecPrivateData(type, type.CodecPrivateData);
                }
            }
        }
    }

    /**
     * Reads one unsigned Exp-Golomb code at the cursor and advances the cursor past it.
     * leadingZeros counts the zero bits before the first 1, and the value is 2^leadingZeros - 1
     * plus the leadingZeros bits after that 1. Example: byte 0x28 (00101000) at bit 0 has two
     * zeros, base 3 and suffix 01 = 1, so the result is 4 and the cursor ends at bit 5 of the same
     * byte.
     */
    public static int ConvertExpGolomb2Int(byte[] data, ByteBitPosition bitPos) {
        int conv = 0;
        if (bitPos.haveError || bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
            return 0;
        }
        int nextBytePos = bitPos.bytePosition;
        int nextBitPos = bitPos.bitPosition;
        // mask selects the current bit. When it shifts out of a byte, the scan moves to the most
        // significant bit of the next byte.
        int mask = 128 >>> nextBitPos;
        int leadingZeros = 0;
        // count leading zero bits
        while ((data[nextBytePos] & mask) == 0) {
            leadingZeros++;
            mask >>>= 1;
            nextBitPos++;
            if (mask == 0) {
                nextBytePos++;
                nextBitPos = 0;
                mask = 128;
            }
        }
        // Base value for the prefix length: 0 zeros gives 0, so a lone 1 bit decodes to 0, while 3
        // zeros give 7.
        conv = (int) (Math.pow(2.0, leadingZeros) - 1.0);
        // infoBitPos is the bit index, within byte nextBytePos, of the first suffix bit. It can be
        // 8 when the terminating 1 was the last bit of that byte.
        int infoBitPos = nextBitPos + 1;
        if (leadingZeros != 0) {
            long uval = 0;
            int shift = 24;
            int remaining = data.length - nextBytePos;
            // Loads up to four bytes from nextBytePos as a big-endian 32-bit window, and near the
            // end the missing low bytes stay zero. The suffix is read from this window, so
            // infoBitPos + leadingZeros must not exceed 32.
            if (remaining > 4) {
                uval = (((((long) data[nextBytePos]) & 255) << 24) + ((((long) data[nextBytePos + 1]) & 255) << 16)) + ((((long) data[nextBytePos + 2]) & 255) << 8) + (((long) data[nextBytePos + 3]) & 255);
            } else {
                for (int i = 0; i < remaining && shift >= 0; i++) {
                    uval += (((long) data[nextBytePos + i]) & 255) << shift;
                    shift -= 8;
                }
            }
            // The mask drops the bits before infoBitPos, and the shift leaves exactly leadingZeros
            // bits. Example: infoBitPos 3 with two zeros keeps bits 3 and 4 by shifting right 32 -
            // 2 - 3 = 27.
            uval = ((0xFFFFFFFFL >>> infoBitPos) & uval) >>> (32 - leadingZeros - infoBitPos);
            conv += (int) uval;
        }
        // The code spans leadingZeros + 1 + leadingZeros bits. endBitPos counts from the start of
        // nextBytePos, and its byte and bit parts become the new cursor.
        int endBitPos = infoBitPos + leadingZeros;
        bitPos.bytePosition = nextBytePos + (endBitPos / 8);
        bitPos.bitPosition = endBitPos % 8;
        // A code ending exactly at the array end also sets haveError, so any later read returns 0.
        if (bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
        }
        return conv;
    }

    /**
     * Converts without decryption, so every unit is copied unchanged.
     */
    public static void ConvertToAnnexBBitstream(PacketBuffer source, PacketBuffer output, int sourceNaluLengthSize) {
        ConvertToAnnexBBitstream(source, output, sourceNaluLengthSize, null);
    }

    /**
     * Rewrites length-prefixed NAL units from source into output, putting the writer's Write(1)
     * ahead of each unit. With a decrypter, units whose type (low five bits of the first byte) is
     * 1 to 5 keep their first byte and have the rest passed through decrypter.decrypt. Other units
     * are copied as they are. Reading stops when source's position reaches its actual size.
     */
    public static void ConvertToAnnexBBitstream(PacketBuffer source, PacketBuffer output, int sourceNaluLengthSize, Encrypter decrypter) {
        // Widens output's actual size to Size() while writing. The end of the method narrows it to
        // the bytes written and rewinds to 0, so callers read from the start.
        output.ActualSize(output.Size());
        EndianBinaryReader reader = new EndianBinaryReader(source);
        EndianBinaryWriter writer = new EndianBinaryWriter(output);
        try {
            while (true) {
                if (source.Position() < source.ActualSize()) {
                    int len = reader.ReadInt32(sourceNaluLengthSize);
                    writer.Write(1);
                    // An absolute get reads the unit's first byte without moving the source
                    // position.
                    byte firstByte = source.Buffer().get(source.Position());
                    if (decrypter == null || (firstByte & 31) < 1 || (firstByte & 31) > 5) {
                        output.Insert(source.Buffer(), source.Position(), len);
                        reader.Seek(len, Origin.FILE_CURRENT);
                    } else {
                        // The payload after the clear first byte is decrypted, which moves the
                        // source to the next NAL unit
                        writer.Write(firstByte);
                        source.Position(source.Position() + 1);
                        // ActualSize is narrowed to the end of this unit so decrypt stops there,
                        // then restored for the remaining units. Example: a unit of length 100
                        // starting at p leaves a 99-byte payload from p + 1 ending at p + 100.
                        int oldActualSize = source.ActualSize();
                        source.ActualSize(source.Position() + len - 1);
                        decrypter.decrypt(source, output, true);
                        source.ActualSize(oldActualSize);
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the conversion; output keeps the units written so far.
            FileLog.Loge("H264ConfigurationParser", "Unexpected annex B converter exception", e);
        }
        output.ActualSize(output.Position());
        output.Position(0);
    }

    /**
     * Rewrites the Annex B range [offset, offset + length) of sourceBuffer as units, each preceded
     * by writer.Write of its length, writing into outputPacket from outputOffset. Bytes before the
     * first start code, if any, form a unit of their own. On return the actual size is the write
     * end and the position is 0.
     */
    public static void ConvertToAvcBitstream(ByteBuffer sourceBuffer, int offset, int length, PacketBuffer outputPacket, int outputOffset) {
        outputPacket.ActualSize(outputPacket.Size());
        outputPacket.Position(outputOffset);
        EndianBinaryWriter writer = new EndianBinaryWriter(outputPacket);
        int end = offset + length;
        int position = offset;
        int prefixLength = 0;
        // position is the index of the current start code (or offset at the start), and
        // prefixLength is its size. Each unit therefore spans from position + prefixLength up to
        // the next start code or the end of the range.
        while (position >= offset && position < end) {
            // The search begins after the current prefix so the start code at position itself is
            // not found again.
            int[] startCode = FindNextStartCode(sourceBuffer, position + prefixLength, (end - position) - prefixLength);
            // With no further start code, the current unit runs to end, and setting position to
            // end stops the loop.
            if (startCode[0] < 0) {
                startCode[0] = end;
            }
            // When the range begins with a start code, that code is found at position itself, so
            // there is nothing to emit and the loop only records its prefix length. Example: 00 00
            // 00 01 67 at offset yields {offset, 4}.
            if (startCode[0] > position) {
                int naluLength = (startCode[0] - position) - prefixLength;
                // A failing write or insert is ignored, and the scan moves on to the next unit.
                try {
                    writer.Write(naluLength);
                    outputPacket.Insert(sourceBuffer, position + prefixLength, naluLength);
                } catch (Exception e) {
                }
            }
            position = startCode[0];
            prefixLength = startCode[1];
        }
        outputPacket.ActualSize(outputPacket.Position());
        outputPacket.Position(0);
    }

    /**
     * Returns {index, prefixLength} of the first start code at or after searchPos, with
     * prefixLength 4 for 00 00 00 01 and 3 for 00 00 01. Returns {-1, 0} when none is found. Reads
     * use absolute gets, so the buffer's position does not change.
     */
    public static int[] FindNextStartCode(ByteBuffer buffer, int searchPos, int searchLength) {
        int startCodeIndex = searchPos;
        int foundLength = 0;
        while (true) {
            int prefixLength = 0;
            // A candidate is tested only while at least five bytes remain from it to the end of
            // the range, so every index read below lies inside the range. A start code beginning
            // in the final four bytes is not reported.
            if (startCodeIndex + 4 >= searchPos + searchLength) {
                return new int[]{-1, 0};
            }
            // The four-byte form is tested first; otherwise 00 00 00 01 would be reported as a
            // three-byte code one byte later.
            if (buffer.get(startCodeIndex) == 0 && buffer.get(startCodeIndex + 1) == 0 && buffer.get(startCodeIndex + 2) == 0 && buffer.get(startCodeIndex + 3) == 1) {
                foundLength = startCodeIndex;
                prefixLength = 4;
            } else if (buffer.get(startCodeIndex) != 0 || buffer.get(startCodeIndex + 1) != 0 || buffer.get(startCodeIndex + 2) != 1) {
                startCodeIndex++;
            } else {
                foundLength = startCodeIndex;
                prefixLength = 3;
            }
            if (prefixLength > 0) {
                return new int[]{foundLength, prefixLength};
            }
        }
    }

    /**
     * Same search over a byte array, with the same return values and five-byte window rule.
     */
    public static int[] FindNextStartCode(byte[] data, int searchPos, int searchLength) {
        int startCodeIndex = searchPos;
        int foundLength = 0;
        while (true) {
            int prefixLength = 0;
            if (startCodeIndex + 4 >= searchPos + searchLength) {
                return new int[]{-1, 0};
            }
            if (data[startCodeIndex] == 0 && data[startCodeIndex + 1] == 0 && data[startCodeIndex + 2] == 0 && data[startCodeIndex + 3] == 1) {
                foundLength = startCodeIndex;
                prefixLength = 4;
            } else if (data[startCodeIndex] != 0 || data[startCodeIndex + 1] != 0 || data[startCodeIndex + 2] != 1) {
                startCodeIndex++;
            } else {
                foundLength = startCodeIndex;
                prefixLength = 3;
            }
            if (prefixLength > 0) {
                return new int[]{foundLength, prefixLength};
            }
        }
    }

    /**
     * Walks Annex B data in searchBuffer from pos to its limit and returns a two-entry list: the
     * first SPS (type 7) at index 0 and the first PPS (type 8) at index 1, each without its start
     * code. An entry is null where none is found. After a copy, the buffer's position is left just
     * past the copied unit.
     */
    public static ArrayList<byte[]> FindSpsPps(ByteBuffer searchBuffer, int pos) {
        ArrayList<byte[]> spsPps = new ArrayList<>();
        spsPps.add(null);
        spsPps.add(null);
        int[] startCode = FindNextStartCode(searchBuffer, pos, searchBuffer.limit() - pos);
        if (startCode[0] < 0) {
            return spsPps;
        }
        // naluPos points at the unit's header byte, just past the start code.
        int naluPos = startCode[0] + startCode[1];
        int naluType = searchBuffer.get(naluPos) & 31;
        int naluLen = searchBuffer.limit() - naluPos;
        while (naluLen > 0) {
            // The unit ends where the next start code begins; the last unit runs to the buffer
            // limit.
            int[] nextStartCode = FindNextStartCode(searchBuffer, naluPos, searchBuffer.limit() - naluPos);
            int nextNaluType;
            int nextNaluLen;
            if (nextStartCode[0] >= 0) {
                naluLen = nextStartCode[0] - naluPos;
                // nextStartCode[0] is moved past the prefix to the next unit's header byte, which
                // becomes naluPos on the next pass.
                nextStartCode[0] += nextStartCode[1];
                nextNaluType = searchBuffer.get(nextStartCode[0]) & 31;
                nextNaluLen = searchBuffer.limit() - nextStartCode[0];
            } else {
                // With no further start code, a length of 0 ends the loop after this unit.
                nextNaluType = 0;
                nextNaluLen = 0;
            }
            if (naluType == 7) {
                // Later SPS or PPS units are skipped, so duplicates never replace the first one.
                if (spsPps.get(0) == null) {
                    // The copy sets the position through a Buffer cast and then uses a relative
                    // get. The cast binds the call to Buffer.position(int) rather than the
                    // covariant ByteBuffer override that older runtimes lack.
                    byte[] sps = new byte[naluLen];
                    ((Buffer) searchBuffer).position(naluPos);
                    searchBuffer.get(sps);
                    spsPps.set(0, sps);
                }
            } else if (naluType == 8 && spsPps.get(1) == null) {
                byte[] pps = new byte[naluLen];
                ((Buffer) searchBuffer).position(naluPos);
                searchBuffer.get(pps);
                spsPps.set(1, pps);
            }
            naluPos = nextStartCode[0];
            naluType = nextNaluType;
            naluLen = nextNaluLen;
        }
        return spsPps;
    }

    /**
     * Reads the first SPS and first PPS from an avcC-style record into a two-entry list, leaving
     * null where the record is too short or has none. Data under 11 bytes returns both null at
     * once.
     */
    public static ArrayList<byte[]> FindSpsPpsInInitString(byte[] data) {
        ArrayList<byte[]> spsPps = new ArrayList<>();
        spsPps.add(null);
        spsPps.add(null);
        if (data.length < 11) {
            return spsPps;
        }
        int offset = 6;
        // The SPS count is the low five bits of byte 5. Each entry is a two-byte big-endian length
        // followed by that many bytes, and offset steps over both.
        int numSps = data[5] & 31;
        for (int i = 0; i < numSps; i++) {
            int spsLen = ((data[offset] & 255) * 256) + (data[offset + 1] & 255);
            if (i == 0) {
                byte[] sps = new byte[spsLen];
                System.arraycopy(data, offset + 2, sps, 0, spsLen);
                spsPps.set(0, sps);
            }
            offset += spsLen + 2;
            // Stops early when the entries run to the end of the data, returning whatever SPS was
            // found.
            if (offset >= data.length) {
                return spsPps;
            }
        }
        // At least four bytes must remain (the count byte, a two-byte length and one unit byte);
        // otherwise only the SPS is returned.
        if (offset + 3 >= data.length) {
            return spsPps;
        }
        // The PPS count is the full byte here, read as a signed Java byte.
        int numPps = data[offset];
        int ppsOffset = offset + 1;
        for (int i = 0; i < numPps; i++) {
            int ppsLen = ((data[ppsOffset] & 255) * 256) + (data[ppsOffset + 1] & 255);
            if (i == 0) {
                byte[] pps = new byte[ppsLen];
                System.arraycopy(data, ppsOffset + 2, pps, 0, ppsLen);
                spsPps.set(1, pps);
            }
            ppsOffset += ppsLen + 2;
            if (ppsOffset >= data.length) {
                break;
            }
        }
        return spsPps;
    }

    /**
     * Builds Annex B codec private data from an avcC-style record via FindSpsPpsInInitString. The
     * result stays null unless the record holds both an SPS and a PPS.
     */
    public static void GenerateAnnexBCodecPrivateData(MediaType type, byte[] avccCodecPrivateData) {
        type.CodecPrivateData = null;
        ArrayList<byte[]> parameterSets = FindSpsPpsInInitString(avccCodecPrivateData);
        GenerateAnnexBCodecPrivateData(type, parameterSets.get(0), parameterSets.get(1));
    }

    public static void GenerateAnnexBCodecPrivateData(MediaType type, byte[] spsNalUnit, byte[] ppsNalUnit) {
        type.CodecPrivateData = null;
        if (spsNalUnit != null && ppsNalUnit != null) {
            // The layout is 00 00 00 01, SPS, 00 00 00 01, PPS. Example: a 25-byte SPS and a
            // 4-byte PPS give 4 + 25 + 4 + 4 = 37 bytes.
            type.CodecPrivateData = new byte[((spsNalUnit.length + 4) + 4) + ppsNalUnit.length];
            int index = 0;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 1;
            System.arraycopy(spsNalUnit, 0, type.CodecPrivateData, index, spsNalUnit.length);
            index += spsNalUnit.length;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 0;
            type.CodecPrivateData[index++] = 1;
            System.arraycopy(ppsNalUnit, 0, type.CodecPrivateData, index, ppsNalUnit.length);
        }
    }

    /**
     * Builds an avcC-style record from Annex B data, taking the first SPS and first PPS found by
     * splitParameterSets.
     */
    public static void GenerateCodecPrivateData(MediaType type, byte[] annexBCodecPrivateData) {
        type.CodecPrivateData = null;
        ArrayList<byte[]> parameterSets = splitParameterSets(annexBCodecPrivateData);
        GenerateCodecPrivateData(type, parameterSets.get(0), parameterSets.get(1));
    }

    /**
     * Writes an avcC-style record for at most one SPS and one PPS: version 1, three profile bytes,
     * 0xFF, the SPS count byte, the SPS entry, then the PPS count and entry. With both inputs
     * null, CodecPrivateData stays null.
     */
    public static void GenerateCodecPrivateData(MediaType type, byte[] spsNalUnit, byte[] ppsNalUnit) {
        type.CodecPrivateData = null;
        if (spsNalUnit != null || ppsNalUnit != null) {
            int spsLen = 0;
            if (spsNalUnit != null) {
                spsLen = spsNalUnit.length + 2;
            }
            int ppsLen = 0;
            if (ppsNalUnit != null) {
                ppsLen = ppsNalUnit.length + 2;
            }
            // Seven fixed bytes (six header bytes plus the PPS count) plus two length bytes for
            // each present unit. Example: a 25-byte SPS and a 4-byte PPS give 7 + 27 + 6 = 40
            // bytes.
            type.CodecPrivateData = new byte[(spsLen + 7) + ppsLen];
            type.CodecPrivateData[0] = 1;
            if (spsNalUnit != null) {
                // Bytes 1 to 3 copy the SPS bytes after its header byte, which hold the profile,
                // constraint flags and level, so spsNalUnit needs at least four bytes. With no SPS
                // these bytes stay 0.
                type.CodecPrivateData[1] = spsNalUnit[1];
                type.CodecPrivateData[2] = spsNalUnit[2];
                type.CodecPrivateData[3] = spsNalUnit[3];
            }
            // 0xFF sets the reserved bits and a length-size field of 3, meaning four-byte unit
            // lengths.
            type.CodecPrivateData[4] = -1;
            // 0xE0 sets the three reserved bits, and the low five bits hold the SPS count, 1 or 0.
            type.CodecPrivateData[5] = (byte) ((spsNalUnit != null ? 1 : 0) | 0xe0);
            int offset = 6;
            if (spsNalUnit != null) {
                // The length is written as two big-endian bytes; a 300-byte unit is written as 1,
                // 44.
                type.CodecPrivateData[6] = (byte) (spsNalUnit.length / 256);
                type.CodecPrivateData[7] = (byte) (spsNalUnit.length % 256);
                System.arraycopy(spsNalUnit, 0, type.CodecPrivateData, 8, spsNalUnit.length);
                offset = 6 + (spsNalUnit.length + 2);
            }
            // The PPS count byte is written even when there is no PPS, so the record always ends
            // with a count.
            type.CodecPrivateData[offset++] = (byte) (ppsNalUnit != null ? 1 : 0);
            if (ppsNalUnit != null) {
                type.CodecPrivateData[offset++] = (byte) (ppsNalUnit.length / 256);
                type.CodecPrivateData[offset++] = (byte) (ppsNalUnit.length % 256);
                System.arraycopy(ppsNalUnit, 0, type.CodecPrivateData, offset, ppsNalUnit.length);
            }
        }
    }

    /**
     * Returns a copy of data[offset, offset + length) with each emulation prevention byte removed:
     * in 00 00 03 followed by a byte from 0 to 3, the 03 is dropped. The result is trimmed to the
     * bytes kept. Example: 25 00 00 03 01 88 becomes 25 00 00 01 88.
     */
    public static byte[] RemoveForbiddenSequenceEmulation(byte[] data, int offset, int length) {
        byte[] rbspData = new byte[length];
        int remaining = length;
        int rbspLen = 0;
        int ndx = findEmulationPrevention(data, offset, remaining);
        while (ndx >= 0) {
            // ndx is the index of the 03 byte, so copyLen keeps everything before it, including
            // the two zeros.
            int copyLen = ndx - offset;
            System.arraycopy(data, offset, rbspData, rbspLen, copyLen);
            rbspLen += copyLen;
            // skip the emulation prevention byte
            offset = ndx + 1;
            // remaining loses the copied bytes and the skipped 03. In the example, 6 - (3 + 1) = 2
            // bytes (01 88) are left, and the next search starts at the 01.
            remaining -= copyLen + 1;
            ndx = findEmulationPrevention(data, offset, remaining);
        }
        if (remaining > 0) {
            System.arraycopy(data, offset, rbspData, rbspLen, remaining);
            rbspLen += remaining;
        }
        // The buffer was sized to the input length, which only a copy with no removals fills, so
        // it is shrunk when any byte was dropped.
        if (rbspLen < rbspData.length) {
            byte[] tmp = new byte[rbspLen];
            System.arraycopy(rbspData, 0, tmp, 0, rbspLen);
            rbspData = tmp;
        }
        return rbspData;
    }

    /**
     * Returns the index of the 03 in the first 00 00 03 x pattern, with x from 0 to 3, inside
     * [offset, offset + length), or -1. The byte after 03 must lie inside the range, so a trailing
     * 00 00 03 is kept.
     */
    private static int findEmulationPrevention(byte[] data, int offset, int length) {
        int ndxFirstNonZero = offset;
        int ndxFirstFollowing;
        do {
            ndxFirstFollowing = ndxFirstNonZero + 3;
            if (ndxFirstFollowing < offset + length && data[ndxFirstNonZero + 0] == 0 && data[ndxFirstNonZero + 1] == 0 && data[ndxFirstNonZero + 2] == 3 && (data[ndxFirstFollowing] == 0 || data[ndxFirstFollowing] == 1 || data[ndxFirstFollowing] == 2 || data[ndxFirstFollowing] == 3)) {
                return ndxFirstNonZero + 2;
            }
            ndxFirstNonZero++;
        } while (ndxFirstFollowing < offset + length);
        return -1;
    }

    /**
     * Reads one signed Exp-Golomb code. With suffix s and leadingZeros n, the result is 2^(n-1) +
     * (s >>> 1), negated when the low bit of s is 1. This matches mapping code number k to (k+1)/2
     * for odd k and to -k/2 for even k. Example: 00101 gives n = 2 and s = 1, so the result is -(2
     * + 0) = -2.
     */
    private int readSignedExpGolomb(byte[] data, ByteBitPosition bitPos) {
        int sign = 1;
        int conv = 0;
        if (bitPos.haveError || bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
            return 0;
        }
        int nextBytePos = bitPos.bytePosition;
        int nextBitPos = bitPos.bitPosition;
        int mask = 128 >>> nextBitPos;
        int leadingZeros = 0;
        while ((data[nextBytePos] & mask) == 0) {
            leadingZeros++;
            mask >>>= 1;
            nextBitPos++;
            if (mask == 0) {
                nextBytePos++;
                nextBitPos = 0;
                mask = 128;
            }
        }
        // For n = 0, Math.pow gives 0.5 and the cast yields 0, so a single 1 bit decodes to 0 with
        // no suffix read.
        conv = (int) Math.pow(2.0, leadingZeros - 1);
        int infoBitPos = nextBitPos + 1;
        if (leadingZeros != 0) {
            long uval = 0;
            int shift = 24;
            int remaining = data.length - nextBytePos;
            if (remaining <= 4) {
                for (int i = 0; i < remaining && shift >= 0; i++) {
                    uval += (((long) data[nextBytePos + i]) & 255) << shift;
                    shift -= 8;
                }
            } else {
                uval = (((((long) data[nextBytePos]) & 255) << 24) + ((((long) data[nextBytePos + 1]) & 255) << 16)) + ((((long) data[nextBytePos + 2]) & 255) << 8);
                uval += ((long) data[nextBytePos + 3]) & 255;
            }
            // Same window and mask as the unsigned reader, leaving the n suffix bits.
            uval = ((0xFFFFFFFFL >>> infoBitPos) & uval) >>> (32 - leadingZeros - infoBitPos);
            // lowest bit carries the sign
            if ((1 & uval) == 1) {
                sign = -1;
            }
            conv += (int) (uval >>> 1);
        }
        int endBitPos = infoBitPos + leadingZeros;
        bitPos.bytePosition = nextBytePos + (endBitPos / 8);
        bitPos.bitPosition = endBitPos % 8;
        if (bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
        }
        return conv * sign;
    }

    /**
     * Reads len bits (at most 16 in the calls here) starting at the cursor, most significant
     * first, and advances the cursor. It uses the same four-byte window as the Exp-Golomb readers,
     * so bitPosition + len must stay within 32.
     */
    private int readBits(byte[] data, ByteBitPosition bitPos, int len) {
        if (bitPos.haveError || bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
            return 0;
        }
        int nextBytePos = bitPos.bytePosition;
        int nextBitPos = bitPos.bitPosition;
        long uval = 0;
        int shift = 24;
        int remaining = data.length - nextBytePos;
        // Near the end of the data fewer than four bytes are loaded, and the missing bytes read as
        // zero.
        if (remaining <= 4) {
            for (int i = 0; i < remaining && shift >= 0; i++) {
                uval += (((long) data[nextBytePos + i]) & 255) << shift;
                shift -= 8;
            }
        } else {
            uval = (((((long) data[nextBytePos]) & 255) << 24) + ((((long) data[nextBytePos + 1]) & 255) << 16)) + ((((long) data[nextBytePos + 2]) & 255) << 8);
            nextBytePos += 3;
            uval += ((long) data[nextBytePos]) & 255;
        }
        // Example: byte 0x64 (01100100) at bit 1 with len 2 is masked with 0x7FFFFFFF and shifted
        // right 32 - 1 - 2 = 29, keeping bits 1 and 2 and giving 3.
        uval = ((0xFFFFFFFFL >>> nextBitPos) & uval) >>> (32 - nextBitPos - len);
        int endBitPos = len + nextBitPos;
        // The cursor moves by whole bytes plus a bit remainder: bit 6 with len 5 gives endBitPos
        // 11, which is one byte on at bit 3.
        bitPos.bytePosition += endBitPos / 8;
        bitPos.bitPosition = endBitPos % 8;
        if (bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
        }
        return (int) uval;
    }

    /**
     * Byte-array counterpart of FindSpsPps used for codec private data. It returns the first SPS
     * and first PPS without start codes, or null entries, and data with no start code gives two
     * nulls.
     */
    private static ArrayList<byte[]> splitParameterSets(byte[] data) {
        ArrayList<byte[]> parameterSets = new ArrayList<>();
        parameterSets.add(null);
        parameterSets.add(null);
        int[] startCode = FindNextStartCode(data, 0, data.length);
        if (startCode[0] < 0) {
            return parameterSets;
        }
        int naluPos = startCode[0] + startCode[1];
        int naluType = data[naluPos] & 31;
        int naluLen = data.length - naluPos;
        while (naluLen > 0) {
            int[] nextStartCode = FindNextStartCode(data, naluPos, data.length - naluPos);
            int nextNaluType;
            int nextNaluLen;
            if (nextStartCode[0] >= 0) {
                naluLen = nextStartCode[0] - naluPos;
                nextStartCode[0] += nextStartCode[1];
                nextNaluType = data[nextStartCode[0]] & 31;
                nextNaluLen = data.length - nextStartCode[0];
            } else {
                nextNaluType = 0;
                nextNaluLen = 0;
            }
            if (naluType == 7) {
                if (parameterSets.get(0) == null) {
                    byte[] sps = new byte[naluLen];
                    System.arraycopy(data, naluPos, sps, 0, naluLen);
                    parameterSets.set(0, sps);
                }
            } else if (naluType == 8 && parameterSets.get(1) == null) {
                byte[] pps = new byte[naluLen];
                System.arraycopy(data, naluPos, pps, 0, naluLen);
                parameterSets.set(1, pps);
            }
            naluPos = nextStartCode[0];
            naluType = nextNaluType;
            naluLen = nextNaluLen;
        }
        return parameterSets;
    }

    /**
     * True when count elements could still fit, at one bit each, in the bytes from the cursor's
     * byte to the end; it is used before allocating arrays sized by a decoded count. Negative
     * counts, such as an overflowed minus1 + 1, are refused. Example: 3 bytes left allow at most
     * 24 elements.
     */
    private static boolean fitsRemainingBits(byte[] data, ByteBitPosition bitPos, int count) {
        return count >= 0 && (long) count <= ((long) data.length - bitPos.bytePosition) * 8L;
    }

    /**
     * Called at the start of Parse so that no field, array or bit rate from an earlier parse
     * survives into this one.
     */
    private void resetState() {
        this.pps = new PPS264struct();
        this.sps = new SPS264struct();
        this.rawData = null;
        this.rbspData = null;
        this.nalBitRates = new ArrayList<>();
        this.vclBitRates = new ArrayList<>();
    }

    /**
     * Consumes the RBSP stop bit. It succeeds only when the bit at the cursor is 1 and every later
     * bit of that byte is 0, then moves to the start of the next byte. Example: at bit 5 the byte
     * must have bit 5 set and bits 6 and 7 clear (mask 255 >>> 6 = 0x03). On a mismatch the cursor
     * is left unchanged.
     */
    private boolean consumeStopBit(byte[] data, ByteBitPosition bitPos) {
        if (bitPos.haveError || bitPos.bytePosition >= data.length) {
            bitPos.haveError = true;
            return false;
        }
        int nextBytePos = bitPos.bytePosition;
        int nextBitPos = bitPos.bitPosition;
        if ((data[nextBytePos] & (128 >>> nextBitPos)) == 0 || (data[nextBytePos] & (255 >>> (nextBitPos + 1))) != 0) {
            return false;
        }
        bitPos.bitPosition = 0;
        bitPos.bytePosition++;
        return true;
    }

    /**
     * Creates empty bit-rate lists only; sps and pps stay null until Parse.
     */
    public H264ConfigurationParser() {
        this.nalBitRates = new ArrayList<>();
        this.vclBitRates = new ArrayList<>();
    }

    /**
     * Sample aspect ratio from the SPS VUI. When no ratio was signalled, or the index was not in
     * the table, the Sar fields are 0 and a ratio of 1 is returned.
     */
    public Rational GetAspectRatio() {
        if (this.sps.Sar_height <= 0 || this.sps.Sar_width <= 0) {
            return new Rational(1);
        }
        return new Rational(this.sps.Sar_width, this.sps.Sar_height);
    }

    /**
     * Returns the single bitrate shared by all NAL and VCL HRD entries, or 0 when there are none
     * or they disagree. Every entry must also have the same Cbr_flag, read at the same index of
     * the matching HRD parameters. Example: NAL rates [80000] and VCL rates [80000] with equal
     * flags give 80000, but adding a VCL entry of 96000 gives 0.
     */
    public int GetBitrate() {
        boolean bitratesOk = true;
        int cbrFlag = 0;
        int encoderBitrate = -1;
        boolean cbrSet = false;
        // Pass 0 checks the NAL list and pass 1 the VCL list; a mismatch in either pass stops
        // both.
        for (int i = 0; i < 2; i++) {
            if (!bitratesOk) {
                break;
            }
            ArrayList<Integer> bitRates;
            HrdParameters hrdPar;
            if (i == 0) {
                bitRates = this.nalBitRates;
                hrdPar = this.sps.Nal_hrd_parameters;
            } else {
                bitRates = this.vclBitRates;
                hrdPar = this.sps.Vcl_hrd_parameters;
            }
            int j = 0;
            while (j < bitRates.size() && bitratesOk) {
                // The first rate seen becomes the reference, and each later rate must equal it.
                if (encoderBitrate == -1 || encoderBitrate == bitRates.get(j)) {
                    if (encoderBitrate == -1) {
                        encoderBitrate = bitRates.get(j);
                    }
                    if (!cbrSet) {
                        cbrSet = true;
                        cbrFlag = hrdPar.Cbr_flag[j];
                    } else if (cbrFlag != hrdPar.Cbr_flag[j]) {
                        bitratesOk = false;
                    }
                } else {
                    bitratesOk = false;
                }
                j++;
            }
        }
        return (bitratesOk && encoderBitrate > 0) ? encoderBitrate : 0;
    }

    /**
     * Frame rate as Time_scale / 2 over Num_units_in_tick. Example: Time_scale 50 and
     * Num_units_in_tick 1 give 25/1. Without timing info, a Rational built with no arguments is
     * returned.
     */
    public Rational GetFrameRate() {
        if (this.sps.Num_units_in_tick <= 0 || this.sps.Time_scale <= 0) {
            return new Rational();
        }
        return new Rational((int) (this.sps.Time_scale / 2), (int) this.sps.Num_units_in_tick);
    }

    /**
     * Visible height in pixels: coded macroblock rows times 16, doubled for field coding
     * (Frame_mbs_only_flag 0), minus the top and bottom crops in crop units.
     */
    public int GetHeight() {
        int chroma_format_idc = 0;
        if (this.sps.Separate_colour_plane_flag == 0) {
            chroma_format_idc = this.sps.Chroma_format_idc;
        }
        // Vertical chroma subsampling by chroma_format_idc 0 to 3; only 4:2:0 (index 1) halves it.
        // Separate colour planes are treated as index 0, and Chroma_format_idc must be 0 to 3 for
        // the lookup.
        int SubHeightC = (new int[]{1, 2, 1, 1})[chroma_format_idc];
        // Crop offsets count in units of crop_unit_y rows; 4:2:0 with frame coding gives 2.
        int crop_unit_y = SubHeightC * (2 - this.sps.Frame_mbs_only_flag);
        // Example: Pic_height_in_mbs_minus1 67 with frame coding and a bottom crop of 4 gives 68 *
        // 16 * 1 - 4 * 2 = 1080.
        int height = ((((this.sps.Pic_height_in_mbs_minus1 + 1) * 16) * (2 - this.sps.Frame_mbs_only_flag)) - (this.sps.Frame_crop_top_offset * crop_unit_y)) - (this.sps.Frame_crop_bottom_offset * crop_unit_y);
        return height;
    }

    public int GetLevel() {
        return this.sps.Level_idc;
    }

    public int GetProfile() {
        return this.sps.Profile_idc;
    }

    /**
     * Packs profile, the constraint byte and level into one int: profile in bits 16 to 23, the
     * three constraint flags in bits 15, 14 and 13, the five reserved bits in bits 8 to 12, and
     * level in bits 0 to 7. Bits 8 to 15 thus rebuild the byte in the order ParseSps read it.
     * Example: profile 100, no flags and level 40 give 0x640028.
     */
    public int GetProfileLevel() {
        return (this.sps.Profile_idc << 16) | (this.sps.Constraint_set0_flag != 0 ? 32768 : 0) | (this.sps.Constraint_set1_flag != 0 ? 16384 : 0)
                | (this.sps.Constraint_set2_flag != 0 ? 8192 : 0) | (this.sps.Reserved_zero_5bit << 8) | this.sps.Level_idc;
    }

    /**
     * Number of frames a decoder may hold back for reordering. It is Max_num_reorder_frames when
     * positive, else Max_dec_frame_buffering - 1 when that buffer exceeds one frame, else 0.
     * Example: reorder 0 and buffering 4 give 3.
     */
    public int GetReorderingQueueDepth() {
        int length = 0;
        if (this.sps.Max_num_reorder_frames > 0 || this.sps.Max_dec_frame_buffering > 1) {
            if (this.sps.Max_num_reorder_frames == 0) {
                length = this.sps.Max_dec_frame_buffering - 1;
            } else {
                length = this.sps.Max_num_reorder_frames;
            }
        }
        return length;
    }

    /**
     * Visible width: (Pic_width_in_mbs_minus1 + 1) * 16 minus the left and right crops times
     * SubWidthC.
     */
    public int GetWidth() {
        int chroma_format_idc = 0;
        if (this.sps.Separate_colour_plane_flag == 0) {
            chroma_format_idc = this.sps.Chroma_format_idc;
        }
        // Horizontal chroma subsampling: 4:2:0 and 4:2:2 halve it, giving 2. Example:
        // Pic_width_in_mbs_minus1 119 with no crop gives 1920.
        int SubWidthC = (new int[]{1, 2, 2, 1})[chroma_format_idc];
        int width = (((this.sps.Pic_width_in_mbs_minus1 + 1) * 16) - (this.sps.Frame_crop_left_offset * SubWidthC)) - (this.sps.Frame_crop_right_offset * SubWidthC);
        return width;
    }

    /**
     * Resets state and decodes SPS and PPS units from configurationData, choosing the layout by
     * its first byte. 0 means Annex B start codes, 1 an avcC-style record, and anything else bare
     * NAL units. Returns 1, or -1 when the bare-unit branch fails to parse an SPS or PPS; the
     * other branches do not check parse results.
     */
    public int Parse(byte[] configurationData, int pictureNaluLengthSize) {
        resetState();
        this.rawData = configurationData;
        switch (configurationData[0]) {
            case 0: {
                // Annex B start codes
                ArrayList<byte[]> parameterSets = splitParameterSets(configurationData);
                byte[] spsNalUnit = parameterSets.get(0);
                byte[] ppsNalUnit = parameterSets.get(1);
                if (spsNalUnit != null && spsNalUnit.length > 0) {
                    // Parsing starts at index 1 to skip the NAL header byte.
                    this.rbspData = RemoveForbiddenSequenceEmulation(spsNalUnit, 0, spsNalUnit.length);
                    ParseSps(this.sps, this.rbspData, 1);
                }
                if (ppsNalUnit != null && ppsNalUnit.length > 0) {
                    this.rbspData = RemoveForbiddenSequenceEmulation(ppsNalUnit, 0, ppsNalUnit.length);
                    ParsePps(this.pps, this.rbspData, 1);
                }
                break;
            }
            case 1: {
                // AVC decoder configuration record
                int numSps = configurationData[5] & 31;
                int offset = 6;
                for (int i = 0; i < numSps; i++) {
                    // Only the first SPS entry and the first PPS entry are decoded; the rest are
                    // stepped over by their lengths.
                    int spsLen = ((this.rawData[offset] & 255) * 256) + (this.rawData[offset + 1] & 255);
                    if (i == 0) {
                        this.rbspData = RemoveForbiddenSequenceEmulation(this.rawData, offset + 2, spsLen);
                        ParseSps(this.sps, this.rbspData, 1);
                    }
                    offset += spsLen + 2;
                }
                int numPps = this.rawData[offset];
                int ppsOffset = offset + 1;
                for (int i = 0; i < numPps; i++) {
                    int ppsLen = ((this.rawData[ppsOffset] & 255) * 256) + (this.rawData[ppsOffset + 1] & 255);
                    if (i == 0) {
                        this.rbspData = RemoveForbiddenSequenceEmulation(this.rawData, ppsOffset + 2, ppsLen);
                        ParsePps(this.pps, this.rbspData, 1);
                    }
                    ppsOffset += ppsLen + 2;
                }
                break;
            }
            default: {
                // Unit headers and lengths are read from rawData, while ParseSps and ParsePps read
                // the unescaped rbspData at the same positions.
                this.rbspData = RemoveForbiddenSequenceEmulation(configurationData, 0, configurationData.length);
                int pos = 0;
                do {
                    int naluLen;
                    // With a nonzero pictureNaluLengthSize, the unit's length is taken from the
                    // byte two past pos, and the header byte sits four bytes past pos. Otherwise
                    // the header is at pos and the length is unknown.
                    if (pictureNaluLengthSize > 0) {
                        pos += 2;
                        naluLen = this.rawData[pos];
                        pos += 2;
                    } else {
                        naluLen = 0;
                    }
                    int payloadPos = pos + 1;
                    int naluType = this.rawData[pos] & 31;
                    int parsedLen;
                    // For SPS and PPS, the parser's returned byte count locates the next unit, and
                    // -1 ends Parse.
                    if (naluType == 7) {
                        parsedLen = ParseSps(this.sps, this.rbspData, payloadPos);
                        if (parsedLen == -1) {
                            return -1;
                        }
                    } else if (naluType == 8) {
                        parsedLen = ParsePps(this.pps, this.rbspData, payloadPos);
                        if (parsedLen == -1) {
                            return -1;
                        }
                    } else {
                        // Other units are skipped by their length, or to the end of the data when
                        // no length was read.
                        if (naluLen == 0) {
                            naluLen = this.rbspData.length - payloadPos;
                        }
                        pos = payloadPos + naluLen;
                        continue;
                    }
                    // Example: an SPS header at pos 0 whose body parses as 20 bytes moves pos to 1
                    // + 20 = 21.
                    pos = payloadPos + parsedLen;
                } while (pos < this.rbspData.length);
                break;
            }
        }
        return 1;
    }

    /**
     * Decodes PPS fields from rbspData starting at byte pos, bit 0, in PPS syntax order. Each read
     * advances the shared cursor, so the order of reads must match the bitstream. Returns the
     * bytes consumed from pos, counting the stop-bit byte when its stop bit matches, or -1 when a
     * slice-group array would not fit the remaining data.
     */
    public int ParsePps(PPS264struct pps, byte[] rbspData, int pos) {
        ByteBitPosition bitPos = new ByteBitPosition(pos, 0);
        pps.Pic_parameter_set_id = ConvertExpGolomb2Int(rbspData, bitPos);
        pps.Seq_parameter_set_id = ConvertExpGolomb2Int(rbspData, bitPos);
        pps.Entropy_coding_mode_flag = readBits(rbspData, bitPos, 1);
        pps.Pic_order_present_flag = readBits(rbspData, bitPos, 1);
        pps.Num_slice_groups_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
        // Slice-group map fields are present only with more than one slice group. Map types 0, 2
        // and 6 carry per-group or per-map-unit arrays, and types 3 to 5 carry a direction and a
        // rate.
        if (pps.Num_slice_groups_minus1 > 0) {
            pps.Slice_group_map_type = ConvertExpGolomb2Int(rbspData, bitPos);
            int iGroup;
            if (pps.Slice_group_map_type == 0) {
                // Each run length needs at least one bit, so a group count larger than the
                // remaining bits is refused before the array is allocated.
                if (!fitsRemainingBits(rbspData, bitPos, pps.Num_slice_groups_minus1 + 1)) {
                    return -1;
                }
                pps.Run_length_minus1 = new int[(pps.Num_slice_groups_minus1 + 1)];
                for (iGroup = 0; iGroup <= pps.Num_slice_groups_minus1; iGroup++) {
                    pps.Run_length_minus1[iGroup] = ConvertExpGolomb2Int(rbspData, bitPos);
                }
            } else if (pps.Slice_group_map_type == 2) {
                if (!fitsRemainingBits(rbspData, bitPos, pps.Num_slice_groups_minus1 + 1)) {
                    return -1;
                }
                pps.Top_left = new int[(pps.Num_slice_groups_minus1 + 1)];
                pps.Bottom_right = new int[(pps.Num_slice_groups_minus1 + 1)];
                for (iGroup = 0; iGroup <= pps.Num_slice_groups_minus1; iGroup++) {
                    pps.Top_left[iGroup] = ConvertExpGolomb2Int(rbspData, bitPos);
                    pps.Bottom_right[iGroup] = ConvertExpGolomb2Int(rbspData, bitPos);
                }
            } else if (pps.Slice_group_map_type == 3 || pps.Slice_group_map_type == 4 || pps.Slice_group_map_type == 5) {
                pps.Slice_group_change_direction_flag = readBits(rbspData, bitPos, 1);
                pps.Slice_group_change_rate_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
            } else if (pps.Slice_group_map_type == 6) {
                pps.Pic_size_in_map_units_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
                // Here the array size comes from Pic_size_in_map_units_minus1, which is read first
                // and checked the same way.
                if (!fitsRemainingBits(rbspData, bitPos, pps.Pic_size_in_map_units_minus1 + 1)) {
                    return -1;
                }
                pps.Slice_group_id = new int[(pps.Pic_size_in_map_units_minus1 + 1)];
                for (iGroup = 0; iGroup <= pps.Pic_size_in_map_units_minus1; iGroup++) {
                    pps.Slice_group_id[iGroup] = ConvertExpGolomb2Int(rbspData, bitPos);
                }
            }
        }
        pps.Num_ref_idx_I0_active_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
        pps.Num_ref_idx_I1_active_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
        pps.Weighted_pred_flag = readBits(rbspData, bitPos, 1);
        pps.Weighted_bipred_idc = readBits(rbspData, bitPos, 2);
        // These three fields are signed Exp-Golomb codes; the others use the unsigned reader or
        // fixed widths.
        pps.Pic_init_qp_minus26 = readSignedExpGolomb(rbspData, bitPos);
        pps.Pic_init_qs_minus26 = readSignedExpGolomb(rbspData, bitPos);
        pps.Chroma_qp_index_offset = readSignedExpGolomb(rbspData, bitPos);
        pps.Deblocking_filter_control_present_flag = readBits(rbspData, bitPos, 1);
        pps.Constrained_intra_pred_flag = readBits(rbspData, bitPos, 1);
        pps.Redundant_pic_cnt_present_flag = readBits(rbspData, bitPos, 1);
        // The stop bit's result is not checked here, unlike in ParseSps.
        consumeStopBit(rbspData, bitPos);
        if (bitPos.bitPosition >= 8) {
            bitPos.bytePosition += bitPos.bitPosition / 8;
            bitPos.bitPosition %= 8;
        }
        return bitPos.bytePosition - pos;
    }

    /**
     * Decodes SPS fields, including VUI and HRD parameters, from rbspData starting at byte pos,
     * bit 0, in SPS syntax order. Every read advances one cursor, so skipping or reordering a read
     * shifts all later fields. Returns the bytes consumed from pos when the stop bit follows the
     * last field, otherwise -1. It also returns -1 for a CPB count of 32 or more, or an offset
     * array too large for the remaining data. HRD bit rates are appended to nalBitRates and
     * vclBitRates along the way.
     */
    public int ParseSps(SPS264struct sps, byte[] rbspData, int pos) {
        ByteBitPosition bitPos = new ByteBitPosition(pos, 0);
        sps.Profile_idc = readBits(rbspData, bitPos, 8);
        sps.Constraint_set0_flag = readBits(rbspData, bitPos, 1);
        sps.Constraint_set1_flag = readBits(rbspData, bitPos, 1);
        sps.Constraint_set2_flag = readBits(rbspData, bitPos, 1);
        sps.Reserved_zero_5bit = readBits(rbspData, bitPos, 5);
        sps.Level_idc = readBits(rbspData, bitPos, 8);
        sps.Seq_parameter_set_id = ConvertExpGolomb2Int(rbspData, bitPos);
        // These profile_idc values carry chroma format, bit depths and scaling matrices ahead of
        // the frame-number fields; other profiles go straight to those fields.
        if (sps.Profile_idc == 100 || sps.Profile_idc == 110 || sps.Profile_idc == 122 || sps.Profile_idc == 244 || sps.Profile_idc == 44 || sps.Profile_idc == 83 || sps.Profile_idc == 86 || sps.Profile_idc == 118 || sps.Profile_idc == 128 || sps.Profile_idc == 138) {
            sps.Chroma_format_idc = ConvertExpGolomb2Int(rbspData, bitPos);
            if (sps.Chroma_format_idc == 3) {
                // Separate_colour_plane_flag is present only for 4:4:4 (Chroma_format_idc 3), and
                // a nonzero value makes GetWidth and GetHeight use index 0.
                sps.Separate_colour_plane_flag = readBits(rbspData, bitPos, 1);
            }
            sps.Bit_depth_luma_minus8 = ConvertExpGolomb2Int(rbspData, bitPos);
            sps.Bit_depth_chroma_minus8 = ConvertExpGolomb2Int(rbspData, bitPos);
            sps.Qpprime_y_zero_transform_bypass_flag = readBits(rbspData, bitPos, 1);
            sps.Seq_scaling_matrix_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Seq_scaling_matrix_present_flag != 0) {
                // Eight lists (six 4x4 and two 8x8), or twelve for 4:4:4 with six 8x8; indices
                // from 6 up map to 8x8 list i - 6.
                int matrixCount = 8;
                if (sps.Chroma_format_idc == 3) {
                    matrixCount = 12;
                }
                for (int i = 0; i < matrixCount; i++) {
                    // This bit is the list's present flag. When it is 0, the list keeps its zero
                    // entries and the loop moves on.
                    boolean usePredictedMatrix = readBits(rbspData, bitPos, 1) == 1;
                    boolean useDefaultMatrix;
                    int lastScale;
                    int nextScale;
                    if (i < 6) {
                        sps.ScalingList4x4PresentFlag[i] = usePredictedMatrix;
                        if (usePredictedMatrix) {
                            lastScale = 8;
                            nextScale = 8;
                            for (int j = 0; j < 16; j++) {
                                if (nextScale != 0) {
                                    // Values are delta coded modulo 256, each being lastScale plus
                                    // a signed delta. Example: lastScale 8 and delta -3 give (8 -
                                    // 3 + 256) % 256 = 5.
                                    nextScale = ((lastScale + readSignedExpGolomb(rbspData, bitPos)) + 256) % 256;
                                    // A first delta that brings the value to 0 marks the list as
                                    // using the default matrix, and the later entries then repeat
                                    // lastScale.
                                    useDefaultMatrix = j == 0 && nextScale == 0;
                                    sps.UseDefaultScalingMatrix4x4Flag[i] = useDefaultMatrix;
                                }
                                // Once nextScale reaches 0, no more deltas are read, and the
                                // remaining entries copy the last nonzero value.
                                if (nextScale != 0) {
                                    lastScale = nextScale;
                                }
                                sps.ScalingList4x4[i][j] = lastScale;
                                lastScale = sps.ScalingList4x4[i][j];
                            }
                        } else {
                            continue;
                        }
                    } else {
                        sps.ScalingList8x8PresentFlag[i - 6] = usePredictedMatrix;
                        if (usePredictedMatrix) {
                            lastScale = 8;
                            nextScale = 8;
                            for (int j = 0; j < 64; j++) {
                                if (nextScale != 0) {
                                    nextScale = ((lastScale + readSignedExpGolomb(rbspData, bitPos)) + 256) % 256;
                                    useDefaultMatrix = j == 0 && nextScale == 0;
                                    sps.UseDefaultScalingMatrix8x8Flag[i - 6] = useDefaultMatrix;
                                }
                                if (nextScale != 0) {
                                    lastScale = nextScale;
                                }
                                sps.ScalingList8x8[i - 6][j] = lastScale;
                                lastScale = sps.ScalingList8x8[i - 6][j];
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
        } else {
            // Profiles without the chroma field are treated as 4:2:0, which GetWidth and GetHeight
            // rely on.
            sps.Chroma_format_idc = 1;
        }
        sps.Log_max_frame_num_minus4 = ConvertExpGolomb2Int(rbspData, bitPos);
        sps.Pic_order_cnt_type = ConvertExpGolomb2Int(rbspData, bitPos);
        if (sps.Pic_order_cnt_type == 0) {
            // Only types 0 and 1 carry extra fields here; any other type reads nothing more.
            sps.Log2_max_pic_order_cnt_lab_minus4 = ConvertExpGolomb2Int(rbspData, bitPos);
        } else if (sps.Pic_order_cnt_type == 1) {
            sps.Delta_pic_order_always_zero_flag = readBits(rbspData, bitPos, 1);
            sps.Offset_for_non_ref_pic = readSignedExpGolomb(rbspData, bitPos);
            sps.Offset_for_top_to_bottom_field = readSignedExpGolomb(rbspData, bitPos);
            sps.Num_ref_frame_in_pic_order_cnt_cycle = ConvertExpGolomb2Int(rbspData, bitPos);
            if (sps.Num_ref_frame_in_pic_order_cnt_cycle > 0) {
                // One signed code per reference frame needs at least one bit each, so a count
                // exceeding the remaining bits returns -1 before the array is allocated.
                if (!fitsRemainingBits(rbspData, bitPos, sps.Num_ref_frame_in_pic_order_cnt_cycle)) {
                    return -1;
                }
                sps.Offset_for_ref_frame = new int[sps.Num_ref_frame_in_pic_order_cnt_cycle];
                int refCnt = 0;
                while (refCnt < sps.Num_ref_frame_in_pic_order_cnt_cycle) {
                    sps.Offset_for_ref_frame[refCnt] = readSignedExpGolomb(rbspData, bitPos);
                    refCnt++;
                }
            }
        }
        sps.Num_ref_frames = ConvertExpGolomb2Int(rbspData, bitPos);
        sps.Gaps_in_frame_num_value_allowed_flag = readBits(rbspData, bitPos, 1);
        sps.Pic_width_in_mbs_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
        sps.Pic_height_in_mbs_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
        sps.Frame_mbs_only_flag = readBits(rbspData, bitPos, 1);
        // The frame/field adaptive flag is present only when field coding is allowed.
        if (sps.Frame_mbs_only_flag == 0) {
            sps.Mb_adaptive_frame_field_flag = readBits(rbspData, bitPos, 1);
        }
        sps.Direct_8x8_inference_flag = readBits(rbspData, bitPos, 1);
        sps.Frame_cropping_flag = readBits(rbspData, bitPos, 1);
        // Crop offsets are in crop units, which GetWidth and GetHeight scale.
        if (sps.Frame_cropping_flag != 0) {
            sps.Frame_crop_left_offset = ConvertExpGolomb2Int(rbspData, bitPos);
            sps.Frame_crop_right_offset = ConvertExpGolomb2Int(rbspData, bitPos);
            sps.Frame_crop_top_offset = ConvertExpGolomb2Int(rbspData, bitPos);
            sps.Frame_crop_bottom_offset = ConvertExpGolomb2Int(rbspData, bitPos);
        }
        sps.Vui_parameters_present_flag = readBits(rbspData, bitPos, 1);
        int i;
        if (sps.Vui_parameters_present_flag != 0) {
            sps.Aspect_ratio_info_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Aspect_ratio_info_present_flag != 0) {
                sps.Aspect_ratio_idc = readBits(rbspData, bitPos, 8);
                // Indices 1 to 16 select fixed sample aspect ratios, and 255 reads width and
                // height explicitly. 0 or any other index leaves both at 0.
                switch (sps.Aspect_ratio_idc) {
                    case 1:
                        sps.Sar_width = 1;
                        sps.Sar_height = 1;
                        break;
                    case 2:
                        sps.Sar_width = 12;
                        sps.Sar_height = 11;
                        break;
                    case 3:
                        sps.Sar_width = 10;
                        sps.Sar_height = 11;
                        break;
                    case 4:
                        sps.Sar_width = 16;
                        sps.Sar_height = 11;
                        break;
                    case 5:
                        sps.Sar_width = 40;
                        sps.Sar_height = 33;
                        break;
                    case 6:
                        sps.Sar_width = 24;
                        sps.Sar_height = 11;
                        break;
                    case 7:
                        sps.Sar_width = 20;
                        sps.Sar_height = 11;
                        break;
                    case 8:
                        sps.Sar_width = 32;
                        sps.Sar_height = 11;
                        break;
                    case 9:
                        sps.Sar_width = 80;
                        sps.Sar_height = 33;
                        break;
                    case 10:
                        sps.Sar_width = 18;
                        sps.Sar_height = 11;
                        break;
                    case 11:
                        sps.Sar_width = 15;
                        sps.Sar_height = 11;
                        break;
                    case 12:
                        sps.Sar_width = 64;
                        sps.Sar_height = 33;
                        break;
                    case 13:
                        sps.Sar_width = 160;
                        sps.Sar_height = 99;
                        break;
                    case 14:
                        sps.Sar_width = 4;
                        sps.Sar_height = 3;
                        break;
                    case 15:
                        sps.Sar_width = 3;
                        sps.Sar_height = 2;
                        break;
                    case 16:
                        sps.Sar_width = 2;
                        sps.Sar_height = 1;
                        break;
                    case 255:
                        // extended SAR
                        sps.Sar_width = readBits(rbspData, bitPos, 16);
                        sps.Sar_height = readBits(rbspData, bitPos, 16);
                        break;
                    default:
                        break;
                }
            }
            sps.Overscan_info_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Overscan_info_present_flag != 0) {
                sps.Overscan_appropriate_flag = readBits(rbspData, bitPos, 1);
            }
            sps.Video_signal_type_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Video_signal_type_present_flag != 0) {
                sps.Video_format = readBits(rbspData, bitPos, 3);
                sps.Video_full_range_flag = readBits(rbspData, bitPos, 1);
                sps.Colour_description_present_flag = readBits(rbspData, bitPos, 1);
                if (sps.Colour_description_present_flag != 0) {
                    sps.Colour_primaries = readBits(rbspData, bitPos, 8);
                    sps.Transfer_characteristics = readBits(rbspData, bitPos, 8);
                    sps.Matrix_coefficients = readBits(rbspData, bitPos, 8);
                }
            }
            sps.Chroma_loc_info_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Chroma_loc_info_present_flag != 0) {
                sps.Chroma_sample_loc_type_top_field = ConvertExpGolomb2Int(rbspData, bitPos);
                sps.Chroma_sample_loc_type_bottom_field = ConvertExpGolomb2Int(rbspData, bitPos);
            }
            sps.Timing_info_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Timing_info_present_flag != 0) {
                // Each 32-bit field is read as two 16-bit halves, because readBits needs
                // bitPosition + len within its 32-bit window, which a 32-bit read at a nonzero bit
                // offset would exceed.
                sps.Num_units_in_tick = (readBits(rbspData, bitPos, 16) << 16) | readBits(rbspData, bitPos, 16);
                sps.Time_scale = (readBits(rbspData, bitPos, 16) << 16) | readBits(rbspData, bitPos, 16);
                sps.Fixed_frame_rate_flag = readBits(rbspData, bitPos, 1);
            }
            sps.Nal_hrd_parameters_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Nal_hrd_parameters_present_flag != 0) {
                sps.Nal_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
                // Bit_rate_value_minus1 has 32 slots, so a CPB count of 32 or more stops parsing
                // with -1 before the loop would write past them.
                if (sps.Nal_hrd_parameters.Cpb_cnt_minus1 >= sps.Nal_hrd_parameters.Bit_rate_value_minus1.length) {
                    return -1;
                }
                sps.Nal_hrd_parameters.Bit_rate_scale = readBits(rbspData, bitPos, 4);
                sps.Nal_hrd_parameters.Cpb_size_scale = readBits(rbspData, bitPos, 4);
                i = 0;
                while (i <= sps.Nal_hrd_parameters.Cpb_cnt_minus1) {
                    sps.Nal_hrd_parameters.Bit_rate_value_minus1[i] = ConvertExpGolomb2Int(rbspData, bitPos);
                    sps.Nal_hrd_parameters.Cpb_size_value_minus1[i] = ConvertExpGolomb2Int(rbspData, bitPos);
                    sps.Nal_hrd_parameters.Cbr_flag[i] = readBits(rbspData, bitPos, 1);
                    // Bit rate in bits per second is (value + 1) * 2^(Bit_rate_scale + 6).
                    // Example: value 1249 and scale 0 give 1250 * 64 = 80000.
                    this.nalBitRates.add((int) ((sps.Nal_hrd_parameters.Bit_rate_value_minus1[i] + 1) * Math.pow(2.0, sps.Nal_hrd_parameters.Bit_rate_scale + 6)));
                    i++;
                }
                sps.Nal_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Nal_hrd_parameters.Cpb_removal_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Nal_hrd_parameters.Dpb_output_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Nal_hrd_parameters.Time_offset_length = readBits(rbspData, bitPos, 5);
            }
            sps.Vcl_hrd_parameters_present_flag = readBits(rbspData, bitPos, 1);
            if (sps.Vcl_hrd_parameters_present_flag != 0) {
                sps.Vcl_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int(rbspData, bitPos);
                if (sps.Vcl_hrd_parameters.Cpb_cnt_minus1 >= sps.Vcl_hrd_parameters.Bit_rate_value_minus1.length) {
                    return -1;
                }
                sps.Vcl_hrd_parameters.Bit_rate_scale = readBits(rbspData, bitPos, 4);
                sps.Vcl_hrd_parameters.Cpb_size_scale = readBits(rbspData, bitPos, 4);
                i = 0;
                while (i <= sps.Vcl_hrd_parameters.Cpb_cnt_minus1) {
                    sps.Vcl_hrd_parameters.Bit_rate_value_minus1[i] = ConvertExpGolomb2Int(rbspData, bitPos);
                    sps.Vcl_hrd_parameters.Cpb_size_value_minus1[i] = ConvertExpGolomb2Int(rbspData, bitPos);
                    sps.Vcl_hrd_parameters.Cbr_flag[i] = readBits(rbspData, bitPos, 1);
                    this.vclBitRates.add((int) ((sps.Vcl_hrd_parameters.Bit_rate_value_minus1[i] + 1) * Math.pow(2.0, sps.Vcl_hrd_parameters.Bit_rate_scale + 6)));
                    i++;
                }
                sps.Vcl_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Vcl_hrd_parameters.Cpb_removal_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Vcl_hrd_parameters.Dpb_output_delay_length_minus1 = readBits(rbspData, bitPos, 5);
                sps.Vcl_hrd_parameters.Time_offset_length = readBits(rbspData, bitPos, 5);
            }
            // Low_delay_hrd_flag is present when either HRD block was present.
            if (!(sps.Nal_hrd_parameters_present_flag == 0 && sps.Vcl_hrd_parameters_present_flag == 0)) {
                sps.Low_delay_hrd_flag = readBits(rbspData, bitPos, 1);
            }
            sps.Pic_struct_present_flag = readBits(rbspData, bitPos, 1);
            sps.Bitstream_restriction_flag = readBits(rbspData, bitPos, 1);
            if (sps.Bitstream_restriction_flag != 0) {
                sps.Motion_vectors_over_pic_boundaries_flag = readBits(rbspData, bitPos, 1);
                sps.Max_bytes_per_pic_denom = ConvertExpGolomb2Int(rbspData, bitPos);
                sps.Max_bits_per_mb_denom = ConvertExpGolomb2Int(rbspData, bitPos);
                sps.Log2_max_mv_length_horizontal = ConvertExpGolomb2Int(rbspData, bitPos);
                sps.Log2_max_mv_length_vertical = ConvertExpGolomb2Int(rbspData, bitPos);
                // These two fields feed GetReorderingQueueDepth.
                sps.Max_num_reorder_frames = ConvertExpGolomb2Int(rbspData, bitPos);
                sps.Max_dec_frame_buffering = ConvertExpGolomb2Int(rbspData, bitPos);
            }
        }
        // The stop bit must come right after the last field; leftover or missing bits there make
        // this fail and return -1.
        if (consumeStopBit(rbspData, bitPos)) {
            if (bitPos.bitPosition >= 8) {
                bitPos.bytePosition += bitPos.bitPosition / 8;
                bitPos.bitPosition %= 8;
            }
            return bitPos.bytePosition - pos;
        }
        return -1;
    }
}
