/*
 * Kinds of video source, used with a name as a source's key.
 */
package com.galleno.capture;

public enum VideoSourceKind {
    CaptureDevice, Screen, Manual, IMediaSource, Overlay
}
