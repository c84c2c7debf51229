/*
 * Sets up the base screen for a camera capture flow. Subclasses fill in the capture, preview,
 * camera and result hooks. This class prepares a full-screen portrait window, shared typefaces,
 * theme colours and the intro logo, and calls onTimeout when focus is lost mid-flow. setupWindow
 * must run before onResume or showLogo, because it creates the handler they post to. Screen
 * brightness is driven by a ValueAnimator that writes window attributes. Once restoreBrightness
 * starts it, each finished run schedules the reverse run until cancelBrightnessAnimation or
 * onDestroy clears brightnessActive.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

abstract class BaseZoomActivity extends Activity {
    /**
     * While true, each finished brightness run starts the reverse run. Clearing it ends the pulse.
     */
    boolean brightnessActive;
    private ValueAnimator brightnessAnimator;
    /**
     * Start delay for the run that leaves full brightness. Runs from any other level wait 750 ms
     * instead.
     */
    private int animationDelay;
    /**
     * Level the next run starts from. It is set to the run's target whenever a run ends.
     */
    private float currentBrightness;
    Handler handler;
    AccessResultFragment.DelayedAction delayedAction;
    /**
     * Set while moving between screens, so the focus, pause and delayed checks don't call
     * onTimeout.
     */
    boolean isTransitioning;
    boolean ready;
    ProcessingController session;
    View backgroundView;
    ImageView logoView;
    boolean retrieveBiometric;
    boolean cameraPermissionRequested;

    abstract void onCaptureStarted();

    abstract void onCaptureCancelled();

    abstract void onPreviewStopped();

    abstract void onFrameProcessed();

    abstract void onFaceDetected();

    abstract void setPreviewVisible(boolean visible);

    abstract void onPreviewReady();

    abstract void onCameraStarted();

    abstract void setCameraEnabled(boolean enabled);

    abstract void setFlashEnabled(boolean enabled);

    abstract void onMetricsReady(ZoomFaceBiometricMetrics zoomFaceBiometricMetrics);

    abstract void onCaptureFinished();

    abstract void onSessionEnd();

    abstract void onResultReady(boolean z, ZoomFaceBiometricMetrics zoomFaceBiometricMetrics);

    abstract void onTimeout();

    protected BaseZoomActivity() {
        this.ready = false;
        this.brightnessActive = false;
        // Starts at 0.6, the same level setupWindow caps a brighter screen to.
        this.currentBrightness = 0.6f;
        this.animationDelay = 10;
    }

    protected final void setupWindow() {
        // The handler is created here and not in the constructor, so onResume and showLogo need
        // setupWindow to have run first.
        this.handler = new Handler();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Typefaces live in static fields and are built once per process. lightTypeface is
        // assigned last, so this block is skipped only after all four are set.
        if (ZoomTypefaces.lightTypeface == null) {
            ZoomTypefaces.boldTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            ZoomTypefaces.regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            // sans-serif-medium is used only from API 21. Older devices reuse the regular face.
            if (Build.VERSION.SDK_INT >= 21) {
                ZoomTypefaces.mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            } else {
                ZoomTypefaces.mediumTypeface = ZoomTypefaces.regularTypeface;
            }
            ZoomTypefaces.lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/zoom-sdk-icon.ttf");
        }
        SdkCore.fetchConfig(this);
        this.backgroundView = findViewById(R.id.backgroundColor);
        ThemeColorApplier.applyBackground(findViewById(R.id.backgroundColor));
        this.logoView = (ImageView) findViewById(R.id.zoomIntroLogo);
        ThemeColorApplier.applyForegroundTint(this, this.logoView.getDrawable());
        // Defaults to false when the intent has no such extra.
        this.retrieveBiometric = getIntent().getBooleanExtra("retrieveZoomBiometric", false);
        // currentBrightness is already 0.6, so this is a zero-length run that sets the window to
        // 0.6 at once. brightnessActive is still false, so no reverse run follows.
        if (readScreenBrightness() > 0.6f) {
            animateBrightness(0.6f, 0);
        }
        ProcessingController.generateRequestId();
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        final BaseZoomActivity activity = this;

        // Checks one second after each resume, so a window that never regained focus still ends
        // the flow.
        Runnable timeoutHandler = new Runnable() {
            @Override
            public final void run() {
                if (!activity.hasWindowFocus() && !activity.isTransitioning && !activity.isFinishing()) {
                    activity.onTimeout();
                }
            }
        };

        this.handler.postDelayed(timeoutHandler, 1000);
    }

    /**
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-flow ends it, unless a screen change is in progress or the
        // activity is already finishing.
        if (!this.isTransitioning && !isFinishing()) {
            onTimeout();
        }
    }

    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared before cancelling, because ValueAnimator.cancel also fires
        // onAnimationEnd, which would otherwise start a reverse run. Removing callbacks drops the
        // pending focus check and any showLogo callback.
        this.brightnessActive = false;
        if (this.brightnessAnimator != null) {
            this.brightnessAnimator.cancel();
            this.brightnessAnimator.removeAllUpdateListeners();
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    protected final int getCameraPermissionState() {
        // Runtime permissions exist only from API 23, so older versions count as granted.
        if (Build.VERSION.SDK_INT < 23) {
            return CameraPermissionState.GRANTED;
        }
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
            return CameraPermissionState.GRANTED;
        }
        // shouldShowRequestPermissionRationale is false both before the first prompt and after a
        // refusal with don't-ask-again. The stored cameraPermissionsShown flag tells these two
        // cases apart.
        if (getSharedPreferences("zoom.sdk.settings", Context.MODE_PRIVATE).getBoolean("cameraPermissionsShown", false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            return CameraPermissionState.PERMANENTLY_DENIED;
        }
        return CameraPermissionState.DENIED;
    }

    final void restoreBrightness() {
        // Ignored while a pulse is already running, so repeated calls don't restart it.
        if (this.brightnessActive) {
            return;
        }
        this.animationDelay = 10;
        this.brightnessActive = true;
        // Starting from 1.0 would give a zero-length run. Resetting to 0.6 makes the first run
        // climb from 0.6 to 1.0 over 1200 ms.
        if (this.currentBrightness == 1.0f) {
            this.currentBrightness = 0.6f;
        }
        animateBrightness(1.0f, 10);
    }

    private void animateBrightness(float target, int delay) {
        // Stops the previous animator so two runs never write the window at once.
        if (this.brightnessAnimator != null) {
            this.brightnessAnimator.cancel();
            this.brightnessAnimator.removeAllUpdateListeners();
        }

        // The rate is about 1/3000 per millisecond, so a full swing from 0 to 1 takes 3000 ms. For
        // example, 0.6 to 1.0 gives 0.4 / 0.00033333333 = 1200 ms.
        float duration = Math.abs(this.currentBrightness - target) / 0.00033333333f;
        // Kept in a final local so the end listener can record the level this run reached.
        final float finalInterval = target;

        this.brightnessAnimator = ValueAnimator.ofFloat(new float[]{this.currentBrightness, target});
        this.brightnessAnimator.setDuration((int) duration);

        final BaseZoomActivity context = this;

        this.brightnessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.screenBrightness = ((Float) animation.getAnimatedValue()).floatValue();
                context.getWindow().setAttributes(params);
            }
        });
        this.brightnessAnimator.setInterpolator(new LinearInterpolator());
        this.brightnessAnimator.setStartDelay((long) delay);
        this.brightnessAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The level this run started from becomes the target of the reverse run, so the
                // pulse swings between its two ends, such as 0.6 and 1.0.
                float previousBrightness = context.currentBrightness;
                context.currentBrightness = finalInterval;

                int i = context.animationDelay;

                // Pulse back from full brightness at once; hold a lower level longer before rising again.
                if (previousBrightness != 1.0f) {
                    i = 750;
                }
                if (context.brightnessActive) {
                    context.animateBrightness(previousBrightness, i);
                }
            }
        });
        this.brightnessAnimator.start();
    }

    final void cancelBrightnessAnimation() {
        // Stops the pulse. The window keeps whatever brightness the last update set.
        this.brightnessActive = false;
        if (this.brightnessAnimator != null) {
            this.brightnessAnimator.cancel();
            this.brightnessAnimator.removeAllUpdateListeners();
        }
    }

    private float readScreenBrightness() {
        // A negative reading, such as the -1 default meaning no override, is not a level, so
        // system settings are read instead. A value of 0 or above is returned as is.
        float readingFloat = getWindow().getAttributes().buttonBrightness;
        // Returned when a needed setting is missing.
        float brightness = 0.5f;
        if ((readingFloat >= 0.0f ? 62:20) == 20) {
            try {
                // Mode 1 is automatic brightness: it gives '^' (94), which sends it to the
                // adjustment value. Manual mode scales screen_brightness from 0..255, so 153 gives
                // 0.6.
                if ((Settings.System.getInt(getContentResolver(), "screen_brightness_mode") == 1 ? '^' : 'O') != 94) {
                    String str = "screen_brightness";
                    ContentResolver contentResolver = getContentResolver();
                    brightness = ((float) Settings.System.getInt(contentResolver, str)) / 255.0f;
                } else {
                    try {
                        String str2 = "screen_auto_brightness_adj";
                        ContentResolver contentResolver2 = getContentResolver();
                        brightness = Settings.System.getFloat(contentResolver2, str2);
                    } catch (Settings.SettingNotFoundException e) {
                        String str3 = "screen_brightness";
                        ContentResolver contentResolver3 = getContentResolver();
                        brightness = ((float) Settings.System.getInt(contentResolver3, str3)) / 255.0f;
                    }
                }
            } catch (Settings.SettingNotFoundException ignore) {
            }
            return brightness;
        }
        return readingFloat;
    }

    protected final void showLogo(boolean animate, Runnable callback) {
        this.backgroundView.setVisibility(View.VISIBLE);
        // The logo grows to 1.5x while fading out over 500 ms after a 250 ms delay. It is then
        // removed from layout.
        if (animate) {
            this.logoView.setVisibility(View.VISIBLE);
            ObjectAnimator logoScaleXAnimator = ObjectAnimator.ofFloat(this.logoView, View.SCALE_X, new float[]{1.0f, 1.5f});
            ObjectAnimator logoScaleYAnimator = ObjectAnimator.ofFloat(this.logoView, View.SCALE_Y, new float[]{1.0f, 1.5f});
            ObjectAnimator logoAlphaAnimator = ObjectAnimator.ofFloat(this.logoView, View.ALPHA, new float[]{1.0f, 0.0f});
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.setStartDelay(250);
            animatorSet.playTogether(new Animator[]{logoScaleXAnimator, logoScaleYAnimator, logoAlphaAnimator});
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            final BaseZoomActivity context = this;
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animator) {
                    context.logoView.setVisibility(View.GONE);
                }
            });
            animatorSet.start();
        }
        // The callback is posted after 500 ms whether or not the logo animates. With animation, it
        // runs while the fade, which ends at 750 ms, is still going.
        this.handler.postDelayed(callback, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        // True only when focus is lost (z false). Regaining focus does nothing here.
        if (((!z ? ' ':'4') == '4' ? false:true) && !this.isTransitioning && !isFinishing()) {
            onTimeout();
        }
    }

    static final class CameraPermissionState {
        public static final int DENIED = 1;
        public static final int GRANTED = 3;
        public static final int PERMANENTLY_DENIED = 2;
        /**
         * values returns a copy, so callers can't change this shared array.
         */
        private static final int[] ALL_STATES = new int[]{DENIED, PERMANENTLY_DENIED, GRANTED};

        public static int[] values() {
            return ALL_STATES.clone();
        }

        protected CameraPermissionState() {
        }
    }
}
