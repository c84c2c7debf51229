/*
 * Holds SDK-wide settings in static fields and gates initialization, status and preloading on
 * whether the device reports an ARM CPU ABI. initialize records the token and sets up logging and
 * the core. It then either starts asynchronous core initialization or, off ARM, reports failure
 * through the callback on a background thread. getStatus turns the core's init state into a public
 * status, asking Code about offline sessions when the core is ready. Audit trail settings are
 * plain static assignments read by isAuditTrailActive.
 */
package com.jalvolia.zoom.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import static com.jalvolia.zoom.sdk.SdkCore.InitState.*;

/**
 * Entry point of the ZoOm SDK.
 */
final class SdkController{

    static String licenseKey = null;
    static int trackingMode = SdkCore.InitMode.MODE_OFFLINE;
    static ZoomLowLightTolerance lowLightTolerance = ZoomLowLightTolerance.HIGH;
    static String baseURL = null;
    static String buildInfo = null;

    /**
     * Checks both the primary and the secondary ABI, so a device reporting arm64-v8a or
     * armeabi-v7a in either slot counts as ARM, while x86 in both slots does not.
     */
    private static final boolean isArmDevice =
            Build.CPU_ABI.toLowerCase().startsWith("arm") || Build.CPU_ABI2.toLowerCase().startsWith("arm");
    static int retryCount = 0;
    static int timeoutSeconds = 30;
    static AuditTrailType auditTrailType = AuditTrailType.DISABLED;

    /**
     * Initializes the ZoOm SDK.
     * On devices without an ARM CPU the callback is told that initialization failed.
     *
     * @param appToken Licence token.
     */
    static void initialize(final Context context, final String appToken, @Nullable final ZoomSDK.InitializeCallback callback) {
        licenseKey = appToken;
        LockoutLogger.init(context);
        SdkCore.setup(context, appToken);

        DebugLog.startLog("Initialize Started");
        if (isArmDevice){
            ZoomStringLoader.loadFromAssets(context);
            SdkCore.initializeAsync(context, callback);
        }else if (callback != null){
            // The failure result is delivered on AsyncTask's background executor, not on the
            // calling thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onCompletion(false);
                }
            });
        }
        DebugLog.log("Initialize Ended", null);
    }

    /**
     * @return The current status of the SDK.
     */
    static ZoomSDKStatus getStatus(final Context context){
        if (!isArmDevice){
            return ZoomSDKStatus.DEVICE_NOT_SUPPORTED;
        }
        // Each core state maps to one status; STATE_IDLE and any unlisted state give
        // NEVER_INITIALIZED.
        switch (SdkCore.getInitState()) {
            case STATE_LOADING:
                return ZoomSDKStatus.INITIALIZED;
            case STATE_ERROR:
                return ZoomSDKStatus.VERSION_DEPRECATED;
            case STATE_CACHED:
                return ZoomSDKStatus.NETWORK_ISSUES;
            case STATE_READY:
                // Only the ready state also depends on Code.initialize: true gives INITIALIZED,
                // false gives OFFLINE_SESSIONS_EXCEEDED.
                if (Code.initialize(context)){
                    return ZoomSDKStatus.INITIALIZED;
                }
                return ZoomSDKStatus.OFFLINE_SESSIONS_EXCEEDED;
            case STATE_RETRY:
                return ZoomSDKStatus.INVALID_TOKEN;
            case STATE_IDLE:
            default:
                return ZoomSDKStatus.NEVER_INITIALIZED;
        }
    }

    /**
     * Preloads the SDK resources on supported devices.
     *
     * @param context Any activity context.
     */
    static void preload(final Context context) {
        DebugLog.log("Preload Started", null);

        if (isArmDevice) {
            ZoomNativeBridge.extractAssetsAsync(context);
        }

        DebugLog.log("Preload Ended", null);
    }

    /**
     * Check the camera permission status.
     * If the Android before API 23, camera permission is granted by default
     */
    static ZoomSDK.CameraPermissionStatus getCameraPermissionStatus(Context context) {
        DebugLog.log("getCameraPermissionStatus", null);
        ZoomSDK.CameraPermissionStatus status;
        // Runtime permissions exist from API 23; below that a manifest-declared camera permission
        // is granted at install, so GRANTED is returned without a check. From API 23 on, any
        // result other than granted is reported as NOT_YET_REQUESTED.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                status = ZoomSDK.CameraPermissionStatus.NOT_YET_REQUESTED;
            } else {
                status = ZoomSDK.CameraPermissionStatus.GRANTED;
            }
        } else {
            status = ZoomSDK.CameraPermissionStatus.GRANTED;
        }
        return status;
    }

    static boolean isAuditTrailActive() {
        // Both must hold: Code must be active and a type other than DISABLED must be set.
        return Code.isActive() && auditTrailType != AuditTrailType.DISABLED;
    }

    @Deprecated
    static void setAuditTrailEnabled() {
        DebugLog.log("setAuditTrailEnabled", null);
        // Only changes a disabled trail to HEIGHT_640; a type already chosen is kept.
        if(auditTrailType == AuditTrailType.DISABLED){
            auditTrailType = AuditTrailType.HEIGHT_640;
        }
    }

    static void setAuditTrailType(AuditTrailType value) {
        DebugLog.log("setAuditTrailType", null);
        auditTrailType = value;
    }

    static boolean hasOfflineSessions(Context context) {
        return Code.initialize(context);
    }

    static boolean isSessionActive() {
        // True only in STATE_READY, so loading or cached states count as inactive.
        return SdkCore.getInitState() == SdkCore.InitState.STATE_READY;
    }

    static boolean isDefaultTrackingMode() {
        return trackingMode == SdkCore.InitMode.MODE_OFFLINE;
    }

}
