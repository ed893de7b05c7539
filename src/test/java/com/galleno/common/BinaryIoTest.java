/*
 * Checks the endian-aware reader and writer over one shared PacketBuffer. Whole values of 3, 2 and
 * 4 bytes and runs of bit fields are written and compared byte by byte with the backing array.
 * They are then read back through the same buffer. Writer and reader share the buffer's byte and
 * bit positions, so each read phase first rewinds Position, and BitPosition as well for bit
 * fields.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryIoTest {

    @Test
    public void writesAndReadsBothByteOrders() throws Exception {
        byte[] data = new byte[16];
        PacketBuffer buffer = new PacketBuffer(data);
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Endianness(ByteOrder.BIG_ENDIAN);
        // Write(value, 3) writes only the low three bytes: big endian gives ab cd ef, and the same
        // call in little endian gives ef cd ab.
        writer.Write(0x00abcdef, 3);
        writer.Write((short) 0x0102);
        writer.Endianness(ByteOrder.LITTLE_ENDIAN);
        writer.Write(0x00abcdef, 3);
        writer.Write(0x11223344);
        assertArrayEquals(new byte[] {(byte) 0xab, (byte) 0xcd, (byte) 0xef, 1, 2,
                (byte) 0xef, (byte) 0xcd, (byte) 0xab, 0x44, 0x33, 0x22, 0x11}, java.util.Arrays.copyOf(data, 12));

        // Rewinds the shared buffer so the reader starts on the bytes just written; the reader
        // uses the endianness set on it, not the writer's.
        buffer.Position(0);
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        reader.Endianness(ByteOrder.BIG_ENDIAN);
        assertEquals(0xabcdef, reader.ReadInt32(3));
        assertEquals(0x0102, reader.ReadInt16());
        reader.Endianness(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xabcdef, reader.ReadInt32(3));
        assertEquals(0x11223344, reader.ReadInt32());
    }

    @Test
    public void writesAndReadsBitFields() throws Exception {
        byte[] data = new byte[4];
        PacketBuffer buffer = new PacketBuffer(data);
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Endianness(ByteOrder.BIG_ENDIAN);
        // Big-endian bit fields fill each byte from its top bit: 00010, 0100 and 0010 make 0001
        // 0010 0001 0, i.e. 0x12 0x10, and after 13 bits the position is byte 1, bit 5.
        writer.WriteBits(2, 5);
        writer.WriteBits(4, 4);
        writer.WriteBits(2, 4);
        assertArrayEquals(new byte[] {0x12, 0x10, 0, 0}, data);
        assertEquals(1, buffer.Position());
        assertEquals(5, buffer.BitPosition());

        buffer.Position(0);
        buffer.BitPosition(0);
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        reader.Endianness(ByteOrder.BIG_ENDIAN);
        assertEquals(2, reader.ReadBits(5));
        assertEquals(4, reader.ReadBits(4));
        // Seeks back to the first bit and reads 12 bits across the byte boundary: 0001 0010 0001
        // is 0x121.
        reader.SeekBits(0, Origin.FILE_BEGIN);
        assertEquals(0x121, reader.ReadBits(12));

        // little endian: the first bit read is the lowest
        buffer.Position(0);
        buffer.BitPosition(0);
        reader.Endianness(ByteOrder.LITTLE_ENDIAN);
        // The bits still come from the top of 0x12 (0,0,0,1,0), but the first one read becomes bit
        // 0 of the result, so the value is 0x8 where big endian gave 0x2.
        assertEquals(0x8, reader.ReadBits(5));
        writer.Endianness(ByteOrder.LITTLE_ENDIAN);
        buffer.Position(2);
        buffer.BitPosition(0);
        // Writing 0x8 the same way puts its bits lowest first into the top of the byte, 0,0,0,1,0,
        // which gives 0x10, the mirror of the read above.
        writer.WriteBits(0x8, 5);
        assertEquals(0x10, data[2]);
    }
}
