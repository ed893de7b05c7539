package com.galleno.common;

/*
 * Decoder state of an animated GIF overlay; MovieState holds one.
 */
public class GifDecoder {
}
