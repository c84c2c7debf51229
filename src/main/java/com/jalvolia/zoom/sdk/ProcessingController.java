/*
 * Runs camera frames through ZoomNativeBridge on a single background thread and reports each
 * outcome to registered listeners on the UI thread. A session moves through the SessionState
 * values: setSessionType starts or resumes it, the worker marks it COMPLETE or PAUSED from the
 * native result, and stopProcessing or shutdown end it. Frames enter through submitFrame, where a
 * one-permit semaphore keeps at most one frame in flight. State, results and the session id are
 * shared between caller threads and the worker, and the instance lock is held by setSessionType,
 * stopProcessing and the worker's result step.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ProcessingController {

    /**
     * Shared by all instances; the constructor sets it to null, ensureSessionId replaces it, and
     * setSessionType passes it to ZoomNativeBridge.x on every call.
     */
    static String sessionId = "";
    /**
     * Set only by generateRequestId, to a fresh random UUID on each call.
     */
    static String requestId = "";

    private final Activity activity;
    /**
     * Holds one of the SessionState constants; written under the instance lock, but read without
     * it by isReadyForFrame and by the worker's early check.
     */
    private int state = ProcessingController.SessionState.IDLE;
    private ZoomSessionType sessionType;
    private boolean uiPending;
    private boolean completionPending;
    /**
     * Keeps onGlassesDetected to at most one call until resetFlags clears it.
     */
    private boolean glassesPromptShown;
    /**
     * Filled from ZoomNativeBridge.r when a session completes successfully, then handed to
     * onResultImage.
     */
    private byte[] resultImage;
    /**
     * One permit: submitFrame takes it without waiting, and the worker's finally block, or the
     * rejection handler, gives it back.
     */
    private Semaphore processingPermit;
    /**
     * True while the permit is held, so isReadyForFrame can report a busy worker.
     */
    private boolean processing = false;
    private ZoomExitReason processingResult;
    private FaceStatus processingDetails;
    private ExecutorService executor;
    private ArrayList<ProcessingListener> listeners;

    /**
     * Latest frame passed to submitFrame, replaced on every call, including calls whose frame is
     * dropped.
     */
    private FrameData pendingFrame;

    public ProcessingController(Activity activity) {
        processingPermit = new Semaphore(1);
        this.activity = activity;
        // A single worker thread keeps every processing call into ZoomNativeBridge in submission order.
        executor = Executors.newSingleThreadExecutor();
        listeners = new ArrayList<>(2);
        resetFlags();
        sessionId = null;
    }

    static void generateRequestId() {
        requestId = UUID.randomUUID().toString();
    }

    final void resetFlags() {
        uiPending = false;
        completionPending = false;
        glassesPromptShown = false;
    }

    final void addListener(ProcessingListener listener) {
        listeners.add(listener);
    }

    final void removeListener(ProcessingListener listener) {
        listeners.remove(listener);
    }

    final FrameData getPendingFrame() {
        return pendingFrame;
    }

    /**
     * True only in ACTIVE or PAUSED with no frame in flight, although the worker itself skips
     * frames that arrive in PAUSED.
     */
    final boolean isReadyForFrame() {
        return (state == ProcessingController.SessionState.ACTIVE || state == ProcessingController.SessionState.PAUSED) && !processing;
    }

    /**
     * A null or non-empty id is replaced by a fresh random UUID, so each start or resume gets a
     * new id.
     */
    private static void ensureSessionId() {
        if (ProcessingController.sessionId == null){
            ProcessingController.sessionId = UUID.randomUUID().toString();
        } else {
            if (!ProcessingController.sessionId.equals("")){
                ProcessingController.sessionId = UUID.randomUUID().toString();
            }
        }
    }

    /**
     * IDLE and STOPPED start a new session, and PAUSED resumes. In either case the state becomes
     * ACTIVE. If the state is already ACTIVE, it is left unchanged, but the current id is still
     * passed to ZoomNativeBridge.
     */
    final synchronized void setSessionType(ZoomSessionType sessionType) {
        // Stored before the switch because the worker reads it to decide whether to fetch a result
        // image.
        this.sessionType = sessionType;
        ZoomSessionParameters.ParamHolder paramHolder = ZoomSDK.paramHolder;
        switch (state) {
            case SessionState.IDLE:
            case SessionState.STOPPED:
                ZoomNativeBridge.a(sessionType, null, 0, 0, null);
                state = SessionState.ACTIVE;
                // j is called only on Wi-Fi, and f only when tracking runs in offline mode.
                if (SdkCore.isWifiConnected(activity)) {
                    ZoomNativeBridge.j();
                }
                if (SdkController.trackingMode == SdkCore.InitMode.MODE_OFFLINE) {
                    ZoomNativeBridge.f();
                }
                ProcessingController.ensureSessionId();
                break;
            case SessionState.PAUSED:
                ZoomNativeBridge.y();
                state = SessionState.ACTIVE;
                ProcessingController.ensureSessionId();
                break;
            case SessionState.COMPLETE:
                // authentication starts a new session, any other type resumes the current one
                if (sessionType == ZoomSessionType.AUTHENTICATE) {
                    ZoomNativeBridge.a(sessionType, null, 0, 0, null);
                    state = SessionState.ACTIVE;
                    if (SdkCore.isWifiConnected(activity)) {
                        ZoomNativeBridge.j();
                    }
                    if (SdkController.trackingMode == SdkCore.InitMode.MODE_OFFLINE) {
                        ZoomNativeBridge.f();
                    }
                } else {
                    ZoomNativeBridge.y();
                    state = SessionState.ACTIVE;
                }
                ProcessingController.ensureSessionId();
                break;
            // ACTIVE reaches this branch and makes no native call besides x below.
            default:
                break;
        }
        ZoomNativeBridge.x(sessionId);
    }

    final synchronized void stopProcessing(boolean immediately) {
        // Runs even when the state stays IDLE, so the glasses prompt can show again in the next
        // session.
        resetFlags();
        // Only IDLE is left unchanged; a session paused after the glasses prompt is stopped too.
        if (state == ProcessingController.SessionState.ACTIVE || state == ProcessingController.SessionState.COMPLETE || state == ProcessingController.SessionState.PAUSED) {
            ZoomNativeBridge.e(immediately);
            state = ProcessingController.SessionState.STOPPED;
        }
    }

    /**
     * Clears listeners first, so UI callbacks that are already posted find an empty list. It then
     * stops immediately and waits up to two seconds for an in-flight frame. A timeout is only
     * logged, and an interrupt is swallowed.
     */
    final void shutdown() {
        listeners.clear();
        stopProcessing(true);
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                Log.e("ZoomCameraCallback", "Unhandled error: Timeout while waiting for phoenix processing to stop.");
            }
        } catch (InterruptedException ignored) { }
    }

    final boolean isShutdown() {
        return executor.isShutdown();
    }

    final void submitFrame(byte[] imageData, int width, int height, int orientation, Boolean isFrontCamera) {
        // Recorded before the permit check, so getPendingFrame still returns a frame that is
        // dropped because another one is in flight.
        pendingFrame = new FrameData(imageData, width, height);
        // Non-blocking, so the camera thread never waits: a frame that arrives while one is
        // processing is discarded.
        if (!processingPermit.tryAcquire()) {
            return;
        }
        processing = true;
        try {
            this.executor.execute(() -> {
                try {
                    // Early check without the lock, which skips native work when no session is
                    // running; IDLE and ACTIVE go on.
                    if (state == ProcessingController.SessionState.STOPPED ||
                            state == ProcessingController.SessionState.COMPLETE ||
                            state == ProcessingController.SessionState.PAUSED
                    ) {
                        return;
                    }

                    ZoomNativeBridge.c(imageData, isFrontCamera, width, height, orientation);
                    // Under the lock that stopProcessing and setSessionType take, so a stop made
                    // while the frame was processed is kept and its result is not reported.
                    synchronized (ProcessingController.this) {
                        if (state == ProcessingController.SessionState.STOPPED) {
                            return;
                        }
                        processingResult = ZoomNativeBridge.getZoomExitReason();
                        processingDetails = ZoomNativeBridge.getZoomStatus();
                        // In this block the result is FAILURE or SUCCESS, so both branches call d
                        // and r only on SUCCESS, for an enroll or an authenticate session.
                        if (processingResult == ZoomExitReason.PROCESSING_COMPLETE_FAILURE || processingResult == ZoomExitReason.PROCESSING_COMPLETE_SUCCESS) {
                            state = ProcessingController.SessionState.COMPLETE;
                            if (sessionType == ZoomSessionType.ENROLL && processingResult != ZoomExitReason.PROCESSING_COMPLETE_FAILURE && processingResult != ZoomExitReason.PROCESSING_COMPLETE_TIMED_OUT) {
                                ZoomNativeBridge.d();
                                resultImage = ZoomNativeBridge.r();
                            } else if (sessionType == ZoomSessionType.AUTHENTICATE && processingResult == ZoomExitReason.PROCESSING_COMPLETE_SUCCESS) {
                                ZoomNativeBridge.d();
                                resultImage = ZoomNativeBridge.r();
                            }
                        }
                        // A timeout also ends the session, so later frames are skipped by the
                        // early check.
                        if (processingResult == ZoomExitReason.PROCESSING_COMPLETE_TIMED_OUT ||
                                processingResult == ZoomExitReason.PROCESSING_COMPLETE_FAILURE ||
                                processingResult == ZoomExitReason.PROCESSING_COMPLETE_SUCCESS
                        ) {
                            state = ProcessingController.SessionState.COMPLETE;
                        }
                        // Called with the lock still held; the lock is reentrant, so
                        // notifyListeners' own synchronized does not block.
                        notifyListeners();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    processing = false;
                    processingPermit.release();
                }
            });
        } catch (RejectedExecutionException ignored) {
            processing = false;
            processingPermit.release();
        }
    }

    /**
     * Maps processingResult to exactly one kind of callback and posts it with runOnUiThread. The
     * three terminal results return early. For these, the posted code reads resultImage when it
     * runs, not when it is posted.
     */
    private synchronized void notifyListeners() {
        // special cases
        if (processingResult == ZoomExitReason.PROCESSING_COMPLETE_TIMED_OUT) {
            activity.runOnUiThread(() -> {
                for (final ProcessingListener listener : listeners) {
                    listener.onTimeout();
                }
            });
            return;
        }
        if (processingResult == ZoomExitReason.PROCESSING_COMPLETE_FAILURE) {
            activity.runOnUiThread(() -> {
                for (final ProcessingListener listener : listeners) {
                    listener.onFailure(false);
                }
            });
            return;
        }

        if (processingResult == ZoomExitReason.PROCESSING_COMPLETE_SUCCESS) {
            activity.runOnUiThread(() -> {
                for (final ProcessingListener listener : listeners) {
                    // lockout threshold reached but not locked yet: report a failure instead of the result
                    if (LockoutLogger.isLockoutThreshold() && !LockoutLogger.isLocked()) {
                        listener.onFailure(true);
                    } else {
                        listener.onResultImage(resultImage);
                    }
                }
            });
            return;
        }

        // general cases
        if (processingResult == ZoomExitReason.MID_ENROLLMENT_GLASSES) {
            // Glasses are acted on only in ACTIVE: the session pauses, so the worker skips frames
            // until setSessionType resumes it. Any later glasses results are not reported at all.
            if (state == ProcessingController.SessionState.ACTIVE) {
                if (!glassesPromptShown) {
                    // show once
                    state = ProcessingController.SessionState.PAUSED;
                    glassesPromptShown = true;
                    activity.runOnUiThread(() -> {
                        for (final ProcessingListener listener : listeners) {
                            listener.onGlassesDetected();
                        }
                    });
                }
            }
        } else {
            // Copied into locals because the next frame may overwrite the fields before the UI
            // thread runs the callback.
            final ZoomExitReason result = processingResult;
            final FaceStatus details = processingDetails;
            activity.runOnUiThread(() -> {
                for (final ProcessingListener listener : listeners) {
                    listener.onProgress(result, details);
                }
            });
        }
    }

    /**
     * Keeps the caller's array reference and size as passed; it is used only to expose the latest
     * frame.
     */
    final class FrameData {
        final byte[] imageData;
        final int width;
        final int height;

        public FrameData(byte[] imageData, int width, int height) {
            this.imageData = imageData;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Each callback is invoked on the activity's UI thread.
     */
    interface ProcessingListener {
        void onProgress(final ZoomExitReason processingResult, final FaceStatus processingDetails);
        void onGlassesDetected();
        void onTimeout();
        /**
         * The argument is true only on the lockout path; plain failures pass false.
         */
        void onFailure(final boolean isShowingResult);
        void onResultImage(final byte[] resultImage);
    }

    /**
     * Plain int constants; the state field and the switch in setSessionType compare against these
     * values.
     */
    static final class SessionState {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        public static final int PAUSED = 3;
        public static final int COMPLETE = 4;
        public static final int STOPPED = 5;

        protected SessionState() {}
    }
}
