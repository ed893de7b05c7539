/*
 * Sends leveled, formatted messages both to Android logcat and to a timestamped text file in the
 * app cache's log folder. Once that file grows past 1 MiB it is rotated into a single archive
 * file. Every public method except logLevel holds one shared lock, so writes, rotation, clearing
 * and the send copy never interleave. The log file path is only set when the first line is
 * written, so Clear does nothing before that. Copy joins optional header text, the archive and the
 * current log into one file for sending.
 */
package com.galleno.common;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLog {
	public static final int LOG_NONE = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_TRACE = 5;
	/**
	 * Messages whose priority number is above this are dropped, and LOG_NONE suppresses
	 * everything. The field is volatile so that logLevel can read it without the lock.
	 */
	private static volatile int level = FileLog.LOG_INFO;
	/**
	 * Stays null until appendToLog writes its first line.
	 */
	private static String logFilePath;
	private static final Object lock = new Object();

	public static void Clear() {
		synchronized (lock) {
			if (logFilePath == null) {
				return;
			}
			try {
				File file = new File(logFilePath);
				if (file.exists()) {
					file.delete();
				}
				// The archive is removed as well, so a later Copy contains only lines written
				// after clearing.
				new File(GlobalContext.context.getCacheDir() + "/log/current.0.log").delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static File Copy(String httpUserAgent) {
		synchronized (lock) {
			String sendLogFilePath = GlobalContext.context.getCacheDir() + "/log/send.log";
			File sendLogFile = new File(sendLogFilePath);
			// The old send file is deleted first because every write below appends.
			sendLogFile.delete();
			if (httpUserAgent != null) {
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(sendLogFilePath, true))) {
					writer.append(httpUserAgent);
				} catch (IOException e) {
					Log.e("FileLog", "Copy exception: "+e.toString());
				}
			}
			// The archive is copied before the current file, so older lines come first in the
			// result.
			String archivedLogFilePath = GlobalContext.context.getCacheDir() + "/log/current.0.log";
			File archivedLogFile = new File(archivedLogFilePath);
			if (archivedLogFile.exists()) {
				copyFile(archivedLogFilePath, sendLogFilePath);
			}
			copyFile(logFilePath, sendLogFilePath);
			return sendLogFile;
		}
	}

	public static void Initialize(int logLevel) {
		synchronized (lock) {
			level = logLevel;
		}
	}

	public static void Log(int priority, String tag, String format, Object... objects) {
		synchronized (lock) {
			// With the level at LOG_INFO (3), a LOG_DEBUG (4) call returns here, while LOG_ERROR
			// (1) goes through.
			if (level == FileLog.LOG_NONE || priority > level) {
				return;
			}
			try {
				String s = String.format(format, objects);
				switch (priority) {
					case FileLog.LOG_ERROR:
						Log.e(tag, s);
						break;
					case FileLog.LOG_WARNING:
						Log.w(tag, s);
						break;
					case FileLog.LOG_INFO:
						Log.i(tag, s);
						break;
					case FileLog.LOG_DEBUG:
					// Trace messages share logcat's debug priority, so they can only be told apart
					// from debug messages by their content.
					case FileLog.LOG_TRACE:
						Log.d(tag, s);
						break;
				}
				// In the file the tag becomes a prefix of the line, while logcat receives it as a
				// separate field.
				appendToLog(tag + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void Logd(String tag, String format, Object... objects) {
		synchronized (lock) {
			// Since LOG_NONE is 0, a level of LOG_NONE fails this check and the message is
			// skipped.
			if (level < FileLog.LOG_DEBUG) {
				return;
			}
			try {
				String s = String.format(format, objects);
				Log.d(tag, s);
				appendToLog(tag + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void Loge(String tag, String format, Exception e) {
		synchronized (lock) {
			if (level < FileLog.LOG_ERROR) {
				return;
			}
			try {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				// The caller's format gets the exception text and its full stack trace appended
				// after a colon and a newline.
				String s = String.format(format + ": %s\n%s", e.toString(), sw.toString());
				Log.e(tag, s);
				appendToLog(tag + ": " + s);
			} catch (Exception ec) {
				ec.printStackTrace();
			}
		}
	}

	public static void Loge(String tag, String format, Object... objects) {
		synchronized (lock) {
			if (level < FileLog.LOG_ERROR) {
				return;
			}
			try {
				String s = String.format(format, objects);
				Log.e(tag, s);
				appendToLog(tag + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void Logi(String tag, String format, Object... objects) {
		synchronized (lock) {
			if (level < FileLog.LOG_INFO) {
				return;
			}
			try {
				String s = String.format(format, objects);
				Log.i(tag, s);
				appendToLog(tag + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void Logw(String tag, String format, Object... objects) {
		synchronized (lock) {
			if (level < FileLog.LOG_WARNING) {
				return;
			}
			try {
				String s = String.format(format, objects);
				Log.w(tag, s);
				appendToLog(tag + ": " + s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void appendToLog(String s) {
		// The directory is created on the first write, so callers never have to prepare it.
		if (logFilePath == null) {
			File dir = new File(GlobalContext.context.getCacheDir() + "/log/");
			dir.mkdirs();
			logFilePath = GlobalContext.context.getCacheDir() + "/log/current.log";
		}

		// Check the need to archive the log file
		try {
			File logFile = new File(logFilePath);
			// Rotation happens before writing. A file over 1048576 bytes replaces the previous
			// archive, and the new line then starts a fresh current.log.
			if (logFile.exists() && logFile.length() > 1024 * 1024) {
				Log.d("FileLog", String.format("Archiving too big log file (length %d)", logFile.length()));
				String archivedLogFilePath = GlobalContext.context.getCacheDir() + "/log/current.0.log";
				File archivedLogFile = new File(archivedLogFilePath);
				archivedLogFile.delete();
				logFile.renameTo(archivedLogFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Append the line with a timestamp prefix
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true))) {
			long ts = System.currentTimeMillis();
			writer.append(DateFormat.format("yyyy-MM-dd kk:mm:ss.", ts).toString());
			// The date pattern ends in a dot, and milliseconds are padded to three digits, so 7 ms
			// becomes "007 ".
			writer.append(String.format("%03d ", ts % 1000));
			writer.append(s);
			writer.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// Append mode lets successive calls build up one file from several sources.
			out = new FileOutputStream(dst, true);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			Log.e("FileLog", "copyFile exception: "+e.toString());
		} finally {
			// Failures while closing are ignored, so that both streams still get closed.
			if ( in != null ) {
				try {
					in.close();
				}
				catch ( Exception e ) {
				}
			}
			if ( out != null ) {
				try {
					out.flush();
				}
				catch ( Exception e ) {
				}
				try {
					out.close();
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * Reads the level without the lock, relying on the volatile field.
	 */
	public static int logLevel() {
		return level;
	}

}
