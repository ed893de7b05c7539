/*
 * Keeps a pool of equally sized PacketBuffers that LockBuffer hands out and releaseBuffer takes
 * back, the latter called by PacketBuffer.Release when the count reaches zero. Free buffers sit in
 * a list and handed-out ones in a map keyed by buffer id, and both change only under the
 * allocator's lock. An empty pool grows in steps up to a cap relative to its starting size.
 * Reallocate starts a new generation, so buffers from before it are dropped instead of reused, and
 * clear shuts the pool.
 */
package com.galleno.common;

import java.util.ArrayList;
import java.util.HashMap;

public class PacketBufferAllocator
{
    /**
     * Shared across allocators and guarded by idLock; ids start at 1 and appear only in log lines.
     */
    private static int nextAllocatorId = 1;

    private static Object idLock = new Object();

    private int id = 0;

    private int bufferSize = 0;

    private int bufferCount = 0;

    /**
     * Set only by the constructor that takes the flag; the other constructor keeps heap buffers.
     */
    private boolean useDirectBuffers = false;
    
    /**
     * Count at construction or at the last Reallocate; growth is capped at this times maxGrowth.
     */
    private int initialBufferCount = 0;

    private boolean allowGrowth = true;

    private float maxGrowth = 2.0f;

    private volatile boolean exhausted = false;

    private int generation = 0;

    /**
     * Volatile so FreeBufferCount can read it without the lock; it is written under the lock.
     */
    private volatile int freeCount = 0;

    private ArrayList<PacketBuffer> freeBuffers = new ArrayList<PacketBuffer>();

    /**
     * Keyed by PacketBuffer.Id, which is unique for the buffers this class creates.
     */
    private HashMap<Integer,PacketBuffer> lockedBuffers = new HashMap<Integer,PacketBuffer>();

    /**
     * Used for the periodic log: the most buffers out at once, plus a running sum and sample count
     * of buffers in use for the average.
     */
    private int peakUsage;

    private long usageSum;

    private long usageSamples;

    private long lastLogTime;

