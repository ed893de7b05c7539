/*
 * Shares one capture thread per device id through a reference-counted static table. create either
 * adds a reference to a live instance for that id, ignoring the new rate and channel arguments, or
 * builds one whose constructor starts the thread at once. The thread sizes a buffer pool from
 * AudioRecord's minimum buffer, reads 16-bit PCM into pooled buffers, stamps each with a
 * clock-based timestamp, passes it to every listener and releases it. release drops a reference
 * and, at zero, removes the entry and calls close, which joins the thread and frees the recorder.
 */
package com.galleno.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.galleno.common.FileLog;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AudioCaptureDevice extends Thread {
	/**
	 * Keyed by device id; also the lock guarding every refCount change.
	 */
	private static Hashtable<Integer, AudioCaptureDevice> instances = new Hashtable<Integer, AudioCaptureDevice>();
	/**
	 * Starts at 1 for the caller of create that built the instance.
	 */
	private int refCount = 1;
	private int deviceId = 0;
	private AudioRecord audioRecord = null;
	private PacketBufferAllocator bufferAllocator = null;
	private volatile boolean capturing = false;
	/**
	 * Set when run exits, normally or by exception, so create replaces this device instead of
	 * sharing it.
	 */
	private volatile boolean finished = false;
	private int sampleRate = 0;
	private int channelConfig = 0;
	private Vector listeners = new Vector();
	
	private AudioCaptureDevice(int deviceId, int sampleRate, int channel_count) {
		this.deviceId = deviceId;
		this.sampleRate = sampleRate;
		// Any count other than 1 is treated as stereo.
		this.channelConfig = (channel_count == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		startCapture();
	}
	
	private void addReference() {
		synchronized (instances) {
			++refCount;
		}
	}
	
	private void startCapture() {
		capturing = true;
		start();
	}
	
	private void stopCapture() {
		capturing = false;
		try {
			// Waits for run to leave its read loop before the recorder that run created is stopped
			// and released.
			join();
		} catch (Exception ex) {
		}
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (Exception ex) {}
			audioRecord.release();
			audioRecord = null;
		}
	}

	public static AudioCaptureDevice create(int deviceId, int sampleRate, int channel_count) {
		synchronized (instances) {
			AudioCaptureDevice device = instances.get(deviceId);
			// A device whose capture thread has ended is replaced.
			if (device != null && !device.finished)
				device.addReference();
			else {
				device = new AudioCaptureDevice(deviceId, sampleRate, channel_count);
				instances.put(deviceId, device);
			}
			return device;
		}
	}
	
	public void addEventListener(EventListener listener) {
		listeners.add(listener);
	}
	
	public void close() {
		stopCapture();
	}
	
	public void release() {
		synchronized (instances) {
			refCount--;
			if (refCount <= 0) {
				if (refCount < 0)
					FileLog.Logw("AudioCaptureDevice", "Device %d negative ref count", deviceId);
				// Two-argument remove drops the entry only if it still maps to this object, so a
				// replacement built after this device finished stays registered.
				instances.remove(deviceId, this);
				close();
			}
		}
	}
	
	public void removeEventListener(EventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void run() {
		FileLog.Logd("AudioCaptureDevice", "Audio capture thread started");
		try {
			int buffMinSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			
			// Bytes per frame: 2 bytes per 16-bit sample times 1 or 2 channels.
			int samplesSize = ((channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2) * 2;
			int numSamples = buffMinSize / samplesSize;
			// Ceiling of sampleRate / numSamples, about one second of buffers, with at least 3.
			// Example: 3584 bytes mono gives 1792 samples, and (44100 + 1791) / 1792 = 25.
			int count = (sampleRate + numSamples - 1) / numSamples;
			if (count < 3)
				count = 3;
			FileLog.Logd("AudioCaptureDevice", "Audio capture buffer size %d count %d", buffMinSize, count);

			bufferAllocator = new PacketBufferAllocator(buffMinSize, count, true);
			audioRecord = new AudioRecord(deviceId, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, buffMinSize);
			audioRecord.startRecording();
			
			long offset = 0;
			long firstTimestamp = 0;
			long nextTimestamp = 0, syncTimestamp = 0;
			long frames_received = 0;
			long gap;
			
			while (capturing) {
				PacketBuffer buff = bufferAllocator.LockBuffer();
				// Pool is empty while listeners still hold buffers; poll again after 10 ms.
				if (buff == null) {
					try {
						Thread.sleep(10);
					} catch (Exception ex1) {
					}
					continue;
				}
				buff.ActualSize(buff.Size());
				
				int cnt;
				do {
					cnt = audioRecord.read(buff.Buffer(), buff.Size());
				} while ((cnt == 0) && capturing);
				// A negative count is an error code; a stop request during the read also ends the
				// loop, and only a real error is logged.
				if ((cnt < 0) || !capturing) {
					if (capturing)
						FileLog.Loge("AudioCaptureDevice", "Read error %d, stopping the capture", cnt);
					buff.Release();
					break;
				}
				
				buff.ActualSize(cnt);

				long now = System.currentTimeMillis();
				// Packet length in ms, truncated: 3584 bytes mono at 44100 Hz is 1792000 / 2 /
				// 44100 = 40.
				long duration = ((long)cnt * 1000 / samplesSize) / sampleRate;
				// If first packet in sequence, reset base time
				if (firstTimestamp == 0) {
					// Back-dated by one packet so the first packet's timestamp marks its start
					// rather than when read returned.
					firstTimestamp = now - duration;
					syncTimestamp = now;
				}
				// Milliseconds of audio already delivered since the base time, derived from the
				// byte total.
				long timestamp = offset * 1000 / samplesSize / sampleRate;
				
				buff.Position(0);
				buff.ActualSize(cnt);
				buff.Pts = firstTimestamp + timestamp;
				buff.Dts = buff.Pts;

				if (!listeners.isEmpty()) {
					// Dispatches over a copy so listeners may add or remove listeners inside
					// onNewSample.
					Enumeration list = ((Vector) listeners.clone()).elements();
					while (list.hasMoreElements()) {
						EventListener listener = (EventListener)list.nextElement();
						listener.onNewSample(buff);
					}
				}

				buff.Release();
				
				offset += cnt;
				
				nextTimestamp = buff.Pts + duration;
				
				++frames_received;
				
				// Once per second, compares where the stream should end against the clock; a drift
				// of 100 ms or more either way, say next 5000 against now 5150, rebases timestamps
				// to now and resets the byte offset.
				if ((now - syncTimestamp) > 1000) {
					if ((gap = nextTimestamp - now) < 0)
						gap = -gap;
					if (gap >= 100) {
						FileLog.Logd("AudioCaptureDevice", "Resynchronized from %d to %d, gap %d, processed frames %d", nextTimestamp, now, gap, frames_received);
						firstTimestamp = now;
						offset = 0;
					}
					syncTimestamp = now;
				}
			}
		} catch (Exception ex) {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			FileLog.Loge("AudioCaptureDevice","Unexpected capture thread exception: %s\n%s", ex.toString(), errors.toString());
		}
		finished = true;
		FileLog.Logd("AudioCaptureDevice", "Audio capture thread finished");
	}

	public static interface EventListener {
		public void onNewSample(PacketBuffer buff);
	}
}
