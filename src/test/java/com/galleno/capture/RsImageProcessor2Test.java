/*
 * Checks the Java-side bookkeeping of RsImageProcessor2Wrapper: sources are addressed by the key
 * "[Kind]name", frames for removed or unkeyed sources are ignored, and setting a source with a
 * crop Rect and -90 leaves the caller's Rect unchanged. The first test has no assertions and
 * passes if no call throws.
 */
package com.galleno.capture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Under Robolectric RenderScript objects construct but compute nothing and every new ScriptC_*
 * throws, so only what the Java side decides is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class RsImageProcessor2Test {

    /**
     * Every test starts from a 64 by 48 output with the pixel format value 19.
     */
    private static RsImageProcessor2Wrapper processor() {
        RsImageProcessor2Wrapper processor = new RsImageProcessor2Wrapper(RuntimeEnvironment.getApplication());
        processor.outputWidth(64);
        processor.outputHeight(48);
        processor.outputPixelFormat(19);
        return processor;
    }

    @Test
    public void framesReachSourcesLeftAfterARemovalBeforeStart() {
        RsImageProcessor2Wrapper processor = processor();
        // Frames are later addressed as "[Manual]top": the kind in brackets followed by the name.
        processor.setSource(VideoSourceKind.Manual, "top", 16, 16, 0, 2, 0, new Rect(0, 0, 16, 16), null, 0, 0, 0);
        processor.setSource(VideoSourceKind.Screen, "bottom", 32, 32, 0, 0, 0, new Rect(0, 0, 32, 32), null, 0, 0, 0);
        processor.setSource(VideoSourceKind.Manual, "middle", 8, 8, 0, 1, 0, new Rect(0, 0, 8, 8), null, 0, 0, 0);
        // Removed before any frame arrives, leaving top and middle.
        processor.removeSource("[Screen]bottom");

        processor.setInputFrame("[Manual]top", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        processor.setInputFrame("[Manual]middle", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // gone, and a key without its kind names nothing: both are ignored
        processor.setInputFrame("[Screen]bottom", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        processor.setInputFrame("top", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // Removes middle after it has received a frame; top must still accept the next one.
        processor.removeSource("[Manual]middle");
        processor.setInputFrame("[Manual]top", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        processor.close();
    }

    @Test
    public void mirroredSourceLeavesTheCallersCropAlone() {
        RsImageProcessor2Wrapper processor = processor();
        // The same Rect is passed on both loop passes, so a change made by the first call would
        // also show at the second assertion.
        Rect crop = new Rect(2, 0, 4, 0);
        for (int i = 0; i < 2; i++) {
            try {
                processor.setSource(VideoSourceKind.Manual, "front", 16, 16, 0, 0, -90,
                        new Rect(0, 0, 16, 16), crop, 0, 0, 0);
            } catch (UnsupportedOperationException e) {
                // the crop kernel can't be built here
            }
            // Checked even when setSource threw, since the crop could have been changed before the
            // kernel failed.
            assertEquals(new Rect(2, 0, 4, 0), crop);
        }
    }
}
