/*
 * Shows the result screen at the end of a session. newInstance packs the access outcome, the
 * session type and a screen flag into arguments, and onCreate reads them back. onCreateView then
 * fills the inherited icon and text views, or hides them when the screen is disabled. When the top
 * text animation ends, the fragment waits animationDelay before calling the host activity's
 * delayed action. The host must be a BaseZoomActivity, because onAttach casts it to take that
 * action.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public final class AccessResultFragment extends StatusFragment implements Animation.AnimationListener {
    public interface DelayedAction {
        void onDelayElapsed();
    }

    DelayedAction callback;
    /**
     * Milliseconds to wait after the top text animation ends before the callback fires: 800 by
     * default, set to 400 when the result screen is disabled.
     */
    private int animationDelay = 800;

    private boolean accessGranted;
    private boolean screenEnabled;
    private ZoomSessionType sessionType;

    static AccessResultFragment newInstance(boolean accessStatus, ZoomSessionType sessionType, boolean screenEnabled) {
        AccessResultFragment resultsFragment = new AccessResultFragment();
        Bundle args = new Bundle();
        args.putBoolean("ACCESS", accessStatus);
        // The session type is stored by ordinal, so reordering the ZoomSessionType constants
        // changes which type onCreate restores from saved arguments.
        args.putInt("SESSION_TYPE", sessionType.ordinal());
        args.putBoolean("ENABLE_SCREEN", screenEnabled);
        resultsFragment.setArguments(args);
        return resultsFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, screenEnabled stays false, so onCreateView takes the hiding branch
        // and never switches on the unset sessionType.
        if (getArguments() != null) {
            accessGranted = getArguments().getBoolean("ACCESS");
            int intValue = getArguments().getInt("SESSION_TYPE");
            screenEnabled = getArguments().getBoolean("ENABLE_SCREEN");
            sessionType = ZoomSessionType.values()[intValue];
        }
    }

    @Override
    public final void onAttach(Activity context) {
        super.onAttach(context);
        // The callback captured here is the one onAnimationEnd invokes later; a host that is not a
        // BaseZoomActivity fails this cast with ClassCastException.
        callback = ((BaseZoomActivity) getActivity()).delayedAction;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The icon, text and animation fields used below are read only after the parent has built
        // the view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (screenEnabled) {
            if (accessGranted) {
                showIcon(R.drawable.zoom_access_granted, R.drawable.zoom_access_granted_av);
            } else {
                setIconText(R.string.zoom_sdk_icon_user_retry);
                // The failure UI on resultsFragment is shown only when that fragment exists;
                // otherwise only the retry icon text is set.
                if (resultsFragment != null) {
                    resultsFragment.showFailureUi();
                }
            }

            // For example, a failed VERIFY hides the top line and shows only the unsuccessful
            // text, while a failed AUTHENTICATE keeps both lines to split its message.
            switch (sessionType) {
                case ENROLL:
                    if (accessGranted) {
                        topText.setText(getResources().getString(R.string.zoom_access_enrollment));
                        bottomText.setText(getResources().getString(R.string.zoom_access_completed));
                    } else {

                        topText.setText(getResources().getString(R.string.zoom_access_enrollment));
                        bottomText.setText(getResources().getString(R.string.zoom_access_unsuccessful));
                    }
                    break;
                case VERIFY:
                    topText.setVisibility(View.GONE);
                    if (accessGranted) {

                        bottomText.setText(getResources().getString(R.string.zoom_access_successful));
                    } else {

                        bottomText.setText(getResources().getString(R.string.zoom_access_unsuccessful));
                    }
                    break;
                case AUTHENTICATE:
                    if (accessGranted) {
                        topText.setVisibility(View.GONE);
                        bottomText.setText(getResources().getString(R.string.zoom_access_authenticated));
                    } else {
                        topText.setText(getResources().getString(R.string.zoom_access_unable_to));
                        bottomText.setText(getResources().getString(R.string.zoom_access_authenticate));
                    }
                    break;
            }

        } else {
            hideViews();

            animationDelay = 400;
        }
        // The listener is registered in both branches, so the delayed callback is scheduled even
        // when the views are hidden.
        topTextAnimation.setAnimationListener(this);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Any earlier-stage fragments tagged PreEnroll or RetryZoom that are still present are
        // removed once this screen starts.
        if (getFragmentManager().findFragmentByTag("PreEnroll") != null) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("PreEnroll")).commit();
        }
        if (getFragmentManager().findFragmentByTag("RetryZoom") != null) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("RetryZoom")).commit();
        }
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The Handler binds to the looper of the thread running this animation callback and posts
        // the action after animationDelay milliseconds.
        new Handler().postDelayed(() -> callback.onDelayElapsed(), animationDelay);
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }
}
