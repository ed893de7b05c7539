package com.galleno.common;

import java.nio.ByteOrder;

/**
 * Simple binary reader that can be used to read data in Little Endian order. Currently not
 * all methods are implemented. Add them if needed.
 *
 */
public class EndianBinaryReader {
    /**
     * Applied to each buffer when a reader is built. Changing it affects only readers created
     * afterwards.
     */
    private static ByteOrder DefaultEndianness = ByteOrder.BIG_ENDIAN;

    private PacketBuffer buffer;

    private void checkBuffer(int nSize) throws Exception {
        if(buffer == null) {
            throw new Exception("EndianBinaryReader::checkBuffer: byte array is NULL");
        }

        // Checks whole bytes from the current byte position. Any bit offset is folded into nSize
        // by the caller.
        if(buffer.Position() + nSize > buffer.ActualSize()) {
            throw new Exception(String.format("EndianBinaryReader::checkBuffer: outbound size nRequiredSize %d, " + 
                    "buffer.Position() %d, buffer.ActualSize() %d", nSize, buffer.Position(), buffer.ActualSize()));
        }
    }

    /**
     * Set a global endiannes, this is used for all instances of EndianBinaryReader
     * that are newly created
     * @param endiannes
     */
    public static void GlobalEndiannes(ByteOrder endiannes) {
        DefaultEndianness =  endiannes;
    }

    /**
     * Initialize binary reader
     * @param buffer buffer to read from
     */
    public EndianBinaryReader(PacketBuffer buffer) {
        this.buffer = buffer;
        // Sets the order on the shared underlying buffer, so any other reader or writer on it sees
        // the change too.
        this.buffer.Buffer().order(DefaultEndianness);

    }

    /**
     * Get used buffer
     * @return PacketBuffer instance
     */
    public PacketBuffer Buffer() {
        return this.buffer;
    }

