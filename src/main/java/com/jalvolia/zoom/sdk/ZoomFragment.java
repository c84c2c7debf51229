/*
 * Runs one face-capture screen and turns the processing controller's callbacks into UI changes and
 * session bookkeeping. onCreateView reads the host activity's ProcessingController, registers a
 * ResultListener on it, and lays out the oval, logo, progress feedback and cancel button. It then
 * schedules delayed steps on mainHandler: the session start at 20 ms, the light sensor at 85 ms,
 * oval readiness at 1400 ms and the logo at 1500 ms. onProgress queues feedback through
 * setPendingAction, which waits until the oval is ready and not animating. The result, timeout,
 * failure and glasses callbacks each call cleanupSession, update lockout state, start one
 * ProcessTask and animate out before notifying the activity or showing a retry screen.
 */
package com.jalvolia.zoom.sdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen capture fragment. It listens to the processing controller through ResultListener and
 * to the light sensor through LightSensorMonitor.Callback. Its own run() is posted as a delayed
 * Runnable to start the progress pulse.
 */
public final class ZoomFragment extends Fragment implements View.OnClickListener, LightSensorMonitor.Callback, Runnable {
    /**
     * Non-null only for AUTHENTICATE sessions, after the 20 ms delayed start has run; onPause
     * cancels it and waits for it.
     */
    AuthTask authTask = null;
    /**
     * Read from manifest meta-data in onCreate. For authentication it can only turn off a retry
     * screen that would otherwise be shown.
     */
    private boolean allowAuthRetry;
    /**
     * Created in onCreateView and started by the 85 ms delayed step. cleanupSession stops it and
     * sets it to null, so the delayed start does nothing once a session has ended.
     */
    LightSensorMonitor presenter;
    /**
     * True when the config supplies a cancel image; decides which of the two cancel buttons fades
     * in.
     */
    private boolean cancelImageSet = false;
    private ImageView customBackButton;
    /**
     * Set on the first progress status other than FACE_NOT_FOUND and never cleared after onCreate.
     * It gates cancel analytics, the hold animation in animateOut and every startProcessing call.
     */
    private boolean faceFound = false;
    /**
     * Bound to the main looper. All delayed startup steps go through it, so onPause can drop every
     * one of them with a single call.
     */
    Handler mainHandler;
    /**
     * Comes from the arguments; newInstance stores null, so the reason text stays hidden unless
     * the arguments are replaced.
     */
    private String reason;
    private View instructionsBackground;
    private TextView authReasonText;
    ZoomSessionType sessionType;
    LinearLayout logoContainer;
    private TextView logoText;
    private ImageView versionWarningImage;
    private TextView versionWarningText;
    /**
     * Registered on sessionController in onCreateView. cleanupSession unregisters it and sets it
     * to null; nothing registers it again.
     */
    private ResultListener resultListener;
    ProcessingController sessionController;
    private TextView backButton;
    private TextView zoomLogo;
    /**
     * True from the attempt recorded on the first face until the success or glasses path removes
     * that attempt again.
     */
    private boolean sessionInitialized = false;
    private SecureFileStore sessionStore;
    /**
     * One-shot latch: only onCreate sets it false, so after the first startProcessing call no
     * later step starts another ProcessTask.
     */
    private boolean isProcessing;
    /**
     * True once runSessionSetup has incremented the authentication counter. onResultImage
     * decrements the counter and clears the flag.
     */
    private boolean retryPending = false;
    /**
     * Bound to the looper of the thread calling onCreateView. runPendingAction uses it for its 200
     * ms polling.
     */
    private Handler backgroundHandler;
    OvalView ovalView;
    boolean ovalReady = false;
    /**
     * Pixel bottom padding of the logo container: 30 by default, 12 in offline mode.
     */
    private int bottomPadding = 30;
    /**
     * Created anew on each ZOOM_CLOSE feedback while the oval is incomplete; it posts run() after
     * 1600 ms to start the progress pulse.
     */
    private Handler retryHandler;
    /**
     * One permit. startProcessing takes it and ProcessTask gives it back after caching, so
     * waitForProcessingLock can wait for the upload hand-off.
     */
    private Semaphore processingLock;
    private FeedbackView progressBar;
    /**
     * One permit. waitForAnimation waits up to 2 s for it and returns it at once.
     */
    private Semaphore animationLock;
    /**
     * For ENROLL and VERIFY it alternates on each retry. The first retry sets it; the next one
     * stops and resets the controller and clears it.
     */
    private boolean retryNeeded = false;

    /**
     * Set by onPause; delayed logo animation and onProgress UI work check it and stop.
     */
    boolean isPaused = false;
    /**
     * Whether the oval hold animation has been started for the current feedback reason; onProgress
     * resets it each time the reason changes.
     */
    boolean holdSteady = false;
    /**
     * Last exit reason seen by onProgress; null until the first progress callback.
     */
    ZoomExitReason lastFeedback = null;
    /**
     * Alias of this, captured by the delayed light-sensor start.
     */
    final LightSensorMonitor.Callback listener = this;
    /**
     * Holds at most one queued UI update. A newer one replaces one that has not run yet, so only
     * the latest feedback is shown.
     */
    private Runnable pendingAction = null;

