/*
 * Shows a lockout dialog that counts down to a stored end time and then offers a retry. onCreate
 * reads the end time, a session type ordinal and an afterZoom flag from the arguments. onReady
 * picks the icon, header and action label from those values, then starts a one-second countdown
 * that writes mm:ss into the secondary text. When the countdown finishes, the action button
 * appears and a Handler is set to press back 30 seconds later. onPause, onCancel and onAction all
 * clear that pending callback, and the last two pass afterZoom to the hosting BaseZoomActivity.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LockoutFragment extends ZoomDialogFragment {
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis to size the countdown.
     */
    private Long lockoutEndTime;
    private CountDownTimer countDownTimer = null;
    /**
     * Created only in onFinish, so it is non-null only while the delayed auto-back is pending.
     */
    private Handler handler;
    private ZoomSessionType sessionType;
    private boolean afterZoom;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            lockoutEndTime = getArguments().getLong("lockout_end_time");
            // The enum is stored by ordinal, so the int must follow the declaration order of
            // ZoomSessionType.
            sessionType = ZoomSessionType.values()[getArguments().getInt("zoom_session_type")];
            afterZoom = getArguments().getBoolean("after_zoom");
        } catch (Exception e) {
            // On a failed read the host preview is restored using afterZoom as it stands, which is
            // false by default on a fresh fragment.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            ((BaseZoomActivity) getActivity()).setPreviewVisible(afterZoom);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Kept hidden and disabled until the countdown ends, when onFinish fades it in.
        actionButton.setEnabled(false);
        actionButton.setVisibility(View.INVISIBLE);
        background.setAlpha(1f);

        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancelling here stops ticks and keeps onFinish from firing while the dialog is paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected final void onReady() {
        setDialogText(R.string.zoom_locked_try_again_in);

        // If the end time has already passed this is not positive, and CountDownTimer then calls
        // onFinish right away.
        long millisInFuture = lockoutEndTime - System.currentTimeMillis();

        // The icon depends only on afterZoom. Only AUTHENTICATE after zoom uses the auth-failed
        // header.
        switch (sessionType) {
            case VERIFY:
                if (afterZoom) {
                    icon.setText(R.string.zoom_sdk_icon_user_fail_fill);
                    headerText.setText(R.string.zoom_locked_header);
                    actionButton.setText(R.string.zoom_action_verify);
                }
                else {
                    icon.setText(R.string.zoom_sdk_icon_close_circle_fill);
                    headerText.setText(R.string.zoom_locked_header);
                    actionButton.setText(R.string.zoom_action_verify);
                }
                break;
            case ENROLL:
                if (afterZoom) {
                    icon.setText(R.string.zoom_sdk_icon_user_fail_fill);
                    headerText.setText(R.string.zoom_locked_header);
                    actionButton.setText(R.string.zoom_action_enroll);
                }
                else {
                    icon.setText(R.string.zoom_sdk_icon_close_circle_fill);
                    headerText.setText(R.string.zoom_locked_header);
                    actionButton.setText(R.string.zoom_action_enroll);
                }
                break;
            case AUTHENTICATE:
                if (afterZoom) {
                    icon.setText(R.string.zoom_sdk_icon_user_fail_fill);
                    headerText.setText(R.string.zoom_locked_header_auth_failed);
                    actionButton.setText(R.string.zoom_action_authenticate);
                }
                else {
                    icon.setText(R.string.zoom_sdk_icon_close_circle_fill);
                    headerText.setText(R.string.zoom_locked_header);
                    actionButton.setText(R.string.zoom_action_authenticate);
                }
                break;
        }

        // Blank until the first tick fills it in.
        setSecondaryText("");

        // One object serves as both the countdown and the Runnable posted for the auto-exit. It
        // reaches the fragment's private fields through owner.
        class LockoutTimer extends CountDownTimer implements Runnable{
            private LockoutFragment owner;

            LockoutTimer(LockoutFragment owner, long millisInFuture) {
                super(millisInFuture, 1000);
                this.owner = owner;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 125,400 ms gives 125 s, which shows as "02:05".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                final String timerText = String.format("%02d:%02d", minutes, seconds);
                owner.setSecondaryText(timerText);
            }

            @Override
            public void onFinish() {
                // leave the screen automatically 30 seconds after the lockout has ended
                owner.handler = new Handler();
                // Posting this runs run() after 30,000 ms unless the handler's callbacks are
                // removed first.
                owner.handler.postDelayed(this,30*1000);
                owner.icon.setText(R.string.zoom_sdk_icon_check);
                owner.headerText.setText(R.string.zoom_locked_header_ready);
                owner.setSecondaryText("00:00");
                owner.actionButton.setEnabled(true);
                owner.actionButton.setVisibility(View.VISIBLE);
                owner.actionButton.setAlpha(0f);
                owner.actionButton.animate().alpha(1f).setDuration(300);
            }

            @Override
            public void run() {
                Activity activity = owner.getActivity();
                // The fragment may already be detached when the delay fires, and then nothing
                // happens.
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }

        countDownTimer = new LockoutTimer(this, millisInFuture).start();
    }

    @Override
    protected final void onCancel() {
        // Removing the callback keeps a delayed back press from firing after the user has already
        // left.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ((BaseZoomActivity) getActivity()).setPreviewVisible(afterZoom);
    }

    @Override
    protected final void onAction() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (getActivity() != null)
            ((BaseZoomActivity) getActivity()).setCameraEnabled(afterZoom);
    }
}
