/*
 * Runs one face-verification session screen by screen and returns a ZoomVerificationResult to the
 * caller under the extra "zoomsdk.signup.verifyResult". onCreate checks SDK status, lockout state
 * and key readiness, then either ends at once or shows an error, lockout, pre-enroll or logo
 * screen. The overridden BaseZoomActivity callbacks then move between the session, lockout and
 * result screens. Exits funnel into setResultAndFinish, which is gated by resultSent and three
 * pending flags. endSession and the success path each set a flag and start a background task whose
 * onFinished clears it, and the result screens hold verificationSucceeded until their
 * delayedAction clears it. So the result goes out only when every pending piece has finished, and
 * only once.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

public final class ZoomVerificationActivity extends BaseZoomActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private ZoomFragment zoomFragment;
    private PreEnrollFragment preEnrollFragment;
    private ZoomFaceBiometricMetrics biometricMetrics;
    private CameraPreview cameraManager;
    /**
     * Set in onCreate only when the SDK is not initialized; onBackPressed and onSessionEnd finish
     * with it.
     */
    private ZoomVerificationStatus pendingStatus = null;
    /**
     * Status stored when the lockout screen is shown, and setPreviewVisible(true) finishes with
     * it; it stays USER_NOT_PROCESSED if no lockout screen appeared.
     */
    private ZoomVerificationStatus lastStatus = ZoomVerificationStatus.USER_NOT_PROCESSED;
    /**
     * Set by the paths that end the session; once true, showSessionScreen and onBackPressed do
     * nothing.
     */
    private boolean finishing = false;
    private Runnable networkCheckRunnable;
    /**
     * While true, setResultAndFinish returns early. It is set when a result screen is shown and
     * cleared by that screen's delayedAction just before it calls setResultAndFinish.
     */
    boolean verificationSucceeded = false;
    /**
     * True while SuccessUploadTask runs; its onFinished clears it before calling
     * setResultAndFinish.
     */
    private boolean successPending = false;
    /**
     * Same gate for the ResultUploadTask started by endSession.
     */
    private boolean resultUploadPending = false;
    /**
     * Set right after ZoomNativeBridge.initialize in onCreate, so setResultAndFinish releases the
     * bridge only if it was initialized.
     */
    private boolean cameraReady = false;
    /**
     * True from onCameraStarted until setCameraEnabled or onPreviewStopped. It decides whether a
     * back-press cancel shows the failure UI first, and whether SuccessUploadTask attaches
     * tracking results.
     */
    private boolean sessionInProgress = false;
    /**
     * Keeps Code.consumeOne to at most one call per activity.
     */
    private boolean frameCaptureStarted = false;
    /**
     * Set before the result Intent is built, so a later setResultAndFinish call never sends a
     * second result.
     */
    private boolean resultSent = false;
    /**
     * Counts onResultReady and onMetricsReady calls, including failed and throwing results; it is
     * reported as countOfZoomSessionsPerformed.
     */
    private int metricsCount = 0;
    int fragmentContainerId;

    public ZoomVerificationActivity() {
        // Handed to EventCache.sendEvent in onCreate. In default tracking mode with no offline
        // sessions stored, it ends the activity with NETWORKING_MISSING_IN_DEV_MODE, and with
        // offline sessions it calls SdkCore.setState instead; outside that mode it does nothing.
        this.networkCheckRunnable = new Runnable() {
            @Override
            public final void run() {
                if (SdkController.isDefaultTrackingMode()) {
                    if (!SdkController.hasOfflineSessions(ZoomVerificationActivity.this.getApplicationContext())) {
                        ZoomVerificationActivity.this.setResultAndFinish(ZoomVerificationStatus.NETWORKING_MISSING_IN_DEV_MODE);
                        return;
                    }

                    SdkCore.setState();
                }

            }
        };
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_zoom_enroll);
        this.fragmentContainerId = R.id.signupContainer;
        // Starts with empty metrics, so a result built before any session callback still carries a
        // metrics object.
        this.biometricMetrics = new ZoomFaceBiometricMetrics();
        try {
            this.setupWindow();
            ZoomSDKStatus currentStatus = ZoomSDK.getStatus(this);
            // Every non-initialized status except OFFLINE_SESSIONS_EXCEEDED maps, through either
            // switch branch, to APP_TOKEN_NOT_VALID with the token-issue header, message and
            // attention icon.
            if (currentStatus != ZoomSDKStatus.INITIALIZED) {
                ZoomVerificationStatus errorStatus;
                int headerRes;
                int messageRes;
                int iconRes;
                resolveStatus:
                {
                    switch (currentStatus) {
                        case OFFLINE_SESSIONS_EXCEEDED:
                            // Ends without a failure screen; the result is sent once
                            // ResultUploadTask finishes.
                            this.endSession(ZoomVerificationStatus.OFFLINE_SESSIONS_EXCEEDED, false);
                            return;
                        case INVALID_TOKEN:
                        case VERSION_DEPRECATED:
                        case NETWORK_ISSUES:
                        case NEVER_INITIALIZED:
                        case DEVICE_INSECURE:
                            errorStatus = ZoomVerificationStatus.APP_TOKEN_NOT_VALID;
                            headerRes = R.string.zoom_token_issue_header;
                            messageRes = R.string.zoom_token_issue_message;
                            iconRes = R.string.zoom_sdk_icon_attention_fill;
                            break;
                        default:
                            errorStatus = ZoomVerificationStatus.APP_TOKEN_NOT_VALID;
                            headerRes = R.string.zoom_token_issue_header;
                            messageRes = R.string.zoom_token_issue_message;
                            iconRes = R.string.zoom_sdk_icon_attention_fill;

                            break resolveStatus;
                    }
                }

                // Stored rather than sent: the error screen stays up until the user backs out or
                // onSessionEnd fires, and either path finishes with this status.
                this.pendingStatus = errorStatus;
                ErrorFragment errorFragment = ErrorFragment.newInstance(headerRes, messageRes, iconRes);
                this.getFragmentManager().beginTransaction().replace(R.id.signupContainer, errorFragment).commit();

                // Only statuses without an explicit case are logged
                if (currentStatus == ZoomSDKStatus.NEVER_INITIALIZED ||
                        currentStatus == ZoomSDKStatus.DEVICE_INSECURE ||
                        currentStatus == ZoomSDKStatus.VERSION_DEPRECATED ||
                        currentStatus == ZoomSDKStatus.NETWORK_ISSUES ||
                        currentStatus == ZoomSDKStatus.INVALID_TOKEN) {
                    return;
                }

                Log.e("ZoomSDK", "SDK STATUS UNHANDLED");

                return;
            }

            // cameraReady records this call so that setResultAndFinish knows to release the
            // bridge.
            ZoomNativeBridge.initialize(this);
            this.cameraReady = true;
            EventCache.sendEvent(this, AnalyticsEvent.STARTED, this.networkCheckRunnable);
            // Both tasks go to AsyncTask's serial executor, so the prepare step finishes before
            // NativeConfigTask starts, and a cancel later queued by onFrameProcessed runs after
            // both.
            Runnable prepareRunnable = new PrepareRunnable();
            (new RunnableTask(prepareRunnable)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            Runnable previewRunnable = new NativeConfigTask(this);
            (new RunnableTask(previewRunnable)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            // Without camera permission, the camera and session are built later, in
            // onRequestPermissionsResult.
            if (this.getCameraPermissionState() == BaseZoomActivity.CameraPermissionState.GRANTED) {
                this.initCameraAndSession();
            }

            // A locked-out user gets the lockout screen and no session screen; it receives the end
            // time, the VERIFY session-type ordinal and after_zoom false.
            boolean lockedOut = LockoutLogger.isLockedOut(this);
            if (lockedOut) {
                ZoomSessionType sessionType = ZoomSessionType.VERIFY;
                long lockoutEnd = LockoutLogger.getLockoutEnd(this);
                LockoutFragment lockoutFragment = new LockoutFragment();
                Bundle arguments = new Bundle();
                arguments.putLong("lockout_end_time", lockoutEnd);
                arguments.putInt("zoom_session_type", sessionType.ordinal());
                arguments.putBoolean("after_zoom", false);
                lockoutFragment.setArguments(arguments);
                this.getFragmentManager().beginTransaction().replace(this.fragmentContainerId, lockoutFragment, "ZOOM_LOCK").commit();
                return;
            }

            boolean retrieve = this.retrieveBiometric;
            // Returning biometric data needs an encryption key; with none loaded, the session ends
            // with ENCRYPTION_KEY_INVALID before any screen is shown.
            if (retrieve && !ZoomStringLoader.isReady()) {
                this.endSession(ZoomVerificationStatus.ENCRYPTION_KEY_INVALID, false);
                return;
            }

            this.readScreenBrightness();
            return;
        } catch (Throwable t) {
            ErrorLogger.report(t);
            this.endSession(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR, false);
            return;
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Drops pending posts such as the 100 ms success-screen swap, so none of them runs after
        // destruction.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.session != null) {
            this.session.shutdown();
            this.session = null;
        }

        if (this.cameraManager != null) {
            this.cameraManager.stop();
            this.cameraManager = null;
        }

    }

    /**
     * Picks the first screen. With the pre-enrollment screen turned off in config and camera
     * permission granted, it shows the logo (with the intro if configured) and then the session
     * screen; otherwise it shows PreEnrollFragment with the current permission state.
     */
    private void readScreenBrightness() {
        int cameraPermissionState = this.getCameraPermissionState();
        if (!ZoomSDK.config.showPreEnrollmentScreen && cameraPermissionState == BaseZoomActivity.CameraPermissionState.GRANTED) {
            this.showLogo(ZoomSDK.config.showZoomIntro, () -> showSessionScreen());
            return;
        }
        this.preEnrollFragment = PreEnrollFragment.newInstance(cameraPermissionState, ZoomSessionType.VERIFY);
        this.getFragmentManager().beginTransaction().replace(this.fragmentContainerId, this.preEnrollFragment, "PRE_ENROLL").commit();
    }

    private void showSessionScreen() {
        // Ignored once the activity is finishing, so a late callback cannot swap the session
        // screen back in.
        if (this.isFinishing() || finishing) {
            return;
        }

        this.preEnrollFragment = null;
        // Assumes initCameraAndSession has already run. cameraManager is null before camera
        // permission is granted; onTimeout nulls it only after setting finishing.
        this.cameraManager.reset();
        // Replaces whatever screen is shown with the session fragment, with no animation.
        this.getFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(this.fragmentContainerId, this.zoomFragment, "Zoom").commit();
    }

    @Override
    final void onTimeout() {
        // Set first, so back presses and showSessionScreen are ignored while the session winds
        // down.
        this.finishing = true;
        if (this.session != null) {
            this.session.shutdown();
            this.session = null;
        }

        // The result goes out only once ResultUploadTask finishes; the camera is stopped right
        // after the task is scheduled.
        this.endSession(ZoomVerificationStatus.FAILED_DUE_TO_OS_CONTEXT_SWITCH, false);
        if (this.cameraManager != null) {
            this.cameraManager.stop();
            this.cameraManager = null;
        }

    }

    @Override
    final void onPreviewReady() {
        this.setResultAndFinish(ZoomVerificationStatus.CAMERA_PERMISSION_DENIED);
    }

    /**
     * Handles a finished attempt. On success it clears stored lockout attempts, requires a
     * determined liveness result, and starts SuccessUploadTask in parallel with showing the
     * success screen after 100 ms. Because both successPending and verificationSucceeded are set,
     * the result is sent only when both the task and the screen's delayedAction are done. A failed
     * attempt or any exception goes to showLockoutOrEnd with USER_NOT_PROCESSED or
     * FAILED_DUE_TO_INTERNAL_ERROR.
     */
    @Override
    final void onResultReady(boolean success, ZoomFaceBiometricMetrics metrics) {
        this.biometricMetrics = metrics;

        try {
            if (success) {
                LockoutLogger.flushAttempts(this);
                metrics.setLivenessResult(ZoomNativeBridge.getLivenessStateAlt().toLivenessResult());
                if (metrics.getLiveness() == ZoomLivenessResult.LIVENESS_UNDETERMINED) {
                    // Thrown so that the catch below reports an undetermined liveness on success
                    // as an internal error.
                    throw new RuntimeException("Liveness undetermined on success");
                }

                this.zoomFragment.hideViewsAndWait();
                // Set before the task starts, so back presses and late screen swaps are ignored
                // from here on.
                this.finishing = true;
                this.successPending = true;
                (new SuccessUploadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                // Clears the gate set below and tries to finish. If SuccessUploadTask is still
                // running, successPending makes this call return early, and the task's onFinished
                // sends the result instead.
                this.delayedAction = () -> {
                    verificationSucceeded = false;
                    setResultAndFinish(ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY);
                };
                this.handler.postDelayed(() -> {
                    AccessResultFragment accessResultFragment = AccessResultFragment.newInstance(true, ZoomSessionType.VERIFY, ZoomSDK.config.showSuccessScreen);
                    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.zoom_no_delay_fade_in, 0).replace(fragmentContainerId, accessResultFragment, "Access").commit();
                }, 100L);
                // Blocks setResultAndFinish until delayedAction runs, even if SuccessUploadTask
                // finishes first.
                this.verificationSucceeded = true;
            } else {
                this.showLockoutOrEnd(ZoomVerificationStatus.USER_NOT_PROCESSED);
            }
        } catch (Throwable t) {
            ErrorLogger.report(t);
            this.showLockoutOrEnd(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR);
        }

        // Counted for every outcome: success, failure or exception.
        ++this.metricsCount;
    }

    /**
     * Shows the timed lockout screen when the user is now locked out and config allows it,
     * stopping processing and storing the status for setPreviewVisible(true). Otherwise, or if
     * building that screen throws, it ends the session with the failure screen.
     */
    private void showLockoutOrEnd(ZoomVerificationStatus status) {
        final ZoomVerificationStatus finalStatus = status;
        boolean lockedOut = LockoutLogger.isLockedOut(this);
        if (lockedOut && ZoomSDK.config.showUserLockedScreen) {
            if (this.session != null) {
                this.session.stopProcessing(false);
            }

            try {
                this.lastStatus = finalStatus;
                long end = LockoutLogger.getLockoutEnd(this);
                LockoutFragment2 fragment = new LockoutFragment2();
                Bundle bundle = new Bundle();
                bundle.putLong("lockout_end_time", end);
                fragment.setArguments(bundle);
                this.getFragmentManager().beginTransaction().setCustomAnimations(R.animator.zoom_no_delay_fade_in, 0).replace(this.fragmentContainerId, fragment, "ZOOM_LOCK").commit();

                return;
            } catch (Exception e) {
                ErrorLogger.report(e);
                // FALL THROUGH
            }
        }

        this.endSession(finalStatus, true);
    }

    /**
     * Sends the result and closes the activity. It is synchronized and guarded by resultSent plus
     * three pending flags, so among the callers (upload tasks, delayed actions, back press,
     * timeouts) the first to arrive with nothing pending wins. Later calls only set finishing.
     */
    synchronized final void setResultAndFinish(ZoomVerificationStatus status) {
        final ZoomVerificationStatus finalStatus = status;
        // Set even when the call returns early, so the activity stops reacting to back presses and
        // screen swaps.
        this.finishing = true;
        if (this.resultSent || this.verificationSucceeded || this.successPending || this.resultUploadPending) {
            return;
        }

        Intent data = new Intent();
        try {
            if (this.session != null) {
                this.session.shutdown();
                this.session = null;
            }

            if (this.zoomFragment != null) {
                // Waits for in-flight processing before the native bridge is released.
                this.zoomFragment.waitForProcessingLock();
            }

            if (this.cameraReady) {
                ZoomNativeBridge.release();
            }

            // Marked before the switch, so even if logging or building the result throws, no
            // second result is sent later.
            this.resultSent = true;
            // Records an analytics event for success, timeout, context switch, cancel,
            // not-processed and permission-denied. APP_TOKEN_NOT_VALID is only logged, and other
            // statuses such as internal or camera errors record nothing.
            switch (status) {
                case USER_PROCESSED_SUCCESSFULLY:
                    EventCache.recordEvent(this, AnalyticsEvent.SUCCESS);
                    DebugLog.log("Verification Success");
                    break;
                case VERIFICATION_TIMED_OUT:
                case FAILED_DUE_TO_OS_CONTEXT_SWITCH:
                    EventCache.recordEvent(this, AnalyticsEvent.FAILURE);
                    if (status == ZoomVerificationStatus.VERIFICATION_TIMED_OUT) {
                        DebugLog.log("Verification Failed - timeout");
                    } else {
                        DebugLog.log("Verification Failed - context switch");
                    }
                    break;
                case APP_TOKEN_NOT_VALID:
                    DebugLog.log("Verification Failed - invalid AppToken");
                    break;
                case USER_CANCELLED:
                    EventCache.recordEvent(this, AnalyticsEvent.CANCELLED);
                    DebugLog.log("Verification Cancelled - by User");
                    break;
                case USER_NOT_PROCESSED:
                case CAMERA_PERMISSION_DENIED:
                    EventCache.recordEvent(this, AnalyticsEvent.CANCELLED);
                    if (status == ZoomVerificationStatus.USER_NOT_PROCESSED) {
                        DebugLog.log("Verification Failed - user not enrolled");
                    } else {
                        DebugLog.log("Verification Failed - camera permissions denied");
                    }
            }
            // The metrics count and the ProcessingController session id travel with the status and
            // metrics.
            ZoomVerificationResult result = new ZoomVerificationResult(finalStatus, this.biometricMetrics);
            result.setCountOfZoomSessionsPerformed(this.metricsCount);
            result.setSessionId(ProcessingController.sessionId);
            data.putExtra("zoomsdk.signup.verifyResult", result);
        } catch (Throwable t) {
            ErrorLogger.report(t);
            // This fallback result carries no count or session id.
            data.putExtra("zoomsdk.signup.verifyResult", new ZoomVerificationResult(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR, this.biometricMetrics));
        }

        // Runs even when building the result threw, in which case the returned Intent carries an
        // internal-error result.
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
        this.overridePendingTransition(0, R.anim.zoom_activity_finish);
    }

    /**
     * Treated as a timeout, and it goes through the lockout check like a failed attempt.
     */
    @Override
    final void onFaceDetected() {
        this.showLockoutOrEnd(ZoomVerificationStatus.VERIFICATION_TIMED_OUT);
    }

    /**
     * Marks the session as in progress. The first time a session is active it calls
     * Code.consumeOne, and later calls never do.
     */
    @Override
    final void onCameraStarted() {
        this.sessionInProgress = true;
        if (!SdkController.isSessionActive()) {
            return;
        }

        if (!this.frameCaptureStarted) {
            Code.consumeOne(this);
            this.frameCaptureStarted = true;
        }
    }

    /**
     * Keeps the latest metrics for the result and counts the call in metricsCount.
     */
    @Override
    final void onMetricsReady(ZoomFaceBiometricMetrics metrics) {
        this.biometricMetrics = metrics;
        ++this.metricsCount;
    }

    /**
     * Ends with the failure screen and FAILED_DUE_TO_INTERNAL_ERROR; the result waits for both the
     * screen's delayedAction and ResultUploadTask.
     */
    @Override
    final void onCaptureFinished() {
        this.endSession(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR, true);
    }

    /**
     * Same path as onCaptureFinished, but with FAILED_DUE_TO_CAMERA_ERROR.
     */
    @Override
    final void onCaptureStarted() {
        this.endSession(ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR, true);
    }

    /**
     * True finishes with lastStatus, the status stored when the lockout screen was shown; false
     * reports a user cancel.
     */
    @Override
    final void setPreviewVisible(boolean useOriginal) {
        if (useOriginal) {
            this.setResultAndFinish(this.lastStatus);
        } else {
            this.setResultAndFinish(ZoomVerificationStatus.USER_CANCELLED);
        }
    }

    /**
     * Clears sessionInProgress. When enabled it starts over with a fresh session fragment;
     * otherwise it returns to the first-screen choice in readScreenBrightness.
     */
    @Override
    final void setCameraEnabled(boolean enabled) {
        this.sessionInProgress = false;
        if (enabled) {
            this.zoomFragment = ZoomFragment.newInstance(ZoomSessionType.VERIFY);
            this.showSessionScreen();
            return;
        }
        this.readScreenBrightness();
    }

    /**
     * Clears sessionInProgress and shows the session screen again, reusing the existing fragment.
     */
    @Override
    final void onPreviewStopped() {
        this.sessionInProgress = false;
        this.showSessionScreen();
    }

    /**
     * Neither branch shows a failure screen: true ends with VERIFICATION_TIMED_OUT, false with
     * USER_NOT_PROCESSED.
     */
    @Override
    final void setFlashEnabled(boolean timeOut) {
        if (timeOut) {
            this.endSession(ZoomVerificationStatus.VERIFICATION_TIMED_OUT, false);
        } else {
            this.endSession(ZoomVerificationStatus.USER_NOT_PROCESSED, false);
        }
    }

    /**
     * Checks run in order. An SDK-status error finishes with its stored status, an open permission
     * prompt counts as denied, and anything else cancels through onFrameProcessed.
     */
    @Override
    public final void onBackPressed() {
        if (this.isFinishing() || finishing) {
            return;
        }

        if (this.pendingStatus != null) {
            this.setResultAndFinish(this.pendingStatus);
        } else if (this.cameraPermissionRequested) {
            this.cameraPermissionRequested = false;
            this.setResultAndFinish(ZoomVerificationStatus.CAMERA_PERMISSION_DENIED);
        } else {
            this.onFrameProcessed();
        }

    }

    /**
     * Cancels the session. If a session is in progress, the failure UI is shown and endSession is
     * queued on the serial executor behind earlier queued tasks; otherwise the session ends at
     * once. Either way the status is USER_CANCELLED, without the failure screen.
     */
    @Override
    final void onFrameProcessed() {
        if (this.session != null) {
            this.session.stopProcessing(true);
        }

        if (this.handler != null) {
            this.handler.removeCallbacks(null);
        }

        if (this.sessionInProgress) {
            if (this.zoomFragment != null) {
                this.zoomFragment.showFailureUi();
            }

            Runnable cancelRunnable = () -> endSession(ZoomVerificationStatus.USER_CANCELLED, false);

            (new RunnableTask(cancelRunnable)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        } else {
            this.endSession(ZoomVerificationStatus.USER_CANCELLED, false);
        }

    }

    /**
     * pendingStatus is assigned only on the SDK-status error path in onCreate.
     */
    @Override
    final void onSessionEnd() {
        this.setResultAndFinish(this.pendingStatus);
    }

    /**
     * Returns to the session screen, reusing the existing fragment.
     */
    @Override
    final void onCaptureCancelled() {
        this.showSessionScreen();
    }

    /**
     * Request code 0 is the camera prompt. The cameraPermissionsShown flag records that the prompt
     * was shown, whatever the answer.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.cameraPermissionRequested = false;
        if (requestCode == 0) {
            try {
                SharedPreferences sharedPref = this.getSharedPreferences("zoom.sdk.settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("cameraPermissionsShown", true);
                editor.apply();
                // Exactly one granted result builds the camera and session and resets the
                // pre-enroll screen. Any other answer, including the empty array Android gives for
                // an interrupted request, ends with CAMERA_PERMISSION_DENIED.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.initCameraAndSession();
                    this.preEnrollFragment.resetToPreEnroll();
                    return;
                }

                this.endSession(ZoomVerificationStatus.CAMERA_PERMISSION_DENIED, false);
                return;
            } catch (Exception e) {
                // Failures while handling the answer end as an internal error.
                ErrorLogger.report(e);
                this.endSession(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR, false);
                return;
            }
        }

    }

    /**
     * The ProcessingController must exist before attachCamera. showSessionScreen later relies on
     * the zoomFragment and cameraManager created here.
     */
    private void initCameraAndSession() throws Exception {
        this.session = new ProcessingController(this);
        this.zoomFragment = ZoomFragment.newInstance(ZoomSessionType.VERIFY);
        this.cameraManager = CameraPreview.createPreview((ViewGroup) this.findViewById(R.id.cameraContainer), this);
        this.cameraManager.attachCamera(this.session);
    }

    /**
     * Shows the failure result screen and sets verificationSucceeded. That flag holds
     * setResultAndFinish off until the screen's delayedAction clears it and finishes with this
     * status.
     */
    private void showAccessFailureScreen(final ZoomVerificationStatus status) {
        this.delayedAction = () -> {
            verificationSucceeded = false;
            setResultAndFinish(status);
        };
        AccessResultFragment accessResultFragment = AccessResultFragment.newInstance(false, ZoomSessionType.VERIFY, ZoomSDK.config.showFailureScreen);
        this.getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.zoom_no_delay_fade_in, 0)
                .replace(this.fragmentContainerId, accessResultFragment, "Access")
                .commit();

        this.verificationSucceeded = true;
    }

    /**
     * Common exit for failures and cancels. It optionally shows the failure screen, then sets
     * resultUploadPending and starts ResultUploadTask on the thread pool, whose onFinished sends
     * the result. With showFailure true, the result waits for both the task and the screen.
     */
    private void endSession(ZoomVerificationStatus status, boolean showFailure) {
        if (showFailure) {
            this.showAccessFailureScreen(status);
        }
        this.resultUploadPending = true;
        (new ResultUploadTask(status)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Background work for a successful session, run on the thread pool. It attaches encrypted
     * result bytes when biometric retrieval is on, and tracking results when the audit trail is
     * active and a session ran. It then waits for the session fragment's processing lock and
     * animation before the task finishes.
     */
    @SuppressLint("StaticFieldLeak")
    final class SuccessUploadTask extends ContextTask {
        private ZoomVerificationActivity activity = ZoomVerificationActivity.this;

        SuccessUploadTask() {
            super(null);
        }

        @Override
        protected final void onFinished() {
            // Cleared before the call, so setResultAndFinish is still blocked only if the success
            // screen's delayedAction has not run yet.
            this.activity.successPending = false;
            this.activity.setResultAndFinish(ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY);
        }

        @Override
        final void runInBackground() {
            if (this.activity.retrieveBiometric) {
                try {
                    byte[] biometricData = ZoomNativeBridge.getResultBytes();
                    biometricData = ZoomStringLoader.encrypt(biometricData);
                    this.activity.biometricMetrics.attachData(this.activity, biometricData);
                } catch (Exception e) {
                    // Encryption and attach failures are swallowed, so the result is still sent,
                    // just without the biometric data.
                    e.getMessage();
                }
            }

            if (SdkController.isAuditTrailActive() && this.activity.sessionInProgress && this.activity.biometricMetrics != null) {
                ArrayList<RawBitmap> extraMetrics = new ArrayList<>(Arrays.asList(ZoomNativeBridge.getTrackingResults()));
                this.activity.biometricMetrics.attachData(this.activity, extraMetrics);
            }

            if (this.activity.zoomFragment != null) {
                this.activity.zoomFragment.waitForProcessingLock();
                this.activity.zoomFragment.waitForAnimation();
            }

        }
    }

    /**
     * Background work behind endSession. It attaches encrypted result bytes only when retrieval is
     * on and the native buffer is non-empty, then waits for the fragment's processing lock and
     * animation; onFinished then sends the given status.
     */
    @SuppressLint("StaticFieldLeak")
    final class ResultUploadTask extends ContextTask {
        private ZoomVerificationActivity activity = ZoomVerificationActivity.this;
        private ZoomVerificationStatus status;

        ResultUploadTask(ZoomVerificationStatus status) {
            super(null);
            this.status = status;
        }

        @Override
        protected final void onFinished() {
            // Cleared first, so setResultAndFinish can proceed unless a failure screen still holds
            // verificationSucceeded.
            this.activity.resultUploadPending = false;
            this.activity.setResultAndFinish(status);
        }

        @Override
        final void runInBackground() {
            if (this.activity.retrieveBiometric) {
                byte[] biometricData = ZoomNativeBridge.getResultBytes();
                if (biometricData.length > 0) {
                    try {
                        biometricData = ZoomStringLoader.encrypt(biometricData);
                        this.activity.biometricMetrics.attachData(this.activity, biometricData);
                    } catch (Exception e) {
                        // Swallowed as in SuccessUploadTask, so the result goes out without the
                        // data.
                        e.getMessage();
                    }
                }
            }

            if (this.activity.zoomFragment != null) {
                this.activity.zoomFragment.waitForProcessingLock();
                this.activity.zoomFragment.waitForAnimation();
            }
        }
    }
}
