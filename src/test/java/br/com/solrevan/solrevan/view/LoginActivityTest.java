/*
 * Runs the login and password-reset screens end to end, with AppRun resetting the shared state
 * before each test. The tests type into the real views by id and click buttons. They then let
 * queued work run, for a fixed time or until a condition holds. Finally they assert on the latest
 * toast, field errors, whether the screen is finishing and the values cached in "myPrefs".
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.solrevan.solrevan.R;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log in from the map, and the password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    private static Activity fill(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.etxt_email)).setText(email);
        // A null password leaves the password field alone; the reset-screen tests pass null.
        if (password != null) ((EditText) screen.findViewById(R.id.etxt_password)).setText(password);
        return screen;
    }

    @Test
    public void logInStoresTheUserAndReturnsToTheMapAsThatUser() throws Exception {
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Lets the map's startup work settle before its login button is clicked.
        AppRun.run(300);
        maps.findViewById(R.id.btn_login).performClick();
        Activity login = fill(AppRun.next(maps), "ana.souza@example.com", "senha123");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing is the sign that sign-in succeeded; the wait of up to 3 s
        // covers the asynchronous auth result.
        AppRun.waitFor(login::isFinishing, 3000);
        assertEquals("Logado como ana.souza@example.com", ShadowToast.getTextOfLatestToast());

        SharedPreferences prefs = maps.getSharedPreferences("myPrefs", 0);
        // The uid is cached after the screen finishes, so the test waits for it before reading the
        // rest of the cached profile.
        AppRun.waitFor(() -> "uAnaValid01".equals(prefs.getString("uid", "")), 3000);
        assertEquals("token-uAnaValid01", prefs.getString("login_token", ""));
        assertEquals("ana.souza@example.com", prefs.getString("email", ""));
        assertEquals("VALID", prefs.getString("solrevanStatus", ""));
        // The drawer name must equal the cached complete name, which shows the map refreshed
        // itself for the new user.
        assertEquals(prefs.getString("complete_name", "-"), ((TextView) maps.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheMessage() throws Exception {
        Activity login = fill(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ana.souza@example.com", "errada99");
        login.findViewById(R.id.btn_login).performClick();
        AppRun.run(300);
        assertEquals(login.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        // A refused sign-in keeps the screen open so the user can try again.
        assertFalse(login.isFinishing());

        // With an empty email, validation fails locally and sets an error on the field itself
        // instead of showing a toast.
        fill(login, "", null).findViewById(R.id.btn_login).performClick();
        assertEquals("E-mail inválido...", ((EditText) login.findViewById(R.id.etxt_email)).getError().toString());
    }

    @Test
    public void resetIsSentForAKnownEmail() throws Exception {
        Activity forgot = fill(Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get(), "carla.dias@example.com", null);
        forgot.findViewById(R.id.btn_send).performClick();
        AppRun.run(300);
        assertEquals("E-mail enviado", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void resetForAnUnknownEmailShowsTheError() throws Exception {
        Activity forgot = fill(Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get(), "ninguem@example.com", null);
        forgot.findViewById(R.id.btn_send).performClick();
        AppRun.run(300);
        assertEquals("E-mail não encontrado", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void signInFailingAfterTheScreenStoppedClosesTheProgress() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        fill(login.get(), "ana.souza@example.com", "errada99").findViewById(R.id.btn_login).performClick();
        // The screen is paused and stopped before the refusal arrives. This checks that the
        // progress dialog still closes when the result lands on a stopped screen.
        login.pause().stop();
        AppRun.run(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
