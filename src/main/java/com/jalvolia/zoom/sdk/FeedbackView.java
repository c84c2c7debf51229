/*
 * Shows face-positioning hints during capture: each FaceStatus maps to a string resource, and the
 * text is swapped with a fade-out, a text change while invisible, and a fade-in. setupViews must
 * run after the child views exist and before any feedback is set, because it finds the text and
 * container views and builds the animators that showFeedbackText starts. Each accepted change
 * begins an 800 ms lockout: isShowing blocks further changes until run(), posted to this view,
 * clears it. startPulse adds a repeating scale pulse, but only while the move-closer hint is the
 * current text.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

final class FeedbackView extends LinearLayout implements Runnable {
    /**
     * Last status accepted by setFeedback; it starts as FACE_NOT_FOUND, so a first FACE_NOT_FOUND
     * status is ignored and the text stays as laid out.
     */
    private FaceStatus currentFeedback;
    /**
     * String resource currently shown; 0 until the first change, and compared in showFeedbackText
     * so that statuses sharing one string do not restart the animation.
     */
    @StringRes
    private int feedbackTextRes;
    // Set while a text change is in progress; cleared by run() after a delay.
    private boolean isShowing;
    /**
     * Runs when the fade-out ends: it sets the new text while the view is transparent and then
     * starts the fade-in, so the text never changes while visible.
     */
    private final AnimatorListenerAdapter hideListener;
    /**
     * Holds the rounded background; its height also sets the reveal distance used by
     * FeedbackRevealRunnable.
     */
    View container;
    private IconTextView feedbackText;
    private Animator fadeOutAnimator;
    private Animator fadeInAnimator;
    private Animation pulseAnimation;

    /**
     * Each constructor sets the same starting state and hide listener; the views and animators
     * come later from setupViews.
     */
    public FeedbackView(Context context) {
        super(context);
        FeedbackView feedbackView = this;
        this.currentFeedback = FaceStatus.FACE_NOT_FOUND;
        this.feedbackTextRes = 0;
        this.isShowing = false;
        this.hideListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                feedbackView.feedbackText.setText(feedbackView.getResources().getString(feedbackView.feedbackTextRes));
                feedbackView.fadeInAnimator.start();
            }
        };
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FeedbackView feedbackView = this;
        this.currentFeedback = FaceStatus.FACE_NOT_FOUND;
        this.feedbackTextRes = 0;
        this.isShowing = false;
        this.hideListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                feedbackView.feedbackText.setText(feedbackView.getResources().getString(feedbackView.feedbackTextRes));
                feedbackView.fadeInAnimator.start();
            }
        };
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FeedbackView feedbackView = this;
        this.currentFeedback = FaceStatus.FACE_NOT_FOUND;
        this.feedbackTextRes = 0;
        this.isShowing = false;
        this.hideListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                feedbackView.feedbackText.setText(feedbackView.getResources().getString(feedbackView.feedbackTextRes));
                feedbackView.fadeInAnimator.start();
            }
        };
    }

    final void setupViews() {
        // FeedbackRevealRunnable later reveals the view.
        this.setVisibility(View.INVISIBLE);
        this.feedbackText = (IconTextView) this.findViewById(R.id.zoomFeedbackText);
        ThemeColorApplier.applyProgressTextColor(this.feedbackText);
        // Letter spacing is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.feedbackText.setLetterSpacing(0.05F);
        }

        GradientDrawable background = new GradientDrawable();
        // A zero color in the customization is treated as unset, so a fixed default with alpha 204
        // of 255 (about 80% opaque) is used.
        if (ZoomSDK.currentCustomization.progressBackgroundColor == 0) {
            background.setColor(Color.argb(204, 10, 181, 163));
        } else {
            background.setColor(ZoomSDK.currentCustomization.progressBackgroundColor);
        }

        // Converts 3 dp to pixels with the system density, e.g. 9 px at density 3.0.
        background.setCornerRadius(3.0F * Resources.getSystem().getDisplayMetrics().density);
        this.container = this.findViewById(R.id.zoomFeedbackContainer);
        this.container.setBackground(background);
        // Fades from the current alpha to 0 over 400 ms; the hide listener then swaps text and
        // fades in for another 400 ms, which matches the 800 ms lockout posted in
        // showFeedbackText.
        this.fadeOutAnimator = ObjectAnimator.ofFloat(this.feedbackText, View.ALPHA, new float[]{0.0F});
        this.fadeOutAnimator.setDuration(400L);
        this.fadeOutAnimator.addListener(this.hideListener);
        this.fadeInAnimator = ObjectAnimator.ofFloat(this.feedbackText, View.ALPHA, new float[]{1.0F});
        this.fadeInAnimator.setDuration(400L);
    }

    public final void startPulse() {
        // The scale runs from 1.0 to 1.15 about the view's centre (relative-to-self pivots of
        // 0.5), reversing every 800 ms and repeating without end until showFeedbackText cancels
        // it.
        if (this.feedbackTextRes == R.string.zoom_feedback_move_phone_closer) {
            this.pulseAnimation = new ScaleAnimation(1.0F, 1.15F, 1.0F, 1.15F, 1, 0.5F, 1, 0.5F);
            this.pulseAnimation.setDuration(800L);
            this.pulseAnimation.setRepeatMode(2);
            this.pulseAnimation.setRepeatCount(-1);
            this.feedbackText.startAnimation(this.pulseAnimation);
        }

    }

    public final void setFeedback(FaceStatus status) {
        // Statuses arriving during the lockout are dropped, not queued, so the caller must keep
        // reporting a status for it to appear later; a status not matched below still becomes
        // currentFeedback but changes no text.
        if (status != this.currentFeedback && !this.isShowing) {
            this.currentFeedback = status;
            if (status == FaceStatus.HOLD_STEADY) {
                this.showFeedbackText(R.string.zoom_feedback_hold_steady);
            } else if (status == FaceStatus.MOVE_FACE_CLOSER) {
                this.showFeedbackText(R.string.zoom_feedback_move_phone_closer);
            } else if (status == FaceStatus.MOVE_FACE_EVEN_CLOSER) {
                this.showFeedbackText(R.string.zoom_feedback_move_phone_even_closer);
            } else if (status == FaceStatus.MOVE_FACE_FURTHER_AWAY) {
                this.showFeedbackText(R.string.zoom_feedback_move_phone_away);
            } else if (status == FaceStatus.FACE_CENTERED_TOO_FAR_TOP) {
                this.showFeedbackText(R.string.zoom_feedback_center_face);
            } else if (status == FaceStatus.FACE_CENTERED_TOO_FAR_BOTTOM) {
                this.showFeedbackText(R.string.zoom_feedback_center_face);
            } else if (status == FaceStatus.FACE_CENTERED_TOO_FAR_LEFT) {
                this.showFeedbackText(R.string.zoom_feedback_center_face);
            } else if (status == FaceStatus.FACE_CENTERED_TOO_FAR_RIGHT) {
                this.showFeedbackText(R.string.zoom_feedback_center_face);
            } else if (status == FaceStatus.MOVE_FACE_AWAY_A_LITTLE) {
                this.showFeedbackText(R.string.zoom_feedback_a_little_too_close);
            } else if (status == FaceStatus.FACE_ROTATED_TOO_FAR_LEFT) {
                this.showFeedbackText(R.string.zoom_feedback_face_not_upright);
            } else if (status == FaceStatus.FACE_ROTATED_TOO_FAR_RIGHT) {
                this.showFeedbackText(R.string.zoom_feedback_face_not_upright);
            } else if (status == FaceStatus.FACE_NOT_FOUND) {
                this.showFeedbackText(R.string.zoom_feedback_face_not_found);
            } else if (status == FaceStatus.MOVE_PHONE_TO_EYE_LEVEL) {
                this.showFeedbackText(R.string.zoom_feedback_move_phone_to_eye_level);
            } else if (status == FaceStatus.FACE_NOT_LOOKING_STRAIGHT_AHEAD) {
                this.showFeedbackText(R.string.zoom_feedback_face_not_looking_straight_ahead);
            } else if (status == FaceStatus.USE_EVEN_LIGHTING) {
                this.showFeedbackText(R.string.zoom_feedback_use_even_lighting);
            }
        }
    }

    private void showFeedbackText(@StringRes int textRes) {
        // Skips when the resource is unchanged, so moving between the four centering statuses,
        // which share one string, starts no animation.
        if (!this.isShowing && textRes != this.feedbackTextRes) {
            this.feedbackTextRes = textRes;
            this.isShowing = true;
            this.fadeOutAnimator.start();
            // A running pulse belongs to the previous text, so it is cancelled and the scale reset
            // to 1.0 before the new text fades in.
            if (this.pulseAnimation != null) {
                this.pulseAnimation.cancel();
                this.pulseAnimation = null;
                this.feedbackText.setScaleX(1.0F);
                this.feedbackText.setScaleY(1.0F);
            }

            // Schedules run() to end the lockout after 800 ms, the 400 ms fade-out plus the 400 ms
            // fade-in.
            this.postDelayed(this, 800L);
        }
    }

    /**
     * Clearing the flag lets the next setFeedback call with a different status change the text.
     */
    @Override
    public final void run() {
        this.isShowing = false;
    }
}
