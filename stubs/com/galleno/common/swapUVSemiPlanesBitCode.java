/*
 * Stand-in for the bitcode of the swapUVSemiPlanes RenderScript kernel (src/main/rs/swapUVSemiPlanes.rs). The Android build's
 * RenderScript compiler makes this class; none is served here, so the bitcode is empty.
 */
package com.galleno.common;

public class swapUVSemiPlanesBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
