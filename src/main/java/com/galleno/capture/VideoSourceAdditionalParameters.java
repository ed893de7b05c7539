/*
 * Holds per-source layout and image settings (placement, crop, stacking order, rotation,
 * brightness, contrast, blur and overlays) and tells registered NotifyPropertyChangedListeners
 * which setting changed. Each setter stores its value and calls notifyPropertyChanged with the
 * property's name. The scalar and Rect setters skip the call when the value is unchanged, while
 * the overlay list setters notify on every call. Listeners are called synchronously on the thread
 * that called the setter.
 */
package com.galleno.capture;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class VideoSourceAdditionalParameters {
    private Rect  location = null;
    private Rect  crop = null;
    private int   zOrder = 0;
    private int   rotation = 0;
    private float brightness = 0.0f;
    private float contrast = 0.0f;
    private int   blurSize = 0;
    private List<OverlayImage> overlayImages = null;
    private List<OverlayText>  overlayTexts  = null;

    private Vector listeners = new Vector();

    /**
     * Walks the live listener Vector in the order listeners were added, passing this object and
     * the property name.
     */
    private void notifyPropertyChanged(String propertyName) {
        if (!listeners.isEmpty()) {
            Enumeration<NotifyPropertyChangedListener> it = listeners.elements();
            while (it.hasMoreElements()) {
                it.nextElement().onPropertyChanged(this, propertyName);
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice;
     * removePropertyChangedListener removes only its first occurrence.
     */
    public void addPropertyChangedListener(NotifyPropertyChangedListener listener) {
        listeners.add(listener);
    }

    public int blurSize() {
        return blurSize;
    }

    public void blurSize(int blurSize) {
        if (blurSize != this.blurSize) {
            this.blurSize = blurSize;
            notifyPropertyChanged("blurSize");
        }
    }

    public float brightness() {
        return brightness;
    }

    public void brightness(float brightness) {
        // Floats are compared with !=, so setting NaN again still notifies because NaN never
        // equals itself.
        if (brightness != this.brightness) {
            this.brightness = brightness;
            notifyPropertyChanged("brightness");
        }
    }

    public float contrast() {
        return contrast;
    }

    public void contrast(float contrast) {
        if (contrast != this.contrast) {
            this.contrast = contrast;
            notifyPropertyChanged("contrast");
        }
    }

    public Rect crop() {
        return crop;
    }

    public void crop(Rect crop) {
        // Rects are compared by reference. A new Rect with the same bounds notifies, but changing
        // the held Rect in place and passing it again does not.
        if (crop != this.crop) {
            this.crop = crop;
            notifyPropertyChanged("crop");
        }
    }

    public Rect location() {
        return location;
    }

    public void location(Rect location) {
        // Compared by reference, just as crop is.
        if (location != this.location) {
            this.location = location;
            notifyPropertyChanged("location");
        }
    }

    public List<OverlayImage> overlayImages() {
        return overlayImages;
    }

    public void overlayImages(List<OverlayImage> overlayImages) {
        // There is no equality check, so passing the same list again after editing it still
        // notifies.
        this.overlayImages = overlayImages;
        notifyPropertyChanged("overlayImages");
    }

    public List<OverlayText> overlayTexts() {
        return overlayTexts;
    }

    public void overlayTexts(List<OverlayText> overlayTexts) {
        this.overlayTexts = overlayTexts;
        notifyPropertyChanged("overlayTexts");
    }

    public void removePropertyChangedListener(NotifyPropertyChangedListener listener) {
        listeners.remove(listener);
    }

    public int rotation() {
        return rotation;
    }

    public void rotation(int rotation) {
        // No normalization is done; 0 and 360 count as different values and both notify.
        if (rotation != this.rotation) {
            this.rotation = rotation;
            notifyPropertyChanged("rotation");
        }
    }

    public int zOrder() {
        return zOrder;
    }

    public void zOrder(int zOrder) {
        // Any different int notifies, including negative values.
        if (zOrder != this.zOrder) {
            this.zOrder = zOrder;
            notifyPropertyChanged("zOrder");
        }
    }
}
