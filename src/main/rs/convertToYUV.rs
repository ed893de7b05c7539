#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Packs the colour matrix output (Y, U + 0.5, V + 0.5 in r, g, b) into yuvOut as planar I420, or
// as semi-planar U V pairs when pixelFormat is 21, at the given strides and plane starts.
int width;
int height;
int yStride;
int uvStride;
int uStart;
int vStart;
int pixelFormat;
bool adjustY;
float brightness;
float contrast;
rs_allocation yuvOut;

void RS_KERNEL convertToYUV(uchar4 in, uint32_t x, uint32_t y) {
    float luma = in.r;
    if (adjustY)
        luma = clamp(contrast * (luma - 128.0f) + 128.0f + brightness, 0.0f, 255.0f);
    rsSetElementAt_uchar(yuvOut, (uchar)luma, y * yStride + x);
    if ((x & 1) == 0 && (y & 1) == 0) {
        int row = (y / 2) * uvStride;
        if (pixelFormat == 21) {
            rsSetElementAt_uchar(yuvOut, in.g, uStart + row + x);
            rsSetElementAt_uchar(yuvOut, in.b, uStart + row + x + 1);
        } else {
            rsSetElementAt_uchar(yuvOut, in.g, uStart + row + x / 2);
            rsSetElementAt_uchar(yuvOut, in.b, vStart + row + x / 2);
        }
    }
}
