/*
 * Holds the playback state of one animated image placed at a Rect, backed either by an
 * android.graphics.Movie or by a GifDecoder with its own frame rate, loop flag and overlay.
 */
package com.galleno.capture;

import android.graphics.Movie;
import android.graphics.Rect;

import com.galleno.common.GifDecoder;
import com.galleno.media.OverlayImage;

public class MovieState
{
    public Movie movie;
    public int durationMs;
    public int positionMs;
    public long positionFrames = 0;
    public Rect location;

    public GifDecoder gif;
    public Rect sourceLocation;
    public int framerate = 0;
    public boolean loop = true;

    public OverlayImage overlayImage = null;

    public MovieState(Movie m, Rect location)
    {
        this.movie = m;
        this.durationMs = m.duration();
        this.positionMs = 0;
        this.location = location;
    }

    /**
     * In GIF mode, movie stays null and durationMs and positionMs keep their default of 0.
     */
    public MovieState(GifDecoder gif, Rect location, int framerate,
                      boolean loop, OverlayImage overlayImage)
    {
        this.gif = gif;
        this.location = location;

        this.framerate = framerate;
        this.loop = loop;
        this.overlayImage = overlayImage;
    }
}
