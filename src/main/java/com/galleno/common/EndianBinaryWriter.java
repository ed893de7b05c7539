package com.galleno.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Simple binary writer that can be used to write data in Little Endian order. Currently not
 * all methods are implemented. Add them if needed.
 *
 */
public class EndianBinaryWriter {
    /**
     * Applied to each buffer when a writer is built. Changing it affects only writers created
     * afterwards.
     */
    private static ByteOrder DefaultEndianness = ByteOrder.BIG_ENDIAN;

    private PacketBuffer buffer;
    private ByteBuffer scratchBuffer;

    /**
     * Set a global endiannes, this is used for all instances of EndianBinaryWriter
     * that are newly created
     * @param endiannes
     */
    public static void GlobalEndiannes(ByteOrder endiannes) {
        DefaultEndianness =  endiannes;
    }

    /**
     * Initialize binary writer
     * @param buffer buffer to write to
     */
    public EndianBinaryWriter(PacketBuffer buffer) {
        this.buffer = buffer;
        this.buffer.Buffer().order(DefaultEndianness);
        // Eight-byte area where an int or long is laid out in order before only the needed bytes
        // are copied.
        this.scratchBuffer = ByteBuffer.allocate(8);
        this.scratchBuffer.order(DefaultEndianness);
    }

    /**
     * Get used buffer
     * @return PacketBuffer instance
     */
    public PacketBuffer Buffer() {
        return this.buffer;
    }

    /**
     * Set packet buffer to write to
     * @param buffer
     */
    public void Buffer(PacketBuffer buffer) {
        // Swapping the buffer keeps its byte order and the scratch order as they are. The sized
        // writes assume the two agree.
        this.buffer = buffer;
    }

    public ByteOrder Endianness() {
        return this.buffer.Endianness();
    }

    public void Endianness(ByteOrder endianness) {
        this.buffer.Endianness(endianness);
        // Keeps the scratch order in step with the buffer. Write(int, int) and Write(long, int)
        // pick bytes by the buffer's order but lay them out in the scratch order.
        this.scratchBuffer.order(endianness);
    }

    private void checkBuffer(int nSize) throws Exception {
        if(buffer == null) {
            throw new Exception("EndianBinaryWriter::checkBuffer: byte array is NULL");
        }

        // The limit is ActualSize, not capacity, so it must be set before writing, as
        // GenerateCodecPrivateData does.
        if(buffer.Position() + nSize > buffer.ActualSize()) {
            throw new Exception(String.format("EndianBinaryWriter::checkBuffer: outbound size nRequiredSize %d, " + 
                    "buffer.Position() %d, buffer.ActualSize() %d", nSize, buffer.Position(), buffer.ActualSize()));
        }
    }

    /**
     * Set position where to start writing data
     * @param nOffset offset to the specified origin
     * @param nOrigin origin (start, end, current)
     */
    public void Seek(int nOffset, Origin nOrigin) {
        switch (nOrigin) {
        case FILE_BEGIN:
            // Same clamping as the reader: past the data stops at ActualSize, and a FILE_END
            // offset larger than the data goes to 0.
            buffer.Position(nOffset > buffer.ActualSize() ? buffer.ActualSize() : nOffset);
            break;
        case FILE_END:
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

    /**
     * Write a byte in the current buffer
     * @param value the value to be written
     * @throws Exception 
     */
    public void Write(byte value) throws Exception {
        checkBuffer(1);
        // Whole-byte writes drop the bit offset and start at the current byte, overwriting any
        // bits WriteBits already put in it.
        buffer.BitPosition(0);
        buffer.Buffer().put(value);
    }

    /**
     * Write a double value in the current buffer
     * @param value
     * @throws Exception
     */
    public void Write(double value) throws Exception {
        checkBuffer(8);
        buffer.BitPosition(0);
        buffer.Buffer().putDouble(value);
    }

    /**
     * Write a float value in the current buffer
     * @param value
     * @throws Exception
     */
    public void Write(float value) throws Exception {
        checkBuffer(4);
        buffer.BitPosition(0);
        buffer.Buffer().putFloat(value);
    }

    /**
     * Write a int value in the current buffer
     * @param value
     * @throws Exception
     */
    public void Write(int value) throws Exception {
        checkBuffer(4);
        buffer.BitPosition(0);
        buffer.Buffer().putInt(value);
    }

    /**
     * Write a int value using the current buffer and update the buffer position by nSize bytes
     * @param value the value
     * @param nSize number of bytes to use for storing value
     * @throws Exception
     */
    public void Write(int value, int nSize) throws Exception {
        // nSize must be 1 to 4. Bytes above nSize are dropped.
        checkBuffer(nSize);
        buffer.BitPosition(0);
        ((Buffer) scratchBuffer).position(0);
        ((Buffer) scratchBuffer).limit(4);
        // Example: 0x00ABCDEF with nSize 3. Big-endian scratch is 00 AB CD EF and writes AB CD EF.
        // Little-endian is EF CD AB 00 and writes EF CD AB.
        scratchBuffer.putInt(value);
        //write int32 bytes to buffer
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            //im big endian mode, skip the first bytes and write only real data
            ((Buffer) scratchBuffer).position(4 - nSize);
        }
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            //im little endian mode, get the first bytes (with real data) and discard the rest
            ((Buffer) scratchBuffer).position(0);
            ((Buffer) scratchBuffer).limit(nSize);
        }
        else {
            return;
        }
        buffer.Buffer().put(scratchBuffer);
    }

