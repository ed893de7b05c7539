/*
 * Wraps a RenderScript kernel that works with two input allocations, cameraIn and screenIn, and an
 * output allocation, mixedOut. Alongside these sit the haveCamera and haveScreen flags, x/y bounds
 * for each source, the camera's adjust flag, brightness and contrast, and a cameraFirst flag, in
 * globals 0 to 16. Each setter writes its slot with setVar and caches the value for its getter.
 * The four boolean setters share one one-byte FieldPacker held by this object. They are all
 * synchronized on this instance, so two of them never fill the packer at the same time.
 * forEach_mixBitmaps type-checks a four-unsigned-byte allocation and launches kernel slot 1 with
 * no output.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_mixBitmaps extends ScriptC {
    /**
     * Returns the value last passed to set_cameraFirst, or false before any call; it is never read
     * back from the script.
     */
    public boolean get_cameraFirst() {
        return cameraFirst;
    }

    public Script.FieldID getFieldID_cameraFirst() {
        return createFieldID(0, null);
    }

    /**
     * Shares the packer with set_haveCamera, set_cameraAdjustY and set_haveScreen; each one resets
     * it and writes its own byte.
     */
    public synchronized void set_cameraFirst(boolean v) {
        // booleans are passed to the script through a one-byte packer
        if (packer != null) {
            // reset() rewinds the packer to offset 0, so the new flag overwrites the previous one
            // instead of running past the one-byte buffer.
            packer.reset();
        } else {
            packer = new FieldPacker(1);
        }
        packer.addBoolean(v);
        setVar(0, packer);
        cameraFirst = v;
    }

    /**
     * One packer serves all four boolean globals; the first boolean setter called creates it.
     */
    private FieldPacker packer;
    private boolean cameraFirst;

    public boolean get_haveCamera() {
        return haveCamera;
    }

    public Script.FieldID getFieldID_haveCamera() {
        return createFieldID(1, null);
    }

    /**
     * Same packing steps as set_cameraFirst, but the byte goes to slot 1.
     */
    public synchronized void set_haveCamera(boolean v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(1);
        }
        packer.addBoolean(v);
        setVar(1, packer);
        haveCamera = v;
    }

    private boolean haveCamera;

    public int get_cameraXFrom() {
        return cameraXFrom;
    }

    public Script.FieldID getFieldID_cameraXFrom() {
        return createFieldID(2, null);
    }

    /**
     * Bounds reach the script unchanged; no check here requires cameraXFrom to be below cameraXTo.
     */
    public synchronized void set_cameraXFrom(int v) {
        setVar(2, v);
        cameraXFrom = v;
    }

    private int cameraXFrom;

    public int get_cameraXTo() {
        return cameraXTo;
    }

    public Script.FieldID getFieldID_cameraXTo() {
        return createFieldID(3, null);
    }

    public synchronized void set_cameraXTo(int v) {
        setVar(3, v);
        cameraXTo = v;
    }

    private int cameraXTo;

    public int get_cameraYFrom() {
        return cameraYFrom;
    }

    public Script.FieldID getFieldID_cameraYFrom() {
        return createFieldID(4, null);
    }

    public synchronized void set_cameraYFrom(int v) {
        setVar(4, v);
        cameraYFrom = v;
    }

    private int cameraYFrom;

    public int get_cameraYTo() {
        return cameraYTo;
    }

    public Script.FieldID getFieldID_cameraYTo() {
        return createFieldID(5, null);
    }

    public synchronized void set_cameraYTo(int v) {
        setVar(5, v);
        cameraYTo = v;
    }

    private int cameraYTo;

    public boolean get_cameraAdjustY() {
        return cameraAdjustY;
    }

    public Script.FieldID getFieldID_cameraAdjustY() {
        return createFieldID(6, null);
    }

    /**
     * Writes the flag to slot 6 through the shared packer.
     */
    public synchronized void set_cameraAdjustY(boolean v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(1);
        }
        packer.addBoolean(v);
        setVar(6, packer);
        cameraAdjustY = v;
    }

    private boolean cameraAdjustY;

    public float get_cameraBrightness() {
        return cameraBrightness;
    }

    public Script.FieldID getFieldID_cameraBrightness() {
        return createFieldID(7, null);
    }

    /**
     * The float goes to slot 7 with no clamping, so any value, including NaN, is passed on.
     */
    public synchronized void set_cameraBrightness(float v) {
        setVar(7, v);
        cameraBrightness = v;
    }

    private float cameraBrightness;

    public float get_cameraContrast() {
        return cameraContrast;
    }

    public Script.FieldID getFieldID_cameraContrast() {
        return createFieldID(8, null);
    }

    public synchronized void set_cameraContrast(float v) {
        setVar(8, v);
        cameraContrast = v;
    }

    private float cameraContrast;

    public boolean get_haveScreen() {
        return haveScreen;
    }

    public Script.FieldID getFieldID_haveScreen() {
        return createFieldID(9, null);
    }

    /**
     * Writes the flag to slot 9 through the same shared packer.
     */
    public synchronized void set_haveScreen(boolean v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(1);
        }
        packer.addBoolean(v);
        setVar(9, packer);
        haveScreen = v;
    }

    private boolean haveScreen;

    public int get_screenXFrom() {
        return screenXFrom;
    }

    public Script.FieldID getFieldID_screenXFrom() {
        return createFieldID(10, null);
    }

    /**
     * The screen bounds at slots 10 to 13 follow the same unchecked pattern as the camera bounds
     * at slots 2 to 5.
     */
    public synchronized void set_screenXFrom(int v) {
        setVar(10, v);
        screenXFrom = v;
    }

    private int screenXFrom;

    public int get_screenXTo() {
        return screenXTo;
    }

    public Script.FieldID getFieldID_screenXTo() {
        return createFieldID(11, null);
    }

    public synchronized void set_screenXTo(int v) {
        setVar(11, v);
        screenXTo = v;
    }

    private int screenXTo;

    public int get_screenYFrom() {
        return screenYFrom;
    }

    public Script.FieldID getFieldID_screenYFrom() {
        return createFieldID(12, null);
    }

    public synchronized void set_screenYFrom(int v) {
        setVar(12, v);
        screenYFrom = v;
    }

    private int screenYFrom;

    public int get_screenYTo() {
        return screenYTo;
    }

    public Script.FieldID getFieldID_screenYTo() {
        return createFieldID(13, null);
    }

    public synchronized void set_screenYTo(int v) {
        setVar(13, v);
        screenYTo = v;
    }

    private int screenYTo;

    public Allocation get_cameraIn() {
        return cameraIn;
    }

    public Script.FieldID getFieldID_cameraIn() {
        return createFieldID(14, null);
    }

    /**
     * Sets global slot 14 and caches the reference; set_screenIn and set_mixedOut do the same for
     * slots 15 and 16.
     */
    public synchronized void set_cameraIn(Allocation v) {
        setVar(14, v);
        cameraIn = v;
    }

    private Allocation cameraIn;

    public Allocation get_screenIn() {
        return screenIn;
    }

    public Script.FieldID getFieldID_screenIn() {
        return createFieldID(15, null);
    }

    public synchronized void set_screenIn(Allocation v) {
        setVar(15, v);
        screenIn = v;
    }

    private Allocation screenIn;

    public Allocation get_mixedOut() {
        return mixedOut;
    }

    public Script.FieldID getFieldID_mixedOut() {
        return createFieldID(16, null);
    }

    public synchronized void set_mixedOut(Allocation v) {
        setVar(16, v);
        mixedOut = v;
    }

    private Allocation mixedOut;

    /**
     * Slot 1 is the kernel that forEach_mixBitmaps launches.
     */
    public Script.KernelID getKernelID_mixBitmaps() {
        return createKernelID(1, 57, null, null);
    }

    private Element booleanElement;
    private Element intElement;
    private Element floatElement;
    private Element allocationElement;
    private Element u8x4Element;

    public void forEach_mixBitmaps(Allocation ain) {
        forEach_mixBitmaps(ain, null);
    }

    public void forEach_mixBitmaps(Allocation ain, Script.LaunchOptions sc) {
        // Only the launch allocation's element is checked; cameraIn, screenIn and mixedOut go
        // through setVar with no type check.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No output allocation is passed; a null sc launches over the whole input.
        forEach(1, ain, null, null, sc);
    }

    /**
     * Loads the "mixbitmaps" script from both bitcode arrays and creates element handles for this
     * context.
     */
    public ScriptC_mixBitmaps(RenderScript rs) {
        super(rs, "mixbitmaps", mixBitmapsBitCode.getBitCode32(), mixBitmapsBitCode.getBitCode64());
        booleanElement = Element.BOOLEAN(rs);
        intElement = Element.I32(rs);
        floatElement = Element.F32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }
}
