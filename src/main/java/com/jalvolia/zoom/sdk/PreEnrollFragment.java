/*
 * Drives the dialog shown before a face session: it either asks for camera permission or walks the
 * user through instruction screens, then hands control back to the host activity. onCreate decodes
 * the arguments written by newInstance, arms a two-minute timeout that fires run(), and mounts the
 * first content fragment; onReady fills that fragment and fades the content in. Action presses
 * arrive through fadeOutButton, which advances the step counter through the lighting and
 * face-angle screens before deferring to the base class. onAction, onCancel and the timeout end by
 * calling into hostActivity, and resetToPreEnroll re-arms the shared timeout handler.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.jalvolia.zoom.sdk.BaseZoomActivity.CameraPermissionState;

/**
 * The fragment is also its own timeout task: posting this to timeoutHandler makes run() fire if
 * the user does nothing for two minutes.
 */
public final class PreEnrollFragment extends ZoomDialogFragment implements Runnable {
    /**
     * Compared against CameraPermissionState in every branch; resetToPreEnroll forces it to
     * GRANTED, which moves onAction, onCancel and fadeOutButton from the permission path to the
     * instruction path.
     */
    private int permissionState;
    private ZoomSessionType sessionType;

    /**
     * Cast from getActivity() in onCreate; it receives the outcome calls onCaptureCancelled,
     * onPreviewReady and onFrameProcessed.
     */
    BaseZoomActivity hostActivity;

    /**
     * All three screens are built in onCreate, but only this one is added there; fadeOutButton
     * swaps in the other two by replacing the same container.
     */
    private FeedbackCenterContentFragment preEnrollContent;
    private FeedbackCenterContentFragment lightingContent;
    private FeedbackCenterContentFragment faceAngleContent;

    /**
     * Null when no timeout is pending; each cancel path also nulls it, so run() cannot fire after
     * onPause or onCancel until resetToPreEnroll posts a new one.
     */
    private Handler timeoutHandler;
    /**
     * Counts action presses handled while permission is granted: 0 shows the lighting screen next,
     * 1 shows the face-angle screen, and 2 or more defer to the base fadeOutButton.
     */
    private int step = 0;

