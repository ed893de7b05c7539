/*
 * Wraps a RenderScript kernel that takes actualWidth, actualHeight and a swappedOut allocation
 * through globals 0 to 2, each written with setVar and cached for its getter. Unlike the four-byte
 * wrappers beside it, forEach_swapUVSemiPlanes requires a single unsigned byte per element (U8),
 * so a U8_4 allocation is rejected. The launch uses kernel slot 1 with no output allocation.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_swapUVSemiPlanes extends ScriptC {
    public int get_actualWidth() {
        return actualWidth;
    }

    public Script.FieldID getFieldID_actualWidth() {
        return createFieldID(0, null);
    }

    /**
     * Sent unchecked; no relation to the input allocation's size is enforced here.
     */
    public synchronized void set_actualWidth(int v) {
        setVar(0, v);
        actualWidth = v;
    }

    private int actualWidth;

    public int get_actualHeight() {
        return actualHeight;
    }

    public Script.FieldID getFieldID_actualHeight() {
        return createFieldID(1, null);
    }

    public synchronized void set_actualHeight(int v) {
        setVar(1, v);
        actualHeight = v;
    }

    private int actualHeight;

    public Allocation get_swappedOut() {
        return swappedOut;
    }

    public Script.FieldID getFieldID_swappedOut() {
        return createFieldID(2, null);
    }

    public synchronized void set_swappedOut(Allocation v) {
        setVar(2, v);
        swappedOut = v;
    }

    private Allocation swappedOut;

    public Script.KernelID getKernelID_swapUVSemiPlanes() {
        return createKernelID(1, 57, null, null);
    }

    private Element intElement;
    private Element allocationElement;
    private Element u8Element;

    public void forEach_swapUVSemiPlanes(Allocation ain) {
        forEach_swapUVSemiPlanes(ain, null);
    }

    public void forEach_swapUVSemiPlanes(Allocation ain, Script.LaunchOptions sc) {
        // Any element other than a compatible U8, including U8_4, throws RSRuntimeException before
        // launch.
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        forEach(1, ain, null, null, sc);
    }

    public ScriptC_swapUVSemiPlanes(RenderScript rs) {
        super(rs, "swapuvsemiplanes", swapUVSemiPlanesBitCode.getBitCode32(), swapUVSemiPlanesBitCode.getBitCode64());
        intElement = Element.I32(rs);
        allocationElement = Element.ALLOCATION(rs);
        // U8 is the element the launch check compares against.
        u8Element = Element.U8(rs);
    }
}
