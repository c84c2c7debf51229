/*
 * Builds a camera preview view, choosing the implementation from a capability check and the
 * platform API level, and passes the first face detection from a ProcessingController on to the
 * subclass. createPreview creates the preview, adds its view to the given group and sizes it to
 * fill that group. attachCamera must then be called to register the listener that turns face
 * status updates into one onFaceFound call. Subclasses supply the view and the stop and reset
 * behaviour.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

abstract class CameraPreview implements ZoomEncryptStrings {
    ProcessingController camera;
    protected abstract void onFaceFound();
    public abstract void stop();
    public abstract View getView();
    abstract void reset();
    final void attachCamera(ProcessingController base) {
        this.camera = base;
        this.camera.addListener(this.listener);
    }

    // Notifies the preview once, the first time a face is reported.
    private final ProcessingController.ProcessingListener listener = new AbstractCallbacks() {
        // This field is set once per preview instance, and nothing in this class clears it, so
        // onFaceFound runs at most once per preview.
        private Boolean found = false;
        @Override
        public final void onProgress(ZoomExitReason reason, FaceStatus faceStatus) {
            // Any status other than FACE_NOT_FOUND counts as a face, and the exit reason is
            // ignored.
            if (!found && faceStatus != FaceStatus.FACE_NOT_FOUND) {
                found = true;
                CameraPreview.this.onFaceFound();
            }
        }
    };

    public static CameraPreview createPreview(ViewGroup group, Activity context) throws CameraAccessException {
        CameraPreview base;

        // When the check returns true the placeholder view is used. Otherwise API 23 and above get
        // Camera2Preview, so API 22 gets LegacyCameraPreview.
        if (isCameraSupported()) {
            base = new ZoomPlaceholderView();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                DebugLog.log(decodeString(190,1,"",13).intern(), null);
                base = new Camera2Preview(context);
            } else {
                DebugLog.log(decodeString(191,17,"",19).intern(), null);
                base = new LegacyCameraPreview(context);
            }
        }

        View view = base.getView();
        group.addView(view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The centring rule only takes effect when group is a RelativeLayout, because these are
        // RelativeLayout params.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);

        if (android.os.Build.VERSION.SDK_INT < 24) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return base;
    }

    private static Boolean isCameraSupported() {
        try {
            return ZoomPlaceholderView.isCameraSupported();
        } catch (Throwable e) {
            return false;
        }
    }

    // Shifts each char, rotates the buffer left by the given count, then reverses it.
    private static String decodeString(int shift, int rotations, String string, int length) {
        char[] chars = string.toCharArray();
        char[] output = new char[length];

        for (int n = 0; n < length; n++) {
            // The net change to each char is shift minus 99, so a shift of 190 adds 91.
            output[n] = (char) (chars[n] + shift);
            output[n] -= 99;
        }

        // rotations must not exceed length, or arraycopy throws. For example, "abcd" rotated by 1
        // becomes "bcda", and reversing it then gives "adcb".
        if (rotations > 0) {
            char[] temp = new char[length];
            System.arraycopy(output, 0, temp, 0, length);
            System.arraycopy(temp, 0, output, length-rotations, rotations);
            System.arraycopy(temp, rotations, output, 0, length-rotations);
        }

        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = output[length - i - 1];
        }

        return new String(decoded);
    }
}
