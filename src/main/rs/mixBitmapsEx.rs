#pragma version(1)
#pragma rs java_package_name(com.galleno.common)

// Stacks bitmapIn0 .. bitmapIn(bitmapCount - 1) in list order, each inside its
// [xFrom, xTo) x [yFrom, yTo) rectangle, by its alpha; a slot whose adjustImage is set gets its
// brightness and contrast applied first.
int bitmapCount;
int *xFrom;
int *xTo;
int *yFrom;
int *yTo;
int *adjustImage;
float *brightness;
float *contrast;
rs_allocation bitmapIn0;
rs_allocation bitmapIn1;
rs_allocation bitmapIn2;
rs_allocation bitmapIn3;
rs_allocation bitmapIn4;
rs_allocation bitmapIn5;
rs_allocation bitmapIn6;
rs_allocation bitmapIn7;
rs_allocation mixedOut;

static rs_allocation bitmapIn(int i) {
    switch (i) {
    case 0: return bitmapIn0;
    case 1: return bitmapIn1;
    case 2: return bitmapIn2;
    case 3: return bitmapIn3;
    case 4: return bitmapIn4;
    case 5: return bitmapIn5;
    case 6: return bitmapIn6;
    default: return bitmapIn7;
    }
}

void RS_KERNEL mixBitmapsEx(uchar4 in, uint32_t x, uint32_t y) {
    float3 out = {0.0f, 0.0f, 0.0f};
    int count = min(bitmapCount, 8);
    for (int i = 0; i < count; i++) {
        rs_allocation bitmap = bitmapIn(i);
        if (!rsIsObject(bitmap) || (int)x < xFrom[i] || (int)x >= xTo[i] || (int)y < yFrom[i] || (int)y >= yTo[i])
            continue;
        uchar4 pixel = rsGetElementAt_uchar4(bitmap, x - xFrom[i], y - yFrom[i]);
        float3 color = convert_float3(pixel.xyz);
        if (adjustImage[i])
            color = clamp(contrast[i] * (color - 128.0f) + 128.0f + brightness[i], 0.0f, 255.0f);
        float alpha = pixel.a / 255.0f;
        // Bitmap colour is premultiplied by its alpha
        out = color + out * (1.0f - alpha);
    }
    uchar4 result;
    // An adjusted colour can pass its alpha, so the sum is kept in range
    result.xyz = convert_uchar3(clamp(out, 0.0f, 255.0f));
    result.a = 255;
    rsSetElementAt_uchar4(mixedOut, result, x, y);
}
