/*
 * Records samples from several media streams into MP4 files through Android's MediaMuxer,
 * optionally switching to a new file every rotationPeriod seconds. The caller sets uri, nextUri
 * and rotationPeriod while Initialized, then calls open to create the stream table and addStream
 * for each stream. start picks the primary stream, opens the muxer and adds its tracks; after
 * that, pushMedia writes samples and stop or close release the muxer. One ReentrantLock guards all
 * mutable state, and state changes reach listeners through a Handler.
 */
package com.galleno.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Представляет файл для записи медиавхода
 */
public class FileSink implements IMediaSink
{
    private UUID uniqueId = UUID.randomUUID();
    private String uri = null;
    /**
     * Supplies the output path when uri is empty at start, and a new path at each rotation.
     */
    private Callable<String> nextUriCallable = null;
    /**
     * Keyed by stream index; created by open, so addStream has to come after open.
     */
    private Hashtable<Integer, StreamInfo> streams = null;
    /**
     * Smallest DTS seen in the current file, subtracted from every PTS; Long.MIN_VALUE means not
     * set yet.
     */
    private long baseTimestamp = Long.MIN_VALUE;
    private boolean closed = false;
    private long createdAt = System.currentTimeMillis();
    /**
     * Volatile so the tryLock polling loops can see a stop request without holding the lock.
     */
    private volatile boolean stopRequested = false;

    private final ReentrantLock lock = new ReentrantLock();

    private volatile MediaState state = MediaState.Initialized;
    private MediaMuxer muxer = null;
    /**
     * bufferInfo and buffer are reused for every sample; start allocates them and stop clears
     * them.
     */
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer buffer = null;
    private int rotationPeriod = 0;                 // период смены файла в секундах
    /**
     * Wall-clock milliseconds when the current file was started, compared with rotationPeriod in
     * pushMedia.
     */
    private long lastRotation = 0;                  // время начала записи текущего файла
    /**
     * Chosen in start; rotation happens only on this stream's key frames, and nothing is written
     * until it has seen one.
     */
    private int primaryStreamIndex = 0;

    /**
     * A Handler built without a Looper uses the constructing thread's looper, so listener
     * callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private Vector<MediaStateListener> listeners = new Vector<>();

    /**
     * Per-stream record: trackIndex is -1 until the muxer adds a track, and lastTimestamp keeps
     * written timestamps strictly increasing within the current file.
     */
    private class StreamInfo
    {
        public int index, trackIndex;
        public MediaType type;
        public boolean awaitingKeyFrame;

        public long lastTimestamp = -1;     // последняя метка времени
    }

    /*
     * Constructor
     */
    public FileSink() throws Exception
    {
        // Проверяем лицензию
        if (!License.check("Media", License.Functions.FileOperations))
            throw new Exception("Invalid license");
    }

