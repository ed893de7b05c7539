#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Turns an NV12 frame (actualWidth x actualHeight luma rows, then interleaved U V rows) into
// NV21: luma is copied and each chroma byte pair is swapped.
int actualWidth;
int actualHeight;
rs_allocation swappedOut;

void RS_KERNEL swapUVSemiPlanes(uchar in, uint32_t x, uint32_t y) {
    if ((int)y < actualHeight)
        rsSetElementAt_uchar(swappedOut, in, x, y);
    else
        rsSetElementAt_uchar(swappedOut, in, x ^ 1, y);
}
