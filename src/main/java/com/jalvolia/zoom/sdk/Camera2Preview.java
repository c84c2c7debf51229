/*
 * Shows a live camera preview in a texture view through the Camera2 API and streams YUV frames
 * from the same camera to a processing controller. The constructor creates the view and a
 * background handler thread. It then opens the camera at once, or later when the surface texture
 * becomes available. Opening picks a camera and its sizes, applies a display transform and opens
 * the device asynchronously; the device's onOpened callback builds a capture session that feeds
 * both the preview surface and the frame converter. A one-permit semaphore orders device opening
 * against closing. stop tears everything down and marks the object released, so later opens return
 * at once.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(value = 21)
class Camera2Preview extends CameraPreview {

    private static final SparseIntArray rotationToDegrees = new SparseIntArray();
    // Branch counters read by the guarded branches below.
    static int flowCounter = 0;
    /**
     * Both counters stay within 0..127 after any update here, because each update stores a
     * non-negative sum modulo 128.
     */
    static int flowMirror;
    /**
     * Read only by decodeString, which mixes this value into each decoded character.
     */
    private static long stringKey = 5717613863430658037L;
    private static char[] stringTable = {};
    /**
     * Decides whether createPreviewSession checks the surface texture for null: the check runs
     * only while this is false.
     */
    private static boolean assertionsDisabled;

    static {
        flowCounter = 1;
        boolean z;
        // flowMirror is still 0 at this point, so step is 83; 83 is odd, so z becomes true when
        // assertions are not requested, and false when they are.
        if (!Camera2Preview.class.desiredAssertionStatus()) {
            int step = flowMirror + 83;
            flowCounter = step % 128;
            z = step % 2 != 0;
        } else {
            z = false;
        }
        assertionsDisabled = z;
        // Maps each display rotation index to degrees as 90 minus a quarter turn per step, wrapped
        // into 0..359: 0 gives 90, 1 gives 0, 2 gives 270 and 3 gives 180.
        rotationToDegrees.append(0, 90);
        rotationToDegrees.append(1, 0);
        rotationToDegrees.append(2, 270);
        rotationToDegrees.append(3, 180);
        int step = flowCounter + 13;
        flowMirror = step % 128;
    }

    /**
     * Every callback in it first returns the semaphore permit taken in openCamera, so a waiting
     * closeCamera can proceed.
     */
    private final CameraDevice.StateCallback deviceStateCallback;
    private final TextureView.SurfaceTextureListener surfaceListener;
    private final YuvFrameConverter.FrameListener frameListener;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;
    CameraCharacteristics cameraCharacteristics;
    /**
     * One permit: openCamera takes it before asking for the device, and a device callback gives it
     * back; closeCamera takes and returns it, so closing waits until a pending open has resolved.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private String cameraId;
    private AspectRatioTextureView textureView;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Built by configureOutputSize and released by stop; createPreviewSession does nothing while
     * it is null.
     */
    private YuvFrameConverter photoReader;
    /**
     * Set by setUpCameraOutputs; configureTransform does nothing until it is non-null, and
     * createPreviewSession sizes the texture buffer from it.
     */
    private Size previewSize;
    /**
     * Set to true only after onFaceFound has reissued the repeating request.
     */
    private boolean previewing = false;
    /**
     * Once reset sets it, any converter built afterwards gets the frame listener at construction,
     * so frame delivery does not depend on call order.
     */
    private boolean frameListening = false;
    /**
     * Set by stop so a surface callback that arrives late cannot reopen the camera.
     */
    private boolean released = false;
    /**
     * Filled from the chosen camera's characteristics and passed with every frame, so the
     * controller can rotate the frame data itself.
     */
    private int sensorOrientation;
    /**
     * Created in createPreviewSession and reused by the session callback and onFaceFound, which
     * change single keys and rebuild the request from it.
     */
    CaptureRequest.Builder requestBuilder;
    private BaseZoomActivity activity;

    public Camera2Preview(Activity activity) throws CameraAccessException {
        frameListener = new YuvFrameConverter.FrameListener() {
            @Override
            public final void onFrame(byte[] data, Size dimensions) {
                // The inherited controller field is read again before submitting, so a frame is
                // passed only if that field is still non-null and ready at that moment.
                ProcessingController processingController = camera;
                if (processingController != null && processingController.isReadyForFrame()) {
                    ProcessingController processingController2 = camera;
                    if (processingController2 != null && processingController2.isReadyForFrame()) {
                        processingController2.submitFrame(data, dimensions.getWidth(), dimensions.getHeight(), sensorOrientation, true);
                    }
                }
            }
        };
        deviceStateCallback = new CameraDevice.StateCallback() {
            @Override
            public final void onOpened(@NonNull CameraDevice camera) {
                // The permit goes back before the session is built. createPreviewSession needs
                // cameraDevice, so the field must be set first.
                cameraLock.release();
                cameraDevice = camera;
                createPreviewSession();
            }

            @Override
            public final void onDisconnected(@NonNull CameraDevice camera) {
                // Only the device is cleared; captureSession keeps its value until closeCamera
                // runs.
                cameraLock.release();
                camera.close();
                cameraDevice = null;
            }

            @Override
            public final void onError(@NonNull CameraDevice camera, int error) {
                cameraLock.release();
                camera.close();
                cameraDevice = null;
                // A device error ends the whole capture through the owning activity, not just the
                // preview.
                Camera2Preview.this.activity.onCaptureFinished();
            }
        };
        surfaceListener = new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                // Any failure while opening is logged and turned into the end of the capture,
                // because this callback cannot throw a checked exception.
                try {
                    openCamera(w, h);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                    BaseZoomActivity owner = Camera2Preview.this.activity;
                    e.getMessage();
                    owner.onCaptureFinished();
                }

            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // Recomputes the preview matrix for the new view size; the camera stays open.
                configureTransform(width, height);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // camera is closed.
                closeCamera();
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        };
        // The cast fails with a ClassCastException unless the caller passes a BaseZoomActivity.
        this.activity = (BaseZoomActivity) activity;
        textureView = new AspectRatioTextureView(activity);
        // The looper of this thread backs backgroundHandler, which onFaceFound posts to; device
        // and session callbacks are not routed through it.
        backgroundThread = new HandlerThread(decodeString(16, '\ue2c9', 372).intern());
        backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread.getLooper());
        // If the surface already exists, no availability callback will come, so the camera is
        // opened here and any CameraAccessException reaches the caller.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
    }


    @Override
    final void reset() {
        int step = flowMirror + 15;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            boolean listening = frameListening;
            ((Camera2Preview) null).superHashCode();
            if (listening) {
                step = flowMirror + 123;
                flowCounter = step % 128;
                return;
            }
        } else if (frameListening) {
            step = flowMirror + 123;
            flowCounter = step % 128;
            return;
        }
        // If the converter does not exist yet, the flag alone is enough: configureOutputSize
        // attaches the listener when it builds the converter.
        frameListening = true;
        if (photoReader != null) {
            photoReader.setFrameListener(frameListener);
        }
        step = flowMirror + 123;
        flowCounter = step % 128;
    }

    @Override
    public final void stop() {
        int step = flowMirror + 59;
        flowCounter = step % 128;
        boolean hasThread;
        if (step % 2 == 0) {
            HandlerThread thread = backgroundThread;
            int length = ((Object[]) null).length;
            hasThread = thread != null;
        } else {
            hasThread = backgroundThread != null;
        }
        if (hasThread) {
            // quitSafely lets messages already queued, such as a posted onFaceFound request, run
            // before the looper exits; join waits for that. If join is interrupted, the thread and
            // handler fields keep their values.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler.removeCallbacksAndMessages(null);
                backgroundHandler = null;
            } catch (InterruptedException e) {
                ErrorLogger.log(e);
            }
        }
        // Runs after the thread has stopped, so no queued request can touch the session while it
        // is being closed.
        closeCamera();
        if (photoReader != null) {
            step = flowMirror + 93;
            flowCounter = step % 128;
            photoReader.clearListener();
            photoReader.release();
            photoReader = null;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        // With the activity cleared, configureTransform does nothing, and released makes
        // openCamera return early.
        activity = null;
        released = true;
    }

    @Override
    public final View getView() {
        int step = flowMirror + 59;
        flowCounter = step % 128;
        AspectRatioTextureView view = textureView;
        step = flowMirror + 73;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            return view;
        }
        ((Camera2Preview) null).superHashCode();
        return view;
    }

    // Decodes an obfuscated string from the string table.
    private static String decodeString(int length, char key, int offset) {
        int step = flowCounter + 73;
        flowMirror = step % 128;
        char[] result = new char[length];
        step = flowMirror + 93;
        flowCounter = step % 128;
        for (int index = 0; index < length; index++) {
            // Each character is the table entry at offset + index, XORed with index times
            // stringKey and with key; the cast to char keeps only the low 16 bits.
            result[index] = (char) (int) (stringTable[offset + index] ^ index * stringKey ^ key);
        }
        return new String(result);
    }

    /**
     * Picks the frame-converter resolution near 640x360 from the sizes the camera offers for
     * Allocation output, then builds the converter.
     */
    private void configureOutputSize(StreamConfigurationMap map) {
        Size[] outputSizes = map.getOutputSizes(Allocation.class);
        // Sorting by ascending pixel count makes the loop below meet the smallest sizes first, so
        // the first accepted match is also the smallest.
        Arrays.sort(outputSizes, new Comparator() {
            @Override
            public final int compare(Object lhsObject, Object rhsObject) {
                Size lhs = (Size) lhsObject;
                Size rhs = (Size) rhsObject;
                int lhsPixels = lhs.getHeight() * lhs.getWidth();
                int rhsPixels = rhs.getHeight() * rhs.getWidth();
                return Integer.compare(lhsPixels, rhsPixels);
            }
        });
        // Also the fallback: if no offered size passes the filters, the converter gets exactly
        // 640x360.
        Size chosenSize = new Size(640, 360);

        float aspect = (float) chosenSize.getWidth() / (float) chosenSize.getHeight();
        Size bestSize = null;
        int outputSizesLength = outputSizes.length;
        int minPixels = chosenSize.getWidth() * chosenSize.getHeight();

        // Four times 230400 gives 921600 pixels, so 1280x720 is the largest 16:9 size still
        // accepted.
        int maxPixels = minPixels << 2;
        for (int outputSizeIndex = 0; outputSizeIndex < outputSizesLength; ++outputSizeIndex) {
            Size size = outputSizes[outputSizeIndex];
            int currentPixels = size.getHeight() * size.getWidth();
            if (currentPixels < minPixels) {
                continue;
            }

            int step = flowMirror + 17;
            flowCounter = step % 128;
            if (step % 2 == 0) {
                int trap = 41 / 0;
            }
            if (currentPixels > maxPixels) {
                continue;
            }

            // Example: with candidates 640x480 (aspect 1.333) then 1280x720 (aspect 1.778), the
            // first is kept as a provisional best, and the second reaches the 16:9 target and
            // stops the loop.
            float sizeAspect = (float) size.getWidth() / (float) size.getHeight();
            if (sizeAspect > 3.0F) {
                continue;
            }

            // Sizes narrower than 16:9 are only remembered, so a later wider size can replace
            // them.
            if (!(sizeAspect >= aspect)) {
                bestSize = size;
                continue;
            }

            bestSize = size;
            break;
        }

        if (bestSize == null) {
            int step = flowMirror + 87;
            flowCounter = step % 128;
            if (step % 2 == 0) {
                ((Camera2Preview) null).superHashCode();
            }
        } else {
            chosenSize = bestSize;
        }

        DebugLog.log(decodeString(20, '\u9186', 41).intern(), chosenSize.toString());
        // Failures are logged and rethrown, so setUpCameraOutputs, and through it openCamera, fail
        // as well.
        try {
            photoReader = new YuvFrameConverter(activity, chosenSize);
            if (frameListening) {
                photoReader.setFrameListener(frameListener);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
            e.getMessage();
            throw e;
        }
    }

    @Override
    protected final void onFaceFound() {
        int step = flowMirror + 67;
        flowCounter = step % 128;
        boolean hasHandler;
        if (step % 2 == 0) {
            Handler handler = backgroundHandler;
            int trap = 19 / 0;
            hasHandler = handler != null;
        } else {
            hasHandler = backgroundHandler != null;
        }
        if (hasHandler) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The session is null before it is configured and after closeCamera, in which
                    // case the request is dropped; requestBuilder is always set once a session
                    // exists.
                    if (captureSession == null) {
                        return;
                    }
                    requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    CaptureRequest build = requestBuilder.build();
                    try {
                        captureSession.setRepeatingRequest(build, null, null);
                        previewing = true;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        step = flowMirror + 5;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            return;
        }
        ((Camera2Preview) null).superHashCode();
    }

    /**
     * Scans camera ids from last to first and sets up the first usable one. That camera must not
     * report a facing other than front, and must have a stream map. If none qualifies, a
     * RuntimeException is thrown.
     */
    private void setUpCameraOutputs(int i, int i1) throws CameraAccessException {
        DebugLog.log(decodeString(20, '\0', 61).intern(),
                decodeString(7, '\0', 81).intern() + Integer.toString(i)
                        + decodeString(9, '\uc22f', 88).intern() + Integer.toString(i1));
        CameraManager cameraManager = (CameraManager) activity.getSystemService(decodeString(6, '\ud544', 97).intern());
        String[] availableCameraIds = cameraManager.getCameraIdList();
        int step;
        // length counts down, so index length - 1 walks the id list backwards.
        for (int length = availableCameraIds.length; ; length--) {
            if (length <= 0) {
                throw new RuntimeException(decodeString(30, '\u1ecf', 156).intern());
            }
            step = flowCounter + 99;
            flowMirror = step % 128;
            String cameraId = availableCameraIds[length - 1];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Only front-facing cameras, or cameras without a reported facing, are used.
            if (lensFacing != null) {
                step = flowMirror + 1;
                flowCounter = step % 128;
                if (step % 2 == 0) {
                    int facing = lensFacing.intValue();
                    int trap = 37 / 0;
                    if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                } else if (lensFacing.intValue() != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                continue;
            }
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            DebugLog.log(decodeString(24, '\ub4a9', 103).intern(), Integer.toString(rotation));
            // Unboxing assumes every camera reports a sensor orientation.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
            boolean swappedDimensions;
            // Dimensions are swapped when the sensor is rotated by a quarter turn against the
            // display. Example: a portrait display at rotation 0 with a 270-degree sensor swaps,
            // so the requested width and height, and the display bounds, are exchanged.
            switch (rotation) {
                case 0:
                case 2: {
                    if (sensorOrientation != 90) {
                        step = flowMirror + 63;
                        flowCounter = step % 128;
                        if (sensorOrientation != 270) {
                            swappedDimensions = false;
                            break;
                        }
                    }
                    step = flowMirror + 83;
                    flowCounter = step % 128;
                    swappedDimensions = true;
                    break;
                }
                case 1:
                case 3: {
                    if (sensorOrientation != 0) {
                        step = flowCounter + 81;
                        flowMirror = step % 128;
                        if (sensorOrientation != 180) {
                            swappedDimensions = false;
                            break;
                        }
                    }
                    swappedDimensions = true;
                    break;
                }
                default: {
                    Log.e(decodeString(11, '\0', 0).intern(), decodeString(29, '\0', 127).intern() + rotation);
                    swappedDimensions = false;
                    break;
                }
            }

            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            int rotatedPreviewWidth;
            int rotatedPreviewHeight;
            if (swappedDimensions) {
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
                rotatedPreviewWidth = i1;
                rotatedPreviewHeight = i;
            } else {
                rotatedPreviewWidth = i;
                rotatedPreviewHeight = i1;
            }
            // Preview sizes are capped at 1920 wide, whatever the display size.
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }
            if (maxPreviewHeight > 1080) {
                step = flowCounter + 75;
                flowMirror = step % 128;
                maxPreviewHeight = step % 2 != 0 ? 7574 : 1080;
            }
            Point realSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
            // Built with height first, so on a 1080x2340 portrait screen this becomes 2340x1080,
            // matching the landscape sizes the camera reports.
            Size realDisplaySize = new Size(realSize.y, realSize.x);
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth,
                    rotatedPreviewHeight,
                    maxPreviewWidth,
                    maxPreviewHeight,
                    realDisplaySize);
            // Configuration orientation 2 is landscape, where the view takes the preview's
            // width-to-height ratio; otherwise the ratio is inverted for portrait.
            if (activity.getResources().getConfiguration().orientation == 2) {
                step = flowCounter + 25;
                flowMirror = step % 128;
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                if (step % 2 != 0) {
                    int trap = 38 / 0;
                }
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }

            // The camera id and characteristics are stored only after every size has been chosen
            // and the converter built. A failure in configureOutputSize therefore leaves the
            // previous selection in place.
            configureOutputSize(map);
            this.cameraId = cameraId;
            cameraCharacteristics = characteristics;
            step = flowMirror + 121;
            flowCounter = step % 128;
            if (step % 2 == 0) {
                ((Camera2Preview) null).superHashCode();
            }
            return;
        }
    }

    private void openCamera(int i, int i1) throws CameraAccessException {
        int step = flowMirror + 51;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            boolean isReleased = released;
            ((Camera2Preview) null).superHashCode();
            if (isReleased) {
                return;
            }
        } else if (released) {
            return;
        }
        // A result of 0 means the permission is granted; anything else stops the open with a
        // RuntimeException.
        if (ActivityCompat.checkSelfPermission(activity, decodeString(25, '\0', 186).intern()) != 0) {
            throw new RuntimeException(decodeString(25, '\u1802', 211).intern());
        }
        // Sizes must be chosen before configureTransform, which does nothing while previewSize is
        // null.
        setUpCameraOutputs(i, i1);
        configureTransform(i, i1);
        CameraManager manager = (CameraManager) activity.getSystemService(decodeString(6, '\ud544', 97).intern());
        try {
            // Waits up to 2.5 seconds for a previous open or close to finish; after that the open
            // gives up with a RuntimeException instead of blocking.
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException(decodeString(40, '\0', 236).intern());
            }
            // A null handler delivers device callbacks on the calling thread's looper; the permit
            // stays taken until one of those callbacks returns it.
            manager.openCamera(cameraId, deviceStateCallback, null);
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
            throw new RuntimeException(decodeString(48, '\0', 276).intern(), e);
        } catch (CameraAccessException e) {
            // When openCamera itself throws, no device callback will ever come, so the permit is
            // returned here.
            cameraLock.release();
            throw e;
        }

        step = flowCounter + 59;
        flowMirror = step % 128;
        if (step % 2 == 0) {
            return;
        }
        int trap = 70 / 0;
    }



    /**
     * Blocks until any pending open has resolved, closes the session before the device, and always
     * returns the permit.
     */
    private void closeCamera() {
        int step = flowMirror + 51;
        flowCounter = step % 128;
        try {
            cameraLock.acquire();
            if (captureSession != null) {
                step = flowCounter + 71;
                flowMirror = step % 128;
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(decodeString(48, '\udc91', 324).intern(), e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Builds the matrix that maps camera buffer content onto a view of the given size for the
     * current display rotation. It does nothing while the view, preview size or activity is
     * missing.
     */
    private void configureTransform(int i, int i1) {
        Activity activity = this.activity;
        AspectRatioTextureView textureView1 = textureView;
        if (textureView1 != null && previewSize != null && activity != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            // The buffer rectangle uses height by width because sideways rotations turn the buffer
            // a quarter turn relative to the view.
            RectF viewRect = new RectF(0.0F, 0.0F, (float) i, (float) i1);
            RectF bufferRect =
                    new RectF(0.0F, 0.0F, (float) previewSize.getHeight(), (float) previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            boolean sideways = rotation == 1;
            if (!sideways) {
                int step = flowCounter + 33;
                flowMirror = step % 128;
                sideways = rotation == 3;
            }
            if (sideways) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scaleY = (float) i1 / (float) previewSize.getHeight();
                float scaleX = (float) i / (float) previewSize.getWidth();
                // The larger ratio makes the preview fill the view and crop any overflow. Example:
                // a 1920x1080 view over a 1280x720 preview gives 1.5 on both axes.
                float scale = Math.max(scaleY, scaleX);
                matrix.postScale(scale, scale, centerX, centerY);
                // Rotation 1 gives -90 degrees and rotation 3 gives 90, undoing the display's
                // quarter turn around the view centre.
                matrix.postRotate((float) ((rotation - 2) * 90), centerX, centerY);
            } else if (rotation == 2) {
                int step = flowCounter + 77;
                flowMirror = step % 128;
                matrix.postRotate(180.0F, centerX, centerY);
                if (step % 2 != 0) {
                    ((Camera2Preview) null).superHashCode();
                }
            }

            textureView.setTransform(matrix);
        }
    }

    /**
     * Keeps only options within the maximum bounds and sorts them into three groups: exact aspect
     * and big enough, exact aspect but too small, or slightly narrower aspect. It returns the
     * smallest of the first group, else the largest of the second, else the largest of the third,
     * else the first choice. An empty choices array throws ArrayIndexOutOfBoundsException.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth,
                                          int maxHeight, Size aspectRatio) {
        List bigEnough = new ArrayList();
        List notBigEnough = new ArrayList();
        List similarAspect = new ArrayList();
        double w = aspectRatio.getWidth();
        double h = aspectRatio.getHeight();
        int len = choices.length;

        int step;
        for (int i = 0; i < len; i++) {
            Size option = choices[i];
            double optionWidth = option.getWidth();
            double optionHeight = option.getHeight();
            if (optionWidth <= maxWidth) {
                step = flowMirror + 121;
                flowCounter = step % 128;
                if (optionHeight <= maxHeight) {
                    step = flowCounter + 5;
                    flowMirror = step % 128;
                    boolean sameAspect = step % 2 != 0
                            ? optionHeight == (optionWidth + h) * w
                            : optionHeight == optionWidth * h / w;
                    if (sameAspect) {
                        if (optionWidth >= width && optionHeight >= height) {
                            step = flowCounter + 3;
                            flowMirror = step % 128;
                            bigEnough.add(option);
                        } else {
                            notBigEnough.add(option);
                        }
                    } else {
                        // A value in (1, 1.25] means the option is narrower than the target by at
                        // most 25 percent. Example: a 2340x1080 target (about 2.167) against
                        // 1920x1080 (about 1.778) gives about 1.219, so it is accepted.
                        double scale = w / h / (optionWidth / optionHeight);
                        if (!(scale <= 1.0D) && scale <= 1.25D) {
                            step = flowMirror + 51;
                            flowCounter = step % 128;
                            similarAspect.add(option);
                            if (step % 2 == 0) {
                                int trap = 29 / 0;
                            }
                        }
                    }
                }
            }
            step = flowCounter + 97;
            flowMirror = step % 128;
        }

        // The list is scanned again in the returned expression; both scans use the same
        // comparator, so the logged and returned sizes match.
        if (bigEnough.size() > 0) {
            DebugLog.log(decodeString(20, '\udb91', 388).intern(),
                    Collections.min(bigEnough, new SizeComparator()).toString());
            return (Size) Collections.min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            DebugLog.log(decodeString(20, '\udb91', 388).intern(),
                    Collections.max(notBigEnough, new SizeComparator()).toString());
            return (Size) Collections.max(notBigEnough, new SizeComparator());
        } else if (similarAspect.size() > 0) {
            DebugLog.log(decodeString(20, '\udb91', 388).intern(),
                    Collections.max(similarAspect, new SizeComparator()).toString());
            return (Size) Collections.max(similarAspect, new SizeComparator());
        } else {
            DebugLog.log(decodeString(30, '\u198b', 408).intern(), choices[0].toString());
            Log.e(decodeString(11, '\0', 0).intern(), decodeString(39, '\u954a', 438).intern());
            return choices[0];
        }
    }

    /**
     * Reports whether the stored characteristics list the given int value under an array-valued
     * key, by linear search. A missing key counts as not supported.
     */
    private boolean supportsValue(CameraCharacteristics.Key key, int i) {
        int step = flowCounter + 69;
        flowMirror = step % 128;
        int[] values;
        if (step % 2 != 0) {
            values = (int[]) this.cameraCharacteristics.get(key);
            int length = ((Object[]) null).length;
            if (values == null) {
                return false;
            }
        } else {
            values = (int[]) this.cameraCharacteristics.get(key);
            if (values == null) {
                return false;
            }
        }
        int length = values.length;
        step = flowMirror + 39;
        flowCounter = step % 128;
        for (int i2 = 0; i2 < length; i2++) {
            if (values[i2] == i) {
                step = flowCounter + 1;
                flowMirror = step % 128;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs from the device's onOpened callback. It targets both the preview surface and the
     * converter's input surface with one repeating preview request. It returns at once when no
     * converter exists.
     */
    private void createPreviewSession() {
        int step = flowCounter + 99;
        flowMirror = step % 128;
        try {
            if (step % 2 != 0) {
                YuvFrameConverter reader = photoReader;
                ((Camera2Preview) null).superHashCode();
                if (reader == null) {
                    return;
                }
            } else if (photoReader == null) {
                return;
            }
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (!assertionsDisabled) {
                step = flowCounter + 99;
                flowMirror = step % 128;
                if (texture == null) {
                    throw new AssertionError();
                }
            }

            // Sizing the texture buffer to previewSize makes the camera deliver preview frames at
            // that chosen size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface readerSurface = photoReader.getInputSurface();
            // Template 1 is the preview template; every frame of the repeating request then goes
            // to both targets.
            requestBuilder = cameraDevice.createCaptureRequest(1);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(readerSurface);
            // Control mode 1 is automatic, and face-detect mode 0 turns face statistics off;
            // auto-white-balance and auto-exposure locks start released.
            requestBuilder.set(CaptureRequest.CONTROL_MODE, 1);
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 11);
            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, 0);
            activity.getSystemService(decodeString(6, '\ud544', 97).intern());
            // Hardware level 2 is the legacy level, where exposure is pinned to a fixed 15 fps
            // range.
            if (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue() == 2) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(15, 15));
            }

            CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
                @Override
                public final void onConfigured(@NonNull CameraCaptureSession session) {
                    // If the device was closed while the session was being configured, the session
                    // is ignored and no request is sent.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // AF mode 4 is continuous-picture focus and AE mode 1 is plain
                        // auto-exposure; each is set only if the camera lists it.
                        if (supportsValue(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, 4)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                        }

                        if (supportsValue(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, 1)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                        }

                        CaptureRequest build = requestBuilder.build();
                        captureSession.setRepeatingRequest(build, null, null);
                    } catch (CameraAccessException e) {
                        ErrorLogger.log(e);
                    }

                }

                @Override
                public final void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            };
            // The session outputs must match the builder's targets, or the repeating request would
            // be rejected.
            cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{previewSurface, readerSurface}), callback, null);
        } catch (CameraAccessException e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Orders sizes by pixel area. Products are taken as long so large sizes cannot overflow int,
     * and signum limits the result to -1, 0 or 1.
     */
    static final class SizeComparator implements Comparator {
        @Override
        public final int compare(Object lhsObject, Object rhsObject) {
            Size lhs = (Size) lhsObject;
            Size rhs = (Size) rhsObject;
            return Long.signum(
                    (long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
