/*
 * Wraps a RenderScript rotate kernel whose width, height, rotation and rotatedOut allocation sit
 * in globals 0 to 3. Each is written with setVar and cached for its getter. forEach_rotate accepts
 * only input with four unsigned bytes per cell and launches kernel slot 1 with no output
 * allocation, so the globals are set before it.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_rotate extends ScriptC {
    public int get_width() {
        return width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(0, null);
    }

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

    public int get_rotation() {
        return rotation;
    }

    public Script.FieldID getFieldID_rotation() {
        return createFieldID(2, null);
    }

    /**
     * The rotation int is passed unchanged; the Java side enforces no range or step.
     */
    public synchronized void set_rotation(int v) {
        setVar(2, v);
        rotation = v;
    }

    private int rotation;

    public Allocation get_rotatedOut() {
        return rotatedOut;
    }

    public Script.FieldID getFieldID_rotatedOut() {
        return createFieldID(3, null);
    }

    /**
     * Writes slot 3 and keeps the reference; get_rotatedOut returns null before this is called.
     */
    public synchronized void set_rotatedOut(Allocation v) {
        setVar(3, v);
        rotatedOut = v;
    }

    private Allocation rotatedOut;

    public Script.KernelID getKernelID_rotate() {
        return createKernelID(1, 57, null, null);
    }

    private Element intElement;
    private Element allocationElement;
    private Element u8x4Element;

    public void forEach_rotate(Allocation ain) {
        forEach_rotate(ain, null);
    }

    public void forEach_rotate(Allocation ain, Script.LaunchOptions sc) {
        // A mismatched element throws RSRuntimeException; dimensions are not compared with width
        // or height.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(1, ain, null, null, sc);
    }

    /**
     * Loads the "rotate" script from both bitcode arrays and creates element handles for this
     * context.
     */
    public ScriptC_rotate(RenderScript rs) {
        super(rs, "rotate", rotateBitCode.getBitCode32(), rotateBitCode.getBitCode64());
        intElement = Element.I32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }
}
