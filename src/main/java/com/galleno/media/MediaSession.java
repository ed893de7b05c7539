/*
 * Runs a set of media sources into a set of media sinks on one background thread, with an optional
 * pre-roll buffer kept in memory or in one disk file per keyframe group. start() or
 * startBuffering() launches runSession, which opens sources and sinks, assigns session-wide stream
 * indices once every source reports Started, then loops every 10 ms draining the samples that
 * source callbacks queue. In Running each sample goes to every started sink; in Buffering samples
 * are kept, trimmed to the requested duration at keyframes, and replayed one keyframe group at a
 * time once start() is called. One ReentrantLock guards the holder tables, state and buffer lists,
 * and the thread and callbacks poll it with tryLock so they can give up when stop(), which holds
 * the lock while waiting for the thread, clears running.
 */
package com.galleno.media;

import android.os.Handler;
import android.util.Pair;

import com.galleno.capture.IAudioCaptureSource;
import com.galleno.capture.IVideoCaptureSource;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaTime;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class MediaSession {

	/**
	 * Moves Stopped to StartingSources to SourcesReady, then to Running or to Buffering and on to
	 * Running after the buffer is flushed; Error ends the session loop.
	 */
	private enum SessionState {
		Stopped, StartingSources, SourcesReady, Buffering, Running, Error
	}
	
	public enum BufferingType {
		None,
		Memory,
		Disk
	}
	
	/**
	 * A source must reach Started within this many milliseconds of being opened, or the session
	 * fails with a creation timeout.
	 */
	private final int sourceTimeoutMs = 10000;
	/**
	 * Time a sink that is not a network sink has to start, counted from open or from its last
	 * Opened callback; checked only by checkTimeouts.
	 */
	private final int sinkTimeoutMs = 1000;
	private final int networkSinkTimeoutMs = 30000;
	
	/**
	 * Longest gap allowed between samples from a running source before the session fails with a
	 * capture timeout.
	 */
	private final int captureTimeoutMs = 10000;
	
	private UUID sessionId;
	
	/**
	 * Read by callbacks and the session thread without the lock; clearing running is what makes
	 * the polling loops give up.
	 */
	private volatile boolean running = false;
	/**
	 * Set by start(); a buffering session flushes and moves to Running once this is set, and
	 * trimming of old keyframe groups stops.
	 */
	private volatile boolean startRequested = false;
	/**
	 * Set by the session thread on every exit path; stop() spins on it while holding the lock.
	 */
	private volatile boolean finished = false;
	private SessionState state = SessionState.Stopped;
	private String errorMessage = "";
	private Thread sessionThread = null;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Next session-wide stream index to hand out; streams of all sources share one numbering.
	 */
	private int nextStreamIndex = 0;

	/**
	 * Per-source bookkeeping: the listeners attached by runSession (so stop() can detach them) and
	 * the map from the source's own stream index to the session index.
	 */
	private class SourceHolder {
		public SourceHolder(IMediaSource source) {
			this.source = source;
			this.streamIndices = new ArrayList<Integer>();
			this.mediaTypes = new ArrayList<MediaType>();
			this.lastSampleTime = 0;
		}

		/**
		 * streamIndices and mediaTypes are indexed by the source's stream number and are filled in
		 * the SourcesReady step, then cleared by stop().
		 */
		public IMediaSource source;
		public MediaEventListener eventListener;
		public MediaStateListener stateListener;
		public List<Integer> streamIndices;
		public List<MediaType> mediaTypes;
		/**
		 * Wall-clock millisecond time of the open call or of the last dispatched sample, used for
		 * both source timeouts.
		 */
		public long lastSampleTime;
	}
	
	/**
	 * started guards startSink so streams are added and start() called once per run, whether the
	 * sink opens before or after the sources are ready.
	 */
	private class SinkHolder {
		public SinkHolder(IMediaSink sink) {
			this.sink = sink;
			this.startTime = 0;
		}
		
		public IMediaSink sink;
		public MediaStateListener stateListener;
		public long startTime;
		public boolean started;
	}

	private Hashtable<UUID, SourceHolder> sources = new Hashtable<UUID, SourceHolder>();
	private Hashtable<UUID, SinkHolder> sinks = new Hashtable<UUID, SinkHolder>();
	/**
	 * Latches true once a check finds every sink started, after which sink timeouts are no longer
	 * checked.
	 */
	private boolean allSinksCreated = false;
	private long lastTimeoutCheck = System.currentTimeMillis();
	private Handler handler = null;
	private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();
	/**
	 * Session stream whose keyframes delimit buffered groups: the first video stream found, else
	 * the first audio stream, else 0.
	 */
	private int keyframeStreamIndex = 0;
	/**
	 * Buffer length in ten-millionths of a second, compared with differences of the timestamps
	 * computed in dispatchSinkSample.
	 */
	private long bufferDuration = 0;
	private BufferingType bufferingType = BufferingType.None;
	/**
	 * Monotonic sequence number given to each buffered sample, so a keyframe can be located in the
	 * queue by sequence.
	 */
	private long sampleSequence = 0;
	private ConcurrentLinkedQueue<BufferedSample> bufferedSamples = new ConcurrentLinkedQueue<BufferedSample>();
	/**
	 * These three lists are parallel, one entry per buffered keyframe group in arrival order: its
	 * start timestamp, its sample sequence and, in Disk mode, its file path (null in Memory mode).
	 */
	private List<Long> keyframeTimestamps = new ArrayList<Long>();
	private List<Long> keyframeSequences = new ArrayList<Long>();
	private List<String> keyframeFiles = new ArrayList<String>();
	/**
	 * Long.MIN_VALUE means no sample has been buffered yet; clearBuffering resets it so the next
	 * buffering run starts its timestamps at zero.
	 */
	private long firstPts = Long.MIN_VALUE;
	private Rational firstPtsTimescale = null;
	private long maxTimestamp = 0;
	private String bufferDirectory = null;
	private FileOutputStream diskFileStream = null;
	/**
	 * Filled on source callback threads, drained on the session thread; each queued buffer holds
	 * one extra reference taken in onSourceSample.
	 */
	private ConcurrentLinkedQueue<Pair<Object, PacketBuffer>> sourceSamples = new ConcurrentLinkedQueue<Pair<Object, PacketBuffer>>();

	/**
	 * The Handler binds to the constructing thread's Looper, so the session must be created on a
	 * thread that has one, and error callbacks run there.
	 */
	public MediaSession() {
		sessionId = UUID.randomUUID();
		bufferDirectory = GlobalContext.context.getFilesDir() + "/buffer/" + sessionId.toString();
		handler = new Handler();
	}

	@Override
	protected void finalize() {
		this.close();
	}

	public void addMediaStateListener(final MediaStateListener listener) {
		stateListeners.add(listener);
	}

	/**
	 * Sinks and sources can be added only while the session is not running; a second one with the
	 * same uniqueId replaces the first holder.
	 */
	public void addSink(IMediaSink sink) throws Exception {
		lock.lock();
		try {
			if (running)
				throw new Exception("Sink can't be added in running state");

			sinks.put(sink.uniqueId(), new SinkHolder(sink));
			FileLog.Logd("MediaSession", "Added sink %s", sink.getClass().getName());
		} finally {
			lock.unlock();
		}
	}

	public void addSource(IMediaSource source) throws Exception {
		lock.lock();
		try {
			if (running)
				throw new Exception("Source can't be added in running state");

			// The addRef here is balanced by the release in close().
			sources.put(source.uniqueId(), new SourceHolder(source));
			source.addRef();
			FileLog.Logd("MediaSession", "Added source %s", source.getClass().getName());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stops first so the session thread has exited before sources are released and sinks closed.
	 */
	public void close() {
		this.stop();

		for (SourceHolder holder : sources.values()) {
			holder.source.release();
		}

		for (SinkHolder holder : sinks.values())
			holder.sink.close();

		sources.clear();
		sinks.clear();
		clearBuffering();
	}

	/**
	 * Body of the session thread: setup under the lock, then a 10 ms polling loop driving the
	 * state machine, then stopping sources and sinks on the way out.
	 */
	private void runSession() {
		
		FileLog.Logd("MediaSession", "Media session thread started");
		
		state = SessionState.StartingSources;

		// Polls instead of blocking, so the thread can give up once running is cleared; stop()
		// waits for finished.
		while (!lock.tryLock()) {
			if (!running) {
				finished = true;
				return;
			}

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		try {
			boolean sourcesReady = true;
			
			for (SourceHolder holder : sources.values()) {
				// Starts the source creation timeout clock checked in the StartingSources step.
				holder.lastSampleTime = System.currentTimeMillis();
				holder.eventListener = new MediaEventListener() {
					@Override
					public void onNewSample(Object sender, PacketBuffer buffer) {
						onSourceSample(sender, buffer);
					}

					@Override
					public void onNewStream(Object sender, int streamIndex,
							int sourceStreamIndex, MediaType mediaType) {
						onSourceStream(sender, streamIndex, sourceStreamIndex,
								mediaType);
					}
				};
				holder.source.addMediaEventListener(holder.eventListener);

				holder.stateListener = new MediaStateListener() {
					@Override
					public void onError(Object sender, String error,
							boolean critical) {
						onSourceError(sender, error, critical);
					}

					@Override
					public void onStateChanged(Object sender,
							MediaState newState) {
						onSourceState(sender, newState);
					}
				};
				holder.source.addMediaStateListener(holder.stateListener);

				// Sources that open synchronously are started here; others report Opened later and
				// onSourceState starts capture sources then.
				holder.source.open();

				if (holder.source.state() == MediaState.Opened)
					holder.source.start();
				
				// If any source is not yet Started, the state stays StartingSources until
				// onSourceState sees all of them Started.
				if (holder.source.state() != MediaState.Started)
					sourcesReady = false;
			}

			for (SinkHolder holder : sinks.values()) {
				holder.startTime = System.currentTimeMillis();
				
				holder.stateListener = new MediaStateListener() {

					@Override
					public void onError(Object sender, String error, boolean critical) {
						onSinkError(sender, error, critical);
					}

					@Override
					public void onStateChanged(Object sender, MediaState newState) {
						onSinkState(sender, newState);
					}
				};
				holder.sink.addMediaStateListener(holder.stateListener);
				
				// Sinks are only opened here; they are started in SourcesReady or, if they open
				// later, from onSinkState.
				holder.sink.open();
			}

			if (sourcesReady) {
				FileLog.Logd("MediaSession", "All sources ready");
				state = SessionState.SourcesReady;
			}
		} catch (Exception e) {
			FileLog.Loge("MediaSession", "Source initialization exception %s", e.toString());
			notifyError("Source initialization error: " + e.toString(), true);
			finished = true;
			state = SessionState.Error;
			return;
		} finally {
			lock.unlock();
		}
		
		// Running or Buffering is left only when running is cleared or a timeout or exception sets
		// Error.
		while (running && state != SessionState.Error) {
			switch (state) {
			case Buffering:
				checkTimeouts();
				drainSourceSamples();
				
				// Each pass replays at most one keyframe group, so the buffer drains over several
				// iterations while new samples keep arriving.
				if (startRequested)
					flushBuffer();
				
				break;
			case Running:
				checkTimeouts();
				drainSourceSamples();
				break;
			// Only watches for the creation timeout; the change to SourcesReady comes from
			// onSourceState.
			case StartingSources:
				if (lock.tryLock()) {
					try {
						try {
							for (SourceHolder holder : sources.values()) {
								if (System.currentTimeMillis()
										- holder.lastSampleTime >= sourceTimeoutMs) {
									FileLog.Loge("MediaSession", "Source %s creation timeout", holder.source.getClass().getName());
									errorMessage = "Source creation timeout";
									state = SessionState.Error;
									break;
								}
							}
						} catch (Exception e) {
							FileLog.Loge("MediaSession", "Source check exception %s", e.toString());
						}
					} finally {
						lock.unlock();
					}
				}
				
				break;
			case SourcesReady:
				// tryLock lets this step be retried on the next 10 ms pass instead of blocking
				// while a callback holds the lock.
				if (lock.tryLock()) {
					try {
						try {
							int videoStreamIndex = -1;
							int audioStreamIndex = -1;
							
							for (SourceHolder holder : sources.values()) {
	
								holder.lastSampleTime = System.currentTimeMillis();
	
								for (int i = 0; i < holder.source
										.streamCount(); i++) {
									// Example: a source with video and audio gets session indices
									// 0 and 1 and a following audio-only source gets 2; the order
									// of sources follows the Hashtable's iteration.
									holder.streamIndices.add(nextStreamIndex);
	
									MediaType mediaType = holder.source
											.getMediaType(i);
									holder.mediaTypes.add(mediaType);
									
									if (mediaType.ContentType == ContentType_t.Video && videoStreamIndex < 0)
										videoStreamIndex = nextStreamIndex;
									else if (mediaType.ContentType == ContentType_t.Audio && audioStreamIndex < 0)
										audioStreamIndex = nextStreamIndex;
									
									nextStreamIndex++;
								}
							}
							
							if (videoStreamIndex >= 0)
								keyframeStreamIndex = videoStreamIndex;
							else if (audioStreamIndex >= 0)
								keyframeStreamIndex = audioStreamIndex;
							
							// Only sinks already Opened start now; the rest start from onSinkState
							// when they open.
							for (SinkHolder sinkHolder : sinks.values()) {
								if (sinkHolder.sink.state() == MediaState.Opened) {
									FileLog.Logd("MediaSession", "Starting sink from main thread");
									startSink(sinkHolder);
								}
							}
							
							// A session launched by startBuffering goes to Buffering unless
							// start() was already called in the meantime.
							state = startRequested ? SessionState.Running : SessionState.Buffering;
							FileLog.Logd("MediaSession", "State changed to %s", state.toString());
						} catch (Exception e) {
							FileLog.Loge("MediaSession", "Sink initialization exception %s", e.toString());
							errorMessage = "Sink initialization error: " + e.toString();
							state = SessionState.Error;
						}
					} finally {
						lock.unlock();
					}
				}

				break;
			default:
				break;
			}
			
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		// Critical errors found inside the loop are reported here, once, after the loop ends.
		if (state == SessionState.Error)
			notifyError(errorMessage, true);

		for (SourceHolder holder : sources.values()) {
			try {
				holder.source.stop();
			} catch (Exception e) {
			}
		}
		FileLog.Logd("MediaSession", "Sources stopped in main thread");
		
		for (SinkHolder holder : sinks.values())
			holder.sink.stop();
		FileLog.Logd("MediaSession", "Sinks stopped in main thread");
		
		FileLog.Logd("MediaSession", "Media session thread finished");
		finished = true;
	}

	/**
	 * Announces every stream of every source, under its session index, before starting the sink;
	 * needs the SourcesReady mapping to be filled.
	 */
	private void startSink(SinkHolder sinkHolder) throws IOException {
		if (!sinkHolder.started) {
			FileLog.Logd("MediaSession", "Starting sink");
			
			for (SourceHolder sourceHolder : sources.values()) {
				for (int i = 0; i < sourceHolder.source.streamCount(); i++)
					sinkHolder.sink.addStream(sourceHolder.streamIndices.get(i), sourceHolder.source.getMediaType(i));
			}
			
			sinkHolder.sink.start();
			sinkHolder.started = true;
		}
	}
	
	/**
	 * Sets startRequested even when already running, which turns a buffering session into a live
	 * one via flushBuffer.
	 */
	public void start() {
		FileLog.Logd("MediaSession", "Starting media session");
		
		lock.lock();
		try {
			startRequested = true;
			
			if (running)
				return;

			running = true;
			finished = false;
			sessionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					MediaSession.this.runSession();
				}
			});
			sessionThread.start();
			FileLog.Logd("MediaSession", "Media session started");
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Launches the session in buffering mode; startRequested stays false so old keyframe groups
	 * are trimmed until start() is called.
	 */
	public void startBuffering(int bufferDurationSec, BufferingType bufferingType) {
		FileLog.Logd("MediaSession", "Starting buffering");
		
		lock.lock();
		try {
			if (running)
				return;
			
			if (bufferDurationSec <= 0)
				throw new IllegalArgumentException();
			
			if (bufferingType == BufferingType.None)
				throw new IllegalArgumentException();
			
			// Example: 5 seconds becomes 50,000,000 ticks.
			bufferDuration = bufferDurationSec * 10000000L;
			this.bufferingType = bufferingType;
			running = true;
			finished = false;
			sessionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					MediaSession.this.runSession();
				}
			});
			sessionThread.start();
			FileLog.Logd("MediaSession", "Started buffering %d seconds in %s", bufferDurationSec, bufferingType.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Blocks the caller, holding the lock, until the session thread has finished, then detaches
	 * listeners, stops everything and discards all queued and buffered samples.
	 */
	public void stop() {
		
		FileLog.Logd("MediaSession", "Stopping media session");
		
		lock.lock();
		try {
			if (!running)
				return;

			running = false;

			if (sessionThread != null) {
				while (!finished) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
				
				sessionThread = null;
			}
			
			FileLog.Logd("MediaSession", "Media session thread finished");

			for (SourceHolder holder : sources.values()) {
				try {
					holder.source.removeMediaEventListener(holder.eventListener);
				} catch (Exception e) {
				}

				try {
					holder.source.removeMediaStateListener(holder.stateListener);
				} catch (Exception e) {
				}
				
				try {
					holder.source.stop();
				} catch (Exception e) {
				}
				
				// Cleared so the next run's SourcesReady step rebuilds the stream maps from
				// scratch instead of appending.
				holder.streamIndices.clear();
				holder.mediaTypes.clear();
			}
			
			FileLog.Logd("MediaSession", "Sources stopped");

			for (SinkHolder holder : sinks.values()) {
				holder.sink.removeMediaStateListener(holder.stateListener);
				holder.sink.stop();
				holder.started = false;
			}
			
			FileLog.Logd("MediaSession", "Sinks stopped");
			clearBuffering();
			int bufCount = 0;
			// Releases the reference each queued buffer took in onSourceSample.
			while (!sourceSamples.isEmpty()) {
				Pair<Object,PacketBuffer> sample = sourceSamples.poll();
				if (sample.second != null) {
					sample.second.Release();
					bufCount++;
				}
			}
			FileLog.Logd("MediaSession", "Released %d buffers from source sample queue", bufCount);
			state = SessionState.Stopped;
			startRequested = false;
			FileLog.Logd("MediaSession", "Media session Stopped");
		} finally {
			lock.unlock();
		}
	}

	private void onSourceStream(Object sender, int streamIndex,
			int sourceStreamIndex, MediaType mediaType) {
		FileLog.Logd("MediaSession", "Got new stream {0}", mediaType.toString());
	}

	/**
	 * Runs on the source's thread; the reference taken here keeps the buffer valid until
	 * drainSourceSamples releases it after dispatch.
	 */
	private void onSourceSample(Object sender, PacketBuffer buffer) {
		
		if (!running)
			return;
		
		buffer.AddRef();
		sourceSamples.add(new Pair<Object, PacketBuffer>(sender, buffer));
	}
	
	/**
	 * Polls the lock like the other callbacks so it gives up once stop() clears running instead of
	 * waiting on the lock stop() holds.
	 */
	private void onSourceState(Object sender, MediaState newState) {
		
		while (!lock.tryLock()) {
			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		try {
			switch (newState) {
			case Opened:
				// Capture sources that open asynchronously are started once their Opened state
				// arrives.
				if (sender instanceof IAudioCaptureSource)
					((IAudioCaptureSource)sender).start();
				else if (sender instanceof IVideoCaptureSource)
					((IVideoCaptureSource)sender).start();
				break;
			case Started:
				// The session moves on only when the last source reports Started; earlier reports
				// leave it in StartingSources.
				if (state == SessionState.StartingSources) {
					boolean allSourcesReady = true;
					for (SourceHolder holder : sources.values()) {
						if (holder.source.state() != MediaState.Started) {
							allSourcesReady = false;
							break;
						}
					}
					
					if (allSourcesReady) {
						FileLog.Logd("MediaSession", "All sources ready");
						if (state == SessionState.StartingSources)
							state = SessionState.SourcesReady;
					}
				}
				break;
			case Error:
				break;
			case Stopped:
				break;
			default:
				break;
			}
		} catch (Exception e) {
			FileLog.Loge("MediaSession", "State changed exception %s", e.toString());
		} finally {
			lock.unlock();
		}
	}

	private void onSourceError(Object sender, String error, boolean critical) {
		if (running)
			notifyError(error, critical);
	}

	/**
	 * Posts to the Handler so listeners get onError on the constructing thread's Looper, never on
	 * the session or source thread.
	 */
	private void notifyError(final String error, final boolean critical) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!stateListeners.isEmpty()) {
					Enumeration<MediaStateListener> en = stateListeners
							.elements();
					while (en.hasMoreElements()) {
						en.nextElement().onError(MediaSession.this, error,
								critical);
					}
				}
			}
		});
	}
	
	/**
	 * Replays the oldest keyframe group to started sinks: samples up to, not including, the second
	 * keyframe's sequence, or all samples when only one group remains, then drops that group's
	 * entry.
	 */
	private void flushBuffer()
	{
		if (lock.tryLock()) {
			try {
				if (keyframeTimestamps.size() > 0) {
					long flushSequence = -1;
					
					// With two or more groups the replay stops at the sequence of the next
					// keyframe; -1 matches no sequence, so a single group is replayed to the end
					// of the queue.
					if (keyframeTimestamps.size() > 1) {
						flushSequence = keyframeSequences.get(1);
						FileLog.Logd("MediaSession", "Writing cached buffer from %d to %d", keyframeTimestamps.get(0), keyframeTimestamps.get(1));
					} else
						FileLog.Logd("MediaSession", "Writing cached buffer from %d to the end", keyframeTimestamps.get(0));
					
					int samplesWritten = 0;
					
					if (bufferingType == BufferingType.Memory) {
						// Buffered clones already carry the session stream index, so
						// buffer.StreamIndex is passed to the sinks directly.
						while (bufferedSamples.size() > 0 && bufferedSamples.peek().sequence != flushSequence) {
							BufferedSample sample = bufferedSamples.poll();
							PacketBuffer buffer = sample.buffer;
							
							for (SinkHolder sinkHolder : sinks.values()) {
								if (sinkHolder.started) {
									try {
										sinkHolder.sink.pushMedia(buffer.StreamIndex, buffer);
									} catch (Exception e) {
										FileLog.Loge("MediaSession", "Exception: %s", e.toString());
									}
								}
							}
							
							buffer.Release();
							samplesWritten++;
						}
						
						keyframeTimestamps.remove(0);
						keyframeSequences.remove(0);
						keyframeFiles.remove(0);
					} else if (bufferingType == BufferingType.Disk) {
						
						// The last group's file is still the one being written, so it is closed
						// before it is read; the next buffered keyframe opens a new one.
						if (keyframeTimestamps.size() == 1 && diskFileStream != null) {
							FileLog.Logd("MediaSession", "Close current buffer file");
							diskFileStream.flush();
							diskFileStream.close();
							diskFileStream = null;
						}
						
						File flushFile = new File(keyframeFiles.get(0));
						FileInputStream flushFileStream = new FileInputStream(flushFile);
						
						while (bufferedSamples.size() > 0 && bufferedSamples.peek().sequence != flushSequence) {
							BufferedSample sample = bufferedSamples.poll();
							
							// Samples whose file is not the oldest group's file are dropped from
							// the queue without being sent.
							if (!sample.fileName.equals(keyframeFiles.get(0))) {
								FileLog.Logd("MediaSession", "Keyframe file name %s doesn't match sample file name %s", keyframeFiles.get(0), sample.fileName);
								continue;
							} else {
								// Seeks only when the read position and the recorded write
								// position differ.
								if (sample.filePosition != flushFileStream.getChannel().position()) {
									FileLog.Logd("MediaSession", "Seek to %d, current position %s", sample.filePosition, flushFileStream.getChannel().position());
									flushFileStream.getChannel().position(sample.filePosition);
								}
								
								PacketBuffer buffer = GlobalContext.lockBuffer(sample.size);
								buffer.ReadFrom(flushFileStream);
								
								for (SinkHolder sinkHolder : sinks.values()) {
									if (sinkHolder.started) {
										try {
											sinkHolder.sink.pushMedia(buffer.StreamIndex, buffer);
										} catch (Exception e) {
											FileLog.Loge("MediaSession", "Exception: %s", e.toString());
										}
									}
								}
								
								buffer.Release();	
								samplesWritten++;
							}
						}
						
						flushFileStream.close();
						FileLog.Logd("MediaSession", "Deleting file {0}", keyframeFiles.get(0));
						flushFile.delete();
						keyframeTimestamps.remove(0);
						keyframeSequences.remove(0);
						keyframeFiles.remove(0);
					}
					
					FileLog.Logd("MediaSession", "Written %d samples", samplesWritten);
				}
				
				// Buffering ends only once the queue is empty; until then the state stays
				// Buffering and each pass flushes another group.
				if (bufferedSamples.size() == 0) {
					clearBuffering();
					state = SessionState.Running;
					FileLog.Logd("MediaSession", "State changed to %s", state.toString());
				}
			} catch (Exception e) {
				FileLog.Loge("MediaSession", "Exception: %s", e.toString());
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * In Memory mode buffer holds the cloned sample; in Disk mode buffer is null and fileName,
	 * filePosition and size locate the sample's bytes.
	 */
	private class BufferedSample {
		public long sequence;
		public PacketBuffer buffer;
		public String fileName;
		public long filePosition;
		public int size;
	}
	
	/**
	 * Called on the session thread for each drained sample; routes it by state either straight to
	 * the sinks or into the pre-roll buffer.
	 */
	private void dispatchSinkSample(Object sender, PacketBuffer buffer) {
		while (!lock.tryLock()) {
			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		try {
			if (state != SessionState.Running && state != SessionState.Buffering)
				return;
			
			IMediaSource source = (IMediaSource)sender;
			
			// Samples from a source not in the table are ignored.
			if (!sources.containsKey(source.uniqueId()))
				return;
			
			SourceHolder holder = sources.get(source.uniqueId());
			holder.lastSampleTime = System.currentTimeMillis();
			// Maps the source's own stream number to the session index assigned in SourcesReady.
			int outputStreamIndex = holder.streamIndices.get(buffer.StreamIndex);
			
			switch (state) {
			case Running:
				for (SinkHolder sinkHolder : sinks.values()) {
					if (sinkHolder.started) {
						try {
							sinkHolder.sink.pushMedia(outputStreamIndex, buffer);
						} catch (Exception e) {
							FileLog.Loge("MediaSession", "Push exception: %s", e.toString());
						}
					}
				}
				
				break;
			case Buffering:
				// Nothing is buffered until the first keyframe on the keyframe stream, so every
				// group starts with a keyframe.
				if (keyframeTimestamps.size() == 0 && (outputStreamIndex != keyframeStreamIndex || !buffer.KeyFrame))
					return;
				
				// The clone is what gets renumbered and stored, so the caller's buffer is left
				// unchanged.
				PacketBuffer sampleBuffer = buffer.Clone();
				MediaType mediaType = holder.mediaTypes.get(buffer.StreamIndex);
				sampleBuffer.StreamIndex = outputStreamIndex;
				
				// The first buffered sample's PTS and timescale become the zero point for all
				// buffered timestamps.
				if (firstPts == Long.MIN_VALUE) {
					firstPts = sampleBuffer.Pts;
					firstPtsTimescale = mediaType.Timescale;
				}
				
				// Converts the PTS distance from the first buffered sample, whose PTS is first
				// taken into this stream's timescale, out of the stream's Num/Den timescale into
				// MediaType.InternalTimescale. For example, with a stream
				// timescale of 1/90000 and an internal one of 1/10000000, a delta of 90000 gives
				// 10,000,000. The multiplications run before the divisions to keep precision, so
				// the products must fit in a long.
				long timestamp = ((sampleBuffer.Pts - MediaTime.Convert(firstPts, firstPtsTimescale, mediaType.Timescale)) * mediaType.Timescale.Num * MediaType.InternalTimescale.Den / mediaType.Timescale.Den) / MediaType.InternalTimescale.Num;
				
				// Tracks the latest timestamp seen across streams, so trimming uses the newest
				// sample even if streams arrive out of order.
				if (timestamp >= maxTimestamp)
					maxTimestamp = timestamp;
				
				long flushToTimestamp = -1;
				long flushToSequence = -1;
				
				// Trimming is tried only on a new keyframe while not yet started, and never drops
				// the last group.
				if (!startRequested && outputStreamIndex == keyframeStreamIndex && sampleBuffer.KeyFrame && keyframeTimestamps.size() > 1) {
					flushToTimestamp = keyframeTimestamps.get(1);
					
					// Example: groups starting at 0 and 20,000,000, a 3 s buffer (30,000,000) and
					// a keyframe at 50,000,000 give 30,000,000, so the first group is dropped; at
					// 45,000,000 it is kept.
					if (maxTimestamp - flushToTimestamp >= bufferDuration) {
						flushToSequence = keyframeSequences.get(1);
						FileLog.Logd("MediaSession", "Need to flush till %d, last timestamp %d", flushToTimestamp, maxTimestamp);
					}
				}
				
				if (bufferingType == BufferingType.Memory) {
					BufferedSample newSample = new BufferedSample();
					newSample.sequence = sampleSequence++;
					newSample.buffer = sampleBuffer;
					bufferedSamples.add(newSample);
					// The extra reference is the queue's; the Release after the switch drops the
					// clone's own.
					sampleBuffer.AddRef();
					
					// Each keyframe on the keyframe stream opens a new group; its entry is
					// appended before any trimming removes the oldest one.
					if (outputStreamIndex == keyframeStreamIndex && sampleBuffer.KeyFrame) {
						keyframeTimestamps.add(timestamp);
						keyframeSequences.add(newSample.sequence);
						keyframeFiles.add(null);
						FileLog.Logd("MediaSession", "Added keyframe %d", timestamp);
					}
					
					// Drops the samples before the second group's keyframe, releasing their
					// buffers, then forgets the oldest group.
					if (flushToSequence >= 0) {
						int flushedSamples = 0;
						while (bufferedSamples.size() > 0 && bufferedSamples.peek().sequence != flushToSequence) {
							newSample = bufferedSamples.poll();
							newSample.buffer.Release();
							flushedSamples++;
						}
						FileLog.Logd("MediaSession", "Remove keyframe %d, flushed %d frames", keyframeTimestamps.get(0), flushedSamples);
						keyframeTimestamps.remove(0);
						keyframeSequences.remove(0);
						keyframeFiles.remove(0);
					}
				} else if (bufferingType == BufferingType.Disk) {
					// Disk samples keep no buffer in memory; only their file location is queued.
					BufferedSample newSample = new BufferedSample();
					newSample.sequence = sampleSequence++;
					bufferedSamples.add(newSample);
					
					if (outputStreamIndex == keyframeStreamIndex && sampleBuffer.KeyFrame) {
						
						File bufferFolder = new File(bufferDirectory);
						if (!bufferFolder.exists()) {
							FileLog.Logd("MediaSession", "Creating folder {0}", bufferDirectory);
							bufferFolder.mkdirs();
						}
						
						// Files are named by the keyframe's sequence number inside this session's
						// buffer directory, so groups never share a file.
						String keyframeFile = bufferDirectory + "/" + Long.toString(newSample.sequence);

						keyframeTimestamps.add(timestamp);
						keyframeSequences.add(newSample.sequence);
						keyframeFiles.add(keyframeFile);
						FileLog.Logd("MediaSession", "Added keyframe %d, file %s", timestamp, keyframeFile);
						
						if (diskFileStream != null) {
							FileLog.Logd("MediaSession", "Closing previous file, size %d", diskFileStream.getChannel().position());
							diskFileStream.flush();
							diskFileStream.close();
						}
						
						File outputFile = new File(keyframeFile);
						
						if (!outputFile.exists())
							outputFile.createNewFile();
						
						diskFileStream = new FileOutputStream(outputFile, false);
					}
					
					// Every buffered sample belongs to the newest group, whose file is the one
					// diskFileStream is writing.
					newSample.fileName = keyframeFiles.get(keyframeTimestamps.size() - 1);
					newSample.filePosition = diskFileStream.getChannel().position();
					newSample.size = sampleBuffer.ActualSize();
					sampleBuffer.WriteTo(diskFileStream);
					
					// Removes the oldest group's queue entries and deletes its file; its stream
					// was already closed when the following keyframe opened a new one.
					if (flushToSequence >= 0) {
						int flushedSamples = 0;
						while (bufferedSamples.size() > 0 && bufferedSamples.peek().sequence != flushToSequence) {
							newSample = bufferedSamples.poll();
							flushedSamples++;
						}
						FileLog.Logd("MediaSession", "Remove keyframe %d, file %s, flushed %d frames", keyframeTimestamps.get(0), keyframeFiles.get(0), flushedSamples);
						File file = new File(keyframeFiles.get(0));
						file.delete();
						keyframeTimestamps.remove(0);
						keyframeSequences.remove(0);
						keyframeFiles.remove(0);
					}
				}
				
				// Drops the reference taken by Clone; in Disk mode this frees the clone, since its
				// bytes are now in the file.
				sampleBuffer.Release();
				break;
			default:
				break;
			}
			
		} catch (Exception e) {
			FileLog.Loge("MediaSession", "New sample exception %s", e.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Starts a sink that opens after the session is already Running or Buffering; sinks opened
	 * earlier are started in the SourcesReady step.
	 */
	private void onSinkState(Object sender, MediaState newState) {
		
		FileLog.Logd("MediaSession", "Sink state changed to %s", newState.toString());
		
		while (!lock.tryLock()) {
			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		try {
			IMediaSink sink = (IMediaSink)sender;
			
			if (!sinks.containsKey(sink.uniqueId()))
				return;
			
			SinkHolder sinkHolder = sinks.get(sink.uniqueId());
			
			switch (newState) {
			case Opened:
				// Restarts that sink's creation timeout from the moment it opened.
				sinkHolder.startTime = System.currentTimeMillis();
				
				if (state == SessionState.Running || state == SessionState.Buffering) {
					FileLog.Logd("MediaSession", "Starting sink from callback");
					startSink(sinkHolder);
				}
				break;
			case Started:
				break;
			case Stopped:
				break;
			case Error:
				break;
			default:
				break;	
			}
		} catch (Exception e) {
			FileLog.Loge("MediaSession", "Sink state change exception %s", e.toString());
		} finally {
			lock.unlock();
		}
		
	}

	private void onSinkError(Object sender, String error, boolean critical) {
		if (running)
			notifyError(error, critical);
	}

	/**
	 * Runs at most once a second; a missed lock just skips that check until the next second.
	 */
	private void checkTimeouts() {
		if (System.currentTimeMillis() - lastTimeoutCheck >= 1000) {
			
			if (lock.tryLock()) {
				try {
					if (!allSinksCreated) {
						allSinksCreated = true;
						
						for (SinkHolder sinkHolder : sinks.values()) {
							if (sinkHolder.started)
								continue;
							
							allSinksCreated = false;
							
							// Elapsed milliseconds since the sink was opened or last reported
							// Opened.
							double time = System.currentTimeMillis() - sinkHolder.startTime;
							
							// && binds tighter than ||, so each sink is measured against its own
							// limit: 1 s for local sinks, 30 s for network sinks.
							if (!sinkHolder.sink.isNetworkSink() && time >= sinkTimeoutMs || sinkHolder.sink.isNetworkSink() && time >= networkSinkTimeoutMs) {
								FileLog.Loge("MediaSession", "Sink %s creation timeout", sinkHolder.sink.getClass().toString());
								errorMessage = "Sink creation timeout";
								state = SessionState.Error;
								break;
							}
						}
					}
					
					if (state != SessionState.Error) {
						for (SourceHolder holder : sources.values()) {
							// Applies to all sources, including during Buffering, so a source that
							// stops delivering samples ends the session.
							if (System.currentTimeMillis() - holder.lastSampleTime >= captureTimeoutMs) {
								FileLog.Loge("MediaSession", "Source %s capture timeout", holder.source.getClass().toString());
								errorMessage = "Capture timeout";
								state = SessionState.Error;
								break;
							}
						}
					}	
				} catch (Exception e) {
				} finally {
					lock.unlock();
				}
			}
			
			lastTimeoutCheck = System.currentTimeMillis();
		}
	}
	
	/**
	 * Resets all buffering state: closes the write stream, empties the keyframe lists, restarts
	 * the timestamp origin, releases memory buffers and deletes the session's buffer files and
	 * folder.
	 */
	private void clearBuffering() {
		if (diskFileStream != null) {
			try {
				diskFileStream.close();
			} catch (Exception e) {
			}
			
			diskFileStream = null;
		}
		keyframeTimestamps.clear();
		keyframeSequences.clear();
		keyframeFiles.clear();
		firstPts = Long.MIN_VALUE;
		maxTimestamp = 0;
		
		int samplesReleased = 0;
		// Disk-mode entries have a null buffer and are only dequeued.
		while (bufferedSamples.size() > 0) {
			if (bufferedSamples.peek().buffer != null) {
				bufferedSamples.peek().buffer.Release();
				samplesReleased++;
			}
			
			bufferedSamples.poll();
		}
		
		FileLog.Logd("MediaSession", "Released %d buffers from buffering queue", samplesReleased);
		
		// Deletes the directory's files before the directory itself, since only an empty directory
		// can be deleted.
		File dir = new File(bufferDirectory);
		
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				FileLog.Logd("MediaSession", "Deleting file %s", file.getAbsolutePath());
				file.delete();
			}
			
			FileLog.Logd("MediaSession", "Deleting folder %s", bufferDirectory);
			dir.delete();
		}
	}
	
	/**
	 * Each buffer is released after dispatch, balancing the AddRef in onSourceSample whether or
	 * not it was forwarded or buffered.
	 */
	private void drainSourceSamples() {
		while (sourceSamples.size() > 0) {
			Pair<Object, PacketBuffer> sample = sourceSamples.poll();
			
			dispatchSinkSample(sample.first, sample.second);
			sample.second.Release();
		}
	}
}
