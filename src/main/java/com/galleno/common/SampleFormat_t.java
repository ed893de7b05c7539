/*
 * Sample format values: None, or S16.
 */
package com.galleno.common;

public enum SampleFormat_t {
    None, S16
}
