/*
 * Codec values a media type can carry, from Unknown and Uncompressed to H264.
 */
package com.galleno.common;

public enum Codec_t {
    Unknown, Uncompressed, PCM, AAC, AAC_LATM, MP3, H264
}
