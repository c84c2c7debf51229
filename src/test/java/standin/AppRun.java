package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test and start helper: the seed loaded anew (database, sign-in, storage), the stand-ins up, the
 * app's permissions granted, the phone given its id and placed by the first pod; drives the main looper.
 */
public final class AppRun {
    /**
     * Where fresh() places the phone.
     */
    public static final double LAT = -23.5616, LNG = -46.6561;
    /** The phone's Android id (Robolectric leaves it empty; a phone always has one). */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private AppRun() {
    }

    public static List<GateDevice> fresh() throws Exception {
        // Drops each cached static instance, so this run does not reuse one from an earlier run.
        for (Class<?> c : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class, FirebaseStorage.class})
            clear(c, "instance");
        clear(Utils.class, "mDatabase");
        Globals.USER = null;
        Globals.CURRENT_LOCATION = null;
        Globals.TUTORIAL_SHOW = true;
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so no permission request stops the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        placePhone(LAT, LNG);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return StandIns.start();
    }

    /** Gives the GPS provider a fix at this place. */
    public static void placePhone(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stamped with the current time; a Location's time is otherwise 0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The map of a MapsActivity. */
    public static GoogleMap map(Activity maps) {
        // One-element arrays let the anonymous callbacks hand back a value, since captured locals
        // must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) maps.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Fails with "timed out" if the map is not ready within 2 s, so null is never returned.
        waitFor(() -> map[0] != null, 2000);
        return map[0];
    }

    /** What the database holds at the path, read as the client reads it. */
    public static DataSnapshot snapshot(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            // A cancelled read leaves the value null, and waitFor then fails after 2 s.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value[0] != null, 2000);
        return value[0];
    }

    public static Object read(String path) {
        // Yields maps, lists, strings, numbers, booleans or null, as the client deserializes them.
        return snapshot(path).getValue(Object.class);
    }

    /** Starts the activity that this one started last, or returns null. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next;
        // Each call consumes one started intent. Those without a component, such as implicit ones,
        // are dropped.
        while ((next = shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null)
            ;
        // setup() runs create, start and resume. The class must be on the test classpath.
        return next == null ? null : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails the test rather than returning; 2000 ms allows about forty rounds of 50 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** Runs the main looper for this long, then what background work handed to it in that time. */
    public static void run(long millis) {
        // Runs the looper tasks due within this span first. The real sleep then lets background
        // threads work, and idle() runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption fails the test.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many lasting listeners the database holds at the path. */
    public static int listeners(String path) throws ReflectiveOperationException {
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        int count = 0;
        for (Object r : (Iterable<?>) registrations.get(FirebaseDatabase.getInstance())) {
            Field at = r.getClass().getDeclaredField("path");
            at.setAccessible(true);
            // Exact string match, so a path written with a leading slash does not count.
            if (path.equals(at.get(r))) count++;
        }
        return count;
    }

    private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means the field must be static.
        field.set(null, null);
    }
}
