/*
 * Exercises the app's entry points into the face-verification SDK under Robolectric. The first
 * test starts verification from a plain host activity and captures the intent it launched for a
 * result. It then builds the verification screen from that same intent and runs it until it
 * finishes, before reading the result it returned. The second test initializes with a failure
 * callable, then checks which thread ran it and which toast it showed. Both tests rely on waitFor,
 * because their outcomes appear only after queued main-looper work has run.
 */
package br.com.solrevan.solrevan.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.jalvolia.zoom.sdk.ZoomVerificationActivity;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;
import com.jalvolia.zoom.sdk.ZoomVerificationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's way into the face SDK; the SDK's licence checks and hidden tables stay as they are. */
@RunWith(RobolectricTestRunner.class)
public class ZoomLoginCallsTest {

    /** Started as the app starts it, the verification screen answers RESULT_OK with the reason it could not verify. */
    @Test
    public void verificationReturnsTheSdksOwnAnswer() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        ZoomLoginCalls.startAuthentication(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code is pinned because the caller's result handling has to match it; a
        // changed constant would quietly drop the verification result.
        assertEquals(1002, started.requestCode);
        assertEquals(ZoomVerificationActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building the screen from the captured intent keeps the extras the app attached, so the
        // SDK sees the same launch the app makes.
        final ActivityController<ZoomVerificationActivity> screen = Robolectric.buildActivity(ZoomVerificationActivity.class, started.intent).setup();
        waitFor(() -> screen.get().isFinishing());

        ShadowActivity shadow = shadowOf(screen.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ZoomVerificationResult result = shadow.getResultIntent().getParcelableExtra("zoomsdk.signup.verifyResult");
        // SdkCore cannot load its emptied string table, so the SDK ends the session as an internal error.
        assertEquals(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR, result.getStatus());
        // A count of zero shows that the session ended before any verification session was
        // counted.
        assertEquals(0, (int) result.getCountOfZoomSessionsPerformed());
    }

    @Test
    public void failedInitializationRunsTheFailureCallableOnTheMainThread() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        ZoomLoginCalls.initializeZoomLogin(context, () -> {
            ranOn.set(Thread.currentThread());
            Toast.makeText(context, "not started", Toast.LENGTH_LONG).show();
            return null;
        });
        waitFor(() -> ranOn.get() != null);
        // The callable shows a Toast, so it has to run on the main thread; comparing thread
        // identity catches a call made from any other thread.
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertEquals("not started", ShadowToast.getTextOfLatestToast());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This allows at most 500 rounds of idling the main looper plus a 10 ms sleep, roughly
        // five seconds. The sleep gives work on other threads time to post back between idles. If
        // the condition never holds, the final assertTrue fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
