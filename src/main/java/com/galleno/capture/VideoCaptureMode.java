package com.galleno.capture;

import com.galleno.media.IMediaSource;

/*
 * Format of one video source; pixelFormat 0 is RGBA. mediaSource feeds an IMediaSource source.
 */
public class VideoCaptureMode {
    public int width;
    public int height;
    public int pixelFormat;
    public IMediaSource mediaSource;
}
