package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

/** Public face of the SDK; the work is done by SdkController. */
public final class ZoomSDK {
    public interface InitializeCallback {
        void onCompletion(boolean successful);
    }

    enum CameraPermissionStatus { NOT_YET_REQUESTED, GRANTED }

    enum CancelButtonLocation { TOP_LEFT, TOP_RIGHT, DISABLED }

    /** Look of the SDK's screens; 0 for a colour or image keeps the SDK's default. */
    static final class Customization {
        /**
         * Every screen is shown until its flag is turned off.
         */
        boolean showPreEnrollmentScreen = true, showZoomIntro = true, showSuccessScreen = true, showFailureScreen = true, showUserLockedScreen = true;
        int cancelButtonImage, brandingLogo;
        CancelButtonLocation cancelButtonLocation = CancelButtonLocation.TOP_LEFT;
        int mainBackgroundColor, mainForegroundColor, buttonBackgroundNormalColor, buttonBackgroundHighlightColor, buttonTextNormalColor, buttonTextHighlightColor;
        int progressForegroundColor, progressBackgroundColor, resultsScreenBackground, resultsScreenForegroundColor;
    }

    /** Images that replace the built-in instruction icons; 0 keeps them. */
    static final class InstructionsImages {
        int badLightingImage, badAngleImage, genericImage;
    }

    /**
     * All three names point to one object, so a change made through any of them is seen through
     * the others.
     */
    static final Customization customization = new Customization(), config = customization, currentCustomization = customization;
    static final ZoomSDK instance = new ZoomSDK();
    static ZoomSessionParameters.ParamHolder paramHolder;
    /**
     * Unlike the static customization, this belongs to the instance and is reached through
     * instance.
     */
    final InstructionsImages zoomInstructionsImages = new InstructionsImages();

    private ZoomSDK() {
    }

    public static String version() {
        return "6.8.0";
    }

    static void onVersionChanged() {
        DebugLog.log("SDK version changed");
    }

    /** Any failure while starting up is reported to the callback as an unsuccessful initialization. */
    public static void initialize(Context context, String appToken, @Nullable InitializeCallback callback) {
        try {
            SdkController.initialize(context, appToken, callback);
        } catch (Throwable t) {
            // Catching Throwable turns Errors too, not only exceptions, into a failed
            // initialization.
            ErrorLogger.report(t);
            // Without a callback the failure is only reported and nothing else is signalled.
            if (callback != null) {
                // The callback runs later on a background thread, never synchronously inside
                // initialize.
                AsyncTask.execute(new CompletionTask(callback, false));
            }
        }
    }

    public static ZoomSDKStatus getStatus(Context context) {
        return SdkController.getStatus(context);
    }

    public static void setAuditTrailType(AuditTrailType type) {
        SdkController.setAuditTrailType(type);
    }
}
