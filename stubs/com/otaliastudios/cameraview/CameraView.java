// Stand-in (stubs/): device stand-in for the camera; a plain view whose capture hands back (on the main looper) a JPEG of a plain bitmap.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    /** Takes a picture when the camera is started. */
    public void capturePicture() {
        if (!started) return;
        // No camera is opened: listeners get a solid gray JPEG at quality 90, sized to the view or
        // 640 by 480 before layout, instead of the library's captured frame.
        int w = getWidth() > 0 ? getWidth() : 640, h = getHeight() > 0 ? getHeight() : 480;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener l : new ArrayList<>(listeners)) l.onPictureTaken(jpeg);
            }
        });
    }
}
