package com.galleno.capture;

/*
 * Format of one video source; pixelFormat 0 is RGBA.
 */
public class VideoCaptureMode {
    public int width;
    public int height;
    public int pixelFormat;
}
