/*
 * Walks one new user through the whole sign-up under Robolectric, plus two tests of single
 * screens. The sign-up activity is kept in first, and type(), click() and next() act on it; next()
 * clicks and then waits until the fragment in R.id.container is of the expected class, so each
 * step relies on the previous one having replaced the fragment. After each step the saved value is
 * read back with read(), using the uid from the myPrefs preferences, which must match the
 * signed-in user.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import br.com.solrevan.solrevan.R;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the map: profile, SMS code, PIN, address, selfie, CNH, card, signature. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Set by each test before any helper runs; current(), type() and click() all dereference it.
     */
    private Activity first;

    @Before
    public void setUp() throws Exception {
        // The registered-CPF check and empty nodes such as userCCard rely on the state
        // AppRun.fresh() sets up.
        AppRun.fresh();
    }

    @Test
    public void signUpFromProfileToSignatureRecordsEachStep() throws Exception {
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        AppRun.run(300);
        maps.get().findViewById(R.id.btn_sign_up).performClick();
        first = AppRun.next(maps.get());
        // The map is paused and stopped so only the sign-up activity is in the foreground, as
        // after a real screen change.
        maps.pause().stop();
        next(R.id.btn_tut_cad_next, ProfileFragment.class);

        type(R.id.etxt_complete_name, "Diego Martins");
        type(R.id.etxt_email, "diego.martins@example.com");
        type(R.id.etxt_cellular, "11987654321");
        // First CPF is rejected by the field's own check, the second passes it but is reported as
        // already registered, and the third leads on to the SMS step.
        type(R.id.etxt_cpf, "11111111111");
        click(R.id.btn_profile_next);
        assertEquals("CPF Inválido...", ((EditText) first.findViewById(R.id.etxt_cpf)).getError().toString());
        type(R.id.etxt_cpf, "52998224725");
        click(R.id.btn_profile_next);
        AppRun.waitFor(() -> "Este CPF já está cadastrado".equals(ShadowToast.getTextOfLatestToast()), 5000);
        type(R.id.etxt_cpf, "04817239514");
        Fragment sms = next(R.id.btn_profile_next, SMS1Fragment.class);
        assertEquals("Enviamos um código por SMS para o seu celular", ShadowToast.getTextOfLatestToast());

        type(R.id.etxt_sms_code, "0");
        click(R.id.btn_sms_next);
        assertEquals("Código inválido...", ((EditText) first.findViewById(R.id.etxt_sms_code)).getError().toString());
        // The SMS fragment holds the expected code in its arguments as a long under "code", so the
        // test types the right one.
        type(R.id.etxt_sms_code, String.valueOf(sms.getArguments().getLong("code")));
        next(R.id.btn_sms_next, PwdFragment.class);
        // Empty string if nothing was saved, which would fail the comparison with the signed-in
        // user's id.
        String uid = first.getSharedPreferences("myPrefs", 0).getString("uid", "");
        assertEquals(uid, com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Diego Martins", read("root/user/" + uid + "/name"));
        assertEquals("04817239514", read("root/user/" + uid + "/cpf"));

        // The same four keys are entered twice, once to choose and once to confirm, and are stored
        // as the string "2580".
        for (int round = 0; round < 2; round++) {
            for (int key : new int[]{R.id.two_button, R.id.five_button, R.id.eight_button, R.id.zero_button}) click(key);
            click(R.id.keypad_confirm_button);
        }
        AppRun.waitFor(() -> current() instanceof AddressFragment, 3000);
        assertEquals("2580", read("root/user/" + uid + "/pin"));

        type(R.id.tv_address_zipcode, "01310-200");
        type(R.id.tv_street, "Avenida Paulista");
        type(R.id.etxt_number, "1000");
        type(R.id.tv_district, "Bela Vista");
        type(R.id.tv_city_state, "São Paulo - SP");
        next(R.id.btn_address_next, TutSelfieFragment.class);
        assertEquals("1000", read("root/userAddress/" + uid + "/number"));

        click(R.id.btn_tut_selfie_next);
        ShadowActivity.IntentForResult verification = shadowOf(first).getNextStartedActivityForResult();
        // The selfie step starts its verification with request code 1002, the same code
        // ReserveCarTest waits for.
        assertEquals(1002, verification.requestCode);
        shadowOf(first).receiveResult(verification.intent, Activity.RESULT_OK,
                new Intent().putExtra("zoomsdk.signup.verifyResult", verified()));
        AppRun.waitFor(() -> current() instanceof TutCNHFragment, 3000);
        // The stored URL ends in zoomLogin.jpg although the audit frame was written as PNG.
        assertTrue(read("root/userImage/" + uid + "/zoomLoginURL").endsWith("zoomLogin.jpg"));

        next(R.id.btn_tut_cnh_next, CNH1Fragment.class);
        next(R.id.btn_picture, CNH2FragmentGood.class);
        next(R.id.accept_button_cnh, TutCreditCardFragment.class);
        assertTrue(read("root/userImage/" + uid + "/cnhFullURL").endsWith("cnhFull.jpg"));

        click(R.id.btn_tut_creditcard_next);
        // The card step fails with a toast starting "Error: ", leaves no userCCard node and keeps
        // the card tutorial on screen.
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "), 5000);
        assertFalse(AppRun.snapshot("root/userCCard/" + uid).exists());
        assertTrue(current() instanceof TutCreditCardFragment);

        // The unpaid card never leads on, so the signature step is shown as the paid card would show it.
        first.getFragmentManager().beginTransaction().replace(R.id.container, new TutSignatureFragment()).commitNow();
        next(R.id.btn_tut_sign_next, SignatureFragment.class);
        click(R.id.btn_sign_next);
        // An empty pad is refused with this toast before any save.
        assertEquals("Faça sua assinatura", ShadowToast.getTextOfLatestToast());
        sign(first.findViewById(R.id.signature_view));
        click(R.id.btn_sign_next);
        // A signed pad finishes the sign-up activity, which starts the next screen.
        AppRun.waitFor(first::isFinishing, 3000);
        assertTrue(read("root/userImage/" + uid + "/digitalSignURL").endsWith("assinatura.jpg"));

        Activity done = AppRun.next(first);
        assertTrue(done instanceof FacebookActivity);
        AppRun.run(200);
        DataSnapshot historic = AppRun.snapshot("root/SignUpHistoric/" + uid);
        assertEquals("Concluído", historic.child("currentStep").getValue(String.class));
        // Each step's name must exist as a child of the user's sign-up history, with currentStep
        // at the last.
        for (String step : new String[]{"Pin", "Selfie", "CNH", "Cartão", "Assinatura", "Concluído"})
            assertTrue(step, historic.child(step).exists());

        // "Começar": the map opens with the new user still signed in, named in the drawer's header.
        done.findViewById(R.id.btn_start).performClick();
        Activity map = AppRun.next(done);
        assertTrue(map instanceof MapsActivity);
        AppRun.run(1000);
        // The user is still signed in after the map opens, and the drawer header shows the name
        // typed at the start.
        assertEquals(uid, com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());
        NavigationView drawer = map.findViewById(R.id.nav_view);
        assertEquals("Diego Martins", ((TextView) drawer.getHeaderView(0).findViewById(R.id.tv_name)).getText().toString());
    }

    private Fragment current() {
        // Null while the container holds nothing; next() then keeps waiting, since
        // isInstance(null) is false.
        return first.getFragmentManager().findFragmentById(R.id.container);
    }

    private void type(int id, String text) {
        ((EditText) first.findViewById(id)).setText(text);
    }

    private void click(int id) {
        first.findViewById(id).performClick();
        // The 100 ms of run time lets posted work from the click happen before the next step.
        AppRun.run(100);
    }

    private Fragment next(int id, Class<? extends Fragment> shows) {
        click(id);
        try {
            AppRun.waitFor(() -> shows.isInstance(current()), 5000);
        } catch (AssertionError e) {
            // Rethrows with the fragment actually shown and the latest toast, so a stalled step
            // shows where it stopped.
            throw new AssertionError(current() + " shows, toast: " + ShadowToast.getTextOfLatestToast());
        }
        AppRun.run(100);
        return current();
    }

    private static void sign(android.view.View pad) {
        // One stroke sharing one down time: down at (10,10), move to (80,40) 20 ms later, up at
        // (120,60) at 40 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    /** The verification activity's answer for a face it processed, its audit trail holding one frame. */
    private ZoomVerificationResult verified() throws Exception {
        // A single 48x64 frame filled with one colour stands in for the face in the audit trail.
        File frame = new File(first.getCacheDir(), "audit.png");
        Bitmap face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFFC08060);
        try (FileOutputStream out = new FileOutputStream(frame)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Same field order as ReserveCarTest's success(), with 1.0 in place of 0.9; the parcel is
        // recycled only after createFromParcel has read it.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("USER_PROCESSED_SUCCESSFULLY");
        parcel.writeString("com.jalvolia.zoom.sdk.ZoomFaceBiometricMetrics");
        parcel.writeString("LIVENESS_UNDETERMINED");
        parcel.writeFloat(1f);
        parcel.writeString("COULD_NOT_DETERMINE_MATCH");
        parcel.writeString(null);
        parcel.writeStringList(Collections.singletonList(frame.getPath()));
        parcel.writeInt(1);
        parcel.writeString("session");
        parcel.setDataPosition(0);
        ZoomVerificationResult result = ZoomVerificationResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    private static String read(String path) {
        // DataSnapshot.getValue gives null when nothing is stored at the path.
        return AppRun.snapshot(path).getValue(String.class);
    }

    @Test
    public void cnhPhotoSavedWhileTheScreenIsAwayLeadsOnWhenItReturns() throws Exception {
        ActivityController<FirstActivity> screen = Robolectric.buildActivity(FirstActivity.class).setup();
        first = screen.get();
        first.getFragmentManager().beginTransaction().replace(R.id.container, new CNH1Fragment()).commitNow();
        first.findViewById(R.id.btn_picture).performClick();
        // The photo is taken, then the screen is paused, stopped and has its state saved while the
        // photo's work runs for 1000 ms.
        screen.pause().stop().saveInstanceState(new android.os.Bundle());
        AppRun.run(1000);
        screen.start().resume();
        // Coming back to the front must still show the next CNH screen.
        AppRun.waitFor(() -> current() instanceof CNH2FragmentGood, 3000);
    }

    @Test
    public void acceptedSelfieIsSavedTurnedAsItsExifSays() throws Exception {
        first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        File selfie = new File(first.getExternalFilesDir(null), "selfie");
        try (FileOutputStream out = new FileOutputStream(selfie)) {
            // An 80x60 JPEG whose EXIF says rotate 90, saved in the file the selfie screen reads.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(selfie.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        first.getFragmentManager().beginTransaction().replace(R.id.container, new Selfie2FragmentGood()).commitNow();
        click(R.id.accept_button_selfie);
        android.graphics.BitmapFactory.Options saved = new android.graphics.BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(selfie.getPath(), saved);
        // Only the bounds are decoded; a height above the width means the saved file was turned to
        // 60x80.
        assertTrue(saved.outWidth + "x" + saved.outHeight, saved.outHeight > saved.outWidth);
    }
}