    /**
     * The session type is stored as its ordinal and mapped back with values() in onCreate. The
     * enum order must therefore match between storing and reading.
     */
    static ZoomFragment newInstance(ZoomSessionType type) {
        ZoomFragment fragment = new ZoomFragment();
        Bundle args = new Bundle();
        args.putInt("zoomSessionType", type.ordinal());
        args.putString("reason", null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores type and reason, resets the session flags and creates fresh semaphores. The
     * activity is attached by this point, so reading the manifest through getActivity() works.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments sessionType stays null, so every session-type comparison below is
        // false.
        if (getArguments() != null) {
            int typeIndex = getArguments().getInt("zoomSessionType");
            sessionType = ZoomSessionType.values()[typeIndex];
            reason = getArguments().getString("reason");
        }

        faceFound = false;
        isProcessing = false;
        sessionInitialized = false;
        retryPending = false;
        processingLock = new Semaphore(1);
        animationLock = new Semaphore(1);
        allowAuthRetry = readAllowAuthRetry(getActivity());
    }

    @Override
    public final Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Exit transitions fade alpha from 1 to 0 over 400 ms. The fragment manager assigns the
        // fragment's view as the animator target, which is why null is passed. Enter transitions
        // keep the default.
        if (!enter) {
            return ObjectAnimator.ofFloat(null, "alpha", 1, 0).setDuration(400);
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Created before the controller check. On the early-return path nothing schedules its
        // start.
        this.presenter = new LightSensorMonitor(activity);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zoom, container, false);
        // The host must be a BaseZoomActivity, or the cast throws.
        this.sessionController = ((BaseZoomActivity)getActivity()).session;
        // Without a controller, the inflated layout is returned with every view field still null.
        // None of the view setup, delayed steps or listeners below exist on this path.
        if (this.sessionController == null) {
            return view;
        }

        this.resultListener = new ResultListener();
        this.sessionController.addListener(resultListener);

        logoContainer = (LinearLayout) view.findViewById(R.id.zoomLogoContainer);
        zoomLogo = (TextView) view.findViewById(R.id.zoomLogo);
        zoomLogo.setTypeface(ZoomTypefaces.lightTypeface);
        logoText = (TextView) view.findViewById(R.id.zoomLogoText);
        versionWarningImage = (ImageView) view.findViewById(R.id.zoomVersionWarningImage);
        versionWarningText = (TextView) view.findViewById(R.id.zoomVersionWarningText);

        // Define some logos based on environment, use when necessary
        final String activityName = getActivity().getPackageName();
        zoomLogo.setText(R.string.zoom_sdk_icon_zoom_logo_prod);
        zoomLogo.setTextSize(28);

        // Offline mode reduces the logo padding to 12 px and shows the version line at 8 sp. The
        // warning image and text are added only when Code.isLocked() is false.
        if (SdkController.trackingMode == SdkCore.InitMode.MODE_OFFLINE) {
            bottomPadding = 12;
            logoText.setVisibility(View.VISIBLE);
            logoText.setTextSize(8);
            if (!Code.isLocked()) {
                versionWarningImage.setVisibility(View.VISIBLE);
                versionWarningText.setVisibility(View.VISIBLE);
                versionWarningText.setTextSize(8);
            }
            if (activityName.contains("com.example.zoomlogin")) {
                logoText.setText("ZoOm Login v6.8.0");
            } else {
                // Build.CPU_ABI is the primary ABI; the " 64-bit" suffix appears only when it is
                // arm64-v8a.
                logoText.setText("v6.8.0-dev" + (Build.CPU_ABI.equals("arm64-v8a") ? " 64-bit" : ""));
            }
        }

        if (sessionType == ZoomSessionType.AUTHENTICATE) {
            getActivity();
            sessionStore = null;
        }

        // Padding is in raw pixels (30 or 12), not dp.
        logoContainer.setPadding(0, 0, 0, bottomPadding);

        ovalView = (OvalView) view.findViewById(R.id.zoomOval);
        instructionsBackground = view.findViewById(R.id.instructionsBackground);
        backButton = (TextView) view.findViewById(R.id.backButton);
        customBackButton = (ImageView) view.findViewById(R.id.backButtonCustom);
        authReasonText = (TextView) view.findViewById(R.id.authReasonText);
        progressBar = (FeedbackView) view.findViewById(R.id.zoomProgressBar);
        // The feedback view must set up its children before any setFeedback or pulse call reaches
        // it.
        progressBar.setupViews();

        backButton.setTypeface(ZoomTypefaces.lightTypeface);
        authReasonText.setTypeface(ZoomTypefaces.boldTypeface);
        ThemeColorApplier.applyForegroundText(authReasonText);

        mainHandler = new Handler(Looper.getMainLooper());
        // Handler() takes the current thread's looper; onCreateView runs on the main thread, so
        // both handlers share a looper.
        backgroundHandler = new Handler();

        isPaused = false;
        authTask = null;

        // Start session
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) { return; }
                if (sessionType == ZoomSessionType.AUTHENTICATE) {
                    authTask = new AuthTask();
                    authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    sessionController.setSessionType(sessionType);
                }
            }
        }, 20);

        // Start light sensor if necessary
        final ZoomFragment fragment = this;
        // The light sensor starts at 85 ms, after the session start. It is skipped if the fragment
        // is gone or hidden, or if cleanupSession already set presenter to null.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isHidden() || fragment.presenter == null) { return; }
                fragment.presenter.start(listener, fragment.sessionController);

            }
        }, 85);

        if (sessionType == ZoomSessionType.AUTHENTICATE && reason != null) {
            authReasonText.setVisibility(View.VISIBLE);
            authReasonText.setText(reason);
        }

        backButton.setOnClickListener(this);
        // Same behaviour as onClick, for the image-based cancel button.
        customBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceFound) {
                    EventCache.recordEvent(getActivity(), AnalyticsEvent.CANCEL);
                }
                ((BaseZoomActivity)getActivity()).onFrameProcessed();
            }
        });

        // Both buttons start disabled; the branch below enables only the one that will be shown.
        backButton.setEnabled(false);
        customBackButton.setEnabled(false);

        // A resource id of 0 means no custom image, so the text button is used.
        if (ZoomSDK.config.cancelButtonImage != 0) {
            customBackButton.setEnabled(true);
            cancelImageSet = true;
            customBackButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), ZoomSDK.config.cancelButtonImage));
            backButton.setVisibility(View.GONE);
            customBackButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setEnabled(true);
            backButton.setVisibility(View.VISIBLE);
            customBackButton.setVisibility(View.GONE);
        }

        // DISABLED hides both buttons whatever the branch above chose. TOP_RIGHT moves both to the
        // right edge. Any other value keeps the layout's left alignment.
        switch (ZoomSDK.config.cancelButtonLocation) {
            case DISABLED:
                backButton.setVisibility(View.GONE);
                customBackButton.setVisibility(View.GONE);
                break;
            case TOP_RIGHT:
                RelativeLayout.LayoutParams backBtnLayoutParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
                backBtnLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                RelativeLayout.LayoutParams customBackBtnLayoutParams = (RelativeLayout.LayoutParams) customBackButton.getLayoutParams();
                customBackBtnLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                customBackBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                backButton.setLayoutParams(backBtnLayoutParams);
                customBackButton.setLayoutParams(customBackBtnLayoutParams);
                break;
        }

        // The oval fades in over 600 ms after an 800 ms delay, ending at 1400 ms. That is when the
        // timer below sets ovalReady, which lets queued feedback through.
        ovalReady = false;
        ovalView.setVisibility(View.VISIBLE);
        ovalView.setAlpha(0.0f);
        ovalView.animate().alpha(1.0f).setDuration(600).setStartDelay(800);

        // Reveals the progress feedback 50 ms after layout.
        progressBar.postDelayed(new FeedbackRevealRunnable(progressBar), 50);

        // Fades in only the button that is actually visible.
        if (!cancelImageSet) {
            backButton.setAlpha(0.0f);
            backButton.animate().alpha(1.0f).setDuration(750).setStartDelay(50);
        } else {
            customBackButton.setAlpha(0.0f);
            customBackButton.animate().alpha(1.0f).setDuration(750).setStartDelay(50);
        }

        ((BaseZoomActivity)getActivity()).backgroundView.animate().alpha(0.0f).setDuration(750).setStartDelay(50);

        // At 1500 ms, after the oval has appeared, the logo fades in and moves so its bottom sits
        // 12 dp above the oval's bottom. For example, with ovalBottom 1600 px, logo height 80 px
        // and density 3 (margin 36 px), the target y is 1600 - 80 - 36 = 1484.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isAdded() || isPaused) { return; }
                logoContainer.setAlpha(0);
                logoContainer.setVisibility(View.VISIBLE);
                // Place the logo 12dp above the bottom of the oval
                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, Resources.getSystem().getDisplayMetrics());
                int targetY = ovalView.getOvalBottom() - logoContainer.getHeight() - margin;
                logoContainer.animate().alpha(1.0f).y(targetY).setDuration(500);
            }
        }, 1500);

        // Matches the end of the oval fade-in (800 ms delay + 600 ms).
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                ovalReady = true;
            }
        }, 1400);

        // Sets the initial logo colours from the activity's ready flag and oval state.
        updateTextColors();

        // If the activity already entered lighting mode, the same switch is applied right away.
        if (((BaseZoomActivity)getActivity()).ready) {
            enableLightingMode();
        }

        return view;
    }

    /**
     * Switches to lighting mode. The sensor is no longer needed, so it is stopped. The activity is
     * marked ready, the native option is set and the mode is applied natively. runOnUiThread lets
     * the view changes work whether this is called from onCreateView or from the sensor callback.
     */
    private void enableLightingMode() {
        // turn off lighting scheme monitoring
        if (this.presenter != null) {
            this.presenter.stop();
        }
        final BaseZoomActivity activity = ((BaseZoomActivity)getActivity());
        if (activity != null) {
            activity.ready = true;
            NativeSettings.setOption("fnkey_ZOOMSDK_LIGHTINGMODE", 0);

            ZoomNativeBridge.applyLightingMode();

            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Re-reads the activity because the fragment may have been detached before the
                    // runnable runs.
                    BaseZoomActivity act = (BaseZoomActivity) getActivity();
                    if (act != null) {
                        act.restoreBrightness();

                        backButton.setTextColor(ContextCompat.getColor(act, android.R.color.black));
                        ovalView.setIsDark(true);
                        updateTextColors();
                    }
                }
            });
        }
    }

    /**
     * Text is black while the activity is in ready (lighting) mode and the oval is not complete,
     * and white otherwise. It is called again whenever either condition changes.
     */
    private void updateTextColors() {
        final int color;
        boolean lightsOnAndNotCompleted = ((BaseZoomActivity)getActivity()).ready && !ovalView.isComplete();
        if (lightsOnAndNotCompleted) {
            color = ContextCompat.getColor(getActivity(), android.R.color.black);
        } else {
            color = ContextCompat.getColor(getActivity(), android.R.color.white);
        }
        zoomLogo.setTextColor(color);
        logoText.setTextColor(color);
        versionWarningText.setTextColor(color);
    }

    /**
     * The light sensor reports low light; this switches to lighting mode for the rest of the
     * session.
     */
    @Override
    public void onTooDark() {
        enableLightingMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Receives the controller's callbacks for this fragment. Each terminal callback calls
     * cleanupSession first, which unregisters this listener, so at most one terminal path normally
     * runs.
     */
    final class ResultListener implements ProcessingController.ProcessingListener {
        @Override
        public void onProgress(final ZoomExitReason exitReason, final FaceStatus faceStatus) {
            // One-time work on the first detected face: record a lockout attempt, pass lockout
            // state to native code, increment the authentication counter and notify the activity.
            if (faceFound == false && faceStatus != FaceStatus.FACE_NOT_FOUND) {
                faceFound = true;

                // The attempt is recorded once per fragment instance; success and mid-enrollment
                // glasses remove it again.
                if (sessionInitialized == false) {
                    sessionInitialized = true;
                    LockoutLogger.recordAttempt(getActivity());
                    LockoutLogger.persistState(getActivity());
                }

                ZoomNativeBridge.updateLockout(LockoutLogger.isLockoutThreshold(), LockoutLogger.isLocked());

                runSessionSetup();

                ((BaseZoomActivity)getActivity()).onCameraStarted();
            }

            // The first-face bookkeeping above still runs when paused or detached; only the UI
            // work below is skipped.
            if (!isAdded() || isPaused) { return; }

            // When the reason changes from an earlier one and no hold is running, a hold is
            // started first. holdSteady is then cleared for the new reason. For example, ZOOM_FAR
            // to ZOOM_CLOSE with a face found calls startHold, after which holdSteady is false
            // again.
            if (lastFeedback != exitReason) {
                if (lastFeedback != null && !holdSteady && faceFound) {
                    ovalView.startHold();
                    holdSteady = true;
                }
                lastFeedback = exitReason;
                holdSteady = false;
            }

            // Queued rather than run directly so the feedback waits for the oval animation; a
            // newer callback overwrites an older unrun one.
            setPendingAction(new Runnable() {
                @Override
                public void run() {
                    // When the face is close enough and the oval is not complete, authentication
                    // starts the countdown and other types stop it. Then the text colour is
                    // refreshed and the progress pulse is scheduled for 1600 ms later through
                    // run().
                    if (exitReason == ZoomExitReason.ZOOM_CLOSE) {
                        if (!ovalView.isComplete()) {
                            if (sessionType == ZoomSessionType.AUTHENTICATE) {
                                ovalView.startCountdown();
                            } else {
                                ovalView.stopCountdown();
                            }
                            updateTextColors();
                            retryHandler = new Handler();
                            retryHandler.postDelayed(ZoomFragment.this, 1600);
                        }
                    }
                    // Feedback is applied for every reason, including ZOOM_CLOSE.
                    handleFeedback(exitReason, faceStatus);
                }
            });
        }

        @Override
        public void onResultImage(byte[] data) {
            // A full reset only when both the threshold and the lock are set; the failure count is
            // reset in every case.
            if (LockoutLogger.isLockoutThreshold() && LockoutLogger.isLocked()) {
                LockoutLogger.reset(getActivity());
            }
            LockoutLogger.resetFailures(getActivity());
            // Unregistering first keeps any further controller callbacks from reaching this
            // fragment during the exit.
            cleanupSession();

            // Removes the attempt recorded on the first face, so a success does not count toward
            // lockout.
            if (sessionInitialized == true) {
                LockoutLogger.removeLastAttemptAndSave(getActivity());
                sessionInitialized = false;
            }
            // undo the pending retry bookkeeping
            if (retryPending) {
                // Balances the increment from runSessionSetup. If an exception occurs,
                // retryPending stays true.
                try {
                    JsonCounterStore.decrement();
                    new SessionCleanupTask(getActivity(), null).execute();
                    retryPending = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            EventCache.recordEvent(getActivity(), AnalyticsEvent.SUCCESS);
            // STEP_THREE marks the success step; startProcessing does nothing if no face was found
            // or processing already started.
            startProcessing(TempCacheFiles.Phase.STEP_THREE);

            // animateOut runs this runnable immediately after starting the fade, not at its end.
            // The metrics are therefore read from native code while the views are still fading.
            animateOut(new Runnable() {
                @Override
                public void run() {
                    final ZoomFaceBiometricMetrics metrics = new ZoomFaceBiometricMetrics();
                    metrics.setLivenessResult(ZoomNativeBridge.getLivenessState().toLivenessResult());
                    metrics.setScore(ZoomNativeBridge.readFloatValue());
                    ZoomExternalImageSetVerificationResult matchResult;
                    MatchResult result = ZoomNativeBridge.getMatchResult();
                    // Any MatchResult other than the three listed also maps to
                    // COULD_NOT_DETERMINE_MATCH.
                    switch (result) {
                        case COULD_NOT_DETERMINE_MATCH: matchResult = ZoomExternalImageSetVerificationResult.COULD_NOT_DETERMINE_MATCH; break;
                        case LOW_CONFIDENCE_MATCH: matchResult = ZoomExternalImageSetVerificationResult.LOW_CONFIDENCE_MATCH; break;
                        case MATCH: matchResult = ZoomExternalImageSetVerificationResult.MATCH; break;
                        default: matchResult = ZoomExternalImageSetVerificationResult.COULD_NOT_DETERMINE_MATCH; break;
                    }
                    metrics.setMatchResult(matchResult);

                    // Posted to mainHandler; if onPause runs first, it removes the post and the
                    // activity never receives the result.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseZoomActivity) getActivity()).onResultReady(true, metrics);
                        }
                    });
                }
            });
        }

        @Override
        public void onTimeout() {
            boolean locked = false;
            boolean timedOut = true;
            cleanupSession();

            // cleanupSession runs even when detached; the lockout and reporting steps below need
            // the activity.
            if (!isAdded()) {
                return;
            }
            // The timed-out attempt is taken back out of the lockout count.
            LockoutLogger.undoAttempt(getActivity());
            // record a cancel event if a face was seen
            if (faceFound == true) {
                EventCache.recordEvent(getActivity(), AnalyticsEvent.CANCEL);
            }
            if (timedOut) {
                startProcessing(TempCacheFiles.Phase.STEP_FOUR);
            } else {
                startProcessing(TempCacheFiles.Phase.STEP_TWO);
            }

            final BaseZoomActivity activity = ((BaseZoomActivity)getActivity());

            boolean lockoutActive = false;
            boolean hasLogMessage = false;
            // For authentication, unless native code reports the enrolled-without-glasses /
            // authenticating-with-glasses case, the store is updated and checked. lockoutActive is
            // true when its delay deadline, in epoch milliseconds, is still ahead. In the glasses
            // case both counters are decremented instead, each followed by a cleanup task.
            // Exceptions are logged and leave both flags false.
            if (sessionType == ZoomSessionType.AUTHENTICATE && !locked) {
                try {
                    // Check for the enroll without glasses, authenticate with glasses scenario
                    GlassesScoreCode code = ZoomNativeBridge.getGlassesScoreCode();
                    if (code != GlassesScoreCode.ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES) {
                        runSessionSetup();
                        SecureFileStore.processPending(activity);
                        // For example, a deadline 1000 ms after now gives true; a deadline already
                        // passed gives false.
                        lockoutActive = SecureFileStore.getTotalDelay() > System.currentTimeMillis();
                        SecureFileStore.isEmulator();
                        hasLogMessage = SecureFileStore.isEnabled();
                    } else {
                        JsonCounterStore.decrement();
                        new SessionCleanupTask(getActivity(), null).execute();
                        JsonCounterStore.decrementCount();
                        new SessionCleanupTask(getActivity(), null).execute();
                    }
                } catch (Exception e) {
                    Log.e("ZoomSDK", e.getMessage());
                }
            }

            // Falls back to the persisted lockout flag when the store check did not find an active
            // lockout.
            if (!lockoutActive) {
                if (LockoutLogger.isLockedOut(getActivity())) {
                    lockoutActive = true;
                }
            }

            // Authentication stops controller processing whether or not a retry follows.
            if (sessionType == ZoomSessionType.AUTHENTICATE) {
                sessionController.stopProcessing(false);
            }

            // Retry is offered when no lockout is active, or whenever locked is true. For
            // authentication outside the glasses case, allowAuthRetry can then only turn it off.
            // For example, with no lockout and allowAuthRetry false, the else branch runs instead.
            boolean showRetry = (!lockoutActive || locked) ? true : false;
            if (showRetry && sessionType == ZoomSessionType.AUTHENTICATE && ZoomNativeBridge.getGlassesScoreCode() != GlassesScoreCode.ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES) {
                showRetry = allowAuthRetry;
            }

            // Metrics exist only when the session did not time out; on timeout the activity
            // receives null.
            ZoomFaceBiometricMetrics metrics = null;
            if (!timedOut) {
                metrics = new ZoomFaceBiometricMetrics();
                metrics.setLivenessResult(ZoomLivenessResult.LIVENESS_UNDETERMINED);
                metrics.setScore(ZoomNativeBridge.readFloatValue());
            }

            // For ENROLL and VERIFY, the first retry only sets retryNeeded. The second in a row
            // stops and resets the controller and clears it. Other types always set it.
            if (showRetry) {
                // on a second retry in a row, reset the session
                if (sessionType == ZoomSessionType.ENROLL || sessionType == ZoomSessionType.VERIFY) {
                    if (retryNeeded) {
                        sessionController.stopProcessing(false);
                        sessionController.resetFlags();

                        retryNeeded = false;
                    } else {
                        retryNeeded = true;
                    }
                } else {
                    retryNeeded = true;
                }

                // Called before the exit animation, with metrics possibly null.
                activity.onMetricsReady(metrics);

                DebugLog.log("Auth Zoom Retry Required", null);
                final boolean retryWarningFlag = hasLogMessage;
                // The retry fragment replaces the current one under the tag "RetryZoom". It goes
                // into authContainer for authentication and into signupContainer otherwise, and
                // receives the warning flag, the timeout flag and the session type ordinal.
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        final RetryScreenFragment fragment = new RetryScreenFragment();
                        Bundle data = new Bundle();
                        data.putBoolean("RetryWarningFlag", retryWarningFlag);
                        data.putBoolean("zoomTimeout", timedOut);
                        data.putInt ("SESSION_TYPE", sessionType.ordinal());
                        fragment.setArguments(data);

                        if (sessionType == ZoomSessionType.AUTHENTICATE) {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.authContainer, fragment, "RetryZoom")
                                    .commit();
                        } else {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.signupContainer, fragment, "RetryZoom")
                                    .commit();
                        }
                    }
                });
            } else {
                // No retry: the alternation is reset and the activity is told the outcome
                // directly.
                retryNeeded = false;

                if (timedOut) {
                    activity.onFaceDetected();
                } else {
                    // report the result to the activity
                    activity.onResultReady(false, metrics);
                }
            }
        }

        @Override
        public void onFailure(final boolean locked) {
            boolean timedOut = false;
            // Skip the failure event for the enroll without glasses, authenticate with glasses scenario
            if (sessionType != ZoomSessionType.AUTHENTICATE || ZoomNativeBridge.getGlassesScoreCode() != GlassesScoreCode.ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES) {
                EventCache.recordEvent(getActivity(), AnalyticsEvent.FAILURE);
            }
            // if we have hit the retry threshold of the SDK
            // lock this particular session for the user
            if (locked) {
                // Written before the isAdded check, so the lockout state is saved even if the
                // fragment is already detached.
                LockoutLogger.setLockedOut(getActivity());
            } else {
                LockoutLogger.clearLockedOut(getActivity());
            }
            cleanupSession();

            if (!isAdded()) {
                return;
            }
            LockoutLogger.undoAttempt(getActivity());
            // record a cancel event if a face was seen
            if (faceFound == true) {
                EventCache.recordEvent(getActivity(), AnalyticsEvent.CANCEL);
            }
            if (timedOut) {
                startProcessing(TempCacheFiles.Phase.STEP_FOUR);
            } else {
                startProcessing(TempCacheFiles.Phase.STEP_TWO);
            }

            final BaseZoomActivity activity = ((BaseZoomActivity)getActivity());

            boolean lockoutActive = false;
            boolean hasLogMessage = false;
            // When locked is true this block is skipped, and the retry expression below is true
            // because of locked alone.
            if (sessionType == ZoomSessionType.AUTHENTICATE && !locked) {
                try {
                    // Check for the enroll without glasses, authenticate with glasses scenario
                    GlassesScoreCode code = ZoomNativeBridge.getGlassesScoreCode();
                    if (code != GlassesScoreCode.ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES) {
                        runSessionSetup();
                        SecureFileStore.processPending(activity);
                        lockoutActive = SecureFileStore.getTotalDelay() > System.currentTimeMillis();
                        SecureFileStore.isEmulator();
                        hasLogMessage = SecureFileStore.isEnabled();
                    } else {
                        JsonCounterStore.decrement();
                        new SessionCleanupTask(getActivity(), null).execute();
                        JsonCounterStore.decrementCount();
                        new SessionCleanupTask(getActivity(), null).execute();
                    }
                } catch (Exception e) {
                    Log.e("ZoomSDK", e.getMessage());
                }
            }

            if (!lockoutActive) {
                if (LockoutLogger.isLockedOut(getActivity())) {
                    lockoutActive = true;
                }
            }

            if (sessionType == ZoomSessionType.AUTHENTICATE) {
                sessionController.stopProcessing(false);
            }

            // For example, locked false with the store deadline ahead gives lockoutActive true and
            // no retry screen. locked true gives true, which allowAuthRetry may still turn off for
            // authentication.
            boolean showRetry = (!lockoutActive || locked) ? true : false;
            if (showRetry && sessionType == ZoomSessionType.AUTHENTICATE && ZoomNativeBridge.getGlassesScoreCode() != GlassesScoreCode.ENROLL_WTHOUT_GLASSES_AUTHENTICATE_WITH_GLASSES) {
                showRetry = allowAuthRetry;
            }

            ZoomFaceBiometricMetrics metrics = null;
            // timedOut is false here, so the activity receives metrics with undetermined liveness
            // and the native score.
            if (!timedOut) {
                metrics = new ZoomFaceBiometricMetrics();
                metrics.setLivenessResult(ZoomLivenessResult.LIVENESS_UNDETERMINED);
                metrics.setScore(ZoomNativeBridge.readFloatValue());
            }

            if (showRetry) {
                // on a second retry in a row, reset the session
                if (sessionType == ZoomSessionType.ENROLL || sessionType == ZoomSessionType.VERIFY) {
                    if (retryNeeded) {
                        sessionController.stopProcessing(false);
                        sessionController.resetFlags();

                        retryNeeded = false;
                    } else {
                        retryNeeded = true;
                    }
                } else {
                    retryNeeded = true;
                }

                activity.onMetricsReady(metrics);

                DebugLog.log("Auth Zoom Retry Required", null);
                final boolean retryWarningFlag = hasLogMessage;
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        final RetryScreenFragment fragment = new RetryScreenFragment();
                        Bundle data = new Bundle();
                        data.putBoolean("RetryWarningFlag", retryWarningFlag);
                        data.putBoolean("zoomTimeout", timedOut);
                        data.putInt ("SESSION_TYPE", sessionType.ordinal());
                        fragment.setArguments(data);

                        if (sessionType == ZoomSessionType.AUTHENTICATE) {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.authContainer, fragment, "RetryZoom")
                                    .commit();
                        } else {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.signupContainer, fragment, "RetryZoom")
                                    .commit();
                        }
                    }
                });
            } else {
                // Without a retry, and because timedOut is false, the activity gets
                // onResultReady(false, metrics).
                retryNeeded = false;

                if (timedOut) {
                    activity.onFaceDetected();
                } else {
                    // report the result to the activity
                    activity.onResultReady(false, metrics);
                }
            }
        }

        @Override
        public void onGlassesDetected() {
            // stop zoom session and processing
            cleanupSession();
            retryNeeded = false;
            if (sessionInitialized == true) {
                LockoutLogger.removeLastAttemptAndSave(getActivity());
                sessionInitialized = false;
            }
            if (LockoutLogger.isLockoutThreshold()) {
                LockoutLogger.setLockedOut(getActivity());
            } else {
                LockoutLogger.resetFailures(getActivity());
            }
            // start processing
            startProcessing(TempCacheFiles.Phase.STEP_THREE);

            animateOut(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.signupContainer, null, "MidEnroll")
                            .commit();
                }
            });
        }
    }

    /**
     * Resets the oval and starts its hide animation, whose end callback returns a permit. acquire
     * then blocks the calling thread until a permit is available, before the other views are
     * hidden.
     */
    final void hideViewsAndWait() {
        ovalView.reset();
        ovalView.hide(new Runnable() {
            @Override
            public void run() {
                animationLock.release();
            }
        });
        try {
            animationLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        backButton.setVisibility(View.INVISIBLE);
        customBackButton.setVisibility(View.INVISIBLE);
        instructionsBackground.setVisibility(View.INVISIBLE);
        authReasonText.setVisibility(View.INVISIBLE);
        logoContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the same views at once without waiting for an animation; the progress bar is left as
     * it is, as in hideViewsAndWait.
     */
    final void hideViews() {
        // Instantly clear previous UI
        backButton.setVisibility(View.INVISIBLE);
        customBackButton.setVisibility(View.INVISIBLE);
        logoContainer.setVisibility(View.INVISIBLE);
        instructionsBackground.setVisibility(View.INVISIBLE);
        ovalView.setVisibility(View.INVISIBLE);
        authReasonText.setVisibility(View.INVISIBLE);
    }

    /**
     * Records a cancel only if a face was seen, then hands control to the host activity.
     */
    @Override public void onClick(View v) {
        if (faceFound) {
            EventCache.recordEvent(getActivity(), AnalyticsEvent.CANCEL);
        }
        ((BaseZoomActivity)getActivity()).onFrameProcessed();
    }

    /**
     * isPaused stops the delayed logo step and onProgress UI work. The auth task gets up to 5 s to
     * finish a frame send. Clearing the three handlers drops pending startup steps, pulse posts
     * and runPendingAction polling. cleanupSession then unregisters the listener, so no result
     * callback arrives after this.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (authTask != null) {
            authTask.cancelAndWait();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        cleanupSession();
    }

    /**
     * The presenter step runs only once because it sets the field to null. The listener removal
     * runs on every call and passes null after the first. The brightness animation is cancelled
     * only while the activity is attached.
     */
    private void cleanupSession() {
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
        BaseZoomActivity activity = (BaseZoomActivity)getActivity();
        if (activity != null) {
            activity.cancelBrightnessAnimation();
        }
        if (sessionController != null) {
            sessionController.removeListener(resultListener);
            resultListener = null;
        }
    }

    /**
     * ZOOM_FAR on a completed oval clears it and restores the text colours, so the user is
     * prompted again. HOLD_STEADY starts the hold. The face status is always forwarded to the
     * progress bar.
     */
    private synchronized void handleFeedback(ZoomExitReason exitReason, FaceStatus feedback) {
        if (exitReason == ZoomExitReason.ZOOM_FAR) {
            if (ovalView.isComplete()) {
                ovalView.clearOval();
                updateTextColors();
            }
        }
        // start HoldSteady
        if (feedback == FaceStatus.HOLD_STEADY) {
            ovalView.startHold();
            holdSteady = true;
        }

        progressBar.setFeedback(feedback);
    }

    /**
     * Waits up to 2000 ms for the permit and returns it immediately, so it only waits and never
     * keeps the permit. On timeout it returns without it.
     */
    final void waitForAnimation() {
        if (animationLock != null) {
            try {
                if (animationLock.tryAcquire(2000, TimeUnit.MILLISECONDS)){
                    animationLock.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * STEP_ONE is the only step that sets ProcessTask's retry flag and keeps its thread at normal
     * priority.
     */
    final void showFailureUi() {
        startProcessing(TempCacheFiles.Phase.STEP_ONE);
    }

    /**
     * Waits up to 5 s for a running ProcessTask to return the permit, then gives it back. On
     * timeout it just returns.
     */
    final void waitForProcessingLock() {
        Date date = new Date();
        long startTime = date.getTime();
        if (processingLock != null) {
            try {
                if (processingLock.tryAcquire(5, TimeUnit.SECONDS)){
                    processingLock.release();
                }
                date = new Date();
                long endTime = date.getTime();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts at most one ProcessTask per fragment and only after a face was found. The permit is
     * taken on the calling thread and the task is posted 100 ms later through a Handler on that
     * thread's looper, so the caller must have a Looper. The task then runs on the thread pool.
     */
    private synchronized void startProcessing(int step) {
        if (isProcessing || !faceFound) {
            return;
        }
        isProcessing = true;
        final Boolean retry = step == TempCacheFiles.Phase.STEP_ONE;
        final int processStep = step;
        final Activity activity = getActivity();
        getActivity();
        getActivity();
        // When Code.isEnabled() is false, isProcessing stays true and nothing is scheduled, so
        // this fragment never processes.
        if (Code.isEnabled()) {
            try {
                // If interrupted, the error is logged and isProcessing stays true, so no later
                // step runs.
                processingLock.acquire();
                final ZoomFragment fragment = this;
                new Handler().postDelayed(new Runnable() {
                    private String reason = null;

                    @Override public void run() {
                        new ProcessTask(activity, processStep, fragment.sessionType, processingLock, retry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);
            } catch (InterruptedException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it gets the context through its
     * ContextTask base and the lock and flags through its constructor.
     */
    static final class ProcessTask extends ContextTask {
        private Semaphore lock;
        private int processType;
        private ZoomSessionType sessionType;
        private String reasonText;
        private Boolean retryFlag;

        ProcessTask(final Context context, final int type, final ZoomSessionType itemSessionType, final Semaphore processingLock, final Boolean retry) {
            super(context);
            processType = type;
            this.sessionType = itemSessionType;
            reasonText = null;
            lock = processingLock;
            retryFlag = retry;
        }

        @Override
        final void runInBackground() {
            // Only STEP_ONE keeps its thread priority; every other step drops to the lowest
            // priority.
            if (processType != TempCacheFiles.Phase.STEP_ONE) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            }
            // success is always true here, so the enrollment branch below always adds its success
            // entry when it reaches it.
            cache(context, sessionType, reasonText, true, processType, retryFlag);
            // Released only after cache returns normally. An exception in cache leaves the permit
            // taken, so waitForProcessingLock then waits its full 5 s.
            lock.release();
        }

        /**
         * Builds an ordered list of resolved messages: session type, a common entry, the outcome,
         * glasses, two fixed entries, secondary liveness and liveness state. It hands the list
         * with the native token and the controller's request and session ids to a CacheLoader on a
         * minimum-priority thread.
         */
        private void cache(Context context, ZoomSessionType type, String reason, Boolean success, int processType, Boolean retry) {
            if (Code.isEnabled()) {
                String token = ZoomNativeBridge.getSessionToken(Code.getCount());
                if (!token.equals("") || !"".equals("")) {
                    boolean hasGlasses = ZoomNativeBridge.hasGlasses();
                    boolean failedSecondaryPassiveLiveness = ZoomNativeBridge.isSecondaryShown();
                    LivenessState livenessState = ZoomNativeBridge.getLivenessState();
                    boolean isEnrollment = type == ZoomSessionType.ENROLL;
                    ArrayList<String> resultMessages = new ArrayList<>();
                    // The first entry depends on the session type: ENROLL, AUTHENTICATE, or any
                    // other type.
                    if (type == ZoomSessionType.ENROLL) {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst08));
                    } else if (type == ZoomSessionType.AUTHENTICATE) {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst11));
                    } else {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst06));
                    }
                    resultMessages.add(StringResolver.resolve(StringConstants.stringConst14));
                    // Enrollment picks its outcome from the native exit reason. Success and
                    // mid-enrollment glasses share one entry and timeout has its own. Any other
                    // reason adds a retry-dependent entry plus the success entry, so an enrollment
                    // list has 8 or 9 entries.
                    if (isEnrollment) {
                        ZoomExitReason zoomExitReason = ZoomNativeBridge.getZoomExitReason();
                        if (zoomExitReason == ZoomExitReason.MID_ENROLLMENT_GLASSES || zoomExitReason == ZoomExitReason.PROCESSING_COMPLETE_SUCCESS) {
                            resultMessages.add(StringResolver.resolve(StringConstants.stringConst01));
                        } else if (zoomExitReason == ZoomExitReason.PROCESSING_COMPLETE_TIMED_OUT) {
                            resultMessages.add(StringResolver.resolve(StringConstants.stringConst18));
                        } else {
                            if (retry == true) {
                                resultMessages.add(StringResolver.resolve(StringConstants.stringConst04));
                            } else {
                                resultMessages.add(StringResolver.resolve(StringConstants.stringConst20));
                            }
                            if (success) {
                                resultMessages.add(StringResolver.resolve(StringConstants.stringConst09));
                            }
                        }
                    } else {
                        // Other types pick the outcome from the step: STEP_THREE success,
                        // STEP_FOUR timeout, and STEP_ONE or STEP_TWO share the last entry. For
                        // example, an authentication timeout gives 8 entries.
                        if (processType == TempCacheFiles.Phase.STEP_THREE) {
                            resultMessages.add(StringResolver.resolve(StringConstants.stringConst10));
                        } else if (processType == TempCacheFiles.Phase.STEP_FOUR) {
                            resultMessages.add(StringResolver.resolve(StringConstants.stringConst03));
                        } else {
                            resultMessages.add(StringResolver.resolve(StringConstants.stringConst07));
                        }
                    }
                    resultMessages.add(StringResolver.resolve(hasGlasses ? StringConstants.stringConst12 : StringConstants.stringConst15));
                    resultMessages.add(StringResolver.resolve(StringConstants.stringConst13));
                    resultMessages.add(StringResolver.resolve(StringConstants.stringConst05));
                    if (failedSecondaryPassiveLiveness) {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst17));
                    } else {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst02));
                    }
                    if (livenessState == LivenessState.LIVENESS_UNDETERMINED) {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst19));
                    } else if (livenessState == LivenessState.LIVENESS_NOT_CALCULATED) {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst21));
                    } else {
                        resultMessages.add(StringResolver.resolve(StringConstants.stringConst16));
                    }
                    // Hand the session entries to a low-priority background thread
                    final EnrollmentPayload payload = new EnrollmentPayload(token, resultMessages, null, "", ProcessingController.requestId, ProcessingController.sessionId);
                    // The application context is used so the upload thread does not keep the
                    // activity alive.
                    Context appContext = context.getApplicationContext().getApplicationContext();
                    CacheLoader uploadTask = new CacheLoader(payload, false, appContext);
                    // The thread is not joined or tracked; it keeps running after the fragment is
                    // gone.
                    Thread schedThread = new PriorityThread(uploadTask);
                    schedThread.setPriority(Thread.MIN_PRIORITY);
                    schedThread.start();
                }
            }
        }
    }

    /**
     * Starts a hold if none is running and a face was seen, then fades out the oval, logo,
     * progress bar and both buttons over 400 ms. The logo slides down by half its height and the
     * progress bar up by half of its own; for example, an 80 px logo moves 40 px. next runs right
     * away, without waiting for the animation.
     */
    private void animateOut(Runnable next) {
        if (!holdSteady && faceFound) {
            ovalView.startHold();
            holdSteady = true;
        }
        AnimatorSet set = new AnimatorSet();
        set.setDuration(400);
        set.playTogether(ObjectAnimator.ofFloat(ovalView, View.ALPHA, 0),
                ObjectAnimator.ofFloat(logoContainer, View.ALPHA, 0),
                ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0),
                ObjectAnimator.ofFloat(backButton, View.ALPHA, 0),
                ObjectAnimator.ofFloat(customBackButton, View.ALPHA, 0),
                ObjectAnimator.ofFloat(logoContainer, View.TRANSLATION_Y, logoContainer.getHeight() / 2),
                ObjectAnimator.ofFloat(progressBar, View.TRANSLATION_Y, -progressBar.getHeight() / 2));
        set.start();
        next.run();
    }

    /**
     * Authentication only: increments the counter once and starts a cleanup task. An exception
     * leaves retryPending false, so the next call tries again.
     */
    private void runSessionSetup() {
        if (retryPending == false && sessionType == ZoomSessionType.AUTHENTICATE) {
            try {
                JsonCounterStore.increment();
                new SessionCleanupTask(getActivity(), null).execute();
                retryPending = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class holding the fragment. Its private one-permit lock surrounds the native frame
     * send so cancelAndWait can wait for a send in progress.
     */
    @SuppressLint("StaticFieldLeak")
    final class AuthTask extends AsyncTask<Void, Void, Boolean> {
        private ZoomFragment owner;
        private Semaphore lock;

        private AuthTask() {
            owner = ZoomFragment.this;
            lock = new Semaphore(1);
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            return prepareSession();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && !owner.sessionController.isShutdown()) {
                if (result == true) {
                    owner.sessionController.setSessionType(ZoomSessionType.AUTHENTICATE);
                } else {
                    ((BaseZoomActivity)owner.getActivity()).onPreviewStopped();
                }
            }
        }

        /**
         * Any exception while loading or sending, for example from loadSecret, is printed and
         * becomes false, so the activity gets onPreviewStopped.
         */
        private Boolean prepareSession() {
            try {
                return submitFrame(SecureFileStore.loadSecret(owner.getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        private boolean submitFrame(EncodedPayload result) {
            // Returns true without sending when cancelled or shut down; onPostExecute then skips
            // its work through the same checks.
            if (isCancelled() || owner.sessionController.isShutdown()) {
                return true;
            }
            try {
                // The permit is held only for the send and is always returned in finally.
                lock.acquire();
                try {
                    byte[] imageBytes = result.getData();
                    ZoomNativeBridge.sendFrame(imageBytes);
                } finally {
                    lock.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * cancel(false) does not interrupt the thread. The caller, which is onPause on the main
         * thread, then waits up to 5 s for an in-flight send to return the permit.
         */
        final void cancelAndWait() {
            cancel(false);
            try {
                if (lock.tryAcquire(5, TimeUnit.SECONDS)){
                    lock.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any queued action and tries to run it at once; the lock keeps two callbacks from
     * swapping the field at the same time.
     */
    private synchronized void setPendingAction(Runnable action) {
        pendingAction = action;
        runPendingAction();
    }

    /**
     * While the oval is not ready or is still animating, it checks again every 200 ms on
     * backgroundHandler. For example, an action queued at 300 ms is checked at 500, 700 and so on
     * until ovalReady turns true at 1400 ms. The field is cleared before running, so the action
     * may queue a new one.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            boolean waitingForAnimation = !ovalReady || ovalView.isAnimating();
            if (waitingForAnimation) {
                final ZoomFragment fragment = this;
                backgroundHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.runPendingAction();
                    }
                }, 200);
            } else {
                Runnable action = pendingAction;
                pendingAction = null;
                action.run();
            }
        }
    }

    @Override
    public final void run() {
        progressBar.startPulse();
    }

    /**
     * Reads the boolean from the application's manifest meta-data. A missing key, missing
     * meta-data or an unknown package all give true.
     */
    private static boolean readAllowAuthRetry(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData.getBoolean("ZoomSDK.allow_auth_retry", true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
