/*
 * Robolectric tests of SDK rules: attempt lockout, parcel round trip of a verification result,
 * camera permission state, pre-enroll arguments, timeout handling and the brightness animation.
 * Lockout tests first call LockoutLogger.init and expect it to throw. They then set its static
 * flags by reflection and clear its timestamp list, so every lockout test starts with no attempts
 * and no lockout. The other tests build ZoomVerificationActivity with create only, or the
 * fragment's arguments directly.
 */
package com.jalvolia.zoom.sdk;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.LinkedList;

import standin.AppRun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** SDK rules that run without the hidden strings; each begins behind the check that needs them. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * The application context passed to every LockoutLogger call and used to grant the camera
     * permission.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The logger's own static timestamp list, read by reflection, so tests can seed it and check
     * what it keeps.
     */
    private LinkedList<Long> attempts;

    /** LockoutLogger.init stops at its emptied string table; the counting is entered behind it. */
    @Before
    @SuppressWarnings("unchecked")
    public void enterLockoutBehindInit() throws Exception {
        // Cleared so the call below runs init's body; if init returned normally, fail ends the
        // test.
        setStatic("initialized", false);
        try {
            LockoutLogger.init(context);
            fail("init decodes a hidden string");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // the table is empty
        }
        // Marked as initialized, as if init had finished; lockoutStart 0 removes any lockout left
        // by an earlier test.
        setStatic("initialized", true);
        setStatic("lockoutStart", 0L);
        attempts = (LinkedList<Long>) getStatic("timestamps");
        // The list is cleared in place because the logger holds this same object.
        attempts.clear();
    }

    @Test
    public void sixAttemptsWithinFiveMinutesLockForFiveMinutes() {
        for (int i = 0; i < 5; i++) {
            LockoutLogger.recordAttempt(context);
        }
        assertFalse(LockoutLogger.isLockedOut(context));
        LockoutLogger.recordAttempt(context);
        // The time of the sixth attempt, taken before isLockedOut runs, is the base of the
        // expected lockout end.
        long last = attempts.peekLast();
        assertTrue(LockoutLogger.isLockedOut(context));
        assertEquals(last + 300000, LockoutLogger.getLockoutEnd(context));
        assertTrue(attempts.isEmpty());
    }

    @Test
    public void attemptsOlderThanFiveMinutesBeforeTheLastDoNotCount() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            attempts.add(now - 301000);
        }
        attempts.add(now);
        assertFalse(LockoutLogger.isLockedOut(context));
        assertEquals(1, attempts.size());
    }

    @Test
    public void verificationResultSurvivesAParcel() {
        ZoomFaceBiometricMetrics metrics = new ZoomFaceBiometricMetrics();
        metrics.setLivenessResult(ZoomLivenessResult.ALIVE);
        metrics.setScore(0.75f);
        metrics.setMatchResult(ZoomExternalImageSetVerificationResult.MATCH);
        metrics.attachData(context, new byte[]{1, 2, 3});
        ZoomVerificationResult result = new ZoomVerificationResult(ZoomVerificationStatus.USER_NOT_PROCESSED, metrics);
        result.setCountOfZoomSessionsPerformed(2);
        result.setSessionId("session-1");

        // writeToParcel leaves the position at the end, so it is rewound to 0 before CREATOR reads
        // the same bytes back.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ZoomVerificationResult back = ZoomVerificationResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(ZoomVerificationStatus.USER_NOT_PROCESSED, back.getStatus());
        assertEquals(2, (int) back.getCountOfZoomSessionsPerformed());
        assertEquals("session-1", back.getSessionId());
        assertEquals(ZoomLivenessResult.ALIVE, back.getFaceMetrics().getLiveness());
        assertEquals(0.75f, back.getFaceMetrics().getLivenessScore(), 0f);
        assertEquals(ZoomExternalImageSetVerificationResult.MATCH, back.getFaceMetrics().getExternalImageSetVerificationResult());
        assertArrayEquals(new byte[]{1, 2, 3}, back.getFaceMetrics().getZoomFacemap());
    }

    @Test
    public void cameraPermissionStateFollowsGrantAndTheShownFlag() {
        ZoomVerificationActivity activity = Robolectric.buildActivity(ZoomVerificationActivity.class).create().get();
        assertEquals(BaseZoomActivity.CameraPermissionState.DENIED, activity.getCameraPermissionState());
        activity.getSharedPreferences("zoom.sdk.settings", Context.MODE_PRIVATE).edit().putBoolean("cameraPermissionsShown", true).commit();
        assertEquals(BaseZoomActivity.CameraPermissionState.PERMANENTLY_DENIED, activity.getCameraPermissionState());
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(BaseZoomActivity.CameraPermissionState.GRANTED, activity.getCameraPermissionState());
    }

    /** PreEnrollFragment stores the state one lower and reads it back as an index into values(). */
    @Test
    public void preEnrollKeepsEveryPermissionState() {
        for (int state : BaseZoomActivity.CameraPermissionState.values()) {
            // Each state goes through newInstance, and the stored int must index back to the same
            // state in values().
            int stored = PreEnrollFragment.newInstance(state, ZoomSessionType.VERIFY).getArguments().getInt("PERMISSIONS_STATUS");
            assertEquals(state, BaseZoomActivity.CameraPermissionState.values()[stored]);
        }
    }

    /** A timeout ends the session and lets the camera go; a preview callback after it must not bring the capture screen back. */
    @Test
    public void previewCallbacksAfterATimeoutLeaveTheSessionEnding() {
        // The timeout comes first, then the preview-stopped and capture-cancelled callbacks. The
        // screen must still finish with a verification result in its result intent.
        ZoomVerificationActivity activity = Robolectric.buildActivity(ZoomVerificationActivity.class).create().get();
        activity.onTimeout();
        activity.onPreviewStopped();
        activity.onCaptureCancelled();
        AppRun.waitFor(activity::isFinishing, 5000);
        assertNotNull(shadowOf(activity).getResultIntent().getParcelableExtra("zoomsdk.signup.verifyResult"));
    }

    /** The brightness pulse of the lighting mode ends with the screen; cancelling it must not start the next pulse. */
    @Test
    public void brightnessPulseEndsWhenTheScreenIsDestroyed() throws Exception {
        ActivityController<ZoomVerificationActivity> screen = Robolectric.buildActivity(ZoomVerificationActivity.class).create();
        // restoreBrightness is called while the screen is live, and the screen is then destroyed.
        screen.get().restoreBrightness();
        screen.destroy();
        // The animator is private in BaseZoomActivity, so it is read by reflection after destroy
        // and must not be started.
        Field animator = BaseZoomActivity.class.getDeclaredField("brightnessAnimator");
        animator.setAccessible(true);
        assertFalse(((ValueAnimator) animator.get(screen.get())).isStarted());
    }

    /**
     * Reads a private static field of LockoutLogger; the null receiver works because the field is
     * static.
     */
    private static Object getStatic(String name) throws Exception {
        Field field = LockoutLogger.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a private static field of LockoutLogger through reflection, with a null receiver for
     * the static field.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = LockoutLogger.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
