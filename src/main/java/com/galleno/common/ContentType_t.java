/*
 * Marks a media type as audio or video, or as Unknown.
 */
package com.galleno.common;

public enum ContentType_t {
    Unknown, Audio, Video
}