    /**
     * Write a int value using the current buffer and update the buffer position by nSize bytes
     * @param value the value
     * @param nSize number of bytes to use for storing value
     * @param ByteOrder endianess for the value
     * @throws Exception
     */
    public void Write(int value, int nSize, ByteOrder endianness) throws Exception {
        checkBuffer(nSize);
        // Only the scratch order changes. The target's order does not matter because the bytes are
        // copied exactly as laid out. The old scratch order is restored at the end.
        ByteOrder previousEndianness = scratchBuffer.order();
        scratchBuffer.order(endianness);
        buffer.BitPosition(0);
        ((Buffer) scratchBuffer).position(0);
        ((Buffer) scratchBuffer).limit(4);
        scratchBuffer.putInt(value);
        //write int32 bytes to buffer
        if(endianness.equals(ByteOrder.BIG_ENDIAN)) {
            //im big endian mode, skip the first bytes and write only real data
            ((Buffer) scratchBuffer).position(4 - nSize);
            buffer.Buffer().put(scratchBuffer);
        }
        else if(endianness.equals(ByteOrder.LITTLE_ENDIAN)) {
            //im little endian mode, get the first bytes (with real data) and discard the rest
            ((Buffer) scratchBuffer).position(0);
            ((Buffer) scratchBuffer).limit(nSize);
            buffer.Buffer().put(scratchBuffer);
        }
        if(! endianness.equals(previousEndianness)) {
            scratchBuffer.order(previousEndianness);
        }
    }

    /**
     * Write a long value in the current buffer and update the buffer position by 8 bytes
     * @param value
     * @throws Exception 
     */
    public void Write(long value) throws Exception {
        checkBuffer(8);
        buffer.BitPosition(0);
        buffer.Buffer().putLong(value);
    }

