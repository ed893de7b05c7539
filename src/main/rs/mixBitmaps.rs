#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Draws camera and screen into their rectangles (the lower z first; the camera adjusted by
// brightness and contrast when cameraAdjustY is set), then the overlay pixel on top by its alpha.
bool cameraFirst;
bool haveCamera;
int cameraXFrom;
int cameraXTo;
int cameraYFrom;
int cameraYTo;
bool cameraAdjustY;
float cameraBrightness;
float cameraContrast;
bool haveScreen;
int screenXFrom;
int screenXTo;
int screenYFrom;
int screenYTo;
rs_allocation cameraIn;
rs_allocation screenIn;
rs_allocation mixedOut;

static uchar4 drawCamera(uchar4 out, int x, int y) {
    if (!haveCamera || !rsIsObject(cameraIn) || x < cameraXFrom || x >= cameraXTo || y < cameraYFrom || y >= cameraYTo)
        return out;
    uchar4 pixel = rsGetElementAt_uchar4(cameraIn, x - cameraXFrom, y - cameraYFrom);
    if (cameraAdjustY) {
        float3 adjusted = cameraContrast * (convert_float3(pixel.xyz) - 128.0f) + 128.0f + cameraBrightness;
        pixel.xyz = convert_uchar3(clamp(adjusted, 0.0f, 255.0f));
    }
    return pixel;
}

static uchar4 drawScreen(uchar4 out, int x, int y) {
    if (!haveScreen || !rsIsObject(screenIn) || x < screenXFrom || x >= screenXTo || y < screenYFrom || y >= screenYTo)
        return out;
    return rsGetElementAt_uchar4(screenIn, x - screenXFrom, y - screenYFrom);
}

void RS_KERNEL mixBitmaps(uchar4 in, uint32_t x, uint32_t y) {
    uchar4 out = {0, 0, 0, 255};
    if (cameraFirst) {
        out = drawCamera(out, x, y);
        out = drawScreen(out, x, y);
    } else {
        out = drawScreen(out, x, y);
        out = drawCamera(out, x, y);
    }
    float alpha = in.a / 255.0f;
    // Bitmap colour is premultiplied by its alpha
    out.xyz = convert_uchar3(convert_float3(in.xyz) + convert_float3(out.xyz) * (1.0f - alpha));
    out.a = 255;
    rsSetElementAt_uchar4(mixedOut, out, x, y);
}
