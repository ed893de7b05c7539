/*
 * Loads bitmaps from local files on one background worker thread, optionally refreshing each file
 * from a URL through ImageDownloader and shrinking it to a size limit, and keeps the decoded
 * bitmaps keyed by file path. cacheImages adds prefetch entries to pendingImages, while getImage
 * puts a path on requestQueue and then polls the cache until the bitmap appears or its timeout
 * passes. The worker serves requestQueue before pendingImages and does its downloading and
 * decoding outside the monitor, taking the instance's monitor only to pick work and to publish
 * results. Callers wake the worker by interrupting its idle sleep, and syncLock guards creation of
 * the singleton.
 */
package com.galleno.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageCache extends Thread {
	private static class CacheEntry {
		public String url;
		public String filePath;
		public Bitmap bitmap;
		public int maxWidth;
		public int maxHeight;
		
		public CacheEntry(String url, String filePath, int maxWidth, int maxHeight) {
			this.url = url;
			this.filePath = filePath;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
	}
	
	private static ImageCache instance;
	private static Object syncLock = new Object();
	
	/**
	 * Holds only entries whose bitmap decoded successfully, keyed by file path; nothing in this
	 * class removes them.
	 */
	private HashMap<String, CacheEntry> cache; 
	/**
	 * Prefetch entries keyed by file path; each is removed once the worker has processed it,
	 * whether or not it succeeded.
	 */
	private HashMap<String, CacheEntry> pendingImages;
	/**
	 * File paths requested by getImage; the same path may be queued more than once.
	 */
	private LinkedBlockingQueue<String> requestQueue;
	
	private ImageDownloader downloader;
	
	public volatile boolean running;
	
	/**
	 * The worker starts as soon as the singleton is built, and any exception from start is
	 * ignored.
	 */
	private ImageCache() {
		cache = new HashMap<String, ImageCache.CacheEntry>();
		pendingImages = new HashMap<String, ImageCache.CacheEntry>();
		requestQueue = new LinkedBlockingQueue<String>();
		
		downloader = new ImageDownloader();
		
		running = true;
		try {
		    start();
		} catch (Exception e) {
		    
		}
	}

	private static void ensureInstance() {
		synchronized (syncLock) {
			if (instance == null)
				instance = new ImageCache();
		}
	}
	
	public static void cacheImages(Map<String, String> images) {
		cacheImages(images, 0, 0);
	}
	
	/**
	 * Map keys are local file paths and values are the URLs to fetch them from; a limit of 0 means
	 * none. Re-adding a path replaces its pending entry, and the interrupt cuts the worker's idle
	 * sleep short.
	 */
	public static void cacheImages(Map<String, String> images, int maxWidth, int maxHeight) {
		ensureInstance();
		synchronized (instance) {
			for(Map.Entry<String, String> ent : images.entrySet()) {
				instance.pendingImages.put(ent.getKey(), new CacheEntry(ent.getValue(), ent.getKey(), maxWidth, maxHeight));
			}

			instance.interrupt();
		}
	}
	
	/**
	 * The worker is stopped and woken under its monitor but joined outside it, since it takes the
	 * same monitor between images.
	 */
	public static void close() {
		if (instance != null) {
			ImageCache closing = instance;
			synchronized (closing) {
				closing.running = false;
				closing.interrupt();
				// Clearing the singleton means the next call that needs it starts a new worker.
				instance = null;
			}
			try {
				closing.join();
			} catch (Exception e) {}
		} 
	}
	
	public static Bitmap getImage (String filePath) {
		return getImage(filePath, 1000); 
	}

	/**
	 * A cache hit returns at once; otherwise the path is queued and the cache is polled every 10
	 * ms. If the image fails to download or decode, it never enters the cache, so the caller waits
	 * until the timeout and gets null; a negative timeout waits indefinitely.
	 */
	public static Bitmap getImage (String filePath, int timeout) {
		CacheEntry ent;
		
		ensureInstance();
		synchronized(instance) {
			ent = instance.cache.get(filePath);
			if (ent != null)
				return ent.bitmap;
			
			try {
				instance.requestQueue.put(filePath);
				instance.interrupt();
			} catch (Exception ex) {
				FileLog.Logd("ImageCache", "getImage exception: %s", ex.toString());
				ex.printStackTrace();
				return null;
			}
		}
		
		int counter = 0;
		do {
		    try {
		        Thread.sleep(10);
		    } catch (Exception ex1) {}
		    synchronized (instance) {
		        ent = instance.cache.get(filePath);
		    }
			// With timeout 1000, timeout / 10 is 100, so the loop gives up on the 101st empty
			// poll, after about one second.
			if (ent == null && timeout >= 0) {
			    if (++counter > timeout / 10)
			    {
			        FileLog.Logd("ImageCache", "getImage waiting failed");
			        break;
			    }
			}
		} while (ent == null);

		return ent != null ? ent.bitmap : null;
	}
	
	@Override
	public void run() {
		FileLog.Logd("ImageCache", "Thread started");
		while(running) {
			CacheEntry current = null;
			boolean fromQueue = false;
			
			synchronized (this) {
				if (requestQueue.size() > 0)
				{
					String key = requestQueue.poll();
					current = pendingImages.get(key);
					// A path asked for by getImage without a pending entry gets no URL and no
					// limits, so the file is decoded as it is on disk.
					if (current == null)
						current = new CacheEntry(null, key, 0, 0);
				
					fromQueue = true;
				}
				else if (pendingImages.size() > 0)
				{
					// Prefetch entries are taken in HashMap order, and the entry stays in
					// pendingImages until its result is published.
					current = pendingImages.values().iterator().next();
				}
			}
			
			if (current != null && current.filePath != null)
			{
				// Starts as UpToDate so entries without a URL skip the download but are still
				// decoded.
				ImageDownloader.Result result = ImageDownloader.Result.UpToDate;
				
				if (current.url != null)
					result = downloader.update(current.url, current.filePath);
				
				if (current.bitmap != null)
					current.bitmap.recycle();

				current.bitmap = null;
				if (result != ImageDownloader.Result.Error)
					current.bitmap = BitmapFactory.decodeFile(current.filePath);
 
				if (current.bitmap != null && (current.maxHeight > 0 && current.bitmap.getHeight() > current.maxHeight ||
						current.maxWidth > 0 && current.bitmap.getWidth() > current.maxWidth)) {
					
					int newWidth, newHeight;
					
					// Fits the image within the limits, a limit of 0 being none, and keeps the aspect
					// ratio: 800x600 with maxWidth 400 becomes 400x300.
					if (current.maxHeight <= 0 || current.maxWidth > 0 &&
							current.maxWidth * current.bitmap.getHeight() < current.maxHeight * current.bitmap.getWidth()) {
						// In the other branch, 600x800 with both limits 400 gives 400 * 800 =
						// 320000, which is not below 400 * 600 = 240000, so the height wins:
						// 300x400; the integer division truncates.
						newWidth = current.maxWidth; 
						newHeight = current.maxWidth * current.bitmap.getHeight() / current.bitmap.getWidth();
					} else {
						newHeight = current.maxHeight;
						newWidth = current.maxHeight * current.bitmap.getWidth() / current.bitmap.getHeight(); 
					}
					
					Matrix m = new Matrix();
					
					m.postScale((float)newWidth / current.bitmap.getWidth(), 
							(float)newHeight / current.bitmap.getHeight());
					
					// Builds the scaled copy without filtering; the full-size original is recycled
					// right after.
					Bitmap newBitmap = Bitmap.createBitmap(current.bitmap, 0, 0, current.bitmap.getWidth(), 
							current.bitmap.getHeight(), m, false);
					current.bitmap.recycle();
					current.bitmap = newBitmap;
				}
				
				// Failed entries are dropped from pendingImages without being cached, so a failed
				// prefetch is not retried unless it is requested again.
				synchronized (this) {
					pendingImages.remove(current.filePath);
					if (result != ImageDownloader.Result.Error && current.bitmap != null)
						cache.put(current.filePath, current);
				}

				// The short pause applies only between prefetch items, while queued getImage
				// requests are served back to back.
				if (!fromQueue) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex1) {} 
				}
			} else {
				// Idles for up to a minute when there is no work; cacheImages, getImage and close
				// interrupt this sleep.
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ex) {}
			}
		}
		FileLog.Logd("ImageCache", "Thread finished");
	}

}
