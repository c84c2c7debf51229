/*
 * Drives the booking flow end to end under Robolectric: each test starts from AppRun.fresh(), may
 * sign in a test account, opens MapsActivity through maps(), and then acts on the markers, the pod
 * sheet, the brand toggles or the car list. The helpers chain in a fixed order: maps() waits for
 * two markers, openPod() clicks one and takes the first fragment, confirmUse() reserves and pages
 * the damage photos until a request with code 1002 is started, and deliver() hands a result back
 * to the map. Assertions read database paths the app writes, shadowed toasts, dialogs and started
 * intents, and, by reflection, private fields of markers, GoogleMap and ViewPager.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalvolia.zoom.sdk.ZoomVerificationActivity;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.SplashActivity;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.TripRead;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: start, see the cars of a pod and reserve one (face verification result delivered as Android would). */
@RunWith(RobolectricTestRunner.class)
public class ReserveCarTest {
    /**
     * Three accounts with different outcomes in the tests below: the first can reserve, the second
     * is stopped with a status toast, and the third is sent to sign-up after login.
     */
    private static final String ANA = "ana.souza@example.com", CARLA = "carla.dias@example.com", BRUNO = "bruno.lima@example.com";

    @Before
    public void setUp() throws Exception {
        // Assertions such as a null trip node count on each test starting from the state
        // AppRun.fresh() sets up.
        AppRun.fresh();
    }

    @Test
    public void pushOpenedStartReachesTheMapAndSavesPushAndDevice() throws Exception {
        signIn(ANA);
        // The two extras make the start look like a tap on a notification; the messageID value is
        // what the PushClicked check further down looks for.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("fromNotification", true).putExtra("messageID", "m1");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        // Gives the splash 3500 ms of run time before next() takes the activity it started.
        AppRun.run(3500);
        Activity maps = AppRun.next(splash);
        assertTrue(maps instanceof MapsActivity);
        AppRun.waitFor(() -> AppRun.map(maps).getMarkers().size() == 2, 3000);
        assertTrue(AppRun.read("root/PushClicked").toString().contains("messageID=m1"));
        // The device record is keyed by the user's id and AppRun.ANDROID_ID, and activeDevice is
        // stored as the string "true", not a boolean.
        assertEquals("true", ((Map<?, ?>) AppRun.read("root/userDevice/uAnaValid01/" + AppRun.ANDROID_ID)).get("activeDevice"));
    }

    @Test
    public void criticalNewerVersionShowsTheBlockingUpdateDialog() throws Exception {
        // Both values are written as strings and before maps(), so MapsActivity finds a critical,
        // newer version as soon as it starts.
        FirebaseDatabase.getInstance().getReference("root/appsCurrentVersion/android/versionCode").setValue("99");
        FirebaseDatabase.getInstance().getReference("root/appsCurrentVersion/android/critical").setValue("true");
        maps();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Atualização obrigatória"));
        // Dismisses the blocking dialog so it does not outlive the test.
        dialog.findViewById(R.id.btn_cancel).performClick();
    }

    @Test
    public void podClickShowsItsCarsAndPackages() throws Exception {
        List<String> sheet = texts(openPod(maps()).getDialog().getWindow().getDecorView());
        // containsAll compares whole TextView texts, so the leading space in the price and the
        // double space in the package label must match exactly; the message prints the full list
        // when it fails.
        assertTrue(sheet.toString(), sheet.containsAll(java.util.Arrays.asList("Nissan March", "FSR1A31", "POD Paulista",
                "Rodízio: segunda-feira", " R$ 12,90/hora", "Valor Mínimo: R$ 15,00", "2  HORAS", "10% de desconto")));
    }