    /**
     * Set packet buffer to read from
     * @param buffer
     */
    public void Buffer(PacketBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteOrder Endianness() {
        return this.buffer.Endianness();
    }

    public void Endianness(ByteOrder endianness) {
        this.buffer.Endianness(endianness);
    }

    /**
     * Read nCount bytes from buffer and store them into byBuffer starting from nIndex
     * @param byBuffer bytes to store into read buffer
     * @param nIndex offset inside bBuffer
     * @param nCount bytes to write into bBuffer
     * @throws Exception
     */
    public void Read(byte[] byBuffer, int nIndex, int nCount) throws Exception {
        checkBuffer(nCount);
        // Byte reads drop the bit offset and start at the current byte. After a partial bit read,
        // that whole byte is read again, including bits already consumed.
        buffer.BitPosition(0);
        buffer.Buffer().get(byBuffer, nIndex, nCount);
    }

    /**
     * Read the next nCount number of bits into a ulong and return it.
     * @param nCount number of bits to read
     * @throws Exception 
     */
    public long ReadBits(int nCount) throws Exception {
        // Bytes the read touches: bit position 5 and 4 bits give (5 + 4 + 7) / 8 = 2.
        checkBuffer((buffer.BitPosition() + nCount +7)/8);

        // The helpers read by absolute index and leave the position alone, so it is moved here.
        // Example: bit position 5 plus 4 bits moves one byte ahead and leaves bit position 1.
        int nBitsStart = buffer.Position();

        long value = 0;
        int nBitsIn = buffer.BitPosition();
        //in big endian mode, read bits from first to last
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            value = readBitsBigEndian(nCount);
        }
        //in little endian mode, read bits from last to first
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            value = readBitsLittleEndian(nCount);
        }
        //re-adjust buffer position
        buffer.Position(nBitsStart + (nBitsIn + nCount) / 8);
        buffer.BitPosition((nBitsIn + nCount) % 8);
        return value;
    }

    /**
     * Visits bits from last to first, so the first bit in the stream becomes the lowest bit of the
     * result. Within a byte, bit 0 is still the most significant. Past 64 bits, only the last 64
     * read are kept.
     */
    private long readBitsLittleEndian(int nCount) {
        int nStart = buffer.Position() * 8 + buffer.BitPosition(); 
        long nRet = 0;
        for (int bit = nStart + nCount - 1; bit >= nStart; bit--) {
            long bitValue;
            int pos = bit / 8;
            int shift = 7 - (bit % 8);

            bitValue = (buffer.Buffer().get(pos) & 0xFF) >>> shift;
            bitValue &= 1;
            nRet <<= 1;
            nRet |= bitValue;
        }
        return nRet;
    }

    /**
     * The first bit in the stream becomes the highest bit of the result. Within a byte, bit 0 is
     * the most significant.
     */
    private long readBitsBigEndian(int nCount) {
        int nStart = buffer.Position() * 8 + buffer.BitPosition(); 
        long nRet = 0;
        for (int bit = nStart; bit < nStart + nCount; bit++) {
            long bitValue;
            int pos = bit / 8;
            int shift = 7 - (bit % 8);

            bitValue = (buffer.Buffer().get(pos) & 0xFF) >>> shift;
            bitValue &= 1;
            nRet <<= 1;
            nRet |= bitValue;
        }
        return nRet;
    }

    /**
     * Read a bool and advance one byte
     * @return boolean value
     */
    public boolean ReadBoolean() throws Exception {
        checkBuffer(1);
        buffer.BitPosition(0);
        return buffer.Buffer().get() != 0;
    }

    /**
     * Read a byte and advance one byte
     * @return byte value
     */
    public byte ReadByte() throws Exception {
        checkBuffer(1);
        buffer.BitPosition(0);
        return buffer.Buffer().get();
    }

    /**
     * Read a double and advance 8 bytes
     * @return double value
     */
    public double ReadDouble() throws Exception {
        checkBuffer(8);
        buffer.BitPosition(0);
        return buffer.Buffer().getDouble();
    }

    /**
     * Read a int16 and advance 2 bytes
     * @return short value
     */
    public short ReadInt16() throws Exception {
        checkBuffer(2);
        buffer.BitPosition(0);
        return buffer.Buffer().getShort();
    }

    /**
     * Read a int32 and advance 4 bytes
     * @return int value
     */
    public int ReadInt32() throws Exception {
        checkBuffer(4);
        buffer.BitPosition(0);
        return buffer.Buffer().getInt();
    }

    /**
     * Read a int32 stored in nSize bytes and advance nSize bytes
     * @param nSize number of bytes to read
     * @return int value
     */
    public int ReadInt32(int nSize) throws Exception {
        checkBuffer(nSize);
        buffer.BitPosition(0);

        // There is no sign extension: FF FF FF gives 16777215. Bytes 01 02 03 give 0x010203 in
        // big-endian and 0x030201 in little-endian. With nSize above 4, only the low 32 bits are
        // returned.
        long nValue = 0;
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue = (nValue << 8) | (buffer.Buffer().get() & 0xFF);
            }       
        }
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue |= ((long) buffer.Buffer().get() & 0xFF) << (i * 8);
            }       
        }
        return (int)nValue;
    }

    /**
     * Read a int32 stored in nSize bytes and advance nSize bytes
     * @param nSize number of bytes to read
     * @param endianness Endianness of the data read
     * @return int value
     */
    public int ReadInt32(int nSize, ByteOrder endianness) throws Exception {
        checkBuffer(nSize);
        ByteOrder oldEndianness = buffer.Endianness();
        // The order is switched only for this read and then put back, so the caller's setting
        // survives.
        buffer.Endianness(endianness);
        buffer.BitPosition(0);

        long nValue = 0;
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue = (nValue << 8) | (buffer.Buffer().get() & 0xFF);
            }       
        }
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue |= ((long) buffer.Buffer().get() & 0xFF) << (i * 8);
            }       
        }
        if(! endianness.equals(oldEndianness)) {
            buffer.Endianness(oldEndianness);
        }
        return (int)nValue;
    }

    /**
     * Read a int64 and advance 8 bytes
     * @return long value
     */
    public long ReadInt64() throws Exception {
        checkBuffer(8);
        buffer.BitPosition(0);
        return buffer.Buffer().getLong();
    }

    /**
     * Read a int64 stored in nSize bytes and advance nSize bytes
     * @param nSize number of bytes to read
     * @return long value
     */
    public long ReadInt64(int nSize) throws Exception {
        checkBuffer(nSize);
        buffer.BitPosition(0);

        // Assembled like ReadInt32(int) but keeps 64 bits, so nSize up to 8 is meaningful.
        long nValue = 0;
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue = (nValue << 8) | (buffer.Buffer().get() & 0xFF);
            }       
        }
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            // read the bytes into the buffer
            for (int i = 0; i < nSize; i++) {
                nValue |= ((long) buffer.Buffer().get() & 0xFF) << (i * 8);
            }       
        }
        return nValue;
    }

    /**
     * Read a single and advance 4 bytes
     * @return float value
     */
    public float ReadSingle() throws Exception {
        checkBuffer(4);
        buffer.BitPosition(0);
        return buffer.Buffer().getFloat();
    }

    /**
     * Set position where to start reading data
     * @param nOffset offset to the current position (see nOrigin)
     * @param nOrigin where to start seeking offset
     */
    public void Seek(int nOffset, Origin nOrigin) {
        switch (nOrigin) {
        case FILE_BEGIN:
            // An offset past the data stops at ActualSize, just after the last byte.
            buffer.Position(nOffset > buffer.ActualSize() ? buffer.ActualSize() : nOffset);
            break;
        case FILE_END:
            // Counted back from the end. An offset larger than the data moves to 0.
            buffer.Position(nOffset > buffer.ActualSize() ? 0 : buffer.ActualSize() - nOffset);
            break;
        case FILE_CURRENT:
            int nPosition = buffer.Position() + nOffset;
            if(nPosition < 0) {
                nPosition = 0;
            }
            nPosition = nPosition > buffer.ActualSize() ? buffer.ActualSize() : nPosition;
            buffer.Position(nPosition);
            break;
        default:
            return;
        } 
        // Byte seeks always land on a byte boundary.
        buffer.BitPosition(0);
    }

    public void SeekBits(int nOffset, Origin nOrigin) {
        int nPosition, nBitPosition;
        nPosition = nBitPosition = 0;
        switch (nOrigin) {
        case FILE_BEGIN:
            //compute byte position
            nPosition = nOffset/8;
            //compute bit position
            nBitPosition = nOffset % 8;
            break;
        // Example: 10 bytes and offset 3 give byte 9, bit 5, which is bit 77 = 80 - 3. Offset 8
        // gives byte 9, bit 0.
        case FILE_END:
            //compute byte position
            nPosition = buffer.ActualSize() - (nOffset + 7) / 8;
            //compute bit position
            nBitPosition = 8 - (nOffset % 8);
            //if we are at the last bit, set bit position to 0
            if(nBitPosition == 8) {
                nBitPosition = 0;
            }
            break;
        // Example: byte 2, bit 6, plus 5 bits is bit 27, which is byte 3, bit 3.
        case FILE_CURRENT:
            //compute byte position
            nPosition = (buffer.Position()*8 + buffer.BitPosition() + nOffset) / 8;
            //compute bit position
            nBitPosition = (buffer.Position()*8 + buffer.BitPosition() + nOffset) % 8;
            break;
        } 
        // A target at or past the end stops at ActualSize with bit 0. A target before the start goes
        // to the start.
        if(nPosition >=0 && nBitPosition >= 0) {
            if(nPosition < buffer.ActualSize()) {
                buffer.Position(nPosition);
                buffer.BitPosition(nBitPosition);
            }
            else {
                buffer.Position(buffer.ActualSize());
                buffer.BitPosition(0);
            }
        }
        else {
            buffer.Position(0);
            buffer.BitPosition(0);
        }
    }
}
