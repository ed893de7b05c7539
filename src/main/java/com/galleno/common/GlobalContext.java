/*
 * Holds process-wide static state: the application's activity, service and context references,
 * plus a family of PacketBufferAllocator pools sized by buffer length (small 5120 bytes, default
 * 50K, media 1M, and an extra-big pool made on demand). initialize builds the small, default and
 * media pools once, with buffer counts scaled by a multiplier, until uninitialize clears them.
 * allocator, mediaAllocator and smallAllocator create their own pool with fixed counts if it is
 * still null. lockBuffer routes a request to the smallest pool whose buffers fit it, but reads the
 * small, default and media pools without creating them, so those must exist before it is called.
 */
package com.galleno.common;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Build;

public class GlobalContext {
	public static String applicationName = null;
	public static final int BuildVersion = Build.VERSION.SDK_INT;

    public static Activity mainActivity = null;
    public static Service mainService = null;
    public static Context context = null;

    // Generic lock
    public static final Object lock = new Object();
    // 50K allocator buffer size
    public static final int allocatorBufferSize = 50 * 1024;
    public static final int smallAllocatorBufferSize = 1024;
    public static final int smallAllocatorBufferCount = 500;
    // 1M allocator buffer for media frames
    public static final int mediaAllocatorBufferSize = 1024 * 1024;

    public static final boolean isDemo = false;
    public static final long demoSessionDurationMs = 2 * 60000;

    /**
     * Lazily creates the default pool with a fixed 100 buffers if neither initialize nor an
     * earlier call has made it.
     */
    public static PacketBufferAllocator allocator() {
        if (defaultBufferAllocator == null) {
            defaultBufferAllocator = new PacketBufferAllocator(allocatorBufferSize, 100, true);
            defaultBufferAllocator.setMaxGrowth(3);
        }
        return defaultBufferAllocator;
    }

    public static PacketBufferAllocator extraBigAllocator() { return extraBigBufferAllocator; }
    /**
     * Counts scale with the multiplier and are truncated by the int cast: 2.0 gives 2000 small,
     * 200 default and 40 media buffers, 0.5 gives 500, 50 and 10. Only pools that are still null
     * are created, so a pool made earlier by a getter keeps its fixed count.
     */
    public static void initialize(float sizeMultiplier) {
        if (!initialized) {
            if (smallBufferAllocator == null) {
                smallBufferAllocator = new PacketBufferAllocator(
                        5120, (int)(sizeMultiplier * 1000), true);
                smallBufferAllocator.setMaxGrowth(3);
            }
            if (defaultBufferAllocator == null) {
                defaultBufferAllocator = new PacketBufferAllocator(
                        allocatorBufferSize, (int)(sizeMultiplier * 100), true);
                defaultBufferAllocator.setMaxGrowth(3);
            }
            if (mediaBufferAllocator == null) {
                mediaBufferAllocator = new PacketBufferAllocator(
                    mediaAllocatorBufferSize, (int)(sizeMultiplier * 20), true);
                mediaBufferAllocator.setMaxGrowth(3);
            }
            initialized = true;
		}
    }

    /**
     * If the pool exists and its buffers are already at least bufferSize, nothing changes, even
     * when bufferCount is larger. Otherwise the pool is reallocated without shrinking its count,
     * using the larger of the current and requested counts.
     */
    public static void initializeExtra(int bufferSize, int bufferCount) {
        if (extraBigBufferAllocator == null)
        {
            extraBigBufferAllocator = new PacketBufferAllocator(bufferSize, bufferCount, true);
            extraBigBufferAllocator.setMaxGrowth(3);
        }
        else if (extraBigBufferAllocator.BufferSize() < bufferSize)
            extraBigBufferAllocator.Reallocate(bufferSize, Math.max(extraBigBufferAllocator.BufferCount(), bufferCount));
    }

    public static boolean isInitialized() { return initialized; }

    /**
     * Sizes are compared with strict greater-than, so a request equal to a pool's buffer size
     * stays in that pool. After initialize: 3000 goes to the small pool, 6000 to the default pool,
     * 60000 to the media pool, and 2,000,000 to the extra-big pool, which is created with
     * 2,200,000-byte buffers and 3 buffers.
     */
    public static PacketBuffer lockBuffer(int bufferSize) {
        PacketBufferAllocator allocator = null;
        if (bufferSize > mediaBufferAllocator.BufferSize()) {
            if (extraBigBufferAllocator == null)
            {
                // The extra 10% lets slightly larger later requests reuse this pool without
                // another Reallocate.
                extraBigBufferAllocator = new PacketBufferAllocator(bufferSize * 11 / 10, 3, true);
                extraBigBufferAllocator.setMaxGrowth(3);
            }
            else if (extraBigBufferAllocator.BufferSize() < bufferSize)
                extraBigBufferAllocator.Reallocate(bufferSize * 11 / 10, extraBigBufferAllocator.BufferCount());

            allocator = extraBigBufferAllocator;
        }
        else {
            if (bufferSize > defaultBufferAllocator.BufferSize()) {
                allocator = mediaBufferAllocator;
            } else if (bufferSize > smallBufferAllocator.BufferSize()) {
                allocator = defaultBufferAllocator;
            } else {
                allocator = smallBufferAllocator;
            }
        }

        return allocator.LockBuffer();
    }

    public static PacketBufferAllocator mediaAllocator() {
        if (mediaBufferAllocator == null) {
            mediaBufferAllocator = new PacketBufferAllocator(mediaAllocatorBufferSize, 10, true);
            mediaBufferAllocator.setMaxGrowth(3);
        }
        return mediaBufferAllocator;
    }

    public static PacketBufferAllocator smallAllocator() {
        if (smallBufferAllocator == null) {
            smallBufferAllocator = new PacketBufferAllocator(5120, 1000, true);
            smallBufferAllocator.setMaxGrowth(3);
        }
        return smallBufferAllocator;
    }

    /**
     * Drops the pool references and clears the flag, so a later initialize builds fresh pools.
     */
    public static void uninitialize() {
        smallBufferAllocator = null;
        defaultBufferAllocator = null;
        mediaBufferAllocator = null;
        extraBigBufferAllocator = null;
        initialized = false;
    }

 	/**
 	 * Set only by initialize, not by the lazy getters, so initialize still runs after them and
 	 * fills in whatever pools are missing.
 	 */
 	private static boolean initialized = false;

    private static PacketBufferAllocator smallBufferAllocator = null;
    private static PacketBufferAllocator defaultBufferAllocator = null;
    private static PacketBufferAllocator mediaBufferAllocator = null;
    private static PacketBufferAllocator extraBigBufferAllocator = null;
}
