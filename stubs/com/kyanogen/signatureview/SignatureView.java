// Stand-in (stubs/): small working replacement of the signature pad; draws the touched strokes into the bitmap it hands back.
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stroke = new Path();
    private Bitmap bitmap;
    private Canvas canvas;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black ink, a 6 dp round pen and a white background are fixed here; the library's view
        // takes pen colour, pen size and background from its layout attributes, which this
        // constructor does not read.
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    private void ensureBitmap() {
        int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        if (bitmap != null && bitmap.getWidth() == w && bitmap.getHeight() == h) return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
        if (old != null) canvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ensureBitmap();
    }

    @Override
    protected void onDraw(Canvas c) {
        ensureBitmap();
        c.drawBitmap(bitmap, 0, 0, null);
        c.drawPath(stroke, pen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke.reset();
                stroke.moveTo(x, y);
                stroke.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getHistorySize(); i++) stroke.lineTo(e.getHistoricalX(i), e.getHistoricalY(i));
                stroke.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                stroke.lineTo(x, y);
                ensureBitmap();
                canvas.drawPath(stroke, pen);
                stroke.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void clearCanvas() {
        stroke.reset();
        if (bitmap != null) bitmap.eraseColor(Color.WHITE);
        invalidate();
    }

    /** A copy of what was signed, strokes on white. */
    public Bitmap getSignatureBitmap() {
        ensureBitmap();
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (!stroke.isEmpty()) new Canvas(out).drawPath(stroke, pen);
        return out;
    }
}