    public PacketBufferAllocator(int bufferSize, int bufferCount)
    {
        synchronized(idLock)
        {
            id = nextAllocatorId++;
        }

        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        freeCount = bufferCount;
        initialBufferCount = bufferCount;

        for(int i = 0;i < bufferCount;i++)
        {
            PacketBuffer buffer = new PacketBuffer(this, this.bufferSize, useDirectBuffers);

            buffer.Generation(generation);

            freeBuffers.add(buffer);
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d created, initial buffer size %d, buffer count %d", id, this.bufferSize, this.bufferCount);
    }

    public PacketBufferAllocator(int bufferSize, int bufferCount, boolean allocateDirectBuffers)
    {
        synchronized(idLock)
        {
            id = nextAllocatorId++;
        }

        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        useDirectBuffers = allocateDirectBuffers;
        freeCount = bufferCount;
        initialBufferCount = bufferCount;

        for(int i = 0;i < bufferCount;i++)
        {
            PacketBuffer buffer = new PacketBuffer(this, this.bufferSize, allocateDirectBuffers);

            buffer.Generation(generation);

            freeBuffers.add(buffer);
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d created (direct buffers), initial buffer size %d, buffer count %d", id, this.bufferSize, this.bufferCount);
    }

    public int BufferSize()
    {
        return bufferSize;
    }

    public int BufferCount()
    {
        return bufferCount;
    }

    public int FreeBufferCount()
    {
        return freeCount;
    }

    public void setMaxGrowth(float value)
    {
        maxGrowth = value;
    }

    /**
     * Hands out the first free buffer with one reference added, or returns null when the pool is
     * cleared or cannot grow. Growth adds a tenth of the current count, at least 1, while the
     * count is below initialBufferCount times maxGrowth. With 20 initial buffers and maxGrowth 2,
     * the count goes 20, 22, 24, 26, 28, 30, 33, 36, 39, 42, after which requests get null. The
     * check comes before each step, so the last step can pass the cap.
     */
    public PacketBuffer LockBuffer()
    {
        synchronized(this)
        {
            if(freeBuffers == null)
                return null;

            if(freeBuffers.size() == 0)
            {
                if(!allowGrowth)
                    return null;

                exhausted = true;

                int growthStep = bufferCount / 10;

                if(growthStep == 0)
                    growthStep++;

                if(bufferCount >= initialBufferCount * maxGrowth)
                {
                    FileLog.Logd("PacketBufferAllocator", 
                    "Allocator %d no more empty buffers but auto-growth prevented: original %d buffers, current %d buffers",
                    id,
                    initialBufferCount,
                    bufferCount);

                    return null;
                }

                FileLog.Logd("PacketBufferAllocator", "Allocator %d no more empty buffers, allocate additional %d buffers", id, growthStep);

                PacketBuffer buffer = null;

                for(int i = 0;i < growthStep;i++)
                {
                    buffer = new PacketBuffer(this, bufferSize, useDirectBuffers);

                    buffer.Generation(generation);

                    freeBuffers.add(buffer);
                }

                bufferCount += growthStep;
                freeCount = growthStep;
            }

            // Taken from the front; releaseBuffer adds at the back, so free buffers are reused in
            // turn.
            PacketBuffer buffer = freeBuffers.get(0);

            freeBuffers.remove(0);

            freeCount = freeBuffers.size();

            lockedBuffers.put(buffer.Id(), buffer);

            // In use is total minus free.
            if(bufferCount - freeCount > peakUsage)
                peakUsage = bufferCount - freeCount;

            usageSum += (bufferCount - freeCount);

            usageSamples++;

            long now = System.currentTimeMillis();

            // Logged at most once a minute; lastLogTime is shared with releaseBuffer.
            if(now - lastLogTime >= 60 * 1000)
            {
                FileLog.Logd("PacketBufferAllocator", 
                    "Allocator %d [%d/%d] peak usage %d, average usage %d, current usage %d", 
                    id, 
                    bufferSize, 
                    bufferCount, 
                    peakUsage,
                    usageSum / usageSamples,
                    bufferCount - freeCount);

                lastLogTime = now;
            }

            // The reference added here is the one whose Release brings the buffer back.
            buffer.AddRef();

            return buffer;
        }
    }

    /**
     * Buffers not recorded as handed out are only emptied. Recorded ones are emptied and returned
     * to the free list, unless they come from an earlier generation, in which case they stay out
     * of the pool.
     */
    public void releaseBuffer(PacketBuffer buffer)
    {
        synchronized(this)
        {
            if(lockedBuffers == null)
                return;
                
            if(!lockedBuffers.containsKey(buffer.Id()))
            {
                FileLog.Logd("PacketBufferAllocator", "Allocator %d packet buffer %d not found in m_LockedBuffers!", id, buffer.Id());

                buffer.CleanUp();
            }
            else
            {
                lockedBuffers.remove(buffer.Id());

                if(buffer.Generation() >= generation)
                {
                    buffer.CleanUp();

                    freeBuffers.add(buffer);

                    freeCount = freeBuffers.size();
                }
                else
                {
                    //throw away old packets
                }

                usageSum += (bufferCount - freeCount);

                usageSamples++;

                long now = System.currentTimeMillis();

                if(now - lastLogTime >= 60 * 1000)
                {
                    FileLog.Logd("PacketBufferAllocator", 
                        "Allocator %d [%d/%d] peak usage %d, average usage %d, current usage %d", 
                        id, 
                        bufferSize, 
                        bufferCount,
                        peakUsage,
                        usageSum / usageSamples, 
                        bufferCount - freeCount);

                    lastLogTime = now;
                }
            }
        }
    }

    /**
     * Replaces the free buffers with newCount new ones of newSize and raises the generation.
     * Buffers still handed out keep their map entries until released, and the generation check
     * then drops them instead of letting them rejoin the pool.
     */
    public void Reallocate(int newSize, int newCount)
    {
        synchronized(this)
        {
            freeBuffers.clear();

            bufferSize = newSize;
            bufferCount = newCount;
            freeCount = newCount;
            initialBufferCount = newCount;

            generation++;

            for(int i = 0;i < newCount;i++)
            {         
                PacketBuffer buffer = new PacketBuffer(this, bufferSize, useDirectBuffers);

                buffer.Generation(generation);

                freeBuffers.add(buffer);
            }
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d re-allocated, new buffer size %d, buffer count %d", id, bufferSize, bufferCount);
    }

    /**
     * Afterwards LockBuffer returns null and releaseBuffer does nothing.
     */
    public void clear()
    {
        synchronized(this)
        {
            freeBuffers = null;
            lockedBuffers = null;

            bufferSize = 0;
            bufferCount = 0;
            allowGrowth = false;
            freeCount = 0;
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d cleared", id);
    }
}
