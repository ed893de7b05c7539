/*
 * Pixel format values; only None is defined.
 */
package com.galleno.common;

public enum PixelFormat_t {
    None
}
