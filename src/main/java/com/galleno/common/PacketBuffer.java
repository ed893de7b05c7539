/*
 * Wraps a ByteBuffer as a media packet: bytes from index 0 to the limit are the content, the
 * ByteBuffer position is a read cursor, and public fields carry timing, stream indexes, key-frame
 * flags and an optional media type change. Buffers made with an allocator are reference counted.
 * The allocator adds a reference when it hands one out, and the final Release hands it back, where
 * CleanUp empties it. Append writes past the current content without moving the cursor, CopyTo and
 * Insert copy at given offsets, and Flush drops consumed bytes. WriteTo and ReadFrom move one
 * packet through a stream as a fixed header followed by the content.
 */
package com.galleno.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class PacketBuffer 
{
    /**
     * Pool that receives this buffer on its final Release; null for the wrapping constructors, so
     * Release then hands the buffer nowhere.
     */
    private PacketBufferAllocator allocator;

    private ByteBuffer byteBuffer;

    /**
     * Changed only under this object's lock in AddRef and Release, and not reset by CleanUp.
     */
    private int refCount;

    /**
     * Shared by all instances and guarded by idLock, so concurrent constructors get distinct ids
     * starting at 1.
     */
    private static int nextId = 0;

    private static final Object idLock = new Object();

    /**
     * Key under which the allocator tracks this buffer while it is handed out; -1 for both
     * wrapping constructors.
     */
    private int id;

    /**
     * Allocator generation this buffer was made in; releaseBuffer takes it back only if it is not
     * older than the allocator's current generation.
     */
    private int generation;

    /**
     * Only stored here; CleanUp and Flush reset it to 0.
     */
    private int bitPosition;

    public int Id()
    {
        return id;
    }
    
    public long Dts;

    public long Pts;

    public long Duration;

    public long AbsoluteTime;

    public boolean KeyFrame;

    public boolean CleanPoint;

    public int ProgramIndex;
    
    public int StreamIndex;

    /**
     * Flush moves this to the new block and clears it here, while CopyAttributes gives the copy a
     * clone.
     */
    public MediaType NewMediaType;

    /**
     * Ends with limit 0, so a fresh block has no content and its whole capacity is free for
     * Append.
     */
    public PacketBuffer(PacketBufferAllocator allocator, int size, boolean useDirectBuffer)
    {
        synchronized(idLock)
        {
            id = ++nextId;
        }
        
        this.allocator = allocator;

        if(useDirectBuffer)
            byteBuffer = ByteBuffer.allocateDirect(size);
        else
            byteBuffer = ByteBuffer.allocate(size);

        ((Buffer) byteBuffer).limit(0);
    }

    /**
     * Keeps the given buffer's position, limit and byte order as they are; with no allocator, the
     * reference count decides nothing about where the buffer goes.
     */
    public PacketBuffer(ByteBuffer byteBuffer)
    {
        id = -1;

        this.byteBuffer = byteBuffer;
    }

    /**
     * The whole array becomes the content: position 0 and limit equal to its length.
     */
    public PacketBuffer(byte[] arr)
    {
        id = -1;

        byteBuffer = ByteBuffer.wrap(arr);
    }

    public PacketBufferAllocator Allocator()
    {
        return allocator;
    }

    public int Size()
    {//allocation size
        return byteBuffer.capacity();
    }

    /**
     * The ByteBuffer limit, which Append raises and CleanUp resets to 0.
     */
    public int ActualSize()
    {
        return byteBuffer.limit();
    }

    /**
     * A value above the capacity makes the ByteBuffer throw; a value below the cursor pulls the
     * cursor down to it.
     */
    public void ActualSize(int value)
    {
        ((Buffer) byteBuffer).limit(value);
    }

    public int  Position()
    {
        return byteBuffer.position();
    }

    public void Position(int value)
    {
        ((Buffer) byteBuffer).position(value);
    }

    public int BitPosition()
    {
        return bitPosition;
    }

    public void BitPosition(int value)
    {
        bitPosition = value;
    }

    public ByteOrder Endianness()
    {
        return byteBuffer.order();
    }

    /**
     * Applies to multi-byte get and put calls on the ByteBuffer; CleanUp does not reset it, so a
     * pooled block keeps whatever order its last user set.
     */
    public void Endianness(ByteOrder value)
    {
        byteBuffer.order(value);
    }

    public int Generation()
    {
        return generation;
    }

    public void Generation(int value)
    {
        generation = value;
    }

    /**
     * The allocator calls this once when it hands the buffer out; the lock keeps concurrent AddRef
     * and Release from losing counts.
     */
    public int AddRef()
    {
        synchronized(this)
        {
            refCount++;

            return refCount;
        }              
    }

    /**
     * Returns the count after the decrement. At zero or below, a pooled buffer goes back to its
     * allocator, and a negative count is logged and clamped to 0 first.
     */
    public int Release()
    {
        synchronized(this)
        {
            int count = --refCount;

            if(count <= 0)
            {
                if(allocator != null)
                {
                    if(count < 0)
                    {
                        FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Negative ref count!");
                        refCount = 0;
                    }

                    allocator.releaseBuffer(this);
                }
            }

            return count;
        }
    }

    /**
     * Reference count, generation and byte order are left as they are.
     */
    public void CleanUp()
    {
        ((Buffer) byteBuffer).position(0);

        ((Buffer) byteBuffer).limit(0);

        bitPosition = 0;
        Pts = 0;
        Dts = 0;
        Duration = 0;
        AbsoluteTime = 0;
        ProgramIndex = 0;
        StreamIndex = 0;
        KeyFrame = false;
        CleanPoint = false;

        NewMediaType = null;
    }

    /**
     * Appends the source's remaining bytes, from its position to its limit.
     */
    public boolean Append(ByteBuffer data)
    {
        return Append(data, data.position(), data.limit() - data.position());
    }

    public boolean Append(byte[] data)
    {
        return Append(data, 0, data.length);
    }

    /**
     * Copies size bytes of data, starting at absolute index position, onto the end of the content.
     * Free room is capacity minus limit: with capacity 100 and 40 bytes held, a 70-byte append
     * logs and returns false and writes nothing. This buffer's cursor and the source's position
     * and limit are the same afterwards.
     */
    public boolean Append(ByteBuffer data, int position, int size)
    {
        if(size == 0)
            return true;

        if(size > (byteBuffer.capacity() - byteBuffer.limit()))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Allocator requested size %d is bigger than remaining %d (total %d)",  size, byteBuffer.capacity() - byteBuffer.limit(), byteBuffer.capacity());
            return false;
        }

        // Saved so the append leaves the read cursor where it was.
        int oldPosition = byteBuffer.position();

        int oldDataPosition = data.position();

        int oldDataLimit = data.limit();

        ((Buffer) byteBuffer).position(byteBuffer.limit());

        ((Buffer) byteBuffer).limit(byteBuffer.limit() + size);

        // A heap source is read straight from its backing array at index position, leaving its
        // position and limit alone. Otherwise the source window is narrowed to the requested range
        // for the bulk put and then restored.
        if (data.hasArray() && !data.isDirect())
            byteBuffer.put(data.array(), position, size);    
        else
        {
            // A source that already spans exactly the requested range is put as is.
            if (oldDataPosition == position && oldDataLimit == position + size)
                byteBuffer.put(data);
            else
            {
                ((Buffer) data).position(position);

                ((Buffer) data).limit(position + size);

                byteBuffer.put(data);

                ((Buffer) data).limit(oldDataLimit);
            }

            ((Buffer) data).position(oldDataPosition);
        }

        ((Buffer) byteBuffer).position(oldPosition);

        return true;
    }

    /**
     * Same as the ByteBuffer form, with position as an offset into the array.
     */
    public boolean Append(byte[] data, int position, int size)
    {
        if(size == 0)
            return true;

        if(size > (byteBuffer.capacity() - byteBuffer.limit()))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Allocator requested size %d is bigger than remaining %d (total %d)",  size, byteBuffer.capacity() - byteBuffer.limit(), byteBuffer.capacity());
            return false;
        }

        int oldPosition = byteBuffer.position();

        ((Buffer) byteBuffer).position(byteBuffer.limit());
        
        ((Buffer) byteBuffer).limit(byteBuffer.limit() + size);

        byteBuffer.put(data, position, size);   

        ((Buffer) byteBuffer).position(oldPosition);

        return true;

    }

    /**
     * Copies size bytes from absolute index position of this buffer into data, starting at
     * dataPosition. This buffer's cursor and limit are restored, while data's position is left
     * just past the copied bytes. Fails with a log when position plus size passes the capacity.
     */
    public boolean CopyTo(int position, ByteBuffer data, int dataPosition, int size)
    {
        if(size == 0)
            return true;

        if(size > (byteBuffer.capacity() - position))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Requested size %d is bigger than remaining %d (total %d)",  size, byteBuffer.capacity() - position, byteBuffer.capacity());
            return false;
        }

        int oldPosition = byteBuffer.position();
        
        int oldLimit = byteBuffer.limit();

        ((Buffer) byteBuffer).position(position);

        ((Buffer) data).position(dataPosition);

        // The heap backing array is read directly; otherwise a temporary limit of position plus
        // size bounds the bulk put, unless the limit already sits there.
        if (byteBuffer.hasArray() && !byteBuffer.isDirect())
            data.put(byteBuffer.array(), position, size);    
        else if(byteBuffer.limit() == position + size)
            data.put(byteBuffer);
        else
        {
            ((Buffer) byteBuffer).limit(position + size);

            data.put(byteBuffer);

            ((Buffer) byteBuffer).limit(oldLimit);
        }

        ((Buffer) byteBuffer).position(oldPosition);

        return true;
    }

    /**
     * Bounded by the content length: with 40 bytes held, position 30 and size 20 fail because only
     * 10 remain. The cursor is restored afterwards.
     */
    public boolean CopyTo(int position, byte[] data, int dataPosition, int size)
    {
        if(size == 0)
            return true;

        if(size > (byteBuffer.limit() - position))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Requested size %d is bigger than remaining %d (total %d)",  size, byteBuffer.limit() - position, byteBuffer.limit());
            return false;
        }

        int oldPosition = byteBuffer.position();

        ((Buffer) byteBuffer).position(position);

        byteBuffer.get(data, dataPosition, size);

        ((Buffer) byteBuffer).position(oldPosition);

        return true;
    }

    /**
     * Overwrites, rather than shifts, size bytes at index position, and leaves the cursor just
     * past them. The written range must end within the content, so the length never grows.
     */
    public boolean Insert(int position, byte[] data, int dataPosition, int size)
    {
        if(size > (byteBuffer.limit() - position))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Requested size %d is bigger than actual %d", size, byteBuffer.limit()  - byteBuffer.position());
            
            return false;
        }

        ((Buffer) byteBuffer).position(position);

        byteBuffer.put(data, dataPosition, size);

        return true;
    }

    /**
     * Writes at the cursor and advances it past the written bytes.
     */
    public boolean Insert(ByteBuffer data, int dataPosition, int size)
    {
        return Insert(data, dataPosition, size, true);
    }

    /**
     * Overwrites size bytes at the cursor with data's bytes from dataPosition; the room checked is
     * limit minus cursor. When moveOriginal is false, the cursor is put back where it was. Data's
     * position and limit are restored.
     */
    public boolean Insert(ByteBuffer data, int dataPosition, int size, boolean moveOriginal)
    {
        if(size > (byteBuffer.limit() - byteBuffer.position()))
        {
            FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer", "Requested size %d is bigger than actual %d", size, byteBuffer.limit()  - byteBuffer.position());
            
            return false;
        }

        int oldDataLimit = data.limit();

        int oldDataPosition = data.position();

        ((Buffer) data).position(dataPosition);

        ((Buffer) data).limit(dataPosition + size);

        int oldPosition = byteBuffer.position();

        byteBuffer.put(data);

        if(!moveOriginal)
            ((Buffer) byteBuffer).position(oldPosition);

        ((Buffer) data).position(oldDataPosition);

        ((Buffer) data).limit(oldDataLimit);

        return true;
    }

    /**
     * Takes a new block only if one is free right away.
     */
    public PacketBuffer Flush()
    {
        return Flush(false);
    }

    /**
     * Drops bytes before the read position. Nothing consumed returns this unchanged. Everything
     * consumed empties this buffer in place. Otherwise the unread bytes and metadata move into a
     * new block from the allocator and this one is released, so callers must continue with the
     * returned buffer. With no block to be had (an unpooled buffer, none free without waiting, or
     * an interrupted wait) the unread bytes move to the start of this buffer.
     */
    public PacketBuffer Flush(boolean waitForNewBlock)
    {
        if(byteBuffer.position() == 0)
            return this;

        if(byteBuffer.position() == byteBuffer.limit())
        {
            ((Buffer) byteBuffer).position(0);
            
            ((Buffer) byteBuffer).limit(0);

            bitPosition = 0;

            return this;
        }

        PacketBuffer oldBlock = this;

        PacketBuffer newBlock = null;

        // Polls the allocator every millisecond until it yields a block; an interrupt sets the
        // thread's interrupted flag again and falls back to compacting in place.
        if(waitForNewBlock && allocator != null)
        {
            do
            {
                newBlock = allocator.LockBuffer();

                if(newBlock == null)
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }while(newBlock == null);
        }
        else if(allocator != null)
            newBlock = allocator.LockBuffer();

        if(newBlock == null)
        {
            // compact moves the bytes between cursor and limit to index 0 and leaves the position
            // just after them, and flip turns that into cursor 0 and limit equal to the unread
            // count. With 100 bytes held and 30 read, 70 remain at indexes 0 to 69.
            byteBuffer.compact();
            ((Buffer) byteBuffer).flip();
            bitPosition = 0;
            return this;
        }

        // Append copies only the unread part and leaves the new block's cursor at 0, so the block
        // starts with exactly the bytes not yet consumed.
        newBlock.Append(byteBuffer);

        // The bit offset is not carried over.
        newBlock.Pts = Pts;
        newBlock.Dts = Dts;
        newBlock.Duration = Duration;
        newBlock.AbsoluteTime = AbsoluteTime;
        newBlock.ProgramIndex = ProgramIndex;
        newBlock.StreamIndex = StreamIndex;
        newBlock.KeyFrame = KeyFrame;
        newBlock.CleanPoint = CleanPoint;

        // Moved rather than copied, so only one of the two blocks reports the change.
        if(NewMediaType != null)
        {
            newBlock.NewMediaType = NewMediaType;

            NewMediaType = null;
        }

        // If this was the last reference, the old block returns to its pool and may be handed out
        // again.
        oldBlock.Release();

        return newBlock;
    }

    /**
     * Requests a block from GlobalContext for the content length, copies the content into it, then
     * gives it a matching cursor and metadata.
     */
    public PacketBuffer Clone()
    {
        PacketBuffer newBuffer = GlobalContext.lockBuffer(byteBuffer.limit());

        if(byteBuffer.limit() > 0)
        {
            newBuffer.Append(byteBuffer, 0, byteBuffer.limit());

            newBuffer.Position(0);
        }

        CopyAttributes(newBuffer);

        return newBuffer;
    }

    /**
     * Copies the cursor, timing, indexes and flags; AbsoluteTime and the bit offset are not
     * copied. The media type is cloned only when this buffer has one; otherwise other keeps its
     * own.
     */
    public void CopyAttributes(PacketBuffer other)
    {
        // The other buffer's limit must already be at least this cursor, or the ByteBuffer throws.
        other.Position(byteBuffer.position());
        other.Pts = Pts;
        other.Dts = Dts;
        other.Duration = Duration;
        other.ProgramIndex = ProgramIndex;
        other.StreamIndex = StreamIndex;
        other.KeyFrame = KeyFrame;
        other.CleanPoint = CleanPoint;

        if(NewMediaType != null)
            other.NewMediaType = NewMediaType.clone();
    }

    /**
     * Returns the live ByteBuffer: moving its position or limit changes this buffer's cursor and
     * content length.
     */
    public ByteBuffer Buffer()
    {
        return byteBuffer;
    }

    /**
     * Reads the 46-byte header written by WriteTo and then the payload. Errors are logged, not
     * thrown. The stream stays open for the caller. The read position ends where the header says.
     */
    public void ReadFrom(InputStream stream)
    {
        // Borrowed from the small pool and given back in finally, also when reading fails.
        PacketBuffer headerBuffer = GlobalContext.smallAllocator().LockBuffer();
        ReadableByteChannel inputChannel = null;

        try
        {
            inputChannel = Channels.newChannel(stream);

            // With the header block limited to 46 bytes, the read loop stops after one header and
            // leaves the payload in the stream; a read of -1 at end of stream also ends it.
            headerBuffer.ActualSize(4 + 4 + 4 + 8 + 8 + 8 + 4 + 4 + 1 + 1);//46
            while(headerBuffer.Buffer().hasRemaining() && inputChannel.read(headerBuffer.Buffer()) >= 0);
            headerBuffer.Position(0);

            EndianBinaryReader reader = new EndianBinaryReader(headerBuffer);

            reader.ReadInt32();//version, not used

            // The limit is set from the header before the payload read, which fills the buffer from
            // 0 up to that limit, as WriteTo wrote it; the position is restored afterwards.
            ActualSize(reader.ReadInt32());
            int position = reader.ReadInt32();

            // Field order and widths must match WriteTo; AbsoluteTime and the media type are not
            // part of the header.
            Pts = reader.ReadInt64();
            Dts = reader.ReadInt64();
            Duration = reader.ReadInt64();
            ProgramIndex = reader.ReadInt32();
            StreamIndex = reader.ReadInt32();
            KeyFrame = reader.ReadBoolean();
            CleanPoint = reader.ReadBoolean();

            ((Buffer) byteBuffer).position(0);

            while(byteBuffer.hasRemaining() && inputChannel.read(byteBuffer) >= 0);

            // If the header's position is above its size, the ByteBuffer throws and the catch logs
            // it.
            Position(position);
        }
        catch(Exception ex)
        {
            FileLog.Loge("PacketBuffer", "ReadFrom exception: %s", ex.toString());
        }
        finally
        {
            if(headerBuffer != null)
                headerBuffer.Release();
        }
    }

    /**
     * Writes the header and then the payload from 0 to limit. Errors are logged, not thrown, and
     * the stream stays open for the caller. This buffer's read position is set to 0 and left
     * wherever the write stops.
     */
    public void WriteTo(OutputStream stream)
    {
        PacketBuffer headerBuffer = GlobalContext.smallAllocator().LockBuffer();
        WritableByteChannel outputChannel = null;

        try
        {
            // Opens the whole capacity for the writer; once the header is written, the limit is
            // cut to the bytes used.
            headerBuffer.ActualSize(headerBuffer.Size());

            EndianBinaryWriter writer = new EndianBinaryWriter(headerBuffer);

            int versionCode = 0;

            try
            {
                // Uses the Android package version code as the header version; any failure leaves
                // 0, and ReadFrom skips this field.
                versionCode = GlobalContext.context.getPackageManager().getPackageInfo(GlobalContext.context.getPackageName(), 0).versionCode;
            }
            catch(Exception ex)
            {
                
            }

            writer.Write(versionCode);

            // Content length, then cursor: ReadFrom uses the first as the limit for the payload
            // read and restores the second after it.
            writer.Write(ActualSize());
            writer.Write(Position());

            writer.Write(Pts);
            writer.Write(Dts);
            writer.Write(Duration);
            writer.Write(ProgramIndex);
            writer.Write(StreamIndex);
            writer.Write(KeyFrame);
            writer.Write(CleanPoint);

            // Trims the header to the fields written, the 46 bytes ReadFrom expects.
            headerBuffer.ActualSize(headerBuffer.Position());
            headerBuffer.Position(0);

            outputChannel = Channels.newChannel(stream);

            outputChannel.write(headerBuffer.Buffer());

            ((Buffer) byteBuffer).position(0);

            // Writes from index 0 to the limit, so consumed bytes go out too, and the saved cursor
            // tells the reader where to resume.
            outputChannel.write(byteBuffer);
        }
        catch(Exception ex)
        {
            FileLog.Loge("PacketBuffer", "WriteTo exception: %s", ex.toString());
        }
        finally
        {
            if(headerBuffer != null)
                headerBuffer.Release();
        }
    }
}
