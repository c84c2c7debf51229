/*
 * Shows a retry screen after a failed capture and sends the user back to capture when they tap the
 * action button. onCreate picks a header, a message and a screen type from the native result code,
 * adds a FeedbackCenterContentFragment into the center frame, and schedules this fragment's run()
 * for 30 seconds later. onReady may bounce a warning banner, starts one of three entry animations
 * on the content fragment and hides the action button. When that animation ends,
 * onAnimationFinished fades the button in and pulses icons. onPause, onCancel and onAction all go
 * through cancelTimeout, which drops the pending run() before anything else happens.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

public final class RetryScreenFragment extends ZoomDialogFragment implements FeedbackCenterContentFragment.AnimationListener, Runnable {
    private boolean stopped = false;
    /**
     * Read from the RetryWarningFlag argument; when true, onReady slides the warning banner in and
     * back out.
     */
    private boolean showRetryWarning;
    /**
     * Chosen in onCreate alongside contentFragment; once the button has faded in, it decides which
     * icons pulse.
     */
    FeedbackCenterContentFragment.ScreenType screenType;
    FeedbackCenterContentFragment contentFragment;
    /**
     * Taken from the zoomTimeout argument and passed to setFlashEnabled both when the timer fires
     * and on cancel.
     */
    private boolean timedOut;
    /**
     * Holds the pending 30-second run(); cancelTimeout nulls it, so a second cancel skips the
     * removal step.
     */
    private Handler timeoutHandler;
    private ZoomSessionType sessionType;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Alpha animator from 0 to 1 over 700 ms, built without a target object.
        enterAnimator = ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f).setDuration(700);
        timeoutHandler = new Handler();
        // run() fires 30 000 ms from now unless cancelTimeout removes it first.
        timeoutHandler.postDelayed(this, 30000);
        showRetryWarning = getArguments().getBoolean("RetryWarningFlag");
        // The argument is an enum ordinal, so it must index into ZoomSessionType.values(); for
        // example 1 selects the second constant and an out-of-range value throws.
        int idx = getArguments().getInt("SESSION_TYPE");
        sessionType = ZoomSessionType.values()[idx];
        timedOut = getArguments().getBoolean("zoomTimeout");
        // Each handled result code sets contentFragment and screenType together so the later icon
        // pulse matches the strings shown.
        switch (ZoomNativeBridge.getResultCode()) {
            case GENERIC:
                contentFragment = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_retry_generic_header), getResources().getString(R.string.zoom_retry_generic_message), FeedbackCenterContentFragment.ScreenType.RETRY);
                screenType = FeedbackCenterContentFragment.ScreenType.RETRY;
                break;
            case BAD_LIGHTING:
                contentFragment = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_retry_bad_lighting_header), getResources().getString(R.string.zoom_retry_bad_lighting_message), FeedbackCenterContentFragment.ScreenType.LIGHTING);
                screenType = FeedbackCenterContentFragment.ScreenType.LIGHTING;
                break;
            case FACE_ANGLE:
                contentFragment = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_retry_face_angle_header), getResources().getString(R.string.zoom_retry_face_angle_header), FeedbackCenterContentFragment.ScreenType.FACE_ANGLE);
                screenType = FeedbackCenterContentFragment.ScreenType.FACE_ANGLE;
                break;
        }
        // Adding the content fragment here means it exists by the time onReady drives its
        // animation.
        getFragmentManager().beginTransaction()
                .add(R.id.centerContentFrameLayout, contentFragment)
                .commit();
    }

    @Override
    public final void onPause() {
        super.onPause();
        cancelTimeout();
    }

    @Override
    protected final void onReady() {
        if (showRetryWarning) {
            final RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) warningBanner.getLayoutParams();
            // Starting the banner one full height above its origin keeps it out of view until the
            // slide begins.
            warningBanner.setY(-warningBanner.getHeight());
            warningBanner.setVisibility(View.VISIBLE);
            final RetryScreenFragment fragment = this;
            //Animation to bounce warning banner
            warningBanner.animate()
                    .translationYBy(warningBanner.getHeight() + marginLayoutParams.topMargin)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(Animator animation) {
                            // After a 3-second hold, the same distance is reversed over one
                            // second, returning the banner above the view.
                            fragment.warningBanner.animate()
                                    .translationYBy(-(fragment.warningBanner.getHeight() + marginLayoutParams.topMargin))
                                    .setDuration(1000)
                                    .setStartDelay(3000)
                                    .start();
                        }
                    })
                    .start();
        }
        centerContentView.setVisibility(View.GONE);
        // The state is reset and this fragment registered before the animation starts, so the
        // finish callback reaches onAnimationFinished.
        contentFragment.resetAnimationState();
        contentFragment.setAnimationListener(this);
        // Uses the same result code as onCreate: a reveal for generic, a slide for lighting, a
        // fade for face angle.
        switch (ZoomNativeBridge.getResultCode()) {
            case GENERIC:
                contentFragment.startRevealAnimation();
                break;
            case BAD_LIGHTING:
                contentFragment.startSlideInAnimation();
                break;
            case FACE_ANGLE:
                contentFragment.startFadeInAnimation();
                break;
        }
        // The button stays invisible and disabled until onAnimationFinished, so a tap can't
        // restart capture mid-animation.
        actionButton.setText(R.string.zoom_action_try_again);
        actionButton.setAlpha(0.0f);
        actionButton.setEnabled(false);
    }

    @Override
    protected final void onCancel() {
        final BaseZoomActivity zoomActivity = (BaseZoomActivity) getActivity();
        // Applies the timeout flag to the activity's flash, as run() does when the timer fires.
        zoomActivity.setFlashEnabled(timedOut);
        cancelTimeout();
    }

    @Override
    protected final void onAction() {
        // The timer is stopped first so run() can't fire during the fade-out.
        cancelTimeout();
        final RetryScreenFragment fragment = this;
        fadeOutAndRun(new Runnable() {
            @Override
            public final void run() {
                final BaseZoomActivity zoomActivity = (BaseZoomActivity) fragment.getActivity();
                // The fragment may be detached by the time the fade ends, in which case
                // getActivity() returns null.
                if (zoomActivity != null) {
                    zoomActivity.onCaptureStarted();
                }
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        // Marks this fragment stopped and flags the content fragment as animating.
        stopped = true;
        contentFragment.animating = true;
    }

    @Override
    public final void onAnimationFinished() {

        // The listener can fire before the views are bound or after the fragment is detached; both
        // cases return without touching the button.
        if (actionButton == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        actionButton.setEnabled(true);
        final RetryScreenFragment fragment = this;
        actionButton.animate()
                .alpha(1.0f)
                .setDuration(800)
                .setStartDelay(0)
                .withEndAction(new Runnable() {
                    @Override
                    public final void run() {

                        // Generic retry pulses every icon; lighting and face angle pulse only the
                        // second icon.
                        if (fragment.screenType == FeedbackCenterContentFragment.ScreenType.RETRY) {
                            fragment.contentFragment.pulseIcons();
                        } else if (fragment.screenType == FeedbackCenterContentFragment.ScreenType.LIGHTING) {
                            fragment.contentFragment.pulseSecondIcon();
                        } else if (fragment.screenType == FeedbackCenterContentFragment.ScreenType.FACE_ANGLE) {
                            fragment.contentFragment.pulseSecondIcon();
                        }
                    }
                });
    }

    @Override
    public final void run() {
        // Timer callback. Once the fragment is detached getActivity() is null, and the flash call
        // is skipped.
        final BaseZoomActivity zoomActivity = (BaseZoomActivity) getActivity();
        if (zoomActivity != null) {
            zoomActivity.setFlashEnabled(timedOut);
        }
    }
}
