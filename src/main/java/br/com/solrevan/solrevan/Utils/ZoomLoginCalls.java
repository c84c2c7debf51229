package br.com.solrevan.solrevan.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvolia.zoom.sdk.AuditTrailType;
import com.jalvolia.zoom.sdk.ZoomSDK;
import com.jalvolia.zoom.sdk.ZoomVerificationActivity;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;

import java.util.concurrent.Callable;

/**
 * The app's calls into the face-verification SDK: start it up, start a verification (its result
 * comes back to onActivityResult under request 1002), and record a verification that failed.
 */
public class ZoomLoginCalls {
    /**
     * The calling Activity must check this request code in onActivityResult.
     */
    public static final int REQUEST_ZOOM_VERIFICATION = 1002;
    // No licence token ships with this tree.
    private static final String APP_TOKEN = "";

    /** Runs onFailure on the main thread when the SDK reports that it could not start. */
    public static void initializeZoomLogin(Context context, final Callable<Void> onFailure) {
        // The booking and sign-up screens save the session's audit-trail images.
        ZoomSDK.setAuditTrailType(AuditTrailType.HEIGHT_640);
        ZoomSDK.initialize(context, APP_TOKEN, new ZoomSDK.InitializeCallback() {
            @Override
            public void onCompletion(boolean successful) {
                // Success is silent; only a failure reaches the caller.
                if (successful) {
                    return;
                }
                // Posted to the main looper so onFailure always runs on the main thread, whatever
                // thread reports completion.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Callable.call may throw. The exception is logged, not rethrown, so it
                        // can't escape into the looper.
                        try {
                            onFailure.call();
                        } catch (Exception e) {
                            Log.e("ZoomLoginCalls", "failure handler", e);
                        }
                    }
                });
            }
        });
    }

    public static void startAuthentication(Activity activity) {
        // The outcome comes back to this activity's onActivityResult under
        // REQUEST_ZOOM_VERIFICATION.
        activity.startActivityForResult(new Intent(activity, ZoomVerificationActivity.class), REQUEST_ZOOM_VERIFICATION);
    }

    /** Records the failed verification as an event, with the caller's user (and vehicle) data and its status. */
    public static void zoomLoginFailed(Context context, ZoomVerificationResult result, Bundle data) {
        // Changes the caller's Bundle: STATUS is added, replacing any earlier value. The same
        // Bundle then goes to both loggers. result and data must not be null.
        data.putString("STATUS", result.getStatus().name());
        Utils.facebookLog(context, "ZOOM_LOGIN_FAILED", data);
        Utils.firebaseEvent(context, "ZOOM_LOGIN_FAILED", data);
    }
}
