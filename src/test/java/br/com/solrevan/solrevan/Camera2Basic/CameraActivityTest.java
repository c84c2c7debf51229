/*
 * Clicks CameraActivity's picture button and checks that the activity finishes with RESULT_OK and
 * a File extra named picture that starts with the JPEG start-of-image marker FF D8.
 */
package br.com.solrevan.solrevan.Camera2Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import br.com.solrevan.solrevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void returnsTheTakenJpegAsPictureFile() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.btn_picture).performClick();
        // Polls up to 50 times at 100 ms, about five seconds, draining the main looper each time,
        // until the activity is finishing.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        File picture = (File) result.getExtras().get("picture");
        // More than two bytes, so the two-byte header read below has data to check.
        assertTrue(picture.length() > 2);
        byte[] head = new byte[2];
        java.io.FileInputStream in = new java.io.FileInputStream(picture);
        in.read(head);
        in.close();
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }
}
