/*
 * A SurfaceView whose measured height follows a width:height ratio set by the caller, so its
 * content keeps its proportions at whatever width the parent offers. setAspectRatio stores the
 * ratio and asks for a new layout, and onMeasure applies it, taking both sizes straight from the
 * measure specs while either part is zero.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

final class AspectRatioSurfaceView extends SurfaceView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AspectRatioSurfaceView(Context context) {
        this(context, null);
    }
    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    @SuppressWarnings("WeakerAccess")
    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Zero in either part turns the ratio off; only negative values are rejected.
     */
    public final void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.ratioWidth = width;
        this.ratioHeight = height;
        this.requestLayout();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == this.ratioWidth || 0 == this.ratioHeight) {
            this.setMeasuredDimension(width, height);
        } else {
            // Height comes from the width, e.g. width 1080 with ratio 3:4 gives 1080 * 4 / 3 =
            // 1440; multiplying first means integer division truncates only once.
            this.setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
        }
    }
}
