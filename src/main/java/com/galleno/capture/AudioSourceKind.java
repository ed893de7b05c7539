/*
 * Kinds of audio source; a Manual one is fed PCM through pushFrame.
 */
package com.galleno.capture;

public enum AudioSourceKind {
    CaptureDevice, IMediaSource, Manual
}
