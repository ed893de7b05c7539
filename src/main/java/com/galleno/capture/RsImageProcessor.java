/*
 * Builds each output video frame in a YUV 4:2:0 byte layout from up to three sources: a camera
 * frame, captured screen pixels and an overlay bitmap, all processed with RenderScript. The
 * setters only store settings. start() then turns them into a fixed chain of allocations and
 * scripts. Each processCameraFrame call copies the camera bytes in and runs runPipeline. That
 * pipeline converts camera YUV to RGBA and optionally resizes, rotates and blurs it. It then
 * either mixes the sources or passes one through, converts RGBA to YUV and packs the bytes into
 * the caller's buffer. updateScreen fills screenBytes under a lock on that array, and runPipeline
 * reads it under the same lock. Below Lollipop the constructor, start and the processing methods
 * return without doing anything.
 */
package com.galleno.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.galleno.common.ScriptC_convertToYUV;
import com.galleno.common.ScriptC_mixBitmaps;
import com.galleno.common.ScriptC_rotate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RsImageProcessor implements IImageProcessor {
    private int outputWidth = 0;
    private int outputHeight = 0;
    // The number of bytes in the output frame to be written.
    private int yuvFrameSize = 0;
    private byte[] inputBytes;
    private byte[] outputBytes;
    /**
     * Output Y and UV row strides and the plane start offsets, all derived in start() and passed
     * to the YUV packing script.
     */
    private int yStride = 0;
    private int uvStride = 0;
    private int uStart = 0;
    private int vOffset = 0;
    private int outputPixelFormat = 0;
    /**
     * Latest screen capture as packed 4-byte pixels, screenStride bytes per row; the array also
     * serves as the lock between updateScreen and runPipeline.
     */
    private byte[] screenBytes;
    private int screenStride = 0;
    // True iff the camera adds to the drawing.
    private boolean cameraEnabled = false;
    // Z-order of the camera, higher value means on top.
    private int cameraZOrder = 1;
    // The original camera width.
    private int cameraWidth = 0;
    // The original camera height.
    private int cameraHeight = 0;
    // The camera width to resize to before rotation.
    private int rotatedCameraWidth = 0;
    // The camera height to resize to before rotation.
    private int rotatedCameraHeight = 0;
    // The camera width on the output frame.
    private int cameraSourceWidth = 0;
    // The camera height on the output frame.
    private int cameraSourceHeight = 0;
    // The source/destination location of the camera frame
    // on the output frame.
    private Rect cameraLocation = null;
    /**
     * Passed to setYuvFormat for the camera input allocation, so it must be set before start().
     */
    private int cameraPixelFormat = ImageFormat.NV21;
    /**
     * A value whose absolute value is a multiple of 180 keeps the camera width and height in
     * start(); any other value swaps them before rotation.
     */
    private int cameraRotation = 0;
    // True iff the content on the screen is used.
    private boolean screenEnabled = false;
    // the Z-order of the screen capture data. Higher value means on top.
    private int screenZOrder = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    // The source/destination location of the screen data
    // on the output frame.
    private Rect screenLocation = null;
    // True iff the overlay image is used.
    private boolean haveOverlayImage = false;
    // The Z-order of the overlay image. Higher value means on top.
    private int overlayImageZOrder = 0;
    /**
     * Brightness and contrast of zero mean no adjustment; a nonzero value at start() forces the
     * mixer, which is where the Y adjustment is applied.
     */
    private float cameraBrightnessValue = 0f;
    private float cameraContrastValue = 0f;
    /**
     * Blur radius; runPipeline applies the blur only when this is above zero.
     */
    private int cameraBlurSizeValue = 0;
    // True iff the pipeline is started.
    private boolean started = false;
    /**
     * Stays null below Lollipop because the constructor returns before creating it.
     */
    private RenderScript renderScript;
    /**
     * Allocations that form the per-frame chain; start(), updateMixer and applyBlurRadius create
     * them, and close() drops them.
     */
    private Allocation cameraInAlloc;
    private Allocation cameraRgbaAlloc;
    private Allocation resizedRgbaAlloc;
    private Allocation rotatedRgbaAlloc;
    private Allocation screenInAlloc;
    private Allocation overlayAlloc;
    private Allocation mixedOutAlloc;
    private Allocation blurredAlloc;
    private Allocation screenRgbaAlloc;
    private Allocation rgbaOutAlloc;
    private Allocation yuvOutAlloc;
    /**
     * resizeScript, rotateScript, blurScript and mixBitmapsScript stay null when start() decides
     * their step is not needed, and runPipeline skips any stage whose script is null.
     */
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private ScriptIntrinsicResize resizeScript;
    private ScriptC_rotate rotateScript;
    private ScriptC_mixBitmaps mixBitmapsScript;
    private ScriptIntrinsicBlur blurScript;
    private ScriptIntrinsicColorMatrix colorMatrixScript;
    private ScriptC_convertToYUV yuvConvertScript;

    /**
     * The RenderScript context is created once here and shared by every allocation and script made
     * later.
     */
    public RsImageProcessor(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        renderScript = RenderScript.create(context);
    }

    /**
     * Records the radius even before start(), which calls this again once the camera size is
     * known. The blur allocation and script are created only on the first positive radius after
     * start. The allocation is sized to the camera's size on the output frame, and later calls
     * only change the radius. A radius of zero leaves the script in place, but runPipeline then
     * skips it.
     */
    private void applyBlurRadius(int value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        cameraBlurSizeValue = value;
        if (!started) {
            return;
        }
        if (cameraBlurSizeValue > 0) {
            if (blurScript == null) {
                Type.Builder tb = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                        setX(cameraSourceWidth).setY(cameraSourceHeight);
                blurredAlloc = Allocation.createTyped(renderScript, tb.create(), Allocation.USAGE_SCRIPT);
                blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            }
            blurScript.setRadius(cameraBlurSizeValue);
        }
    }

    @Override
    public int cameraBlurSize() {
        return cameraBlurSizeValue;
    }

    @Override
    public void cameraBlurSize(int value) {
        applyBlurRadius(value);
    }

    @Override
    public float cameraBrightness() {
        return cameraBrightnessValue;
    }

    @Override
    public void cameraBrightness(float value) {
        // Goes through updateMixer with the current contrast; if no mixer exists yet, that call
        // builds one.
        updateMixer(false, value, cameraContrastValue);
    }

    @Override
    public float cameraContrast() {
        return cameraContrastValue;
    }

    @Override
    public void cameraContrast(float value) {
        // Same path as brightness, keeping the current brightness value.
        updateMixer(false, cameraBrightnessValue, value);
    }

    @Override
    public int cameraHeight() {
        return cameraHeight;
    }

    @Override
    public void cameraHeight(int value) {
        cameraHeight = value;
    }

    @Override
    public Rect cameraLocation() {
        return cameraLocation;
    }

    /**
     * start() and updateMixer dereference this Rect whenever the camera is enabled, so it must be
     * set before start().
     */
    @Override
    public void cameraLocation(Rect value) {
        cameraLocation = value;
    }

    @Override
    public int cameraPixelFormat() {
        return cameraPixelFormat;
    }

    @Override
    public void cameraPixelFormat(int value) {
        cameraPixelFormat = value;
    }

    @Override
    public int cameraRotation() {
        return cameraRotation;
    }

    @Override
    public void cameraRotation(int value) {
        cameraRotation = value;
    }

    @Override
    public int cameraWidth() {
        return cameraWidth;
    }

    @Override
    public void cameraWidth(int value) {
        cameraWidth = value;
    }

    @Override
    public int cameraZOrder() {
        return cameraZOrder;
    }

    @Override
    public void cameraZOrder(int value) {
        cameraZOrder = value;
    }

    /**
     * Only clears references so the allocations and scripts can be collected; the RenderScript
     * context and the started flag are left as they are.
     */
    @Override
    public void close() {
        cameraInAlloc = null;
        cameraRgbaAlloc = null;
        resizedRgbaAlloc = null;
        rotatedRgbaAlloc = null;
        screenInAlloc = null;
        overlayAlloc = null;
        mixedOutAlloc = null;
        blurredAlloc = null;

        screenRgbaAlloc = null;
        rgbaOutAlloc = null;
        yuvOutAlloc = null;
        yuvToRgbScript = null;
        resizeScript = null;
        rotateScript = null;
        mixBitmapsScript = null;
        blurScript = null;
        colorMatrixScript = null;
        yuvConvertScript = null;
        outputBytes = null;
    }

    /**
     * Releases the references when the object is collected, in case close() was never called.
     */
    @Override
    protected void finalize() {
        close();
    }

    @Override
    public boolean haveOverlayImage() {
        return haveOverlayImage;
    }

    @Override
    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    @Override
    public boolean isScreenEnabled() {
        return screenEnabled;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public int outputHeight() {
        return outputHeight;
    }

    @Override
    public void outputHeight(int value) {
        outputHeight = value;
    }

    @Override
    public int outputPixelFormat() {
        return outputPixelFormat;
    }

    @Override
    public void outputPixelFormat(int value) {
        outputPixelFormat = value;
    }

    @Override
    public int outputWidth() {
        return outputWidth;
    }

    @Override
    public void outputWidth(int value) {
        outputWidth = value;
    }

    @Override
    public int overlayImageZOrder() {
        return overlayImageZOrder;
    }

    @Override
    public void overlayImageZOrder(int value) {
        overlayImageZOrder = value;
    }

    /**
     * Runs one frame through the stages built by start(), ending with packed YUV bytes in
     * yuvOutAlloc.
     */
    private void runPipeline(boolean haveCameraData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Tracks the allocation written by the last stage that ran, so each optional stage reads
        // whatever the previous one produced.
        Allocation inputAlloc = null;
        // Camera stages run only when a new frame was copied in; otherwise the mixer keeps
        // whatever camera allocation was bound before.
        if (cameraEnabled && haveCameraData) {
            yuvToRgbScript.setInput(cameraInAlloc);
            yuvToRgbScript.forEach(cameraRgbaAlloc);
            inputAlloc = cameraRgbaAlloc;
            if (resizeScript != null) {
                resizeScript.setInput(inputAlloc);
                resizeScript.forEach_bicubic(resizedRgbaAlloc);
                inputAlloc = resizedRgbaAlloc;
            }
            if (rotateScript != null) {
                // The rotate script reads inputAlloc and writes into rotatedRgbaAlloc, which
                // start() bound as its output global, so that allocation becomes the next input.
                rotateScript.forEach_rotate(inputAlloc);
                inputAlloc = rotatedRgbaAlloc;
            }
            if (cameraBlurSizeValue > 0 && blurScript != null) {
                blurScript.setInput(inputAlloc);
                blurScript.forEach(blurredAlloc);
                inputAlloc = blurredAlloc;
            }
        }
        // The mixer iterates over overlayAlloc and reads the camera and screen globals bound here.
        // It writes into mixedOutAlloc, which was bound in updateMixer, so that allocation becomes
        // the colour matrix input.
        if (mixBitmapsScript != null) {
            if (cameraEnabled && inputAlloc != null) {
                mixBitmapsScript.set_cameraIn(inputAlloc);
            }
            if (screenEnabled) {
                // Holding the lock keeps updateScreen from rewriting screenBytes halfway through
                // the copy.
                synchronized (screenBytes) {
                    screenInAlloc.copyFrom(screenBytes);
                }
                mixBitmapsScript.set_screenIn(screenInAlloc);
            }
            mixBitmapsScript.forEach_mixBitmaps(overlayAlloc);
            inputAlloc = mixedOutAlloc;
        } else if (screenEnabled) {
            synchronized (screenBytes) {
                screenRgbaAlloc.copyFrom(screenBytes);
            }
            inputAlloc = screenRgbaAlloc;
        }
        // The colour matrix turns RGBA into YUV channels in rgbaOutAlloc; the convert script reads
        // that and writes the planes into yuvOutAlloc at the offsets set in start().
        colorMatrixScript.forEach(inputAlloc, rgbaOutAlloc);
        yuvConvertScript.forEach_convertToYUV(rgbaOutAlloc);
    }

    /**
     * Stores both values, then builds the mixer when starting or when none exists yet, and finally
     * updates the Y adjustment. Because of this, brightness and contrast changes take effect on a
     * running pipeline without a restart.
     */
    private void updateMixer(boolean isStarting, float cameraBrightness, float cameraContrast) {
        cameraBrightnessValue = cameraBrightness;
        cameraContrastValue = cameraContrast;

        if (isStarting || mixBitmapsScript == null) {
            // The screen input is sized to the capture, not the output frame; the screen location
            // decides where it lands.
            if (screenEnabled) {
                Type.Builder ta = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                        setX(screenWidth).setY(screenHeight);
                screenInAlloc = Allocation.createTyped(renderScript, ta.create(), Allocation.USAGE_SCRIPT);
            }
            Type.Builder tb = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                    setX(outputWidth).setY(outputHeight);
            // overlayAlloc is the mixer's iteration domain, so the mixer runs once per output
            // pixel.
            overlayAlloc = Allocation.createTyped(renderScript, tb.create(), Allocation.USAGE_SCRIPT);
            // This is the input allocation for colorMatrixScript when the mixer is used;
            // the mixer writes this allocation.
            mixedOutAlloc = Allocation.createTyped(renderScript, tb.create(), Allocation.USAGE_SCRIPT);
            mixBitmapsScript = new ScriptC_mixBitmaps(renderScript);
            {
                // The camera is drawn first, under the screen, only when its Z-order is lower.
                // With the defaults (camera 1, screen 0) this is false, so the camera ends up on
                // top.
                mixBitmapsScript.set_cameraFirst(cameraZOrder < screenZOrder);
                mixBitmapsScript.set_haveCamera(cameraEnabled);
                if (cameraEnabled) {
                    // The Rect edges become from/to bounds on the output frame, with right and
                    // bottom being left plus width and top plus height.
                    mixBitmapsScript.set_cameraXFrom(cameraLocation.left);
                    mixBitmapsScript.set_cameraXTo(cameraLocation.right);
                    mixBitmapsScript.set_cameraYFrom(cameraLocation.top);
                    mixBitmapsScript.set_cameraYTo(cameraLocation.bottom);
                }
                mixBitmapsScript.set_haveScreen(screenEnabled);
                if (screenEnabled) {
                    mixBitmapsScript.set_screenXFrom(screenLocation.left);
                    mixBitmapsScript.set_screenXTo(screenLocation.right);
                    mixBitmapsScript.set_screenYFrom(screenLocation.top);
                    mixBitmapsScript.set_screenYTo(screenLocation.bottom);
                }
                mixBitmapsScript.set_mixedOut(mixedOutAlloc);
            }
        }
        // Both values at zero switch the Y adjustment off entirely, rather than applying a neutral
        // factor.
        if (cameraContrastValue == 0 && cameraBrightnessValue == 0) {
            mixBitmapsScript.set_cameraAdjustY(false);
        } else {
            mixBitmapsScript.set_cameraAdjustY(true);
            // Values are scaled by 12.7. Brightness 10 adds 127 to Y. Contrast 10 gives C = 127
            // and a factor of 259 × 382 / (255 × 132) ≈ 2.94, while contrast 0 gives a factor of
            // exactly 1. The denominator reaches zero at contrast 259 / 12.7 ≈ 20.39.
            mixBitmapsScript.set_cameraBrightness(12.7f * cameraBrightnessValue);
            mixBitmapsScript.set_cameraContrast(259f * (255f + 12.7f * cameraContrastValue) /
                    (255f * (259f - 12.7f * cameraContrastValue)));
        }
    }

    @Override
    public void processCameraFrame(ByteBuffer in, ByteBuffer out) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            // Stays false when the camera is off or no frame was given, so runPipeline reuses the
            // camera allocation it already holds.
            boolean haveCameraData = false;
            if (cameraEnabled && in != null) {
                // cameraInAlloc is a YUV allocation, whose byte buffer can't be had, so the frame
                // is always copied in.
                if (in.hasArray() && !in.isDirect()) {
                    // A heap buffer's whole backing array is copied; other buffers go through
                    // inputBytes, which is sized to the first frame's limit, and get() reads that
                    // many bytes from the current position.
                    cameraInAlloc.copyFrom(in.array());
                } else {
                    if (inputBytes == null) {
                        inputBytes = new byte[in.limit()];
                    }
                    in.get(inputBytes);
                    cameraInAlloc.copyFrom(inputBytes);
                }
                haveCameraData = true;
            }
            runPipeline(haveCameraData);
            // From N on, the allocation's ByteBuffer is put directly into out. Its position is
            // then reset so the next put starts at its first byte.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ByteBuffer yuvBuffer = yuvOutAlloc.getByteBuffer();
                out.put(yuvBuffer);
                ((Buffer) yuvBuffer).position(0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (out.hasArray() && !out.isDirect()) {
                    // Copies limit minus position bytes, starting at offset out.position() in the
                    // allocation, into the start of out's array.
                    yuvOutAlloc.copy1DRangeToUnchecked(out.position(), out.limit() - out.position(),
                            out.array());
                } else {
                    // A direct buffer has no array, so the whole frame goes through outputBytes
                    // and only the room left in out is put.
                    yuvOutAlloc.copyTo(outputBytes);
                    out.put(outputBytes, 0, out.limit() - out.position());
                }
            } else {
                yuvOutAlloc.copyTo(outputBytes);
                out.put(outputBytes, 0, out.limit() - out.position());
            }
            ((Buffer) out).position(0);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("RsImageProcessor",
                    String.format("processCameraFrame1 exception: %s\n%s",
                            ex.toString(), sw.toString()));
        }
    }

    @Override
    public void processCameraFrame(byte[] in, byte[] out, int srcPos, int outputFrameSize) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            boolean haveCameraData = false;
            if (cameraEnabled && in != null) {
                cameraInAlloc.copyFrom(in);
                haveCameraData = true;
            }
            runPipeline(haveCameraData);
            // The range copy has no destination offset, so a frame at an offset goes through
            // outputBytes, which is then made on first use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || srcPos != 0) {
                if (outputBytes == null || outputBytes.length != yuvFrameSize)
                    outputBytes = new byte[yuvFrameSize];
                yuvOutAlloc.copyTo(outputBytes);
                System.arraycopy(outputBytes, 0, out, srcPos, outputFrameSize);
            } else {
                // Example: a 1280×720 output has a yuvFrameSize of 1,382,400; on M or later with
                // srcPos 0, that many bytes are copied straight into out.
                yuvOutAlloc.copy1DRangeToUnchecked(0, outputFrameSize, out);
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("RsImageProcessor",
                    String.format("processCameraFrame2 exception: %s\n%s",
                            ex.toString(), sw.toString()));
        }
    }

    @Override
    public int screenHeight() {
        return screenHeight;
    }

    @Override
    public void screenHeight(int value) {
        screenHeight = value;
    }

    @Override
    public Rect screenLocation() {
        return screenLocation;
    }

    @Override
    public void screenLocation(Rect value) {
        screenLocation = value;
    }

    @Override
    public int screenWidth() {
        return screenWidth;
    }

    @Override
    public void screenWidth(int value) {
        screenWidth = value;
    }

    @Override
    public int screenZOrder() {
        return screenZOrder;
    }

    @Override
    public void screenZOrder(int value) {
        screenZOrder = value;
    }

    @Override
    public void setCameraEnabled(boolean value) {
        cameraEnabled = value;
    }

    @Override
    public void setHaveOverlayImage(boolean haveImage) {
        haveOverlayImage = haveImage;
    }

    @Override
    public void setScreenEnabled(boolean value) {
        // Read by start() and updateMixer; changing it after start() does not rebuild the
        // allocations.
        screenEnabled = value;
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Y takes one byte per pixel and U and V a quarter each. For 1280×720 that is 921,600 +
        // 460,800 = 1,382,400 bytes.
        yuvFrameSize = outputWidth * outputHeight * 3 / 2;
        yStride = outputWidth;
        if (outputPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            // semi-planar YUV
            uvStride = outputWidth;
        } else {
            // planar YUV
            uvStride = outputWidth / 2;
        }
        // For a planar 1280×720 frame, U starts at 921,600 with a 640-byte stride, and V starts
        // 640 × 720 / 2 = 230,400 bytes later, at 1,152,000.
        uStart = outputWidth * outputHeight;
        vOffset = (uvStride * outputHeight) / 2;

        if (cameraEnabled) {
            // A quarter turn swaps the target size before rotation. A 720×1280 camera location
            // with rotation 90 needs a 1280×720 image first, and rotating it then fills the
            // 720×1280 area.
            if ((Math.abs(cameraRotation) % 180) == 0) {
                rotatedCameraWidth = cameraLocation.width();
                rotatedCameraHeight = cameraLocation.height();
            } else {
                rotatedCameraWidth = cameraLocation.height();
                rotatedCameraHeight = cameraLocation.width();
            }
            cameraSourceWidth = cameraLocation.width();
            cameraSourceHeight = cameraLocation.height();
            // This is the input for yuvToRgbScript, the input Type's xy is the source data size
            // so that to tell it the actual data size on the ByteBuffer.
            Type.Builder inputBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).
                    setX(cameraWidth).setY(cameraHeight).setYuvFormat(cameraPixelFormat);
            cameraInAlloc = Allocation.createTyped(renderScript, inputBuilder.create(),
                    Allocation.USAGE_SCRIPT);
            // The xy of Type for yuvToRgbScript output is the source's original width and height.
            // This is the output for yuvToRgbScript.
            Type.Builder rgbBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                    setX(cameraWidth).setY(cameraHeight);
            cameraRgbaAlloc = Allocation.createTyped(renderScript, rgbBuilder.create(), Allocation.USAGE_SCRIPT);
            yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
            // Resizing is skipped when the camera already delivers the pre-rotation size. For
            // example, a 1280×720 camera with rotation 90 into a 720×1280 location needs no
            // resize.
            if (rotatedCameraWidth != cameraWidth || rotatedCameraHeight != cameraHeight) {
                // Add resizeScript to resize cameraRgbaAlloc to resizedRgbaAlloc.
                Type.Builder resizedBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                        setX(rotatedCameraWidth).setY(rotatedCameraHeight);
                resizedRgbaAlloc = Allocation.createTyped(renderScript, resizedBuilder.create(), Allocation.USAGE_SCRIPT);
                resizeScript = ScriptIntrinsicResize.create(renderScript);
            }
            if (cameraRotation != 0) {
                // add rotateScript to rotate the camera frame into rotatedRgbaAlloc.
                Type.Builder rotatedBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                        setX(cameraSourceWidth).setY(cameraSourceHeight);
                // The rotated image has the camera location's size, which is what the mixer or
                // colour matrix expects.
                rotatedRgbaAlloc = Allocation.createTyped(renderScript, rotatedBuilder.create(), Allocation.USAGE_SCRIPT);
                rotateScript = new ScriptC_rotate(renderScript);
                rotateScript.set_width(cameraSourceWidth);
                rotateScript.set_height(cameraSourceHeight);
                rotateScript.set_rotation(cameraRotation);
                rotateScript.set_rotatedOut(rotatedRgbaAlloc);
            }
        }
        // The mixer is needed for an overlay, for two sources, for a brightness or contrast
        // change, or when an enabled source does not cover exactly the full output frame.
        // Otherwise the single source goes straight to the colour matrix.
        if (haveOverlayImage || (cameraEnabled && screenEnabled) ||
                cameraBrightnessValue != 0 || cameraContrastValue != 0 ||
                (cameraEnabled && (cameraLocation.left != 0 || cameraLocation.top != 0 ||
                        cameraLocation.right != outputWidth ||
                        cameraLocation.bottom != outputHeight)) ||
                (screenEnabled && (screenLocation.left != 0 || screenLocation.top != 0 ||
                        screenLocation.right != outputWidth ||
                        screenLocation.bottom != outputHeight))) {
            updateMixer(true, cameraBrightnessValue, cameraContrastValue);
        }
        // screenRgbaAlloc holds the screen data when no mixer is used;
        // rgbaOutAlloc receives the output of colorMatrixScript.
        Type.Builder rgbOutBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).
                setX(outputWidth).setY(outputHeight);
        screenRgbaAlloc = Allocation.createTyped(renderScript, rgbOutBuilder.create(), Allocation.USAGE_SCRIPT);

        rgbaOutAlloc = Allocation.createTyped(renderScript, rgbOutBuilder.create(), Allocation.USAGE_SCRIPT);
        colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);
        // After the matrix, U and V are centred on zero; adding half the range to them lets them
        // be stored as unsigned bytes.
        colorMatrixScript.setRGBtoYUV();
        colorMatrixScript.setAdd(0, 0.5f, 0.5f, 0);

        Type.Builder yuvOutBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).
                setX(yuvFrameSize);
        yuvOutAlloc = Allocation.createTyped(renderScript, yuvOutBuilder.create(), Allocation.USAGE_SCRIPT);
        // From N on, the ByteBuffer path reads the allocation directly, so this array is only made
        // up front for older versions; the byte-array overload of processCameraFrame makes it on
        // demand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            outputBytes = new byte[yuvFrameSize];
        }

        yuvConvertScript = new ScriptC_convertToYUV(renderScript);
        yuvConvertScript.set_width(outputWidth);
        yuvConvertScript.set_height(outputHeight);
        yuvConvertScript.set_yStride(yStride);
        yuvConvertScript.set_uvStride(uvStride);
        yuvConvertScript.set_uStart(uStart);
        yuvConvertScript.set_vStart(uStart + vOffset);
        yuvConvertScript.set_pixelFormat(outputPixelFormat);
        yuvConvertScript.set_yuvOut(yuvOutAlloc);

        if (screenEnabled) {
            // Four bytes per pixel with no row padding; a 1080-pixel-wide capture gives a stride
            // of 4320.
            screenStride = screenWidth * 4;
            screenBytes = new byte[screenStride * screenHeight];
        } else {
            screenBytes = null;
        }
        started = true;
        // The blur is built once the camera size is known and started is set.
        if (cameraEnabled)
            applyBlurRadius(cameraBlurSizeValue);
    }

    @Override
    public void updateOverlayImage(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (overlayAlloc != null) {
            overlayAlloc.copyFrom(bitmap);
        }
    }

    @Override
    public void updateScreen(ByteBuffer src, int srcStride) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        synchronized (screenBytes) {
            // Padded rows are copied one at a time. With srcStride 4352 and width 1080, row y is
            // read from offset y × 4352 and 4320 bytes are taken, skipping 32 bytes of padding per
            // row.
            if (srcStride != screenStride) {
                int pos = 0;
                for (int y = 0; y < screenHeight; ++y) {
                    ((Buffer) src).position(y * srcStride);
                    src.get(screenBytes, pos, screenStride);
                    pos += screenStride;
                }
            } else {
                // With matching strides, one bulk get reads the whole array from the buffer's
                // current position.
                src.get(screenBytes);
            }
        }
    }
}
