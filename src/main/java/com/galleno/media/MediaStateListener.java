/*
 * Told of each state change, and of each error with its message and a critical flag.
 */
package com.galleno.media;

public interface MediaStateListener {
    void onStateChanged(Object sender, MediaState state);
    void onError(Object sender, String error, boolean critical);
}
