/*
 * Shares one screen-capture MediaProjection across callers by reference counting. create checks
 * the API level and arguments, then under the static lock either adds a reference to the existing
 * instance or builds a new one. Building one reads the display density and obtains the projection
 * from the permission result. Each create needs one matching release; the last release drops the
 * shared instance and stops the projection through close.
 */
package com.galleno.capture;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;

public class ScreenCapture {
    /**
     * The single shared instance: null before the first create and again after the last release.
     */
    private static ScreenCapture instance = null;
    private static Object lock = new Object();
    /**
     * Starts at 1 because the create call that constructs the instance holds the first reference.
     */
    private int refCount = 1;

    private int                    density          = 0;
    private int                    resultCode       = 0;
    private Intent                 resultData       = null;
    @TargetApi(21) private MediaProjection mediaProjection = null;
    private MediaProjectionManager projectionManager = null;

    @TargetApi(21)
    private ScreenCapture(MediaProjectionManager projectionManager, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.projectionManager = projectionManager;
            this.resultCode = resultCode;
            this.resultData = resultData;

            // Fallback density that is kept if reading the main activity's display metrics throws.
            density = 160;
            try {
                Display display = GlobalContext.mainActivity.getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                density = displayMetrics.densityDpi;
            } catch (Exception exc) {
            }
            // The projection is obtained once per instance, so later create calls that reuse it
            // only have their arguments validated; their resultCode and resultData are not used.
            mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.resultData);
        }
    }

    private void addRef() {
        synchronized (lock) {
            // The lock is reentrant, so this works when called from create, which already holds
            // it.
            refCount++;
        }
    }

    @TargetApi(21)
    public static ScreenCapture create(MediaProjectionManager projectionManager, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT < 21) {
            throw new UnsupportedOperationException("Screen capture is supported on Android 5.0+");
        }
        // Only a negative result code (e.g. RESULT_OK) is accepted
        if (projectionManager == null || resultCode >= 0 || resultData == null) {
            throw new IllegalArgumentException();
        }
        synchronized (lock) {
            if (instance != null) {
                instance.addRef();
            } else {
                instance = new ScreenCapture(projectionManager, resultCode, resultData);
            }
            return instance;
        }
    }

    @TargetApi(21)
    public void close() {
        if (Build.VERSION.SDK_INT >= 21) {
            // The null check lets close run more than once, and it also leaves getMediaProjection
            // returning null afterwards.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }

    public int getDensity() {
        return density;
    }

    @TargetApi(21)
    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void release() {
        synchronized (lock) {
            refCount--;
            // For example, two creates raise the count to 2; the first release leaves 1 and
            // changes nothing, and the second reaches 0 and stops the projection.
            if (refCount <= 0) {
                if (refCount < 0) {
                    FileLog.Logw("ScreenCapture", "Screen capture negative ref count");
                }
                // Clearing the instance before closing means the next create builds a new object
                // with a new projection instead of reusing the stopped one.
                instance = null;
                close();
            }
        }
    }
}
