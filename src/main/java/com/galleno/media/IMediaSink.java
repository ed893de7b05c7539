package com.galleno.media;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

/*
 * Медиа-приемник
 */
public interface IMediaSink
{
    /*
     * Добавить слушателя изменение состояния потока
     */
    void addMediaStateListener(MediaStateListener listener);

    /*
     * Добавить медийный поток к записи
     * Парамерты:
     *   streamIndex - индекс потока
     *   type - тип кодирования
     */
    void addStream(int streamIndex, MediaType type);

    /*
     * Close file sink
     */
    void close();

    /*
     * Является ли файл сетевым
     */
    boolean isNetworkSink();

    /*
     * Возвращает коллбэк для получения URI следующего файла
     */
    Callable<String> nextUri();

    /*
     * Задаёт коллбэк, который вызывается для получения URI для следующего файла
     */
    void nextUri(Callable<String> nextUriCallable);

    /*
     * Открыть файл
     */
    void open();

    /*
     * Записать медиа-сэмпл
     * Параметры:
     *   streamIndex - индекс медиа-потока
     *   data - данные
     */
    void pushMedia(int streamIndex, PacketBuffer data) throws IOException;

    /*
     * Удалить слушателя изменение состояние потока
     */
    void removeMediaStateListener(MediaStateListener listener);

    /*
     * Период смены файла в секундах, 0 - без смены файла
     */
    int rotationPeriod();

    /*
     * Задаёт период смены файла в секундах, 0 - без смены файла
     */
    void rotationPeriod(int value);

    /*
     * Начать писать файл
     */
    void start() throws IOException;

    /*
     * Получить текущее состояние потока
     */
    MediaState state();

    /*
     * Задаёт текущее состояние потока
     */
    void state(MediaState state);

    /*
     * Остановить поток
     */
    void stop();

    /*
     * Gets unique id
     */
    UUID uniqueId();

    /*
     * Sets unique id
     */
    void uniqueId(UUID unique_id);

    /*
     * Возвращает URI файла
     */
    String uri();

    /*
     * Задаёт URI файла
     */
    void uri(String value);
}
