/*
 * Stand-in for the bitcode of the mixBitmapsEx RenderScript kernel (src/main/rs/mixBitmapsEx.rs). The Android build's
 * RenderScript compiler makes this class; none is served here, so the bitcode is empty.
 */
package com.galleno.common;

public class mixBitmapsExBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