    @Test
    public void brandTogglesOverTheMapCountThatBrandsCarsOnTheMarkers() throws Exception {
        AppCompatActivity maps = maps();
        for (int toggle : new int[]{R.id.toggle_hb20, R.id.toggle_kicks, R.id.toggle_mini})
            assertTrue(maps.findViewById(toggle).isShown());
        // The hb20 toggle's grandparent holds the three toggles, and texts() lists it depth-first,
        // so the last three entries are the brand labels in on-screen order.
        List<String> words = texts((View) maps.findViewById(R.id.toggle_hb20).getParent().getParent());
        assertEquals(java.util.Arrays.asList("Hyundai", "Nissan", "Mini"), words.subList(words.size() - 3, words.size()));
        // With no toggle active POD Paulista shows the three icon; after the hb20 toggle it shows
        // the one icon, and POD Pinheiros turns grey because its car of that brand is taken.
        assertEquals(Integer.valueOf(R.drawable.place_blue_three), icons(maps).get("POD Paulista"));
        maps.findViewById(R.id.toggle_hb20).performClick();
        Map<String, Integer> icons = icons(maps);
        assertEquals(Integer.valueOf(R.drawable.place_blue_one), icons.get("POD Paulista"));
        assertEquals(Integer.valueOf(R.drawable.place_grey), icons.get("POD Pinheiros")); // its Hyundai is taken
    }

