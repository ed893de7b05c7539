package com.galleno.media;

import com.galleno.common.IReferenceable;
import com.galleno.common.MediaType;

import java.util.UUID;

/*
 * Медиа-источник
 */
public interface IMediaSource extends IReferenceable
{
    /*
     * Добавляет слушателя медиа-события
     * Параметры:
     *   value - слушатель
     */
    void addMediaEventListener(MediaEventListener value);

    /*
     * Добавляет слушателя изменение состояния потока
     */
    void addMediaStateListener(MediaStateListener value);

    /*
     * Получить формат потока
     */
    MediaType getMediaType(int index);

    /*
     * Является ли источник сетевым
     */
    boolean isNetworkSource();

    /*
     * Открыть источник
     */
    void open();

    /*
     * Удаляет слушателя медиа-события
     */
    void removeMediaEventListener(MediaEventListener value);

    /*
     * Удаляет слушателя изменение состояния потока
     */
    void removeMediaStateListener(MediaStateListener value);

    /*
     * Начать читать медиа-сэмплы из источника
     */
    void start();

    /*
     * Получить текущее состояние потока
     */
    MediaState state();

    /*
     * Остановить чтение медиа-сэмплов из источника
     */
    void stop();

    /*
     * Количество медиа-потоков в источнике
     */
    int streamCount();

    /*
     * Unique id
     */
    UUID uniqueId();

    /*
     * Задаёт unique id
     */
    void uniqueId(UUID uniqueId);
}
