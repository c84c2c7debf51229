/*
 * Fades the feedback view in while sliding it from half its container's height above its current
 * position down to that position over 750 ms.
 */
package com.jalvolia.zoom.sdk;

import android.view.View;

final class FeedbackRevealRunnable implements Runnable {
    private FeedbackView feedbackView;
    private int duration;

    FeedbackRevealRunnable(FeedbackView view) {
        this.feedbackView = view;
        this.duration = 750;
    }

    @Override
    public final void run() {
        float targetY = this.feedbackView.getY();
        this.feedbackView.setVisibility(View.VISIBLE);
        this.feedbackView.setAlpha(0.0F);
        // With a 101 px container, integer division gives 50, so the view starts 50 px above its
        // resting y.
        this.feedbackView.setY(targetY - (float) (this.feedbackView.container.getHeight() / 2));
        this.feedbackView.animate().setDuration((long) this.duration).alpha(1.0F).y(targetY).start();
    }
}
