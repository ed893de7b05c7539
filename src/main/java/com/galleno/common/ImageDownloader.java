/*
 * Keeps a local file in step with a URL. If the file is missing, or the URL was last checked more
 * than 24 hours ago according to ImageCacheDataAdapter, it sends a HEAD request and then a GET,
 * and writes the body to the file. It returns Error on a non-200 GET or any exception, Updated
 * after a GET attempt, and UpToDate otherwise.
 */
package com.galleno.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ImageDownloader {
	public enum Result {
		Error,
		UpToDate,
		Updated
	}

	public Result update (String url, String filePath) {
		InputStream downloadInput = null;
		FileOutputStream fileOutput = null;
		HttpURLConnection conn = null;
		
		try {
			boolean fileExists = true;
			long lastChecked = ImageCacheDataAdapter.getLastChecked(url);
			if (!(new File(filePath).exists())) {
			    fileExists = false;
			    lastChecked = 0;
				// Creates the parent directories of a missing file; a path with no separator makes
				// substring throw, and the catch turns that into Error.
				String fileDirectory = filePath.substring(0, filePath.lastIndexOf(File.separatorChar, filePath.length()-1));
				(new File(fileDirectory)).mkdirs();
			}
			
			// One update per 24 hours
			if (System.currentTimeMillis() - lastChecked > 86400000 || !fileExists) {
				URL imgUrl = new URL(url);
				
				conn = (HttpURLConnection) imgUrl.openConnection();
				conn.setRequestMethod("HEAD");
				
				// The HEAD carries no conditional headers, and a 304 skips the download only when
				// the file already exists.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED || !fileExists) { 
					int length = 0;
					
					conn.disconnect();
					conn = (HttpURLConnection) imgUrl.openConnection();
					conn.setRequestMethod("GET");
					
					int responseCode = conn.getResponseCode();
					
					if (responseCode  != HttpURLConnection.HTTP_OK) {
						FileLog.Logd("ImageDownloader", String.format("Image %s download failed: GET response %d %s",
								filePath, responseCode, conn.getResponseMessage()));
						return Result.Error;
					}
					
					int buffSize = conn.getContentLength();
					ByteArrayOutputStream buff = new ByteArrayOutputStream();
					byte chunk[] = new byte[8192];
					downloadInput = conn.getInputStream();
					
					int read;
					// Reads until Content-Length bytes arrive or the stream ends; with an unknown
					// length (-1) it reads to the end. For a length of 20000 the reads are 8192,
					// 8192 and 3616.
					while((buffSize < 0 || length < buffSize) &&
							(read = downloadInput.read(chunk, 0,
									buffSize < 0 ? chunk.length : Math.min(chunk.length, buffSize - length))) > 0)
					{
						buff.write(chunk, 0, read);
						length += read;
					}
					// A short body is logged and not written, and the timestamp is left unchanged,
					// so the next call fetches again; the result is still Updated.
					if (buffSize >= 0 && length != buffSize) {
						FileLog.Logd("ImageDownloader", "Image %s download failed: received %d bytes of %d",
								filePath, length, buffSize);
					} else {
						fileOutput = new FileOutputStream(filePath);
						buff.writeTo(fileOutput);
						Random rnd = new Random();
						// Storing now plus up to one hour delays the next check to between 24 and
						// 25 hours out, spreading the checks of many images over time.
						ImageCacheDataAdapter.setLastChecked(url, System.currentTimeMillis() + rnd.nextInt(3600000));
						FileLog.Logd("ImageDownloader", "Image %s has been downloaded/updated", filePath);
					}
					
					return Result.Updated;
				} else {
					return Result.UpToDate;
				}
			} else {
				return Result.UpToDate;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLog.Logd("ImageDownloader", "Exception: %s", ex.toString());
			return Result.Error;
		} finally {
			if (downloadInput != null)
				try {
					downloadInput.close();
				} catch (Exception ex) {}
			
			if (fileOutput != null)
				try {
					fileOutput.close();
				} catch (Exception ex) {}
			
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
