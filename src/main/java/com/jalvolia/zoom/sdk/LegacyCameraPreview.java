/*
 * Runs the front camera through the deprecated android.hardware.Camera API and passes its preview
 * frames to the camera object held by the CameraPreview base. The SurfaceView built in the
 * constructor drives the life cycle: surfaceCreated stores the holder and calls startPreview,
 * which opens the camera, sets its orientation, preview size, NV21 format and focus mode, and
 * registers this object for errors, autofocus and frames. onPreviewFrame forwards each frame while
 * this.camera is set and ready for it. stop, surfaceDestroyed and a server-died error each call
 * isCameraSupported, which releases the hardware camera. When starting fails, the host activity's
 * onCaptureFinished is called.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.Iterator;
import java.util.List;

/**
 * One instance serves as surface, error, preview-frame and autofocus callback; the constructor,
 * startPreview and its setErrorCallback, setPreviewCallback and autoFocus calls each register this
 * object.
 */
@SuppressWarnings("deprecation")
final class LegacyCameraPreview extends CameraPreview implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    // Control-flow counters used by the branch selection throughout this class.
    private static int flowSeed = 1;
    /**
     * Read only by decodeString, together with decodeKey, to build the log tags, focus mode names
     * and error messages used in startPreview, openCamera and onError.
     */
    private static char[] encodedChars = {};
    private static long decodeKey = 2523803789042199079L;
    /**
     * Both counters are static, so every instance and every callback thread updates the same pair.
     */
    private static int flowIndex;
    /**
     * Supplies the window manager for display rotation and receives onCaptureFinished when the
     * camera cannot be started or reports an error.
     */
    private BaseZoomActivity host;
    /**
     * Set in surfaceCreated before startPreview runs; startPreview reads it for the frame size and
     * as the preview display, so it must not be null there.
     */
    private SurfaceHolder surfaceHolder;
    private AspectRatioSurfaceView previewView;
    /**
     * Null means no camera is open: startPreview opens one only when it is null, and
     * isCameraSupported sets it back to null in its finally block.
     */
    private Camera hardwareCamera = null;
    /**
     * Sensor orientation plus display rotation, modulo 360; sent with every frame so the consumer
     * can rotate it.
     */
    private int previewOrientation;
    /**
     * Filled in startPreview just before findBestSize reads it.
     */
    private List<Camera.Size> supportedPreviewSizes;
    /**
     * Chosen in startPreview before the preview callback is registered, so onPreviewFrame can rely
     * on it being set.
     */
    private Camera.Size previewSize;

    static {
        int step = flowSeed + 63;
        flowIndex = step % 128;
        int parity = step % 2;
    }

    public LegacyCameraPreview(Activity activity) {
        // Throws ClassCastException when the activity is not a BaseZoomActivity.
        host = (BaseZoomActivity) activity;
        previewView = new AspectRatioSurfaceView(activity);
        // Surface events, and with them camera start and release, begin only once this view is
        // attached to a window.
        previewView.getHolder().addCallback(this);
    }

    @Override
    public final void stop() {
        int step = flowSeed + 93;
        flowIndex = step % 128;
        if ((step % 2 != 0 ? 64 : 69) != 64) {
            this.camera = null;
            isCameraSupported();
        } else {
            this.camera = null;
            isCameraSupported();
            int length = ((Object[]) null).length;
        }
        int after = flowSeed + 11;
        flowIndex = after % 128;
        if ((after % 2 != 0 ? 72 : 55) != 72) {
            return;
        }
        int crash = 59 / 0;
    }

    @Override
    public final View getView() {
        int step = flowIndex + 73;
        flowSeed = step % 128;
        AspectRatioSurfaceView view;
        if ((step % 2 == 0 ? 1 : 0) != 1) {
            view = previewView;
        } else {
            view = previewView;
            int crash = 60 / 0;
        }
        return view;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        int step = flowSeed + 69;
        flowIndex = step % 128;
        int parity = step % 2;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        int step = flowSeed + 27;
        flowIndex = step % 128;
        int parity = step % 2;
        // Must be stored before startPreview, which reads the holder for the frame size and
        // preview display.
        this.surfaceHolder = surfaceHolder;
        try {
            startPreview();
        } catch (Exception e) {
            // Any failure to open or configure the camera is logged and ends the capture through
            // the host.
            ErrorLogger.logException(e);
            e.getMessage();
            BaseZoomActivity activity = host;
            e.getMessage();
            activity.onCaptureFinished();
            return;
        }
        int after = flowIndex + 71;
        flowSeed = after % 128;
        if ((after % 2 == 0 ? 85 : 42) != 42) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        int step = flowIndex + 65;
        flowSeed = step % 128;
        int parity = step % 2;
        // Releases the camera when the surface goes away, since the preview display it was bound
        // to no longer exists.
        isCameraSupported();
        int after = flowSeed + 23;
        flowIndex = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            return;
        }
        ((LegacyCameraPreview) null).superHashCode();
    }

    /**
     * Releases the open hardware camera and leaves things alone when none is open. Autofocus is
     * canceled and the preview stopped before unlock, and the preview callback is cleared so no
     * frame arrives after release. If any step throws, release is still tried in the catch, and
     * the finally nulls the field on every path, so the next startPreview opens a fresh camera.
     */
    private void isCameraSupported() {
        int hasCamera = hardwareCamera != null ? 52 : 30;
        int zero = 0;
        if (hasCamera != 30) {
            int step = flowSeed + 7;
            flowIndex = step % 128;
            int parity = step % 2;
            release: {
                try {
                    int evenFlag = parity == 0 ? 1 : zero;
                    try {
                        if (evenFlag != 1) {
                            hardwareCamera.cancelAutoFocus();
                            hardwareCamera.stopPreview();
                            hardwareCamera.unlock();
                            hardwareCamera.setPreviewCallback(null);
                            hardwareCamera.release();
                            break release;
                        }
                        hardwareCamera.cancelAutoFocus();
                        hardwareCamera.stopPreview();
                        hardwareCamera.unlock();
                        hardwareCamera.setPreviewCallback(null);
                        hardwareCamera.release();
                    } catch (Exception e) {
                        e.getMessage();
                        hardwareCamera.release();
                        return;
                    }
                } finally {
                    hardwareCamera = null;
                }
                return;
            }
            int length = ((Object[]) null).length;
            return;
        }
        int step = flowIndex + 93;
        flowSeed = step % 128;
        if ((step % 2 != 0 ? 1 : zero) != 1) {
            int length = ((Object[]) null).length;
        }
    }

    private void startPreview() throws Exception {
        // Does nothing when a camera is already open, so repeated calls keep the current session.
        if (hardwareCamera == null) {
            Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
            int width = surfaceFrame.width();
            int height = surfaceFrame.height();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // openCamera fills cameraInfo as a side effect; its orientation is read below.
            hardwareCamera = openCamera(cameraInfo);
            hardwareCamera.setErrorCallback(this);
            int rotation = host.getWindowManager().getDefaultDisplay().getRotation();
            DebugLog.log(decodeString(30, '\0', 102).intern(), Integer.toString(rotation));
            int degrees;
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            // Example: a front sensor with orientation 270 on a display at ROTATION_0 gives
            // previewOrientation 270 and displayOrientation 90; at ROTATION_90 both become 0.
            previewOrientation = (cameraInfo.orientation + degrees) % 360;
            int displayOrientation = (360 - previewOrientation) % 360;
            hardwareCamera.setDisplayOrientation(displayOrientation);
            supportedPreviewSizes = hardwareCamera.getParameters().getSupportedPreviewSizes();
            int one = 1;
            // A display orientation of 90 passes the surface frame as (width, height); otherwise
            // the inner test picks the order, with (height, width) for 0 and 180.
            if ((displayOrientation != 90 ? 1 : 0) == 1) {
                int step = flowIndex + 111;
                flowSeed = step % 128;
                if (step % 2 == 0 ? (displayOrientation == 9939 ? 0 : 1) == 1 : displayOrientation != 270) {
                    previewSize = findBestSize(height, width);
                    int sizeHeight = previewSize.height;
                    int sizeWidth = previewSize.width;
                    int next = flowIndex + 111;
                    flowSeed = next % 128;
                    int nextParity = next % 2;
                } else {
                    previewSize = findBestSize(width, height);
                    int sizeWidth = previewSize.width;
                    int sizeHeight = previewSize.height;
                }
            } else {
                previewSize = findBestSize(width, height);
                int sizeWidth = previewSize.width;
                int sizeHeight = previewSize.height;
            }
            // Logs the surface frame size and then the chosen preview size, each as width followed
            // by height.
            DebugLog.log(decodeString(26, '\0', 132).intern(),
                    new StringBuilder().append(decodeString(7, '\u8aa4', 158).intern()).append(Integer.toString(width))
                    .append(decodeString(9, '\u8dc2', 165).intern()).append(Integer.toString(height)).toString());
            DebugLog.log(decodeString(26, '\0', 174).intern(),
                    new StringBuilder().append(decodeString(7, '\u8aa4', 158).intern()).append(Integer.toString(previewSize.width))
                    .append(decodeString(9, '\u8dc2', 165).intern()).append(Integer.toString(previewSize.height)).toString());
            // Parameters are fetched after setDisplayOrientation; NV21 fixes the layout of the
            // byte arrays onPreviewFrame forwards, and both auto locks are released so exposure
            // and white balance keep adapting.
            Camera.Parameters parameters = hardwareCamera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setAutoExposureLock(false);
            parameters.setAutoWhiteBalanceLock(false);
            hardwareCamera.setParameters(parameters);
            // Display and frame callback are set before startPreview, and autofocus is requested
            // only after it, since the Camera API rejects autoFocus without a running preview.
            hardwareCamera.setPreviewDisplay(surfaceHolder);
            hardwareCamera.setPreviewCallback(this);
            hardwareCamera.startPreview();
            hardwareCamera.autoFocus(this);
            // Height goes before width, matching the rotated preview shown on screen.
            previewView.setAspectRatio(previewSize.height, previewSize.width);
            int previewHeight = previewSize.height;
            int previewWidth = previewSize.width;
            // Three focus modes are tried in order; the first one supported is applied and the
            // parameters sent again, and if none is supported the default focus mode stays.
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains(decodeString(16, '\ufd95', 239).intern())) {
                parameters.setFocusMode(decodeString(16, '\ufd95', 239).intern());
                hardwareCamera.setParameters(parameters);
                return;
            }
            if ((supportedFocusModes.contains(decodeString(4, '\u8a8e', 255).intern()) ? 0 : one) == 0) {
                int next = flowSeed + 3;
                flowIndex = next % 128;
                parameters.setFocusMode(decodeString(4, '\u8a8e', (next % 2 != 0 ? 78 : 27) != 27 ? 31168 : 255).intern());
                hardwareCamera.setParameters(parameters);
                return;
            }
            if ((supportedFocusModes.contains(decodeString(5, '\0', 259).intern()) ? 76 : 82) != 82) {
                parameters.setFocusMode(decodeString(5, '\0', 259).intern());
                hardwareCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Keeps sizes whose height/width ratio is within 0.2 of targetHeight/targetWidth and, among
     * them, picks the width closest to targetWidth; ties go to the later size because the test
     * uses <=. Example: target (1920, 1080) gives ratio 0.5625; 1280x720 (0.5625) and 640x480
     * (0.75) both pass, and 1280x720 wins with width gap 640 against 1280.
     */
    private Camera.Size findBestSize(int targetWidth, int targetHeight) {
        int step = flowSeed + 39;
        flowIndex = step % 128;
        int parity = step % 2;
        Camera.Size best = null;
        double ratio = (double) targetHeight / targetWidth;
        Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator();
        double minDiff = Double.MAX_VALUE;
        while ((iterator.hasNext() ? 0 : 1) == 0) {
            int next = flowIndex + 119;
            flowSeed = next % 128;
            Camera.Size size;
            if ((next % 2 == 0 ? 0 : 1) != 1) {
                size = iterator.next();
                if ((!(Math.abs((double) size.height - size.width - ratio) > 0.2) ? 1 : 0) == 0) {
                    continue;
                }
            } else {
                size = iterator.next();
                if (Math.abs((double) size.height / size.width - ratio) > 0.2) {
                    continue;
                }
            }
            int check = flowSeed + 101;
            flowIndex = check % 128;
            if (check % 2 != 0 ? Math.abs(size.width << targetWidth) <= minDiff : (Math.abs(size.width - targetWidth) <= minDiff ? 0 : 1) != 1) {
                minDiff = Math.abs(size.width - targetWidth);
                best = size;
            }
            int after = flowSeed + 101;
            flowIndex = after % 128;
            int afterParity = after % 2;
        }
        // No size within the aspect ratio tolerance: fall back to the closest width.
        if (best == null) {
            Iterator<Camera.Size> fallback = supportedPreviewSizes.iterator();
            double fallbackDiff = Double.MAX_VALUE;
            while ((fallback.hasNext() ? 0 : 1) != 1) {
                int next = flowSeed + 59;
                flowIndex = next % 128;
                int nextParity = next % 2;
                Camera.Size size = fallback.next();
                if ((Math.abs(size.width - targetHeight) < fallbackDiff ? 65 : 74) != 74) {
                    fallbackDiff = Math.abs(size.width - targetHeight);
                    best = size;
                }
            }
        }
        return best;
    }

    @Override
    public final void onError(int error, Camera camera) {
        int step = flowSeed + 29;
        flowIndex = step % 128;
        int parity = step % 2;
        if ((error == Camera.CAMERA_ERROR_SERVER_DIED ? 1 : 0) == 1) {
            int next = flowSeed + 75;
            flowIndex = next % 128;
            int nextParity = next % 2;
            try {
                isCameraSupported();
                startPreview();
            } catch (Exception e) {
                ErrorLogger.logException(e);
                BaseZoomActivity activity = host;
                e.getMessage();
                activity.onCaptureFinished();
                return;
            }
            int after = flowSeed + 23;
            flowIndex = after % 128;
            int afterParity = after % 2;
            return;
        }
        try {
            throw new RuntimeException(new StringBuilder().append(decodeString(21, '\u837e', 312).intern()).append(error).toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            host.onCaptureFinished();
            return;
        }
    }

    @Override
    public final void onPreviewFrame(byte[] bArr, Camera camera) {
        int step = flowIndex + 7;
        flowSeed = step % 128;
        int parity = step % 2;
        if ((this.camera != null ? 0 : 1) != 1) {
            int next = flowIndex + 15;
            flowSeed = next % 128;
            if (next % 2 == 0) {
                boolean accepting = this.camera.isReadyForFrame();
                int length = ((Object[]) null).length;
                if (!accepting) {
                    return;
                }
            } else if ((this.camera.isReadyForFrame() ? 10 : 99) != 10) {
                return;
            }
            this.camera.submitFrame(bArr, previewSize.width, previewSize.height, previewOrientation, Boolean.FALSE);
        }
    }

    @Override
    protected final void onFaceFound() {
        int step = flowSeed + 101;
        flowIndex = step % 128;
        int parity = step % 2;
    }

    /**
     * Reads the info for camera id 1 and, if that query throws, for id 0 instead. The camera must
     * face front (CameraInfo facing value 1), otherwise a RuntimeException is thrown before any
     * camera is opened.
     */
    private static Camera openCamera(Camera.CameraInfo cameraInfo) {
        int step = flowIndex + 99;
        flowSeed = step % 128;
        int parity = step % 2;
        int cameraId = 0;
        int evenFlag = parity == 0 ? 1 : 0;
        try {
            if (evenFlag != 1) {
                Camera.getCameraInfo(1, cameraInfo);
                cameraId = 1;
            } else {
                Camera.getCameraInfo(1, cameraInfo);
            }
        } catch (RuntimeException e) {
            Camera.getCameraInfo(0, cameraInfo);
        }
        if ((cameraInfo.facing == 1 ? 47 : 96) != 47) {
            throw new RuntimeException(decodeString(33, '\u23cc', 69).intern());
        }
        int after = flowIndex + 45;
        flowSeed = after % 128;
        int afterParity = after % 2;
        return Camera.open(cameraId);
    }

    // Decodes an obfuscated string from the shared character table.
    private static String decodeString(int length, char key, int offset) {
        int step = flowIndex + 123;
        flowSeed = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];
        int next = flowIndex + 107;
        flowSeed = next % 128;
        int nextParity = next % 2;
        int index = 0;
        while ((index < length ? 0 : 1) != 1) {
            int check = flowSeed + 107;
            flowIndex = check % 128;
            if ((check % 2 != 0 ? 0 : 1) != 1) {
                chars[index] = (char) (int) (encodedChars[offset >>> index] + (index + decodeKey) + key);
                index += 51;
                continue;
            }
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }

    @Override
    final void reset() {
        int step = flowIndex + 17;
        flowSeed = step % 128;
        int parity = step % 2;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        int step = flowSeed + 75;
        flowIndex = step % 128;
        int parity = step % 2;
    }

    /**
     * Calls the superclass hashCode directly, skipping any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
