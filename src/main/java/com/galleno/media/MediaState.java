/*
 * States a media source reports, from Initialized through Opened, Started, Stopped and Closed, or
 * Error.
 */
package com.galleno.media;

public enum MediaState {
    Initialized, Opened, Started, Stopped, Closed, Error
}
