#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Turns the input by |rotation| degrees (0, 90, 180, 270 or 360) into rotatedOut, which is
// width x height; a negative angle (front camera) also mirrors the result left to right.
int width;
int height;
int rotation;
rs_allocation rotatedOut;

void RS_KERNEL rotate(uchar4 in, uint32_t x, uint32_t y) {
    int angle = abs(rotation) % 360;
    int outX = x;
    int outY = y;
    if (angle == 90) {
        outX = y;
        outY = height - 1 - x;
    } else if (angle == 180) {
        outX = width - 1 - x;
        outY = height - 1 - y;
    } else if (angle == 270) {
        outX = width - 1 - y;
        outY = x;
    }
    if (rotation < 0)
        outX = width - 1 - outX;
    if (outX >= 0 && outX < width && outY >= 0 && outY < height)
        rsSetElementAt_uchar4(rotatedOut, in, outX, outY);
}
