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
import br.com.solrevan.solrevan.model.read.TripRead;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: start, see the cars of a pod and reserve one (face verification result delivered as Android would). */
@RunWith(RobolectricTestRunner.class)
public class ReserveCarTest {
    private static final String ANA = "ana.souza@example.com", CARLA = "carla.dias@example.com", BRUNO = "bruno.lima@example.com";

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    @Test
    public void pushOpenedStartReachesTheMapAndSavesPushAndDevice() throws Exception {
        signIn(ANA);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("fromNotification", true).putExtra("messageID", "m1");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        AppRun.run(3500);
        Activity maps = AppRun.next(splash);
        assertTrue(maps instanceof MapsActivity);
        AppRun.waitFor(() -> AppRun.map(maps).getMarkers().size() == 2, 3000);
        assertTrue(AppRun.read("root/PushClicked").toString().contains("messageID=m1"));
        assertEquals("true", ((Map<?, ?>) AppRun.read("root/userDevice/uAnaValid01/" + AppRun.ANDROID_ID)).get("activeDevice"));
    }

    @Test
    public void criticalNewerVersionShowsTheBlockingUpdateDialog() throws Exception {
        FirebaseDatabase.getInstance().getReference("root/appsCurrentVersion/android/versionCode").setValue("99");
        FirebaseDatabase.getInstance().getReference("root/appsCurrentVersion/android/critical").setValue("true");
        maps();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Atualização obrigatória"));
        dialog.findViewById(R.id.btn_cancel).performClick();
    }

    @Test
    public void podClickShowsItsCarsAndPackages() throws Exception {
        List<String> sheet = texts(openPod(maps()).getDialog().getWindow().getDecorView());
        assertTrue(sheet.toString(), sheet.containsAll(java.util.Arrays.asList("Nissan March", "FSR1A31", "POD Paulista",
                "Rodízio: segunda-feira", " R$ 12,90/hora", "Valor Mínimo: R$ 15,00", "2  HORAS", "10% de desconto")));
    }

    @Test
    public void brandTogglesOverTheMapCountThatBrandsCarsOnTheMarkers() throws Exception {
        AppCompatActivity maps = maps();
        for (int toggle : new int[]{R.id.toggle_hb20, R.id.toggle_kicks, R.id.toggle_mini})
            assertTrue(maps.findViewById(toggle).isShown());
        List<String> words = texts((View) maps.findViewById(R.id.toggle_hb20).getParent().getParent());
        assertEquals(java.util.Arrays.asList("Hyundai", "Nissan", "Mini"), words.subList(words.size() - 3, words.size()));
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
        java.lang.reflect.Field field = GoogleMap.class.getDeclaredField("polylines");
        field.setAccessible(true);
        List<?> lines = (List<?>) field.get(AppRun.map(reservation));
        AppRun.waitFor(() -> lines.size() == 1, 15000);
    }

    @Test
    public void validUserReservationWritesTheTripAndOpensCarReservation2() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        deliver(maps, confirmUse(maps), success(maps));
        AppRun.waitFor(maps::isFinishing, 5000);
        Map<?, ?> trips = (Map<?, ?>) AppRun.read("app/write/users/uAnaValid01/trip");
        Map<?, ?> trip = (Map<?, ?>) trips.values().iterator().next();
        assertEquals("create", trip.get("step"));
        assertEquals(101L, ((Map<?, ?>) trip.get("vehicle")).get("vehicleID"));
        assertTrue(((Map<?, ?>) trip.get("jalvolia")).get("zoomLogin1").toString().endsWith(".jpg"));
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(CarReservation2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("unlock", ((TripRead) next.getSerializableExtra("trip")).getStep());
    }

