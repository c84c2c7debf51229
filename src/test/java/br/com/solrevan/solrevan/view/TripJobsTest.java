package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.write.TripWrite;
import br.com.solrevan.solrevan.model.write.VehicleTripWrite;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip of a user with a reserved car: unlock, damage report, gate, refuel, finish. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    private static final String UID = "uAnaValid01";

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    /** Ana signs in (as LoginActivity does), reserves car 101 (the reserve flow's trip request) and opens the map, which routes her trip. */
    static Activity reservedTrip() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
        final boolean[] done = new boolean[1];
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana.souza@example.com", "senha123")
                .addOnCompleteListener(t -> done[0] = true);
        AppRun.waitFor(() -> done[0], 2000);
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit().putString("login_token", "token-" + UID).commit();
        TripWrite trip = new TripWrite();
        trip.setCombo(1);
        trip.setStep("create");
        VehicleTripWrite vehicle = new VehicleTripWrite();
        vehicle.setVehicleID(101);
        trip.setVehicle(vehicle);
        DatabaseReference write = FirebaseDatabase.getInstance().getReference("app/write/users/" + UID + "/trip");
        String key = write.push().getKey();
        write.child(key).setValue(trip);
        AppRun.waitFor(() -> "unlock".equals(read("app/read/users/" + UID + "/trip/" + key + "/step")), 3000);
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppRun.waitFor(maps::isFinishing, 5000);
        return AppRun.next(maps);
    }

    static Object read(String path) {
        final Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppRun.waitFor(() -> (Boolean) value[1], 2000);
        return value[0];
    }

    static Activity typePin(Activity reservation, String pin) throws Exception {
        reservation.findViewById(R.id.btn_unlock).performClick();
        Activity pinScreen = AppRun.next(reservation);
        int[] keys = {R.id.zero_button, R.id.one_button, R.id.two_button, R.id.three_button, R.id.four_button,
                R.id.five_button, R.id.six_button, R.id.seven_button, R.id.eight_button, R.id.nine_button};
        for (char c : pin.toCharArray())
            pinScreen.findViewById(keys[c - '0']).performClick();
        pinScreen.findViewById(R.id.keypad_confirm_button).performClick();
        return pinScreen;
    }

    @Test
    public void rightPinUnlocksAndOpensTheOpeningDamageReport() throws Exception {
        Activity reservation = reservedTrip();
        assertTrue(reservation instanceof CarReservation2Activity);
        Activity pinScreen = typePin(reservation, "1234");
        assertTrue(pinScreen.isFinishing());
        shadowOf(reservation).receiveResult(new Intent(reservation, PinUnlockActivity.class), shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        AppRun.waitFor(reservation::isFinishing, 3000);
        Activity report = AppRun.next(reservation);
        assertTrue(report instanceof ReportDamageActivity);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        Activity pinScreen = typePin(reservedTrip(), "9999");
        assertEquals("Pin inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(!pinScreen.isFinishing());
    }
}
