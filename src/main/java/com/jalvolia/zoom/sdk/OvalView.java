/*
 * Draws the capture screen's face oval and runs its animations. onDraw recomputes the oval from
 * the view's current size on every pass and strokes it in black or white. Once complete is set, it
 * also fills a translucent wedge whose sweep shrinks as countdown runs from 0 to 1. Every
 * animation goes through play, which first cancels whatever the single animator field holds, so at
 * most one of these animations runs at a time. startCountdown, stopCountdown, clearOval and reset
 * set the fields onDraw reads and call invalidate so the change is drawn.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The face frame of the capture screen: an oval outline that fills in (complete) when the face is
 * close enough, pulses while the user holds steady, and sweeps a countdown arc when asked.
 */
final class OvalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean dark, complete;
    private float countdown;
    private Animator animator;

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Six density-independent pixels turned into real pixels; at density 2 the stroke is 12 px
        // wide.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval spans 15% to 85% of the width and 20% to 70% of the height; a 1000x2000 view
        // gives left 150, top 400, right 850, bottom 1400.
        oval.set(getWidth() * 0.15f, getHeight() * 0.2f, getWidth() * 0.85f, getHeight() * 0.7f);
        paint.setColor(dark ? Color.BLACK : Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(oval, paint);
        if (complete) {
            paint.setStyle(Paint.Style.FILL);
            // Alpha 60 of 255 makes the fill translucent; the setColor at the top of the next draw
            // restores full opacity for the outline.
            paint.setAlpha(60);
            // The wedge starts at the top (-90 degrees) and useCenter true makes it a pie slice;
            // countdown 0.25 sweeps 270 degrees, and countdown 1 sweeps nothing.
            canvas.drawArc(oval, -90, 360 * (1 - countdown), true, paint);
        }
    }

    /** Bottom edge of the oval in the parent's coordinates. */
    final int getOvalBottom() {
        // Must use the same 0.7 height fraction as onDraw, or the reported bottom drifts from the
        // drawn oval; getTop puts it in the parent's coordinates.
        return getTop() + (int) (getHeight() * 0.7f);
    }

    final void setIsDark(boolean dark) {
        this.dark = dark;
        invalidate();
    }

    final boolean isComplete() {
        return complete;
    }

    final boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    final void startHold() {
        // Squeezes the width from 1 to 0.96 and back over 600 ms, with no completion callback.
        play(ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 0.96f, 1f).setDuration(600), null);
    }

    /** Fills the oval and sweeps the fill away as a countdown. */
    final void startCountdown() {
        // complete is set before the sweep starts, so frames drawn before the first update already
        // show the full wedge at countdown 0.
        complete = true;
        ValueAnimator sweep = ValueAnimator.ofFloat(0f, 1f).setDuration(3000);
        sweep.addUpdateListener(a -> {
            // The value climbs from 0 to 1 over 3000 ms; each frame stores it and redraws, so the
            // wedge loses 360 degrees across the three seconds.
            countdown = (float) a.getAnimatedValue();
            invalidate();
        });
        play(sweep, null);
    }

    /** Fills the oval without a countdown. */
    final void stopCountdown() {
        // Cancelling first stops a running sweep, so no later frame overwrites the countdown of 0
        // set below.
        cancel();
        complete = true;
        countdown = 0f;
        invalidate();
    }

    final void clearOval() {
        cancel();
        complete = false;
        invalidate();
    }

    final void reset() {
        clearOval();
        setScaleX(1f);
        setAlpha(1f);
        dark = false;
    }

    final void hide(Runnable done) {
        // Fades alpha from its current value to 0 over 300 ms; done runs from onAnimationEnd.
        play(ObjectAnimator.ofFloat(this, View.ALPHA, 0f).setDuration(300), done);
    }

    private void play(Animator next, final Runnable done) {
        cancel();
        animator = next;
        // Android calls onAnimationEnd after a cancel as well, so done also runs when a later play
        // or cancel cuts this animation short.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (done != null) {
                    done.run();
                }
            }
        });
        animator.start();
    }

    /**
     * animator stays null until the first play, hence the check.
     */
    private void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
