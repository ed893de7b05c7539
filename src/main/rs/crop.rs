#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Copies [xFrom, xTo) x [yFrom, yTo) of the input to the origin of croppedOut.
int xFrom;
int xTo;
int yFrom;
int yTo;
rs_allocation croppedOut;

void RS_KERNEL crop(uchar4 in, uint32_t x, uint32_t y) {
    if ((int)x >= xFrom && (int)x < xTo && (int)y >= yFrom && (int)y < yTo)
        rsSetElementAt_uchar4(croppedOut, in, x - xFrom, y - yFrom);
}
