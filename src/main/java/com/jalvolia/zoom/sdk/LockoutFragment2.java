/*
 * Shows a lockout dialog that counts down to the end time in the "lockout_end_time" argument, then
 * switches to a ready state with an enabled enroll button. onReady starts a CountDownTimer that
 * rewrites the secondary text every second, plus a 30-second Handler failsafe that calls run.
 * onPause cancels both the handler callbacks and the timer, while onCancel, onAction and run
 * remove only the pending handler work. Each exit goes through the hosting BaseZoomActivity.
 */
package com.jalvolia.zoom.sdk;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import java.util.Date;

/**
 * Dialog that notifies the user of a lockout.
 * It shows a count down and enables the retry button after the lockout period.
 */
public final class LockoutFragment2 extends ZoomDialogFragment implements Runnable{

    private Long lockoutEndTime;
    private CountDownTimer countDownTimer = null;
    private Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments this call throws, and the dialog gives up at once by making
        // the preview visible again.
        try {
            lockoutEndTime = getArguments().getLong("lockout_end_time");
        } catch (Exception e) {
            stopHandler();
            ((BaseZoomActivity)getActivity()).setPreviewVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopHandler();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onReady() {
        // Failsafe: leave the lockout screen 30 seconds after it is shown.
        handler = new Handler();
        handler.postDelayed(this, 30 * 1000);  // 30 seconds.

        icon.setText(R.string.zoom_sdk_icon_user_alert);
        headerText.setText(R.string.zoom_retry_enroll_header);
        setDialogText(R.string.zoom_locked_try_again_in);
        actionButton.setText(R.string.zoom_locked_button);
        actionButton.setEnabled(false);
        setSecondaryText("");

        // Milliseconds left until the end time: an end time 90,000 ms ahead gives a 90 s countdown
        // ticking every 1000 ms, while an end time already passed skips straight to the ready
        // state.
        long diff = lockoutEndTime - new Date().getTime();
        if (diff > 0) {
            final LockoutFragment2 fragment = this;
            countDownTimer = new CountDownTimer(diff, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 125,500 ms left gives 125 s, so minutes 2 and seconds 5, shown as
                    // 02:05.
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;
                    String formatted = String.format("%02d:%02d", minutes, seconds);
                    fragment.setSecondaryText(formatted);
                }

                @Override
                public void onFinish() {
                    // When the countdown reaches zero, the enroll button becomes usable.
                    fragment.showReadyToEnroll();
                }
            }.start();
        } else {
            showReadyToEnroll();
        }
    }

    private void showReadyToEnroll(){
        icon.setText(R.string.zoom_sdk_icon_check);
        headerText.setText(R.string.zoom_locked_header_ready);
        setSecondaryText("00:00");
        actionButton.setText(R.string.zoom_action_enroll);
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
    }

    // Stop all scheduled callbacks for the lockout timeout runner, and clear the handler to null.
    private synchronized void stopHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onCancel() {
        stopHandler();
        ((BaseZoomActivity)getActivity()).setPreviewVisible(true);
    }

    @Override
    protected void onAction() {
        stopHandler();
        ((BaseZoomActivity)getActivity()).setCameraEnabled(true);
    }

    // Runs 30 seconds after the dialog is shown and leaves the lockout screen.
    @Override
    public void run() {
        stopHandler();
        ((BaseZoomActivity) getActivity()).setPreviewVisible(true);
    }
}
