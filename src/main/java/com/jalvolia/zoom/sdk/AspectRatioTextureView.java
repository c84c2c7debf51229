/*
 * A TextureView that, once given a width:height ratio, keeps the width its parent offers and
 * derives its height from that ratio. If either part of the ratio is zero, it takes the parent's
 * sizes unchanged.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

final class AspectRatioTextureView extends TextureView {
    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public AspectRatioTextureView(Context context) {
        this(context, null);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zero is accepted and turns the ratio off; requestLayout makes onMeasure run again with the
     * new values.
     */
    public final void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(requestedWidth, requestedHeight);
        } else {
            int w = requestedWidth;
            // Multiplying before dividing keeps precision: a 3:4 ratio at width 1080 gives
            // 4*1080/3 = 1440, and integer division truncates any remainder. The height spec is
            // not used here.
            int h = aspectHeight * w / aspectWidth;
            setMeasuredDimension(w, h);
        }
    }
}