    /**
     * Write a long value using the current buffer and update the buffer position by nSize bytes
     * @param value the value
     * @param nSize number of bytes to use for storing value
     * @throws Exception
     */
    public void Write(long value, int nSize) throws Exception {
        // nSize must be 1 to 8. Bytes are chosen as in Write(int, int), but over eight.
        checkBuffer(nSize);
        buffer.BitPosition(0);
        ((Buffer) scratchBuffer).position(0);
        ((Buffer) scratchBuffer).limit(8);
        scratchBuffer.putLong(value);
        //write int64 bytes to buffer
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            //im big endian mode, skip the first bytes and write only real data
            ((Buffer) scratchBuffer).position(8 - nSize);
        }
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            //im little endian mode, get the first bytes (with real data) and discard the rest
            ((Buffer) scratchBuffer).position(0);
            ((Buffer) scratchBuffer).limit(nSize);
        }
        else {
            return;
        }
        buffer.Buffer().put(scratchBuffer);
    }
    /**
     * Write a byte buffer into the current buffer and advance current position by the remaining bytes of byBuffer
     * @param byBuffer small byte buffer to merge into the current byte buffer
     * @throws Exception
     */
    public void Write(ByteBuffer byBuffer) throws Exception {
        // Copies the remaining bytes of byBuffer and advances the position of both buffers.
        checkBuffer(byBuffer.limit() - byBuffer.position());
        buffer.BitPosition(0);
        buffer.Buffer().put(byBuffer);
    }

    /**
     * Write a short value in the current buffer and update the buffer position by 2 bytes
     * @param value
     * @throws Exception 
     */
    public void Write(short value) throws Exception {
        checkBuffer(2);
        buffer.BitPosition(0);
        buffer.Buffer().putShort(value);
    }

    /**
     * Write a boolean value in the current buffer and update the buffer position by 1 byte
     * @param value
     * @throws Exception 
     */
    public void Write(boolean value) throws Exception {
        checkBuffer(1);
        buffer.BitPosition(0);
        buffer.Buffer().put(value ? (byte)1: (byte)0);
    }

    /**
     * Write a byte array into the current buffer and advance position by byBuffer.length
     * @param byBuffer small byte array to merge into the current byte array
     * @throws Exception
     */
    public void Write(byte[] byBuffer) throws Exception {
        Write(byBuffer, 0,  byBuffer.length);
    }

    /**
     * Write nCount bytes of a byte array into the current buffer and advance position by nCount
     * @param byBuffer small byte array to merge into the current buffer
     * @param nIndex offset inside byBuffer
     * @param nCount bytes to write from byBuffer
     * @throws Exception
     */
    public void Write(byte[] byBuffer, int nIndex, int nCount) throws Exception {
        checkBuffer(nCount);
        buffer.BitPosition(0);
        buffer.Buffer().put(byBuffer, nIndex, nCount);
    }

    /**
     * Write a given ulong value to the buffer at the current bit position, updating
     * buffer and bit position as needed
     * @param value what to write
     * @param nCount how many bits to write
     * @throws Exception
     */
    public void WriteBits(long value, int nCount) throws Exception {
        // Bytes touched, as in ReadBits: bit position 5 and 4 bits give 2.
        checkBuffer((buffer.BitPosition() + nCount + 7)/8);

        // The helpers write by absolute index, so the position is moved afterwards. Bit position 5
        // plus 4 bits moves one byte ahead and leaves bit position 1.
        int nBitsStart = buffer.Position();

        int nBitsIn = buffer.BitPosition();
        //in big endian mode, the lowest bit of value goes to the last bit position
        if(buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
            writeBitsBigEndian(value, nCount);
        }
        //in little endian mode, the lowest bit of value goes to the first bit position
        else if(buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)) {
            writeBitsLittleEndian(value, nCount);
        }
        //re-adjust buffer position
        buffer.Position(nBitsStart + (nBitsIn + nCount) / 8);
        buffer.BitPosition((nBitsIn + nCount) % 8);
    }

    /**
     * The value's lowest bit goes to the first bit in the stream. Only the low nCount bits of the
     * value are written.
     */
    private void writeBitsLittleEndian(long nValue, int nCount) {
        int nStart = buffer.Position() * 8 + buffer.BitPosition(); 
        for (int bit = nStart; bit < nStart + nCount ; bit++) {
            int bb = (int)(1L & nValue) << (7 - (bit % 8));
            nValue >>>= 1;
            // The target bit is cleared before it is set, so neighbouring bits in the byte are
            // kept. This lets fields be packed back to back, as in the AAC config.
            int bitVal = buffer.Buffer().get(bit/8) & 0xFF;
            // clear the target bit, then set it to the new value
            buffer.Buffer().put(bit/8,(byte)((((1 << (7 - (bit % 8))) & bitVal) ^ bitVal) | bb));
        }
    }

    /**
     * Walks from last bit to first, so the value's lowest bit lands on the last stream bit.
     * Example: 2 in 5 bits from bit 0 makes the byte 00010, followed by three untouched bits.
     */
    private void writeBitsBigEndian(long nValue, int nCount) {
        int nStart = buffer.Position() * 8 + buffer.BitPosition(); 
        for (int bit = nStart + nCount - 1; bit >= nStart; bit--) {
                int bb = (int)(1L & nValue) << (7 - (bit % 8));
                nValue >>>= 1;
                int bitVal = buffer.Buffer().get(bit / 8) & 0xFF;
                // clear the target bit, then set it to the new value
                buffer.Buffer().put(bit / 8,(byte)((((1 << (7 - (bit % 8))) & bitVal) ^ bitVal) | bb));
        }
    }
}
