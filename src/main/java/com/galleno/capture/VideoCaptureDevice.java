/*
 * Shares one android.hardware.Camera per camera id, keeping the devices in a static map and
 * counting references to them. create either opens a new device or reuses the mapped one,
 * reopening it through reconfigure when a caller asks for a larger size or a higher framerate.
 * openCamera sets the preview format, size, focus mode and an fps range chosen against the target.
 * startPreview then sends preview output to a SurfaceView or an offscreen SurfaceTexture and
 * passes each frame to the registered EventListeners. create, release, addRef, getCamera and the
 * surfaceView accessors all synchronize on the devices map.
 */
package com.galleno.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBuffer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoCaptureDevice {

    public interface EventListener {
        void onCameraUpdated(int width, int height, int targetFramerate);
        void onNewImage(byte[] data, int offset, int length);
    }

    private final boolean active = false;

    /**
     * Starts at 1 because the create call that constructs the device holds the first reference.
     */
    private int refCount = 1;
    private int cameraId = 0;
    private Camera camera = null;
    private SurfaceView surfaceView = null;
    private SurfaceTexture surfaceTexture = null;
    private int width = 0;
    private int height = 0;
    /**
     * Frames per second; Camera fps ranges are in thousandths, so the comparisons in openCamera
     * multiply this value by 1000.
     */
    private double targetFramerate = 0.0;
    private int pixelFormat = 0;
    private int displayOrientation = 0;
    private int facing = 0;
    /**
     * Set only when an exact fixed range is found, in the camera's thousandths units, for example
     * 30000 for 30 fps; otherwise it keeps its previous value.
     */
    private int captureFramerate = 0;
    /**
     * True when the chosen range goes above the target, or when no range reaches the target.
     */
    private boolean adjustFramerate = false;
    private boolean variableFramerate = false;

    /**
     * onPreviewFrame iterates over a clone, so listeners can be added or removed while a frame is
     * being delivered.
     */
    private Vector listeners = new Vector();

    /**
     * Buffers given to the camera with addCallbackBuffer when useCallbackBuffers is set;
     * stopPreview releases and empties them.
     */
    private Queue<PacketBuffer> callbackBuffers         = new ConcurrentLinkedQueue<>();
    private int                 frameSize               = 0;
    private boolean             zoomSupported           = false;
    private boolean             smoothZoomSupported     = false;
    private int                 maxZoom                 = 0;
    private boolean             useCallbackBuffers      = false;

    /**
     * Serializes initialize only; device state is guarded by the devices map instead.
     */
    static private Object initLock = new Object();
    /**
     * Holds one device per camera id. Its monitor also guards refCount, the camera and the
     * surfaceView.
     */
    static private final Hashtable<Integer, VideoCaptureDevice> devices =
            new Hashtable<Integer, VideoCaptureDevice>();

    private void addRef() {
        synchronized (devices) {
            refCount++;
        }
    }

    /**
     * Releases the camera before the size changes, then tells listeners the new size before
     * reopening, so they learn it before the first frame at that size. If openCamera throws here,
     * the fields already hold the new values and camera stays null.
     */
    private void reconfigure(int width, int height, int targetFramerate) {
        releaseCamera();
        this.width = width;
        this.height = height;
        this.targetFramerate = targetFramerate;

        if (!listeners.isEmpty()) {
            Enumeration<EventListener> it = listeners.elements();
            while (it.hasMoreElements()) {
                it.nextElement().onCameraUpdated(width, height, targetFramerate);
            }
        }

        openCamera();
    }

    private VideoCaptureDevice(int cameraId, int width, int height, int targetFramerate, int pixelFormat, SurfaceView surfaceView, int displayOrientation) {
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        this.targetFramerate = targetFramerate;
        this.pixelFormat = pixelFormat;
        this.displayOrientation = displayOrientation;

        this.surfaceView = surfaceView;

        // Offscreen preview target used when no SurfaceView is set. It is created before
        // openCamera because startPreview may bind it right away.
        surfaceTexture = new SurfaceTexture(cameraId);

        // A camera that rejects the request is released again, since no caller gets the device.
        try {
            openCamera();
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    private void openCamera() {
        FileLog.Logd("VideoCaptureDevice", "Start capturing camera %d, pixel format %d, resolution %dx%d, " +
                "desired framerate %d",
                cameraId, pixelFormat, width, height, captureFramerate);

        // Bytes per frame at 12 bits per pixel; for example, 640x480 gives 640*480*3/2 = 460800.
        frameSize = width * height * 3/2;

        // Camera.open throws a RuntimeException when the camera is in use or unavailable; the
        // constructor handles that by closing the device and rethrowing.
        camera = Camera.open(cameraId);

        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);
        facing = ci.facing;

        Camera.Parameters parameters = camera.getParameters();

        parameters.setPreviewFormat(pixelFormat);
        parameters.setPreviewSize(width, height);

        // Adjust camera parameters
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        List<Integer> pixelFormats = parameters.getSupportedPreviewFormats();

        FileLog.Logd("VideoCaptureDevice", "Available preview pixel formats:");
        for (int format : pixelFormats) {
            FileLog.Logd("VideoCaptureDevice", "%d", format);
        }

        int idx = 0;
        List<int[]> framerates = parameters.getSupportedPreviewFpsRange();

        FileLog.Logd("VideoCaptureDevice", "Available framerates:");
        for (int[] fr : framerates) {
            FileLog.Logd("VideoCaptureDevice", "%d - %d", fr[0], fr[1]);
        }

        // Try to find an exact fixed framerate
        adjustFramerate = false;
        // Both flags are reset on every open so that values from an earlier open do not carry over
        // through reconfigure.
        variableFramerate = false;
        idx = -1;
        int rangeIndex = 0;
        int bestVariableIndex = -1;
        for (int[] fr : framerates) {
            // First pass: the first fixed range at or above the target. For a target of 30 the
            // threshold is 30000; [30000,30000] matches with adjustFramerate false, while only
            // [60000,60000] would match with adjustFramerate true.
            if (fr[0] == fr[1] && fr[1] >= targetFramerate * 1000.0) {
                if (fr[1] > targetFramerate * 1000.0) {
                    adjustFramerate = true;
                }
                captureFramerate = fr[1];
                idx = rangeIndex;
                break;
            }
            rangeIndex++;
        }
        if (idx < 0) {
            // Failed to find exact framerate, try to find variable framerate
            rangeIndex = 0;
            for (int[] fr : framerates) {
                // Second pass: the first range of any kind whose maximum reaches the target. For a
                // target of 30, the list [7000,24000],[15000,30000] picks the second range as
                // variable.
                if (fr[1] >= targetFramerate * 1000.0) {
                    if (fr[1] > targetFramerate * 1000.0) {
                        adjustFramerate = true;
                    }
                    variableFramerate = true;
                    idx = rangeIndex;
                    break;
                }
                // Ranges passed over are scored by highest maximum, with ties broken by the higher
                // minimum; [15000,24000] beats [7000,24000].
                if (bestVariableIndex < 0 ||
                    framerates.get(bestVariableIndex)[1] < fr[1] ||
                    (framerates.get(bestVariableIndex)[1] == fr[1] &&
                        framerates.get(bestVariableIndex)[0] < fr[0])) {

                    // Save this index if it is the most suitable
                    bestVariableIndex = rangeIndex;
                }
                rangeIndex++;
            }
            if (idx < 0) {
                // Failed to find a desired framerate, use the most suitable
                if (bestVariableIndex >= 0) {
                    // No range reaches the target, so the closest one below it is used and both
                    // flags mark the result.
                    adjustFramerate = true;
                    variableFramerate = true;
                    idx = bestVariableIndex;
                }
            }
        }

        if (idx >= 0) {
            FileLog.Logd("VideoCaptureDevice", "Chosen framerate %d - %d",
                    framerates.get(idx)[0], framerates.get(idx)[1]);
            parameters.setPreviewFpsRange(framerates.get(idx)[0], framerates.get(idx)[1]);
        } else {
            // The list was empty, so no fps range is set and the camera keeps its own default.
            FileLog.Logd("VideoCaptureDevice", "No framerates chosen");
            adjustFramerate = true;
            variableFramerate = true;
        }

        zoomSupported = parameters.isZoomSupported();
        smoothZoomSupported = parameters.isSmoothZoomSupported();
        maxZoom = parameters.getMaxZoom();

        // All settings are applied in one setParameters call before preview starts; a value the
        // camera rejects makes this throw a RuntimeException.
        camera.setParameters(parameters);

        startPreview();
    }

    private void releaseCamera() {
        // The null check lets close run after a reconfigure whose reopen failed.
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A request reopens an existing device only if it asks for a larger width, a larger height or
     * a higher framerate. For example, a 640x480@15 device is reopened for 1280x720@30 but reused
     * as is for 320x240. Later pixelFormat and displayOrientation values are ignored for an
     * existing device.
     */
    static public VideoCaptureDevice create(int cameraId, int width, int height, int targetFramerate, int pixelFormat, SurfaceView surfaceView, int displayOrientation) {
        synchronized (devices) {
            VideoCaptureDevice device = devices.get(cameraId);

            if (device != null) {
                // Recreate the device with a larger resolution. The reference is taken after it,
                // since a caller whose request the camera rejects gets no device to release.
                if (device.width < width || device.height < height ||
                    device.targetFramerate < targetFramerate) {
                    device.reconfigure(width, height, targetFramerate);
                }
                device.addRef();

                // A null view keeps whatever preview target the device already has.
                if (surfaceView != null) {
                    device.surfaceView(surfaceView);
                }

            } else {
                device = new VideoCaptureDevice(cameraId,
                                                width, height,
                                                targetFramerate,
                                                pixelFormat, surfaceView,
                                                displayOrientation);
                // The device is registered only after its constructor succeeds, so a failed open
                // leaves no map entry.
                devices.put(cameraId, device);
            }
            return device;
        }
    }

    private void startPreview() {
        // Errors while setting the preview target are only logged, and preview still starts.
        // Display orientation is applied only on the SurfaceView path.
        try {
            if (surfaceView != null) {
                camera.setDisplayOrientation(displayOrientation);
                camera.setPreviewDisplay(surfaceView.getHolder());
            } else {
                // Clearing any earlier holder makes the texture the preview target.
                camera.setPreviewDisplay(null);
                camera.setPreviewTexture(surfaceTexture);
            }
        } catch (Exception ex) {
            FileLog.Loge("VideoCaptureDevice", "setPreviewDisplay failed: %s", ex.toString());
        }
        // Every preview frame is routed through onPreviewFrame to the listeners.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                VideoCaptureDevice.this.onPreviewFrame(data);
            }
        });
        camera.startPreview();
    }

    private void stopPreview() {
        // Each step has its own try block, so a failure in one still lets the later steps run and
        // the buffers get emptied.
        try {
            camera.setPreviewCallback(null);
        } catch (Exception ex) {
            FileLog.Loge("VideoCaptureDevice", "Failed to reset preview callback: " + ex.toString());
        }

        try {
            camera.stopPreview();
        } catch (Exception ex) {
            FileLog.Loge("VideoCaptureDevice", "Failed to stop preview: " + ex.toString());
        }

        while (callbackBuffers.size() > 0) {
            // The head buffer is released before it is removed from the queue.
            callbackBuffers.peek().Release();
            callbackBuffers.poll();
        }
    }

    static public void initialize(int availableCameras, int maxWidth, int maxHeight) {
        synchronized (initLock) {
            // For example, 2 cameras with a maximum of 1920x1080 pass 8294400 and 6.
            GlobalContext.initializeExtra(maxWidth * maxHeight * 4, availableCameras * 3);
        }
    }

    static public void uninitialize() {
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Called by release when the count reaches zero and by the constructor on failure; it does not
     * touch the devices map.
     */
    public void close() {
        releaseCamera();
        surfaceTexture.release();
    }

    public boolean getAdjustFramerate() {
        return adjustFramerate;
    }

    public Camera getCamera() {
        // create holds the same lock while reconfigure reopens the camera, so this waits rather
        // than returning the camera mid-swap.
        synchronized (devices) {
            return camera;
        }
    }

    public int getCaptureFramerate() {
        return captureFramerate;
    }

    public int getFacing() {
        return facing;
    }

    public int getHeight() {
        return height;
    }

    public boolean getVariableFramerate() {
        return variableFramerate;
    }

    public int getWidth() {
        return width;
    }

    public void onPreviewFrame(byte[] data) {
        try {
            // With callback buffers the array can be longer than one frame, so frameSize limits
            // the length reported to listeners.
            int dataLength = useCallbackBuffers ? frameSize : data.length;

            if (!listeners.isEmpty()) {
                Enumeration<EventListener> it = ((Vector) listeners.clone()).elements();
                while (it.hasMoreElements()) {
                    it.nextElement().onNewImage(data, 0, dataLength);
                }
            }
        } catch (Exception exc) {

        }

        if (useCallbackBuffers) {
            // Returns the head buffer's array to the camera and puts the buffer back at the tail
            // of the queue.
            PacketBuffer buf = callbackBuffers.poll();
            PacketBuffer oldBuf = callbackBuffers.poll();
            camera.addCallbackBuffer(buf.Buffer().array());
            callbackBuffers.add(buf);
        }
    }

    public void release() {
        synchronized (devices) {
            refCount--;
            // For example, two creates for one id give a count of 2, and only the second release
            // closes the camera.
            if (refCount <= 0) {
                if (refCount < 0) {
                    FileLog.Logw("VideoCaptureDevice", "Camera %d negative ref count", cameraId);
                }
                // Removing the entry first means the next create for this id opens a new device.
                devices.remove(cameraId);
                close();
            }
        }
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public SurfaceView surfaceView() {
        synchronized (devices) {
            return surfaceView;
        }
    }

    public void surfaceView(SurfaceView surfaceView) {
        synchronized (devices) {

            // Passing the view the device already uses does nothing. Any other view, including
            // null for the offscreen texture, stops and restarts the preview, which also empties
            // the callback buffers.
            if (this.surfaceView != surfaceView) {

                stopPreview();

                this.surfaceView = surfaceView;

                try {
                    startPreview();
                } catch (Exception exc) {
                    FileLog.Loge("VideoCaptureDevice", "Failed to restart preview: %s", exc.toString());
                }
            }
        }
    }
}
