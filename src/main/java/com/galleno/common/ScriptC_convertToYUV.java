/*
 * Wraps a RenderScript kernel, loaded from the 32-bit and 64-bit bitcode handed to ScriptC, that
 * reads an input allocation of four unsigned bytes per cell. Its parameters live in script globals
 * 0 to 10. Each setter pushes its value into the matching global with setVar and keeps a Java-side
 * copy, which the getter returns without asking the script. Callers set the globals and then call
 * forEach_convertToYUV, which checks the input element type and launches kernel slot 1 with no
 * output allocation. The getFieldID_ and getKernelID_ methods return handles to these same slots
 * for use outside this class, such as in a ScriptGroup.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_convertToYUV extends ScriptC {
    /**
     * Returns the copy cached by the last set_width call, or 0 if it was never called; a value the
     * script gives this global itself is not seen here.
     */
    public int get_width() {
        return width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(0, null);
    }

    /**
     * Synchronized, so the slot write and the cache update cannot interleave with another
     * synchronized setter on this object; the getters are not synchronized.
     */
    public synchronized void set_width(int v) {
        setVar(0, v);
        width = v;
    }

    private int width;

    public int get_height() {
        return height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(1, null);
    }

    public synchronized void set_height(int v) {
        setVar(1, v);
        height = v;
    }

    private int height;

    public int get_yStride() {
        return yStride;
    }

    public Script.FieldID getFieldID_yStride() {
        return createFieldID(2, null);
    }

    public synchronized void set_yStride(int v) {
        setVar(2, v);
        yStride = v;
    }

    private int yStride;

    public int get_uvStride() {
        return uvStride;
    }

    public Script.FieldID getFieldID_uvStride() {
        return createFieldID(3, null);
    }

    public synchronized void set_uvStride(int v) {
        setVar(3, v);
        uvStride = v;
    }

    private int uvStride;

    public int get_uStart() {
        return uStart;
    }

    public Script.FieldID getFieldID_uStart() {
        return createFieldID(4, null);
    }

    public synchronized void set_uStart(int v) {
        setVar(4, v);
        uStart = v;
    }

    private int uStart;

    public int get_vStart() {
        return vStart;
    }

    public Script.FieldID getFieldID_vStart() {
        return createFieldID(5, null);
    }

    public synchronized void set_vStart(int v) {
        setVar(5, v);
        vStart = v;
    }

    private int vStart;

    public int get_pixelFormat() {
        return pixelFormat;
    }

    public Script.FieldID getFieldID_pixelFormat() {
        return createFieldID(6, null);
    }

    public synchronized void set_pixelFormat(int v) {
        setVar(6, v);
        pixelFormat = v;
    }

    private int pixelFormat;

    public boolean get_adjustY() {
        return adjustY;
    }

    public Script.FieldID getFieldID_adjustY() {
        return createFieldID(7, null);
    }

    /**
     * Whether the packer is new or reused, the flag lands at offset 0 before setVar sends the byte
     * to slot 7.
     */
    public synchronized void set_adjustY(boolean v) {
        // booleans are passed to the script through a one-byte packer
        if (packer != null) {
            // reset() rewinds the packer so the single byte is written again at offset 0; without
            // it, a second call would add past the one-byte buffer.
            packer.reset();
        } else {
            packer = new FieldPacker(1);
        }
        packer.addBoolean(v);
        setVar(7, packer);
        adjustY = v;
    }

    /**
     * Created by the first set_adjustY call and reused afterwards.
     */
    private FieldPacker packer;
    private boolean adjustY;

    public float get_brightness() {
        return brightness;
    }

    public Script.FieldID getFieldID_brightness() {
        return createFieldID(8, null);
    }

    public synchronized void set_brightness(float v) {
        setVar(8, v);
        brightness = v;
    }

    private float brightness;

    public float get_contrast() {
        return contrast;
    }

    public Script.FieldID getFieldID_contrast() {
        return createFieldID(9, null);
    }

    public synchronized void set_contrast(float v) {
        setVar(9, v);
        contrast = v;
    }

    private float contrast;

    /**
     * Returns only the reference last passed to set_yuvOut, or null before any call.
     */
    public Allocation get_yuvOut() {
        return yuvOut;
    }

    public Script.FieldID getFieldID_yuvOut() {
        return createFieldID(10, null);
    }

    public synchronized void set_yuvOut(Allocation v) {
        setVar(10, v);
        yuvOut = v;
    }

    private Allocation yuvOut;

    public Script.KernelID getKernelID_convertToYUV() {
        // Slot 1 is the same kernel slot that forEach_convertToYUV launches, so the handle and the
        // direct launch refer to one kernel.
        return createKernelID(1, 57, null, null);
    }

    private Element intElement;
    private Element booleanElement;
    private Element floatElement;
    private Element allocationElement;
    private Element u8x4Element;

    /**
     * A null LaunchOptions makes the launch cover the whole input allocation.
     */
    public void forEach_convertToYUV(Allocation ain) {
        forEach_convertToYUV(ain, null);
    }

    public void forEach_convertToYUV(Allocation ain, Script.LaunchOptions sc) {
        // Only the element type is checked, not the dimensions, so an allocation that does not
        // match width or height passes; a U8 or float input throws RSRuntimeException before
        // anything is launched.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // The output argument is null, so this call gives the kernel no output allocation; sc may
        // narrow the x/y range of the launch.
        forEach(1, ain, null, null, sc);
    }

    /**
     * Loads the script resource named "converttoyuv" and creates element handles for this context;
     * forEach uses u8x4Element for its type check.
     */
    public ScriptC_convertToYUV(RenderScript rs) {
        super(rs, "converttoyuv", convertToYUVBitCode.getBitCode32(),
                convertToYUVBitCode.getBitCode64());
        intElement = Element.I32(rs);
        booleanElement = Element.BOOLEAN(rs);
        floatElement = Element.F32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }
}
