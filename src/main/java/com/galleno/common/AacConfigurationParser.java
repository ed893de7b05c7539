/*
 * Converts between AAC stream settings held in a MediaType and their bit-packed forms, using
 * lookup tables indexed by the codes stored in those bits. GenerateCodecPrivateData fills defaults
 * and then packs profile, sample-rate index and channel layout into a new two-byte
 * CodecPrivateData. ReadMediaType decodes the same fields from an ADTS-style header.
 * GenerateCodecPrivateData calls initTables first, so the reverse sample-rate map is built before
 * it is looked up.
 */
package com.galleno.common;

import java.util.HashMap;

public class AacConfigurationParser{

    public static final int[] AacFrameDurations = new int[] {480, 512, 960, 1024};

    public static final int[] AdtsSyncWord = new int[] { 0xFF, 0xF0 };
    /**
     * The array position is the 4-bit sample-rate index, so index 4 means 44100 Hz; indices 13 to
     * 15 give a rate of 0.
     */
    private static final int[] SampleRates = new int[] { 
        96000, 88200, 64000, 48000, 44100, 32000, 
            24000, 22050, 16000, 12000, 11025, 8000,  
                7350, 0, 0, 0 
    };

    /**
     * Indexed by the 3-bit channel configuration, so configuration 7 gives 8 channels.
     */
    private static final int[] ChannelCounts = new int[] { 
        0, 1, 2, //1.0, 2.0 
            3, 4, 5, 
                6, 8, //5.1, 7.1 
                    0, 0, 0, 0, 0, 0, 0, 0 
    };

    private static final int[] ChannelLayouts = new int[] { 
        0, 1, 2,      //1.0, 2.0 
            3, 4, 5,  //3.0, 4.0, 5.0 
                6, 0, //5.1 
                    7 //7.1 
    };

    private static HashMap<Integer, Integer> sampleRateIndices = new HashMap<>();

    private static HashMap<Integer, Integer> channelLayoutIndices = new HashMap<>();

    /**
     * Fills both maps once under the sampleRateIndices lock; the size check makes repeat calls do
     * nothing, and zero entries never become keys.
     */
    private static void initTables() {
        synchronized (sampleRateIndices) {
            if(sampleRateIndices.size() == 0) {
                // populate sample rates index map for faster searching
                for (int i = 0; i < SampleRates.length; i++) {
                    if (SampleRates[i] != 0) {
                        sampleRateIndices.put(SampleRates[i], i);
                    }
                }
                // populate channel layout index map for faster searching
                for (int i = 0; i < ChannelLayouts.length; i++) {
                    if (ChannelLayouts[i] != 0)
                    {
                        channelLayoutIndices.put(ChannelLayouts[i], i);
                    }
                }
            }
        }
    }
    static public void GenerateCodecPrivateData(MediaType m) throws Exception {
        initTables();
        if(m.ProfileLevel == 0 || m.ProfileLevel == Long.MAX_VALUE) {  
            m.ProfileLevel = 2; //default to AAC-LC
        }

        if(m.ChannelLayout == 0 && m.Channels < ChannelLayouts.length) {
            m.ChannelLayout = ChannelLayouts[m.Channels];
        }

        // Example: profile 2, 44100 Hz (index 4) and layout 2 pack as 00010 0100 0010 followed by
        // three untouched zero bits, giving 0x12 0x10.
        m.CodecPrivateData = new byte[2]; //all we care about is 2 bytes
        PacketBuffer pb = new PacketBuffer(m.CodecPrivateData);
        pb.ActualSize(m.CodecPrivateData.length);
        EndianBinaryWriter writer = new EndianBinaryWriter(pb);
        writer.WriteBits(m.ProfileLevel, 5);
        writer.WriteBits(sampleRateIndices.get(m.SampleRate), 4);
        writer.WriteBits(m.ChannelLayout, 4);
    }

    static public void ReadMediaType(PacketBuffer buffer, MediaType m) throws Exception {
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        //skip sync word, MPEG version and layer
        reader.SeekBits(15, Origin.FILE_BEGIN);
        //protection absent
        reader.ReadBits(1);
        //profile level, in range (0, 2), so we need to add 1 to get a valid AAC profile level
        m.ProfileLevel = reader.ReadBits(2) + 1;
        //sample rate index
        int sampleRateIndex = (int)reader.ReadBits(4);
        // A 4-bit index is at most 15, so it always falls inside the 16-entry table.
        m.SampleRate = SampleRates[sampleRateIndex];
        //private channel stream
        reader.SeekBits(1, Origin.FILE_CURRENT);
        //channel configuration
        m.ChannelLayout = reader.ReadBits(3);
        m.Channels = ChannelCounts[(int)m.ChannelLayout];
    }
}