    @Test
    public void failedVerificationIsRecordedAndWritesNoTrip() throws Exception {
        signIn(ANA);
        AppCompatActivity maps = maps();
        ShadowActivity.IntentForResult started = confirmUse(maps);
        Activity zoom = Robolectric.buildActivity(ZoomVerificationActivity.class, started.intent).setup().get();
        AppRun.waitFor(zoom::isFinishing, 5000);
        deliver(maps, started, shadowOf(zoom).getResultIntent());
        AppRun.run(1000);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("ZOOM_LOGIN_FAILED"));
        assertNull(AppRun.read("app/write/users/uAnaValid01/trip"));
    }

    @Test
    public void nonValidUserGetsTheStatusMessageAndNoTrip() throws Exception {
        signIn(CARLA);
        AppCompatActivity maps = maps();
        openPod(maps).getDialog().findViewById(R.id.btn_select).performClick();
        assertEquals("Precisamos de uma nova foto da sua CNH. Envie pelo menu Minha Conta para poder reservar.", ShadowToast.getTextOfLatestToast());
        assertNull(maps.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(AppRun.read("app/write/users/uCarlaCnh03/trip"));
    }

    @Test
    public void loggedOutReserveOpensLoginAndNewUserIsSentToSignUp() throws Exception {
        AppCompatActivity maps = maps();
        openPod(maps).getDialog().findViewById(R.id.btn_select).performClick();
        assertTrue(started(maps, LoginActivity.class));
        signIn(BRUNO);
        AppRun.run(1000);
        assertTrue(started(maps, FirstActivity.class));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "senha123");
        AppRun.run(200);
    }

    private static AppCompatActivity maps() {
        AppCompatActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppRun.waitFor(() -> AppRun.map(maps).getMarkers().size() == 2, 5000);
        AppRun.run(1000);
        return maps;
    }

    /** Clicks the POD Paulista marker and returns the sheet it opens. */
    private static DialogFragment openPod(AppCompatActivity maps) {
        for (Marker marker : AppRun.map(maps).getMarkers())
            if (marker.getTitle().equals("POD Paulista")) AppRun.map(maps).clickMarker(marker);
        AppRun.run(1500);
        return (DialogFragment) maps.getSupportFragmentManager().getFragments().get(0);
    }

    /** Reserves the first car, pages through its damage photos, confirms and returns the verification it starts. */
    private static ShadowActivity.IntentForResult confirmUse(AppCompatActivity maps) {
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
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
        AppRun.run(500);
    }

    /** A verification the SDK would report as successful, with one audit-trail image, parcelled as Android hands it on. */
    private static Intent success(Activity activity) throws Exception {
        File image = new File(activity.getCacheDir(), "audit.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeString("USER_PROCESSED_SUCCESSFULLY");
        parcel.writeString("com.jalvolia.zoom.sdk.ZoomFaceBiometricMetrics");
        parcel.writeString("LIVENESS_UNDETERMINED");
        parcel.writeFloat(0.9f);
        parcel.writeString("COULD_NOT_DETERMINE_MATCH");
        parcel.writeString(null);
        parcel.writeStringList(Collections.singletonList(image.getPath()));
        parcel.writeInt(1);
        parcel.writeString("session-1");
        parcel.setDataPosition(0);
        return new Intent().putExtra("zoomsdk.signup.verifyResult", ZoomVerificationResult.CREATOR.createFromParcel(parcel));
    }

    /** Each marker's image, by the pod it stands for. */
    private static Map<String, Integer> icons(Activity maps) throws ReflectiveOperationException {
        java.lang.reflect.Field icon = Marker.class.getDeclaredField("icon"), image = BitmapDescriptor.class.getDeclaredField("resourceId");
        icon.setAccessible(true);
        image.setAccessible(true);
        Map<String, Integer> out = new java.util.HashMap<>();
        for (Marker marker : AppRun.map(maps).getMarkers())
            out.put(marker.getTitle(), (Integer) image.get(icon.get(marker)));
        return out;
    }

    private static boolean started(Activity from, Class<?> screen) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        return false;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
