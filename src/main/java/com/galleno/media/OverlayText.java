package com.galleno.media;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;

import java.util.Enumeration;
import java.util.Vector;

/*
 *   Настройки вывода текста в кадр
 */
public class OverlayText
{
    /*
     *   Текст
     */
    private String text = null;

    /*
     *   Наименование шрифта
     */
    private String fontFamily = null;

    /*
     *   Размер шрифта
     */
    private float fontSize = 0;

    /*
     *   Флаг bold
     */
    private boolean fontBold = false;

    /*
     *   Флаг italic
     */
    private boolean fontItalic = false;

    /*
     *   Цвет текста
     */
    private int fontColor = 0;

    /*
     *   Цвет обводки
     */
    private int outlineColor = 0;

    /*
     *   Ширина обводки символов
     */
    private float outlineWidth = 0;

    /*
     *   Позиция и размеры кадра
     */
    private Rect location = null;

    /*
     *   Слушатели изменения свойств
     */
    private Vector<NotifyPropertyChangedListener> listeners = new Vector<NotifyPropertyChangedListener>();

    /*
     *  Дёргает всех слушателей изменения свойств
     *  Параметры:
     *      property - имя свойства
     */
    private void notifyPropertyChanged(String property)
    {
        // Listeners run synchronously on the setter's thread, in the order they were added.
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
     *  Флаг bold
     */
    public void fontBold(boolean value)
    {
        // This setter and the other font, color, outline and text setters notify on every call,
        // even when the value is unchanged. Only location skips an unchanged value.
        this.fontBold = value;
        notifyPropertyChanged("FontBold");
    }

    /*
     *  Флаг bold
     */
    public boolean fontBold()
    {
        return this.fontBold;
    }

    /*
     *  Цвет текста
     */
    public int fontColor()
    {
        return this.fontColor;
    }

    /*
     *  Цвет текста
     */
    public void fontColor(int value)
    {
        this.fontColor = value;
        notifyPropertyChanged("FontColor");
    }

    /*
     *  Наименование шрифта
     */
    public String fontFamily()
    {
        return this.fontFamily;
    }

    /*
     *  Наименование шрифта
     */
    public void fontFamily(String value)
    {
        this.fontFamily = value;
        notifyPropertyChanged("FontFamily");
    }

    /*
     *  Флаг italic
     */
    public void fontItalic(boolean value)
    {
        this.fontItalic = value;
        notifyPropertyChanged("FontItalic");
    }

    /*
     *  Флаг italic
     */
    public boolean fontItalic()
    {
        return this.fontItalic;
    }

    /*
     *  Размер шрифта
     */
    public float fontSize()
    {
        return this.fontSize;
    }

    /*
     *  Размер шрифта
     */
    public void fontSize(float value)
    {
        this.fontSize = value;
        notifyPropertyChanged("FontSize");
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
        // Compared by reference: an equal but distinct Rect notifies, while mutating the held Rect
        // in place does not.
        if (value != this.location)
        {
            this.location = value;
            notifyPropertyChanged("Location");
        }
    }

    /*
     *  Цвет обводки
     */
    public int outlineColor()
    {
        return this.outlineColor;
    }

    /*
     *  Цвет обводки
     */
    public void outlineColor(int value)
    {
        this.outlineColor = value;
        notifyPropertyChanged("OutlineColor");
    }

    /*
     *  Ширина обводки символов
     */
    public float outlineWidth()
    {
        return this.outlineWidth;
    }

    /*
     *  Ширина обводки символов
     */
    public void outlineWidth(float value)
    {
        this.outlineWidth = value;
        notifyPropertyChanged("OutlineWidth");
    }

    /*
     *  Отписывает пользователя от изменение свойств
     */
    public void removePropertyChangedListener(NotifyPropertyChangedListener listener)
    {
        this.listeners.remove(listener);
    }

    /*
     *   Текст
     */
    public String text()
    {
        return this.text;
    }

    /*
     *   Текст
     */
    public void text(String value)
    {
        // Null is accepted and stored. Listeners are told "Text" even if the same string is set
        // again.
        this.text = value;
        notifyPropertyChanged("Text");
    }
}
