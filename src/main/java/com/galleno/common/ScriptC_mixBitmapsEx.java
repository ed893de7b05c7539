/*
 * Wraps a RenderScript kernel with eight input allocation globals, bitmapIn0 to bitmapIn7 at slots
 * 8 to 15, an output mixedOut at slot 16, and bitmapCount at slot 0. The xFrom, xTo, yFrom, yTo,
 * adjustImage, brightness and contrast globals are not scalars. They are allocations bound to
 * pointer globals 1 to 7 through bindAllocation, so a caller supplies them as allocations. Unlike
 * the setVar-based setters, the bind_ methods are not synchronized and have no FieldID getter.
 * forEach_mixBitmapsEx checks for four unsigned bytes per input cell and launches kernel slot 1
 * with no output allocation.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_mixBitmapsEx extends ScriptC {
    public int get_bitmapCount() {
        return bitmapCount;
    }

    public Script.FieldID getFieldID_bitmapCount() {
        return createFieldID(0, null);
    }

    /**
     * Sends the count unchecked; nothing here ties it to how many bitmapIn slots have been set.
     */
    public synchronized void set_bitmapCount(int v) {
        setVar(0, v);
        bitmapCount = v;
    }

    private int bitmapCount;

    /**
     * Binds v to pointer slot 1 and caches it; both branches pass the same value, so a null v
     * unbinds the slot. Unlike the set_ methods, this is not synchronized.
     */
    public void bind_xFrom(android.renderscript.Allocation v) {
        xFrom = v;
        if (v == null) bindAllocation(null, 1);
        else bindAllocation(v, 1);
    }

    public Allocation get_xFrom() {
        return xFrom;
    }

    /**
     * Returned by get_xFrom; null until bind_xFrom is called.
     */
    private Allocation xFrom;

    public void bind_xTo(android.renderscript.Allocation v) {
        xTo = v;
        if (v == null) bindAllocation(null, 2);
        else bindAllocation(v, 2);
    }

    public Allocation get_xTo() {
        return xTo;
    }

    private Allocation xTo;

    public void bind_yFrom(android.renderscript.Allocation v) {
        yFrom = v;
        if (v == null) bindAllocation(null, 3);
        else bindAllocation(v, 3);
    }

    public Allocation get_yFrom() {
        return yFrom;
    }

    private Allocation yFrom;

    public void bind_yTo(android.renderscript.Allocation v) {
        yTo = v;
        if (v == null) bindAllocation(null, 4);
        else bindAllocation(v, 4);
    }

    public Allocation get_yTo() {
        return yTo;
    }

    private Allocation yTo;

    /**
     * Binds slot 5; like every bind_ method here, it does no type or size check on v.
     */
    public void bind_adjustImage(android.renderscript.Allocation v) {
        adjustImage = v;
        if (v == null) bindAllocation(null, 5);
        else bindAllocation(v, 5);
    }

    public Allocation get_adjustImage() {
        return adjustImage;
    }

    private Allocation adjustImage;

    /**
     * brightness and contrast, at slots 6 and 7, are allocations rather than floats, unlike the
     * scalar brightness and contrast in the other mixing wrapper.
     */
    public void bind_brightness(android.renderscript.Allocation v) {
        brightness = v;
        if (v == null) bindAllocation(null, 6);
        else bindAllocation(v, 6);
    }

    public Allocation get_brightness() {
        return brightness;
    }

    private Allocation brightness;

    public void bind_contrast(android.renderscript.Allocation v) {
        contrast = v;
        if (v == null) bindAllocation(null, 7);
        else bindAllocation(v, 7);
    }

    public Allocation get_contrast() {
        return contrast;
    }

    private Allocation contrast;

    public Allocation get_bitmapIn0() {
        return bitmapIn0;
    }

    public Script.FieldID getFieldID_bitmapIn0() {
        return createFieldID(8, null);
    }

    /**
     * bitmapIn0 is at slot 8; bitmapIn1 to bitmapIn7 follow at slots 9 to 15, each written with
     * setVar and cached.
     */
    public synchronized void set_bitmapIn0(Allocation v) {
        setVar(8, v);
        bitmapIn0 = v;
    }

    private Allocation bitmapIn0;

    public Allocation get_bitmapIn1() {
        return bitmapIn1;
    }

    public Script.FieldID getFieldID_bitmapIn1() {
        return createFieldID(9, null);
    }

    public synchronized void set_bitmapIn1(Allocation v) {
        setVar(9, v);
        bitmapIn1 = v;
    }

    private Allocation bitmapIn1;

    public Allocation get_bitmapIn2() {
        return bitmapIn2;
    }

    public Script.FieldID getFieldID_bitmapIn2() {
        return createFieldID(10, null);
    }

    public synchronized void set_bitmapIn2(Allocation v) {
        setVar(10, v);
        bitmapIn2 = v;
    }

    private Allocation bitmapIn2;

    public Allocation get_bitmapIn3() {
        return bitmapIn3;
    }

    public Script.FieldID getFieldID_bitmapIn3() {
        return createFieldID(11, null);
    }

    public synchronized void set_bitmapIn3(Allocation v) {
        setVar(11, v);
        bitmapIn3 = v;
    }

    private Allocation bitmapIn3;

    public Allocation get_bitmapIn4() {
        return bitmapIn4;
    }

    public Script.FieldID getFieldID_bitmapIn4() {
        return createFieldID(12, null);
    }

    public synchronized void set_bitmapIn4(Allocation v) {
        setVar(12, v);
        bitmapIn4 = v;
    }

    private Allocation bitmapIn4;

    public Allocation get_bitmapIn5() {
        return bitmapIn5;
    }

    public Script.FieldID getFieldID_bitmapIn5() {
        return createFieldID(13, null);
    }

    public synchronized void set_bitmapIn5(Allocation v) {
        setVar(13, v);
        bitmapIn5 = v;
    }

    private Allocation bitmapIn5;

    public Allocation get_bitmapIn6() {
        return bitmapIn6;
    }

    public Script.FieldID getFieldID_bitmapIn6() {
        return createFieldID(14, null);
    }

    public synchronized void set_bitmapIn6(Allocation v) {
        setVar(14, v);
        bitmapIn6 = v;
    }

    private Allocation bitmapIn6;

    public Allocation get_bitmapIn7() {
        return bitmapIn7;
    }

    public Script.FieldID getFieldID_bitmapIn7() {
        return createFieldID(15, null);
    }

    public synchronized void set_bitmapIn7(Allocation v) {
        setVar(15, v);
        bitmapIn7 = v;
    }

    private Allocation bitmapIn7;

    public Allocation get_mixedOut() {
        return mixedOut;
    }

    public Script.FieldID getFieldID_mixedOut() {
        return createFieldID(16, null);
    }

    /**
     * The output goes to slot 16 through setVar; the launch itself passes no output allocation.
     */
    public synchronized void set_mixedOut(Allocation v) {
        setVar(16, v);
        mixedOut = v;
    }

    private Allocation mixedOut;

    /**
     * Slot 1 is the kernel that forEach_mixBitmapsEx launches.
     */
    public Script.KernelID getKernelID_mixBitmapsEx() {
        return createKernelID(1, 57, null, null);
    }

    private Element intElement;
    private Element allocationElement;
    private Element u8x4Element;

    public void forEach_mixBitmapsEx(Allocation ain) {
        forEach_mixBitmapsEx(ain, null);
    }

    public void forEach_mixBitmapsEx(Allocation ain, Script.LaunchOptions sc) {
        // Only the launch allocation's element is checked; the bound and set allocations are not.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(1, ain, null, null, sc);
    }

    /**
     * Loads the "mixbitmapsex" script and creates the element handles, including u8x4Element for
     * the type check.
     */
    public ScriptC_mixBitmapsEx(RenderScript rs) {
        super(rs, "mixbitmapsex", mixBitmapsExBitCode.getBitCode32(), mixBitmapsExBitCode.getBitCode64());
        intElement = Element.I32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }
}
