/*
 * Converts YUV_420_888 camera frames to RGBA bytes with RenderScript. The constructor builds an
 * input allocation backed by a Surface (see getInputSurface), a YUV-to-RGB intrinsic that reads
 * from it, and an RGBA output allocation of the same size. When a buffer arrives,
 * onBufferAvailable receives it. If a listener is set, it converts the frame, copies it into a new
 * byte array and passes it on with the preview size. release destroys all the RenderScript
 * objects.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class YuvFrameConverter implements Allocation.OnBufferAvailableListener {
    interface FrameListener {
        void onFrame(final byte[] rgba, final Size size);
    }

    private final Allocation.OnBufferAvailableListener bufferListener = this;
    private final Allocation inputAllocation;
    private final Allocation rgbAllocation;
    private final Size previewSize;
    private final RenderScript rs;

    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private FrameListener listener;

    public YuvFrameConverter(final Activity activity, final Size size) {
        rs = RenderScript.create(activity);
        Type.Builder yuvBuilder = new Type.Builder(rs, Element.YUV(rs));

        yuvBuilder.setX(size.getWidth());
        yuvBuilder.setY(size.getHeight());
        yuvBuilder.setYuvFormat(ImageFormat.YUV_420_888);

        // USAGE_IO_INPUT lets this allocation take frames from its Surface, and USAGE_SCRIPT lets
        // the intrinsic read them.
        inputAllocation = Allocation.createTyped(rs, yuvBuilder.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        inputAllocation.setOnBufferAvailableListener(bufferListener);

        previewSize = size;

        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(rs, Element.createPixel(rs, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
        yuvToRgbScript.setInput(inputAllocation);

        // The output uses 4 bytes per pixel; for example, 640x480 gives 1 228 800 bytes.
        rgbAllocation = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(size.getWidth()).setY(size.getHeight()).create(), Allocation.USAGE_SCRIPT);
    }

    final Surface getInputSurface() {
        return inputAllocation.getSurface();
    }

    /**
     * Stops frame delivery without tearing anything down; incoming buffers are still received.
     */
    final void clearListener() {
        listener = null;
    }

    /**
     * Destroys the allocations, the script and the context; none of the other methods may be used
     * afterwards.
     */
    final void release() {
        inputAllocation.destroy();
        rgbAllocation.destroy();
        yuvToRgbScript.destroy();
        rs.destroy();
    }

    final void setFrameListener(final FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onBufferAvailable(final Allocation a) {
        // ioReceive runs for every buffer, even with no listener, so the Surface's latest frame is
        // taken off its queue each time.
        inputAllocation.ioReceive();

        // The field is copied to a local so that clearListener can't null it between the check and
        // the call.
        final FrameListener listener = this.listener;
        if (listener != null) {
            yuvToRgbScript.forEach(rgbAllocation);

            // A new array is made per frame, so the listener may keep it.
            final byte[] rgba = new byte[rgbAllocation.getBytesSize()];
            rgbAllocation.copyTo(rgba);
            listener.onFrame(rgba, previewSize);
        }
    }
}
