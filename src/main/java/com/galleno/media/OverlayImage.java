/*
 * Holds the settings for drawing an image into video frames: a source given as a stream, Base64
 * text or a pixel buffer, plus location, size, frame rate and loop flag. Each setter calls every
 * registered listener synchronously, on the caller's thread, with a property name such as
 * "Location" or "PixelData". Most setters skip the notification when the value has not changed.
 * pixelData always notifies and keeps a reference on the buffer it holds.
 */
package com.galleno.media;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/*
 *  Настройки вывода изображения в кадр
 */
public class OverlayImage
{
    /*
     *   Данные
     */
    private InputStream inputStream = null;

    /*
     *   Данные в BASE64
     */
    private String base64 = null;

    /*
     *   Данные в пиксельной памяти
     */
    private PacketBuffer pixelBuffer = null;

    /*
     *   Позиция и размеры кадра
     */
    private Rect location = null;

    /*
     *   Слушатели изменения свойств
     */
    private Vector<NotifyPropertyChangedListener> listeners = new Vector<NotifyPropertyChangedListener>();

    /*
     *   Ширина
     */
    private int width = 0;

    /*
     *   Высота
     */
    private int height = 0;

    /*
     *   Фреймрейт
     */
    private int framerate = 0;

    /*
     *   Флаг повтора
     */
    private boolean loop = true;

    /*
     *  Дёргает всех слушателей изменения свойств
     *  Параметры:
     *      property - имя свойства
     */
    private void notifyPropertyChanged(String property)
    {
        // Listeners are called in registration order, and a listener that throws stops the rest
        // from being called.
        if (!listeners.isEmpty())
        {
            Enumeration<NotifyPropertyChangedListener> en = listeners.elements();

            while(en.hasMoreElements())
                en.nextElement().onPropertyChanged(this, property);
        }
    }

    /*
     *  Подписывает пользователя на изменение свойств
     */
    public void addPropertyChangedListener(NotifyPropertyChangedListener listener)
    {
        this.listeners.add(listener);
    }

    /*
     *  Данные в BASE64
     */
    public String base64Data()
    {
        return this.base64;
    }

    /*
     *  Данные в BASE64
     */
    public void base64Data(String value)
    {
        // Compared with equals, so an equal string from another source does not notify.
        if (!value.equals(this.base64))
        {
            this.base64 = value;
            notifyPropertyChanged("Base64Data");
        }
    }

    /*
     *  Фреймрейт
     */
    public int framerate()
    {
        return this.framerate;
    }

    /*
     *  Фреймрейт
     */
    public void framerate(int value)
    {
        // An unchanged frame rate causes no notification.
        if (value != this.framerate)
        {
            this.framerate = value;
            notifyPropertyChanged("Framerate");
        }
    }

    /*
     *  Высота
     */
    public int height()
    {
        return this.height;
    }

    /*
     *  Позиция и размер кадра
     */
    public Rect location()
    {
        return this.location;
    }

    /*
     *  Позиция и размер кадра
     */
    public void location(Rect value)
    {
        // Compared by reference, so a new Rect with the same coordinates still notifies.
        if (value != this.location)
        {
            this.location = value;
            notifyPropertyChanged("Location");
        }
    }

    /*
     *  Флаг повтора
     */
    public void loop(boolean value)
    {
        if (value != this.loop)
        {
            this.loop = value;
            notifyPropertyChanged("Loop");
        }
    }

    /*
     *  Флаг повтора
     */
    public boolean loop()
    {
        return this.loop;
    }

    /*
     *  Данные в пиксельной памяти
     */
    public PacketBuffer pixelData()
    {
        return this.pixelBuffer;
    }

    /*
     *  Данные в пиксельной памяти
     */
    public void pixelData(PacketBuffer value, int width, int height)
    {
        // Releases the reference held on the previous buffer before replacing it, so the object
        // never holds more than one.
        if (this.pixelBuffer != null)
            this.pixelBuffer.Release();

        this.pixelBuffer = value;
        // Width and height can only be set here, together with the buffer they describe.
        this.width = width;
        this.height = height;

        // Takes a reference on the new buffer, keeping it alive for as long as this object holds
        // it; passing null just drops the old one.
        if (this.pixelBuffer != null)
            this.pixelBuffer.AddRef();

        // Notifies even when the same buffer and size are passed again.
        notifyPropertyChanged("PixelData");
    }

    /*
     *  Отписывает пользователя от изменение свойств
     */
    public void removePropertyChangedListener(NotifyPropertyChangedListener listener)
    {
        this.listeners.remove(listener);
    }

    /*
     *  Данные
     */
    public InputStream stream()
    {
        return this.inputStream;
    }

    /*
     *  Данные
     */
    public void stream(InputStream value)
    {
        // Compared by reference; assigning the same stream again does not notify.
        if (value != this.inputStream)
        {
            this.inputStream = value;
            notifyPropertyChanged("Stream");
        }
    }

    /*
     *  Ширина
     */
    public int width()
    {
        return this.width;
    }
}