    static PreEnrollFragment newInstance(final int permissionState, final ZoomSessionType sessionType) {
        final PreEnrollFragment fragment = new PreEnrollFragment();

        final Bundle args = new Bundle();
        // Stored as one less than the value passed in, and onCreate uses the stored value directly
        // as an index into CameraPermissionState.values(); passing 1 stores 0 and selects the
        // first constant.
        args.putInt("PERMISSIONS_STATUS", permissionState - 1);
        // The session type travels as its ordinal and is rebuilt in onCreate, so the order of
        // ZoomSessionType constants must stay stable.
        args.putInt("SESSION_TYPE", sessionType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissionState = BaseZoomActivity.CameraPermissionState.values()[getArguments().getInt("PERMISSIONS_STATUS")];
        sessionType = ZoomSessionType.values()[getArguments().getInt("SESSION_TYPE")];
        hostActivity = (BaseZoomActivity)getActivity();

        // The Handler binds to the calling thread's looper, so run() later executes on that
        // thread, where it can touch the buttons.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(this, 120000); // 2 minute timeout.

        preEnrollContent = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_pre_enroll_header), getResources().getString(R.string.zoom_pre_enroll_message), FeedbackCenterContentFragment.ScreenType.GENERIC);
        lightingContent = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_pre_enroll_header_lighting), getResources().getString(R.string.zoom_pre_enroll_message_lighting), FeedbackCenterContentFragment.ScreenType.LIGHTING);
        faceAngleContent = FeedbackCenterContentFragment.newInstance(getResources().getString(R.string.zoom_pre_enroll_header_face_angle), getResources().getString(R.string.zoom_pre_enroll_message_face_angle), FeedbackCenterContentFragment.ScreenType.FACE_ANGLE);

        // Only the first screen is committed here; its views are filled later in onReady.
        getFragmentManager().beginTransaction().add(R.id.centerContentFrameLayout, preEnrollContent).commit();
    }

    @Override
    final void initViews() {
        super.initViews();

        // Hidden so that fadeInContent can reveal the foreground with an alpha animation from 0 to
        // 1.
        foreground.setVisibility(View.INVISIBLE);
    }

    @Override
    protected final void onReady() {
        centerContentView.setVisibility(View.GONE);

        // A configured branding logo replaces the text icon with an image; otherwise the image is
        // hidden and the icon glyph is chosen below.
        if(ZoomSDK.customization.brandingLogo != 0) {
            preEnrollContent.dialogIcon.setVisibility(View.INVISIBLE);

            final ImageView dialogImage = preEnrollContent.dialogImage;
            final int brandingLogo = ZoomSDK.customization.brandingLogo;
            final Context context = dialogImage.getContext();
            if(brandingLogo == 0)
                dialogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zoom_logo));
            else
                dialogImage.setImageDrawable(ContextCompat.getDrawable(context, brandingLogo));

            preEnrollContent.dialogImage.setVisibility(View.VISIBLE);
        } else {
            preEnrollContent.dialogImage.setVisibility(View.INVISIBLE);

            // The logo glyph and its text size depend on the tracking mode, with one package name
            // getting the 60-size glyph plus an italic subtitle.
            if(!SdkController.isDefaultTrackingMode()) {
                preEnrollContent.dialogIcon.setText(R.string.zoom_sdk_icon_zoom_logo_prod);
                preEnrollContent.dialogIcon.setTextSize(60);
            }
            else {
                final String packageName = getActivity().getPackageName();
                preEnrollContent.dialogIcon.setText(R.string.zoom_sdk_icon_zoom_logo_dev);
                preEnrollContent.dialogIcon.setTextSize(110);

                if(packageName.contains("com.jalvolia.zoomlogin")) {
                    preEnrollContent.dialogIcon.setTextSize(60);
                    preEnrollContent.dialogIcon.setText(R.string.zoom_sdk_icon_zoom_logo_prod);
                    preEnrollContent.dialogIconSubtext.setVisibility(View.VISIBLE);
                    preEnrollContent.dialogIconSubtext.setText("3D Face Login");
                    preEnrollContent.dialogIconSubtext.setTypeface(iconSubtext.getTypeface(), Typeface.ITALIC);
                }
            }

            preEnrollContent.dialogIcon.setVisibility(View.VISIBLE);
        }

        // Without camera permission the dialog explains why it needs the camera. DENIED gets an
        // enable-camera button, any other state a launch-settings button, matching the two
        // branches of fadeOutButton.
        if(this.permissionState != CameraPermissionState.GRANTED) {
            final int headerTextResId = sessionType == ZoomSessionType.VERIFY ? R.string.zoom_pre_enroll_header_verify : R.string.zoom_pre_enroll_header;
            preEnrollContent.headerText.setText(headerTextResId);
            preEnrollContent.setMessageFromResource(R.string.zoom_camera_permission_message_enroll);

            if(this.permissionState == CameraPermissionState.DENIED)
                actionButton.setText(R.string.zoom_camera_permission_enable_camera);
            else
                actionButton.setText(R.string.zoom_camera_permission_launch_settings);
        } else {
            setHeaderState(false);
        }

        // The background is snapped to full scale and opacity, then animated back to its starting
        // scale and alpha. With a 1000 ms delay and a 1500 ms duration, the content fades in about
        // 2500 ms after onReady.
        if (ZoomSDK.customization.showZoomIntro) {
            final float startScaleX = backgroundImage.getScaleX();
            final float startAlpha = backgroundImage.getAlpha();
            backgroundImage.setScaleX(1.0F);
            backgroundImage.setScaleY(1.0F);
            backgroundImage.setAlpha(1.0F);

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backgroundImage, View.SCALE_X, 1.0f, startScaleX);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backgroundImage, View.SCALE_Y, 1.0f, startScaleX);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, 1.0f, startAlpha);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(1500);
            animatorSet.setStartDelay(1000);
            animatorSet.playTogether(scaleX, scaleY, alpha);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fragment may have been removed during the intro animation, so the
                    // fade-in runs only while it is still added.
                    if(isAdded()) {
                        fadeInContent();
                    }
                }
            });
            animatorSet.start();
        } else {
            fadeInContent();
        }
    }

    /**
     * True selects the ready header used after a reset; false picks the verify or default header
     * by session type. Either way the continue button and both back buttons are re-enabled.
     */
    private void setHeaderState(boolean response) {
        if(response)
            preEnrollContent.headerText.setText(R.string.zoom_pre_enroll_header_ready);
        else
        {
            final int headerTextResId = sessionType == ZoomSessionType.VERIFY ? R.string.zoom_pre_enroll_header_verify : R.string.zoom_pre_enroll_header;
            preEnrollContent.headerText.setText(headerTextResId);
        }

        preEnrollContent.setMessageFromResource(R.string.zoom_pre_enroll_message);
        actionButton.setText(R.string.zoom_action_continue);

        actionButton.setEnabled(true);
        backButton.setEnabled(true);
        customBackButton.setEnabled(true);
    }

    /**
     * Called when the session returns to this dialog with permission granted. It re-arms the
     * timeout first, but when the pre-enrollment screen is turned off, the else branch cancels
     * that timeout at once and leaves the session.
     */
    final void resetToPreEnroll() {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(this, 120000); // 2 minute timeout.

        permissionState = CameraPermissionState.GRANTED;

        if(ZoomSDK.customization.showPreEnrollmentScreen) {
            // Restores the normal button look and the optional custom text color, the same styling
            // fadeOutButton reapplies after its 900 ms delay.
            ThemeColorApplier.applyButtonNormal(actionButton);

            if(ZoomSDK.customization.buttonTextNormalColor != 0)
                actionButton.setTextColor(ZoomSDK.customization.buttonTextNormalColor);

            setHeaderState(true);
        } else {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }

            fadeOutAndRun(new Runnable() {
                @Override
                public void run() {
                    hostActivity.onCaptureCancelled();
                }
            });
        }
    }

    /**
     * The foreground fades from fully transparent to opaque over 500 ms.
     */
    final void fadeInContent() {
        foreground.setVisibility(View.VISIBLE);
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(foreground, View.ALPHA, 0.0F, 1.0F);
        AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(fadeAnim);
        as.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancelling on pause keeps the two-minute timeout from firing against a fragment that is
        // no longer in the foreground.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * The timeout is stopped before the activity is notified. Without permission, cancelling falls
     * back to onPreviewReady; with permission, it is treated like the timeout and calls
     * onFrameProcessed.
     */
    @Override
    protected final void onCancel() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        buttonFadeAnimator = null;

        if(this.permissionState != CameraPermissionState.GRANTED)
            hostActivity.onPreviewReady();
        else {
            DebugLog.log("Pre-enroll Cancelled", null);
            hostActivity.onFrameProcessed();
        }
    }

    /**
     * Without permission the button asks for the camera, using request code 0, and flags the
     * request on the activity. With permission it stops the timeout, fades out and reports
     * onCaptureCancelled.
     */
    @Override
    protected final void onAction() {
        if(this.permissionState != CameraPermissionState.GRANTED) {
            final BaseZoomActivity activity = hostActivity;
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 0);
            activity.cameraPermissionRequested = true;
        }
        else {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }

            fadeOutAndRun(new Runnable() {
                @Override
                public void run() {
                    hostActivity.onCaptureCancelled();
                }
            });
        }
    }

    @Override
    protected final void fadeOutButton() {
        // Without permission, DENIED asks for the camera again after stopping the timeout. Any
        // other state opens this app's system settings page and returns to the activity through
        // onPreviewReady.
        if(this.permissionState != CameraPermissionState.GRANTED) {
            if(this.permissionState == CameraPermissionState.DENIED) {
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }

                final BaseZoomActivity activity = hostActivity;
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 0);
                activity.cameraPermissionRequested = true;
            }
            else {
                final Context context = hostActivity;

                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);

                hostActivity.onPreviewReady();
            }
        } else {
            // Each of the first two presses slides the next screen in from the right while the
            // outgoing screen's views fade out over 500 ms; the third press goes to the base class
            // behavior.
            if (step < 2) {
                if (step == 0) {
                    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.zoom_enter_right_slow, R.animator.zoom_exit_left_slow).replace(R.id.centerContentFrameLayout, lightingContent, "centerContentFrameLayout").commit();

                    preEnrollContent.headerText.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    preEnrollContent.dialogIcon.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    preEnrollContent.dialogImage.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    preEnrollContent.dialogText1.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                } else if (step == 1) {
                    actionButton.setText(R.string.zoom_action_im_ready);

                    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.zoom_enter_right_slow, R.animator.zoom_exit_left_slow).replace(R.id.centerContentFrameLayout, faceAngleContent, "centerContentFrameLayout").commit();

                    lightingContent.headerText.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    lightingContent.firstIcon.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    lightingContent.secondIcon.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    lightingContent.thirdIcon.animate().alpha(0).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                }

                // After 900 ms, longer than the 500 ms fades, the buttons are re-enabled and
                // restyled so the next press cannot land mid-transition.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backButton.setEnabled(true);
                        customBackButton.setEnabled(true);
                        actionButton.setEnabled(true);

                        ThemeColorApplier.applyButtonNormal(actionButton);

                        if (ZoomSDK.customization.buttonTextNormalColor != 0)
                            actionButton.setTextColor(ZoomSDK.customization.buttonTextNormalColor);
                    }
                }, 900);

            } else {
                super.fadeOutButton();
            }

            // Incremented after every granted press, so after two presses every later press takes
            // the base fadeOutButton path.
            step += 1;
        }
    }

    @Override
    public final void run() {
        actionButton.setEnabled(false);
        backButton.setEnabled(false);
        customBackButton.setEnabled(false);

        hostActivity.onFrameProcessed();
    }
}
