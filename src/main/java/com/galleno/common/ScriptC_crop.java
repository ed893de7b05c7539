/*
 * Wraps a RenderScript crop kernel whose four integer bounds and croppedOut allocation sit in
 * script globals 0 to 4. Each setter writes its global with setVar and caches the value for the
 * matching getter. forEach_crop checks for four unsigned bytes per input cell and then launches
 * kernel slot 1 with no output allocation. The globals must be set before that call for the launch
 * to use them.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_crop extends ScriptC {
    /**
     * Returns the cached value from set_xFrom, or 0 before any call.
     */
    public int get_xFrom() {
        return xFrom;
    }

    public Script.FieldID getFieldID_xFrom() {
        return createFieldID(0, null);
    }

    /**
     * Bounds are sent unchecked; nothing here requires xFrom to be below xTo or within the input
     * size.
     */
    public synchronized void set_xFrom(int v) {
        setVar(0, v);
        xFrom = v;
    }

    private int xFrom;

    public int get_xTo() {
        return xTo;
    }

    public Script.FieldID getFieldID_xTo() {
        return createFieldID(1, null);
    }

    public synchronized void set_xTo(int v) {
        setVar(1, v);
        xTo = v;
    }

    private int xTo;

    public int get_yFrom() {
        return yFrom;
    }

    public Script.FieldID getFieldID_yFrom() {
        return createFieldID(2, null);
    }

    public synchronized void set_yFrom(int v) {
        setVar(2, v);
        yFrom = v;
    }

    private int yFrom;

    public int get_yTo() {
        return yTo;
    }

    public Script.FieldID getFieldID_yTo() {
        return createFieldID(3, null);
    }

    public synchronized void set_yTo(int v) {
        setVar(3, v);
        yTo = v;
    }

    private int yTo;

    public Allocation get_croppedOut() {
        return croppedOut;
    }

    public Script.FieldID getFieldID_croppedOut() {
        return createFieldID(4, null);
    }

    /**
     * Writes the allocation to slot 4 and keeps the reference for get_croppedOut.
     */
    public synchronized void set_croppedOut(Allocation v) {
        setVar(4, v);
        croppedOut = v;
    }

    private Allocation croppedOut;

    public Script.KernelID getKernelID_crop() {
        return createKernelID(1, 57, null, null);
    }

    private Element intElement;
    private Element allocationElement;
    private Element u8x4Element;

    public void forEach_crop(Allocation ain) {
        forEach_crop(ain, null);
    }

    public void forEach_crop(Allocation ain, Script.LaunchOptions sc) {
        // A mismatched element throws RSRuntimeException before the launch is queued.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(1, ain, null, null, sc);
    }

    /**
     * Hands the script name "crop" and both bitcode arrays to ScriptC, then creates the three
     * element handles for this context.
     */
    public ScriptC_crop(RenderScript rs) {
        super(rs, "crop", cropBitCode.getBitCode32(), cropBitCode.getBitCode64());
        intElement = Element.I32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }
}
