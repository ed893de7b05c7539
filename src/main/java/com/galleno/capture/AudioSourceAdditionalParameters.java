/*
 * Holds a per-source volume level, starting at 1.0, and tells each registered listener the
 * property name "volume" whenever the setter receives a different value; setting the current value
 * notifies nobody.
 */
package com.galleno.capture;

import com.galleno.common.NotifyPropertyChangedListener;

import java.util.Enumeration;
import java.util.Vector;

public class AudioSourceAdditionalParameters {

	private float volumeLevel = 1.0f;
	
	private Vector listeners = new Vector();
	
	private void notifyPropertyChanged(String propertyName) {
		if (!listeners.isEmpty()) {
			Enumeration list = listeners.elements();
			while (list.hasMoreElements()) {
				NotifyPropertyChangedListener listener = (NotifyPropertyChangedListener)list.nextElement();
				listener.onPropertyChanged(this, propertyName);
			}
		}
	}
	
	public void addPropertyChangedListener(NotifyPropertyChangedListener listener) {
		listeners.add(listener);
	}
	
	public void removePropertyChangedListener(NotifyPropertyChangedListener listener) {
		listeners.remove(listener);
	}
	
	public float volume() {
		return volumeLevel;
	}
	
	public void volume(float value) {
		// Compared with !=, so setting NaN notifies every time.
		if (value != volumeLevel) {
			volumeLevel = value;
			notifyPropertyChanged("volume");
		}
	}
}