    /*
     * Бросает проверяемое исключение без объявления его в сигнатуре метода
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes the cast unchecked, so a checked exception escapes undeclared; callers
        // write "throw sneakyThrow(...)" so the compiler sees the statement end the method.
        throw (T) thrown;
    }

    /*
     * Пинает слушателей
     */
    private void notifyStateChanged()
    {
        // The runnable reads the state field when it runs rather than when it is posted, so
        // listeners see the state at delivery time.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!listeners.isEmpty())
                {
                    Enumeration<MediaStateListener> en = listeners.elements();
                    while(en.hasMoreElements())
                        en.nextElement().onStateChanged(FileSink.this, state);
                }
            }
        });
    }

    /*
     * Добавить слушателя изменение состояния потока
     */
    @Override
    public void addMediaStateListener(MediaStateListener listener)
    {
        listeners.add(listener);
    }

    /*
     * Добавить медийный поток к записи
     * Парамерты:
     *   streamIndex - индекс потока
     *   type - тип кодирования
     */
    @Override
    public void addStream(int streamIndex, MediaType type)
    {
        FileLog.Logd("FileSink", "Adding stream %d %s", streamIndex, type.toString());

        // Захватываем мьютекс
        while(!lock.tryLock())
        {
            // Polls every 10 ms instead of blocking, and gives up without adding the stream once
            // stop has been requested.
            if (stopRequested)
                return;

            try
            {
                Thread.sleep(10);
            }
            catch (Exception ignored)
            {}
        }

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // Works on a clone, so converting H264 codec private data to Annex B leaves the
                // caller's MediaType unchanged.
                MediaType mt = type.clone();
                if (mt.CodecId == Codec_t.H264)
                    H264ConfigurationParser.ConvertCodecPrivateDataToAnnexB(mt);

                StreamInfo info = new StreamInfo();
                info.index = streamIndex;
                info.type = mt;
                info.trackIndex = -1;
                // New streams wait for a key frame; pushMedia drops video samples until one
                // arrives.
                info.awaitingKeyFrame = true;
                streams.put(streamIndex, info);
            }
        }
        catch (Exception ex)
        {
            FileLog.Loge("FileSink", "Add stream exception: %s", ex.toString());
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Close file sink
     */
    @Override
    public void close()
    {
        // stop releases the muxer first; setting closed afterwards makes pushMedia drop every
        // later sample.
        stop();

        lock.lock();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && muxer != null)
            {
                try
                {
                    muxer.stop();
                }
                catch (Exception ignored)
                {}
                try
                {
                    muxer.release();
                }
                catch (Exception ignored)
                {}

                muxer = null;
            }

            bufferInfo = null;
            buffer = null;

            closed = true;
        }
        catch (Exception ignored)
        {}
        finally
        {
            lock.unlock();
        }
    }

    /*
     * Destructor
     */
    @Override
    protected void finalize()
    {
        close();
    }

    /*
     * Является ли файл сетевым
     */
    @Override
    public boolean isNetworkSink()
    {
        return false;
    }

    /*
     * Возвращает коллбэк для получения URI следующего файла
     */
    @Override
    public Callable<String> nextUri()
    {
        Callable<String> ret;

        // Захватываем мьютекс
        lock.lock();
        try
        {
            ret = this.nextUriCallable;
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }

        return ret;
    }

    /*
     * Задаёт коллбэк, который вызывается для получения URI для следующего файла
     */
    @Override
    public void nextUri(Callable<String> value)
    {
        // Захватываем мьютекс
        lock.lock();
        try
        {
            // Configuration setters throw once open has moved the state beyond Initialized.
            if (state != MediaState.Initialized)
                throw sneakyThrow(new Exception("Value can't be changed after the writing started"));

            nextUriCallable = value;
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Открыть файл
     */
    @Override
    public void open()
    {
        // Захватываем мьютекс
        lock.lock();
        try
        {
            // Only a single open is allowed per instance.
            if (state != MediaState.Initialized)
                throw sneakyThrow(new Exception("Already opening"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                throw new UnsupportedClassVersionError("Writing to file is supported on Android 4.3+");

            FileLog.Logd("FileSink", "Opening file %s...", this.uri);

            stopRequested = false;
            streams = new Hashtable<>();
            // Starts the rotation clock here; start resets nothing, so the first file's period
            // also counts the time between open and start.
            lastRotation = System.currentTimeMillis();
            state = MediaState.Opened;
            notifyStateChanged();
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Записать медиа-сэмпл
     * Параметры:
     *   streamIndex - индекс медиа-потока
     *   data - данные
     */
    @Override
    public void pushMedia(int streamIndex, PacketBuffer data) throws IOException
    {
        // Захватываем мьютекс
        while(!lock.tryLock())
        {
            // Same 10 ms polling as addStream: once a stop is requested, the sample is dropped
            // instead of waiting for the lock.
            if (stopRequested)
                return;

            try
            {
                Thread.sleep(10);
            }
            catch (Exception ignored)
            {}
        }

        try
        {
            // Samples are dropped when closed, stopped, or before start has created the muxer.
            if (closed || state.ordinal() >= MediaState.Stopped.ordinal() || muxer == null)
                return;

            if (!streams.containsKey(streamIndex))
                return;

            // Rotation needs a positive period, a nextUri callback, an elapsed period and a key
            // frame on the primary stream, so each new file opens on a key frame; with a period of
            // 60, the first primary key frame after 60000 ms switches the file.
            if (rotationPeriod > 0 && nextUriCallable != null && System.currentTimeMillis() - lastRotation >= rotationPeriod*1000 && streamIndex == primaryStreamIndex && data.KeyFrame)
            {
                // Запрашиваем новый файл
                String newFileUri;
                try
                {
                    newFileUri = nextUriCallable.call();
                }
                catch (Exception e)
                {
                    throw sneakyThrow(e);
                }

                // Переоткрываем выходной файл
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    try
                    {
                        muxer.stop();
                    } catch (Exception ignored)
                    {
                    }
                    try
                    {
                        muxer.release();
                    } catch (Exception ignored)
                    {
                    }

                    muxer = null;

                    FileLog.Logd("FileSink", "Start writing to %s", newFileUri);
                    // The old muxer is stopped and released before the new one is created, so the
                    // new path comes into use only after the previous file is finalized.
                    muxer = new MediaMuxer(newFileUri, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                    for (StreamInfo si : streams.values())
                    {
                        // Tracks are added again in the new muxer, and every stream waits for a
                        // key frame and restarts its timestamp sequence.
                        si.trackIndex = muxer.addTrack(si.type.toMediaFormat());
                        si.awaitingKeyFrame = true;
                        si.lastTimestamp = -1;
                    }

                    muxer.start();
                }

                lastRotation = System.currentTimeMillis();
                // Clearing the base makes timestamps in the new file start near zero again.
                baseTimestamp = Long.MIN_VALUE;
            }

            StreamInfo si = streams.get(streamIndex);
            // Only video waits for a keyframe; any other stream is ready with its first sample.
            if (si.type.ContentType == ContentType_t.Video)
            {
                if (si.awaitingKeyFrame && !data.KeyFrame)
                    return;
            }

            si.awaitingKeyFrame = false;

            // Until the primary stream has passed its first key frame, samples from every stream
            // are discarded, including audio that arrives before the first video key frame.
            boolean shouldReturn = streams.get(primaryStreamIndex).awaitingKeyFrame;

            if (shouldReturn)
                return;

            /*
             *  Выравниваем время кадров по основному потоку
             */
            long baseTimestamp = this.baseTimestamp, firstSampleDts = data.Dts;

            // The base follows the smallest DTS from any stream, so it can drop later if another
            // stream reports an earlier DTS.
            if (baseTimestamp == Long.MIN_VALUE || firstSampleDts < baseTimestamp)
            {
                baseTimestamp = firstSampleDts;
                this.baseTimestamp = baseTimestamp;

                FileLog.Logd("FileSink", "Set base timestamp %d", firstSampleDts);
            }

            // With base 90000 and Pts 90400, pts becomes 400; it is multiplied by 1000 below
            // because BufferInfo takes microseconds.
            long pts = data.Pts - baseTimestamp;

            // Метки времени в треке должны строго возрастать
            if (si.lastTimestamp >= pts)
                pts = si.lastTimestamp+1;

            si.lastTimestamp = pts;

            // Записываем сэмпл в трек
            // Configure decode info
            int flags = 0;

            if (data.KeyFrame)
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;

            // The sample size is the bytes from Position to ActualSize.
            bufferInfo.set(0, data.ActualSize() - data.Position(), pts * 1000L, flags);

            // The buffer grows to 1.5 times the sample, so a 200000-byte sample allocates 300000
            // bytes.
            if (buffer.capacity() < data.ActualSize())
                buffer = ByteBuffer.allocate(data.ActualSize() * 3 / 2);

            // The limit caps the copy at the sample size, and rewinding afterwards lets the muxer
            // read from the start.
            buffer.position(0);     // it was written in prior usage
            buffer.limit(data.ActualSize() - data.Position());
            // A duplicate, so the caller's buffer keeps its position for the other sinks.
            buffer.put(data.Buffer().duplicate());
            buffer.position(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                muxer.writeSampleData(si.trackIndex, buffer, bufferInfo);
            }
        }
        finally
        {
            // Освобождаем мьютекс
            this.lock.unlock();
        }
    }

    /*
     * Удалить слушателя изменение состояния потока
     */
    @Override
    public void removeMediaStateListener(MediaStateListener listener)
    {
        listeners.remove(listener);
    }

    /*
     * Период смены файла в секундах
     */
    @Override
    public int rotationPeriod()
    {
        int ret;

        // Захватываем мьютекс
        lock.lock();
        ret = rotationPeriod;
        lock.unlock();

        return ret;
    }

    /*
     * Задаёт период смены файла в секундах
     */
    @Override
    public void rotationPeriod(int rotationPeriod)
    {
        // Захватываем мьютекс
        lock.lock();
        try
        {
            if (state != MediaState.Initialized)
                throw sneakyThrow(new Exception("Value can't be changed after the writing started"));

            this.rotationPeriod = rotationPeriod;
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Начать писать файл
     */
    @Override
    public void start() throws IOException
    {
        FileLog.Logd("FileSink", "Starting writing...");

        // Захватываем мьютекс
        lock.lock();
        try
        {
            if (state != MediaState.Opened)
                throw sneakyThrow(new Exception("File not ready"));

            if (streams == null || streams.size() == 0)
                throw new IllegalArgumentException("No media streams specified");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                throw new UnsupportedClassVersionError("Writing to file is supported on Android 4.3+");

            /*
             *  Определяем основной поток, по которому далее определяются ключевые кадры и т.п.
             */
            int videoIndex = -1, audioIndex = -1;
            // The primary stream is the first video stream in the table's iteration order,
            // otherwise the first audio stream found.
            for (StreamInfo si : streams.values())
                if (si.type.ContentType == ContentType_t.Video)
                {
                    videoIndex = si.index;
                    break;
                }
                else if (si.type.ContentType == ContentType_t.Audio && audioIndex < 0)
                    audioIndex = si.index;

            primaryStreamIndex = videoIndex >= 0 ? videoIndex : audioIndex;

            bufferInfo = new MediaCodec.BufferInfo();
            // The initial 100 KiB is grown on demand in pushMedia.
            buffer = ByteBuffer.allocate(102400);

            // Открываем выходной файл
            String mediaFileUri = null;
            // An explicit uri takes precedence over the nextUri callback.
            if (uri != null && !uri.isEmpty())
                mediaFileUri = uri;
            else if (nextUriCallable != null)
            {
                try
                {
                    mediaFileUri = nextUriCallable.call();
                }
                catch (Exception e)
                {
                    throw sneakyThrow(e);
                }
            }

            if (mediaFileUri == null || mediaFileUri.isEmpty())
                throw new IllegalArgumentException("URI is not set");

            FileLog.Logd("FileSink", "Start writing to %s", mediaFileUri);
            muxer = new MediaMuxer(mediaFileUri, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Every track must be added before muxer.start, so streams added after start get no
            // track in this file.
            for (StreamInfo si : streams.values())
            {
                MediaFormat fmt = si.type.toMediaFormat();
                si.trackIndex = muxer.addTrack(fmt);
            }

            muxer.start();

            state = MediaState.Started;
            notifyStateChanged();

            FileLog.Logd("FileSink", "Writing started");
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Получить текущее состояние потока
     */
    @Override
    public MediaState state()
    {
        MediaState ret;

        // Захватываем мьютекс
        lock.lock();
        ret = state;
        lock.unlock();

        return ret;
    }

    /*
     * Задаёт текущее состояние потока
     */
    @Override
    public void state(MediaState state)
    {
        // State only changes through open, start and stop.
        throw new UnsupportedOperationException();
    }

    /*
     * Останавливает поток, никогда не бросает исключений
     */
    @Override
    public void stop()
    {
        FileLog.Logd("FileSink", "Stopping writing...");

        // Захватываем мьютекс
        lock.lock();
        try
        {
            // Set under the lock but read without it by the polling loops in addStream and
            // pushMedia.
            stopRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && muxer != null)
            {
                /*
                 * Close muxer
                 */
                try
                {
                    muxer.stop();
                } catch (Exception ignored)
                {
                }
                try
                {
                    muxer.release();
                } catch (Exception ignored)
                {
                }

                muxer = null;
            }

            bufferInfo = null;
            buffer = null;

            // Listeners are notified only on the first move to Stopped, so repeated stop calls,
            // including the one from close, stay quiet.
            if (state.ordinal() < MediaState.Stopped.ordinal())
            {
                state = MediaState.Stopped;
                notifyStateChanged();

                FileLog.Logd("FileSink", "Writing stopped");
            }
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }

    /*
     * Gets unique id
     */
    @Override
    public UUID uniqueId()
    {
        return this.uniqueId;
    }

    /*
     * Sets unique id
     */
    @Override
    public void uniqueId(UUID uuid)
    {
        // The id is fixed for the object's lifetime.
        throw new UnsupportedOperationException();
    }

    /*
     * Возвращает URI файла
     */
    @Override
    public String uri()
    {
        String ret;

        // Захватываем мьютекс
        lock.lock();
        ret = uri;
        lock.unlock();

        return ret;
    }

    /*
     * Задаёт URI файла
     */
    @Override
    public void uri(String value)
    {
        // Захватываем мьютекс
        lock.lock();
        try
        {
            if (state != MediaState.Initialized)
                throw sneakyThrow(new Exception("Value can't be changed after the writing started"));

            this.uri = value;
        }
        finally
        {
            // Освобождаем мьютекс
            lock.unlock();
        }
    }
}