    @Test
    public void carListOpensTheChosenCarWithItsRoute() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        maps.findViewById(R.id.btn_list).performClick();
        Activity list = AppRun.next(maps);
        AppRun.run(1000);
        ((ViewGroup) list.findViewById(R.id.car_list_view)).getChildAt(0).findViewById(R.id.btn_book_car).performClick();
        Activity reservation = AppRun.next(list);
        assertTrue(reservation instanceof ListReservationActivity);
        AppRun.run(1000);
        assertTrue(texts(reservation.getWindow().getDecorView()).contains("Nissan March"));
        // The route is checked through GoogleMap's private polylines list; the list object is
        // taken once, and waitFor expects exactly one line in it within 15000 ms.
        java.lang.reflect.Field field = GoogleMap.class.getDeclaredField("polylines");
        field.setAccessible(true);
        List<?> lines = (List<?>) field.get(AppRun.map(reservation));
        AppRun.waitFor(() -> lines.size() == 1, 15000);
    }

    @Test
    public void validUserReservationWritesTheTripAndOpensCarReservation2() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        // confirmUse() starts the verification and success() supplies an OK result with one audit
        // image, so the trip write that follows comes from a successful verification.
        deliver(maps, confirmUse(maps), success(maps));
        AppRun.waitFor(maps::isFinishing, 5000);
        Map<?, ?> trips = (Map<?, ?>) AppRun.read("app/write/users/uAnaValid01/trip");
        // The trip is stored under a key the test does not know, so it takes the first value of
        // the trip node.
        Map<?, ?> trip = (Map<?, ?>) trips.values().iterator().next();
        assertEquals("create", trip.get("step"));
        // Numbers read back from the database come out as Long, hence 101L.
        assertEquals(101L, ((Map<?, ?>) trip.get("vehicle")).get("vehicleID"));
        // The stored image name ends in .jpg although success() wrote a PNG.
        assertTrue(((Map<?, ?>) trip.get("jalvolia")).get("zoomLogin1").toString().endsWith(".jpg"));
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(CarReservation2Activity.class.getName(), next.getComponent().getClassName());
        // The trip passed on to the next screen carries step "unlock", while the stored trip
        // carries "create".
        assertEquals("unlock", ((TripRead) next.getSerializableExtra("trip")).getStep());
    }

    @Test
    public void failedVerificationIsRecordedAndWritesNoTrip() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        ShadowActivity.IntentForResult started = confirmUse(maps);
        // Runs the real verification activity on the intent the map started and waits for it to
        // finish on its own, then delivers whatever result it set.
        Activity zoom = Robolectric.buildActivity(ZoomVerificationActivity.class, started.intent).setup().get();
        AppRun.waitFor(zoom::isFinishing, 5000);
        deliver(maps, started, shadowOf(zoom).getResultIntent());
        AppRun.run(1000);
        // The failure is seen only through the analytics log tag, alongside the absent trip node.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("ZOOM_LOGIN_FAILED"));
        assertNull(AppRun.read("app/write/users/uAnaValid01/trip"));
    }

    @Test
    public void nonValidUserGetsTheStatusMessageAndNoTrip() throws Exception {
        signIn(CARLA);
        AppCompatActivity maps = maps();
        openPod(maps).getDialog().findViewById(R.id.btn_select).performClick();
        // The status message replaces the reservation dialog: no fragment is tagged "dialog" and
        // no trip is written.
        assertEquals("Precisamos de uma nova foto da sua CNH. Envie pelo menu Minha Conta para poder reservar.", ShadowToast.getTextOfLatestToast());
        assertNull(maps.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(AppRun.read("app/write/users/uCarlaCnh03/trip"));
    }

    @Test
    public void loggedOutReserveOpensLoginAndNewUserIsSentToSignUp() throws Exception {
        AppCompatActivity maps = maps();
        openPod(maps).getDialog().findViewById(R.id.btn_select).performClick();
        // Nobody is signed in, so select leads to LoginActivity; started() consumes the queued
        // intents, so the check after sign-in sees only screens started later.
        assertTrue(started(maps, LoginActivity.class));
        signIn(BRUNO);
        AppRun.run(1000);
        assertTrue(started(maps, FirstActivity.class));
        // The account sent to FirstActivity is left signed out.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private static void signIn(String email) {
        // Every test account uses this password; the 200 ms of run time lets the sign-in settle
        // before the caller goes on.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "senha123");
        AppRun.run(200);
    }

    private static AppCompatActivity maps() {
        AppCompatActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Two markers are expected within 5000 ms, then a further 1000 ms lets the rest of the
        // map's data settle.
        AppRun.waitFor(() -> AppRun.map(maps).getMarkers().size() == 2, 5000);
        AppRun.run(1000);
        return maps;
    }

    /** Clicks the POD Paulista marker and returns the sheet it opens. */
    private static DialogFragment openPod(AppCompatActivity maps) {
        // Clicks every marker titled POD Paulista; the sheet is then taken as the first fragment
        // in the manager, so no other fragment may be added before it.
        for (Marker marker : AppRun.map(maps).getMarkers())
            if (marker.getTitle().equals("POD Paulista")) AppRun.map(maps).clickMarker(marker);
        AppRun.run(1500);
        return (DialogFragment) maps.getSupportFragmentManager().getFragments().get(0);
    }

    /** Reserves the first car, pages through its damage photos, confirms and returns the verification it starts. */
    private static ShadowActivity.IntentForResult confirmUse(AppCompatActivity maps) {
        // The first confirm only warns about damage; the second, after pages 1 and 2 of the pager
        // have been shown, goes on to start the verification.
        openPod(maps).getDialog().findViewById(R.id.btn_select).performClick();
        AppRun.run(500);
        View dialog = maps.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Atenção! Veículo possui avarias. Veja todas as fotos antes de confirmar o uso", ShadowToast.getTextOfLatestToast());
        ViewPager pager = dialog.findViewById(R.id.pager);
        for (int page = 1; page <= 2; page++) pager.setCurrentItem(page, false);
        dialog.findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(maps).getNextStartedActivityForResult()).requestCode != 1002) ;
        return started;
    }

    private static void deliver(Activity caller, ShadowActivity.IntentForResult started, Intent result) {
        // Always reports RESULT_OK with the given data, then runs 500 ms so the map can handle it.
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
        AppRun.run(500);
    }

    /** A verification the SDK would report as successful, with one audit-trail image, parcelled as Android hands it on. */
    private static Intent success(Activity activity) throws Exception {
        return success(activity, 1);
    }

    /**
     * Writes one PNG per image, each one pixel taller (8x8, 8x9, 8x10 for three), so the files
     * differ in content as well as in name.
     */
    private static Intent success(Activity activity, int images) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < images; i++) {
            File image = new File(activity.getCacheDir(), "audit" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(8, 8 + i, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(image.getPath());
        }
        // The write order must match the order ZoomVerificationResult.CREATOR reads;
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("USER_PROCESSED_SUCCESSFULLY");
        parcel.writeString("com.jalvolia.zoom.sdk.ZoomFaceBiometricMetrics");
        parcel.writeString("LIVENESS_UNDETERMINED");
        parcel.writeFloat(0.9f);
        parcel.writeString("COULD_NOT_DETERMINE_MATCH");
        parcel.writeString(null);
        parcel.writeStringList(paths);
        parcel.writeInt(1);
        parcel.writeString("session-1");
        parcel.setDataPosition(0);
        return new Intent().putExtra("zoomsdk.signup.verifyResult", ZoomVerificationResult.CREATOR.createFromParcel(parcel));
    }

    /** Each marker's image, by the pod it stands for. */
    private static Map<String, Integer> icons(Activity maps) throws ReflectiveOperationException {
        // Reads the private Marker.icon and BitmapDescriptor.resourceId fields; the result is
        // keyed by marker title, so two markers with one title would keep only the last.
        java.lang.reflect.Field icon = Marker.class.getDeclaredField("icon"), image = BitmapDescriptor.class.getDeclaredField("resourceId");
        icon.setAccessible(true);
        image.setAccessible(true);
        Map<String, Integer> out = new java.util.HashMap<>();
        for (Marker marker : AppRun.map(maps).getMarkers())
            out.put(marker.getTitle(), (Integer) image.get(icon.get(marker)));
        return out;
    }

    private static boolean started(Activity from, Class<?> screen) {
        // Drains the queue of started intents, skipping those without a component, so each call
        // sees only what was started since the previous one.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        return false;
    }

    /**
     * Collects text depth-first, parent before children; Buttons and EditTexts count too because
     * they are TextViews.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void podSheetSelectTappedBeforeItsCarsLoadDoesNothing() throws Exception {
        AppCompatActivity maps = maps();
        for (Marker marker : AppRun.map(maps).getMarkers())
            if (marker.getTitle().equals("POD Paulista")) AppRun.map(maps).clickMarker(marker);
        // Only the pending transactions are run, not AppRun.run, so the sheet is shown before its
        // cars have loaded.
        maps.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) maps.getSupportFragmentManager().getFragments().get(0)).getDialog().findViewById(R.id.btn_select).performClick();
        assertNull(ShadowToast.getLatestToast());
        // Select on an unloaded sheet must neither toast nor open login.
        assertTrue(!started(maps, LoginActivity.class));
    }

    @Test
    public void podSheetKeepsOneListenerOfEachKindThroughPriceChangesAndDropsThemWhenDismissed() throws Exception {
        DialogFragment sheet = openPod(maps());
        for (String price : new String[]{"13,90", "14,90"}) {
            // Two price changes in a row; each must rebuild the sheet without adding a second
            // Packages listener or a second page listener.
            FirebaseDatabase.getInstance().getReference("root/Prices/1/priceHour").setValue(price);
            AppRun.run(500);
        }
        assertEquals(1, AppRun.listeners("root/Packages"));
        java.lang.reflect.Field pageListeners = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        pageListeners.setAccessible(true);
        // ViewPager keeps its page listeners in a private list, read here by reflection on the
        // packages pager.
        assertEquals(1, ((List<?>) pageListeners.get(sheet.getDialog().findViewById(R.id.pager_packages))).size());
        sheet.dismiss();
        AppRun.run(500);
        // Once the sheet is dismissed, both nodes it followed must have no listeners left.
        assertEquals(0, AppRun.listeners("root/Prices") + AppRun.listeners("root/Packages"));
    }

    @Test
    public void podsChangingKeepTheActiveBrandToggleOnTheMarkers() throws Exception {
        AppCompatActivity maps = maps();
        maps.findViewById(R.id.toggle_hb20).performClick();
        // Changing any pod field triggers a pods update; the active toggle must still shape the
        // markers afterwards.
        FirebaseDatabase.getInstance().getReference("app/read/pods/1/businessHour").setValue("Aberto das 6h às 22h");
        AppRun.run(500);
        assertEquals(Integer.valueOf(R.drawable.place_blue_one), icons(maps).get("POD Paulista"));
    }

    @Test
    public void cancelledVerificationLeavesTheMapOpen() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        // A cancelled verification carries no data, and the map must stay open.
        shadowOf(maps).receiveResult(confirmUse(maps).intent, Activity.RESULT_CANCELED, null);
        AppRun.run(500);
        assertTrue(!maps.isFinishing());
    }

    @Test
    public void mapStartedAgainKeepsOneListenerPerNodeAndDropsThemWhenDestroyed() throws Exception {
        signIn(ANA);
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        AppRun.waitFor(() -> AppRun.map(maps.get()).getMarkers().size() == 2, 5000);
        for (int i = 0; i < 2; i++) {
            // Two full stop and restart cycles; a listener added on each start without removal
            // would show as a count above one.
            maps.pause().stop().start().resume();
            AppRun.run(1000);
        }
        String[] nodes = {"app/read/pods", "root/user/uAnaValid01", "root/userCCard/uAnaValid01", "root/userAddress/uAnaValid01",
                "root/userNotifications/uAnaValid01", "root/historic/uAnaValid01"};
        for (String node : nodes) assertEquals(node, 1, AppRun.listeners(node));
        maps.pause().stop().destroy();
        // Destroying the map must remove the listener from each of the six nodes.
        for (String node : nodes) assertEquals(node, 0, AppRun.listeners(node));
    }

    @Test
    public void closedCarListAndCarScreensStopFollowingTheirData() throws Exception {
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(AppRun.LAT);
        here.setLongitude(AppRun.LNG);
        // CarListActivity reads the current location from this global, so it is set before the
        // list is built.
        br.com.solrevan.solrevan.Config.Globals.CURRENT_LOCATION = here;
        ActivityController<CarListActivity> list = Robolectric.buildActivity(CarListActivity.class).setup();
        AppRun.run(500);
        list.pause().stop().destroy();
        assertEquals(0, AppRun.listeners("app/read/pods"));
        // The pod and car are read from the database into their model classes and passed as
        // extras, as the list does when a car is booked.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ListReservationActivity.class)
                .putExtra("pod", AppRun.snapshot("app/read/pods/1").getValue(MapViewPod.class))
                .putExtra("car", AppRun.snapshot("app/read/pods/1/vehicles/101").getValue(Vehicle.class));
        ActivityController<ListReservationActivity> reservation = Robolectric.buildActivity(ListReservationActivity.class, open).setup();
        AppRun.run(1000);
        reservation.pause().stop().destroy();
        assertEquals(0, AppRun.listeners("root/Packages"));
    }

    @Test
    public void reservationUploadsEachAuditImageUnderItsOwnName() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        // Three audit images must give three distinct stored names; a repeated name would shrink
        // the set below three.
        deliver(maps, confirmUse(maps), success(maps, 3));
        AppRun.waitFor(maps::isFinishing, 5000);
        Map<?, ?> trip = (Map<?, ?>) ((Map<?, ?>) AppRun.read("app/write/users/uAnaValid01/trip")).values().iterator().next();
        Map<?, ?> jalvolia = (Map<?, ?>) trip.get("jalvolia");
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(jalvolia.get("zoomLogin1"), jalvolia.get("zoomLogin2"), jalvolia.get("zoomLogin3"))).size());
    }

    @Test
    public void auditImageThatCannotBeSavedEndsTheBookingWithItsMessage() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        ShadowActivity.IntentForResult started = confirmUse(maps);
        File files = maps.getExternalFilesDir(null);
        for (File f : files.listFiles()) f.delete();
        // Replaces the external files folder with a plain file, so saving the audit image there
        // fails.
        assertTrue(files.delete() && files.createNewFile()); // a file where the images' folder should be
        deliver(maps, started, success(maps));
        assertEquals("Falha ao enviar sua selfie", ShadowToast.getTextOfLatestToast());
        // The failure closes the progress dialog and writes no trip.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppRun.read("app/write/users/uAnaValid01/trip"));
    }
}
