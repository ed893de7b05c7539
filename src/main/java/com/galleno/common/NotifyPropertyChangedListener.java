/*
 * Callback given the sender and the name of the property that changed.
 */
package com.galleno.common;

public interface NotifyPropertyChangedListener {
    void onPropertyChanged(Object sender, String propertyName);
}
