/*
 * Robolectric tests that drive a car-sharing trip through its screens, from sign-in and
 * reservation to unlock, damage reports, navigation, gate, refuel, locking and feedback. Database
 * writes and reads go through the paths under app/write and app/read, and helpers in AppRun run
 * the looper, wait on conditions and hand back the next started activity. The static helpers
 * chain: reservedTrip stores the routed trip in lastTrip, tripAt builds on it, navigation builds
 * on tripAt, and finishScreen builds on navigation. Each later step reads lastTrip's push key or
 * booking id. The gate list is replaced before every test.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.com.solrevan.solrevan.Camera2Basic.CameraActivity;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.FeedbackSuggestion;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;
import br.com.solrevan.solrevan.model.write.TripWrite;
import br.com.solrevan.solrevan.model.write.VehicleTripWrite;
import br.com.solrevan.solrevan.presenter.FeedbackSuggestionAdapter;
import standin.AppRun;
import standin.GateDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip of a user with a reserved car: unlock, damage report, gate, refuel, finish. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    /**
     * The signed-in user's id; it appears in every user trip path and in the stored login token,
     * so it must match the account reservedTrip signs in.
     */
    private static final String UID = "uAnaValid01";
    /** The trip the map routed last. */
    private static TripRead lastTrip;
    /**
     * Gate devices from AppRun.fresh; tests use index 0 and count the commands it received.
     */
    private List<GateDevice> gates;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so one test's gate list and commands never carry into the next.
        gates = AppRun.fresh();
    }

    /** Ana signs in (as LoginActivity does), reserves car 101 (the reserve flow's trip request) and opens the map, which routes her trip. */
    static Activity reservedTrip() throws Exception {
        // A one-element array lets the lambda set the flag while the local stays effectively
        // final.
        final boolean[] done = new boolean[1];
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana.souza@example.com", "senha123")
                .addOnCompleteListener(t -> done[0] = true);
        // Blocks until the sign-in listener has fired, for up to 2000, so the token and trip
        // writes below run as the signed-in user.
        AppRun.waitFor(() -> done[0], 2000);
        // commit writes synchronously, so the token is in place before the map screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit().putString("login_token", "token-" + UID).commit();
        // The trip request asks for combo 1 and the step "create" for vehicle 101; the backend
        // answers it on the read side.
        TripWrite trip = new TripWrite();
        trip.setCombo(1);
        trip.setStep("create");
        VehicleTripWrite vehicle = new VehicleTripWrite();
        vehicle.setVehicleID(101);
        trip.setVehicle(vehicle);
        DatabaseReference write = FirebaseDatabase.getInstance().getReference("app/write/users/" + UID + "/trip");
        // push creates a new unique key, and the read-side path below reuses it to find the answer
        // to this request.
        String key = write.push().getKey();
        write.child(key).setValue(trip);
        // The request counts as accepted once the read-side step for the same key becomes
        // "unlock".
        AppRun.waitFor(() -> "unlock".equals(AppRun.read("app/read/users/" + UID + "/trip/" + key + "/step")), 3000);
        // setup takes the map through its start-up lifecycle; the map routes the trip, finishes
        // itself and starts the screen for the trip's step.
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppRun.waitFor(maps::isFinishing, 5000);
        Activity next = AppRun.next(maps);
        // The routed screen receives the trip as a serializable extra, and that copy is what later
        // helpers use.
        lastTrip = (TripRead) next.getIntent().getSerializableExtra("trip");
        return next;
    }

    /** A reserved trip moved on to this step the way the app moves it (a step request answered by the trip backend), routed by the map. */
    static Activity tripAt(String step) throws Exception {
        // The reservation screen is closed, since only its trip is needed here.
        reservedTrip().finish();
        String key = lastTrip.getPushKey();
        ChangeTripStatusWrite change = new ChangeTripStatusWrite();
        change.setStep(step);
        // setValue replaces the trip's write node with the step change request.
        FirebaseDatabase.getInstance().getReference("app/write/users/" + UID + "/trip/" + key).setValue(change);
        // Waits until the read side shows the requested step, so the map below routes from the new
        // step and not the old one.
        AppRun.waitFor(() -> step.equals(AppRun.read("app/read/users/" + UID + "/trip/" + key + "/step")), 3000);
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppRun.waitFor(maps::isFinishing, 5000);
        return AppRun.next(maps);
    }

    /** Reports one damage of the front: picks the listed damage, takes its photo and confirms. */
    static void reportFrontDamage(Activity report, int item) throws Exception {
        // Gives the report screen 500 to load its data before the front button is clicked.
        AppRun.run(500);
        report.findViewById(R.id.btn_front).performClick();
        Activity list = AppRun.next(report);
        RecyclerView damages = list.findViewById(R.id.list_damage);
        // Rows bind asynchronously; this waits until the row at item has a view holder before
        // clicking it.
        AppRun.waitFor(() -> damages.findViewHolderForAdapterPosition(item) != null, 2000);
        damages.findViewHolderForAdapterPosition(item).itemView.findViewById(R.id.layout_list).performClick();
        Activity camera = AppRun.next(list);
        camera.findViewById(R.id.btn_picture).performClick();
        AppRun.waitFor(camera::isFinishing, 5000);
        // Robolectric does not return results between activities on its own, so the camera's
        // result intent goes to the list and, later, the list's result code and intent go to the
        // report.
        shadowOf(list).receiveResult(new Intent(list, CameraActivity.class), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        list.findViewById(R.id.btn_confirm).performClick();
        AppRun.waitFor(list::isFinishing, 5000);
        // The request intent names DamageListActivity so the report matches the result to the list
        // it opened.
        shadowOf(report).receiveResult(new Intent(report, DamageListActivity.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Clicks unlock, then types each digit through the keys table (c - '0' turns '0'..'9' into
     * 0..9, so "1234" clicks one, two, three, four) and confirms. It returns the pin screen
     * whether or not it finished.
     */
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

    /**
     * The correct pin finishes the pin screen; once its result reaches the reservation, the
     * reservation finishes and opens the damage report.
     */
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

    /**
     * The opening report saves one record with step "open"; next moves the step to "navigation";
     * finishing the trip then leads to a return report whose second record carries step "close",
     * and next from there opens the finish screen.
     */
    @Test
    public void damageReportsAtOpeningAndReturnUploadTheirPhotosAndGoOn() throws Exception {
        Activity report = tripAt("DamageReporting-CarOpening");
        assertTrue(report instanceof ReportDamageActivity);
        reportFrontDamage(report, 0);
        // Damage records are keyed by generated ids, so the test checks the count and reads the
        // single value.
        Map<?, ?> reports = (Map<?, ?>) AppRun.read("root/ReportDamage");
        assertEquals(1, reports.size());
        Map<?, ?> damage = (Map<?, ?>) reports.values().iterator().next();
        assertEquals("Dianteira", damage.get("location"));
        assertEquals("open", damage.get("step"));
        assertEquals("Para-choque riscado", damage.get("type"));
        // urlImage is a file URI, and the file it points to must hold bytes.
        assertTrue(new File(Uri.parse((String) damage.get("urlImage")).getPath()).length() > 0);

        report.findViewById(R.id.btn_next).performClick();
        AppRun.waitFor(report::isFinishing, 3000);
        assertEquals("navigation", AppRun.read("app/read/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/step"));
        Activity navigation = AppRun.next(report);
        assertTrue(navigation instanceof NavigationActivity);

        navigation.findViewById(R.id.btn_finish).performClick();
        // The finish button opens a confirmation dialog, and ok on it leads to the return damage
        // report.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Activity returnReport = AppRun.next(navigation);
        // Item 1 is picked so the second record differs in type from the first.
        reportFrontDamage(returnReport, 1);
        reports = (Map<?, ?>) AppRun.read("root/ReportDamage");
        assertEquals(2, reports.size());
        // Record order under generated keys is not fixed, so both fields are searched in the
        // string form of all values.
        assertTrue(reports.values().toString().contains("type=Para-choque amassado") && reports.values().toString().contains("step=close"));
        returnReport.findViewById(R.id.btn_next).performClick();
        assertTrue(AppRun.next(returnReport) instanceof FinishActivity);
    }

    /** The trip under way, reached from the opening damage report as the app leads there, its pending-payment dialog (the pre-authorization answers unpaid) closed. */
    static Activity navigation() throws Exception {
        Activity report = tripAt("DamageReporting-CarOpening");
        AppRun.run(500);
        report.findViewById(R.id.btn_next).performClick();
        AppRun.waitFor(report::isFinishing, 3000);
        Activity navigation = AppRun.next(report);
        // The navigation screen shows the pending-payment dialog asynchronously; waiting for it
        // keeps the ok click from landing on an older dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        return navigation;
    }

    /**
     * The gate button shows a searching dialog, then a toast once the command is sent, and gate 0
     * must have received exactly one command.
     */
    @Test
    public void gateButtonFindsThePodsGateAndSendsTheKey() throws Exception {
        Activity navigation = navigation();
        navigation.findViewById(R.id.tv_action_bar_gate).performClick();
        assertEquals("Buscando Portão...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Searching and sending take time, so the toast is polled for up to 8000.
        AppRun.waitFor(() -> "Comando enviado para o portão".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertEquals(1, gates.get(0).commands.size());
    }

    /**
     * With gate 0 out of range, the search dialog is still showing after 3000, and the negative
     * button closes it without sending anything.
     */
    @Test
    public void gateOutOfRangeKeepsSearchingUntilCancelled() throws Exception {
        gates.get(0).leaveRange();
        Activity navigation = navigation();
        navigation.findViewById(R.id.tv_action_bar_gate).performClick();
        ProgressDialog search = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppRun.run(3000);
        assertTrue(search.isShowing());
        search.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.run(100);
        assertTrue(!search.isShowing());
        assertTrue(gates.get(0).commands.isEmpty());
    }

    @Test
    public void unknownDoorIsRefusedByTheKeyEndpoint() throws Exception {
        // The pod's door id is set to 9999 before the trip screen opens, so the gate request uses
        // that id.
        FirebaseDatabase.getInstance().getReference("app/read/pods/1/loopkey/id").setValue(9999);
        Activity navigation = navigation();
        navigation.findViewById(R.id.tv_action_bar_gate).performClick();
        // Waits for both the toast and the closed dialog, so the refusal has been handled before
        // its text is checked.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 8000);
        assertEquals("Portão desconhecido", ShadowToast.getTextOfLatestToast());
        assertTrue(gates.get(0).commands.isEmpty());
    }

    /**
     * A photo taken from the reimbursement button is stored as a cash record under the user and
     * booking. The station dialog then lists stations by rising distance, starting with Posto
     * Augusta.
     */
    @Test
    public void refuelUploadsTheReceiptAndListsTheClosestStations() throws Exception {
        Activity navigation = navigation();
        AppRun.run(500);
        navigation.findViewById(R.id.btn_refuel).performClick();
        Activity refuel = AppRun.next(navigation);
        refuel.findViewById(R.id.btn_reimbursement).performClick();
        Activity camera = AppRun.next(refuel);
        camera.findViewById(R.id.btn_picture).performClick();
        AppRun.waitFor(camera::isFinishing, 5000);
        shadowOf(refuel).receiveResult(new Intent(refuel, CameraActivity.class), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        AppRun.waitFor(() -> "Comprovante salvo!".equals(ShadowToast.getTextOfLatestToast()), 3000);
        // Records sit under root/Refuel, then the user id, then the booking id, then one generated
        // key per receipt.
        Map<?, ?> records = (Map<?, ?>) AppRun.read("root/Refuel/" + UID + "/" + lastTrip.getBookingId());
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        assertEquals("cash", record.get("paymentMethod"));
        assertTrue(new File(Uri.parse((String) record.get("url")).getPath()).length() > 0);

        refuel.findViewById(R.id.btn_find_stations).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.station_list) != null, 5000);
        RecyclerView stations = ShadowDialog.getLatestDialog().findViewById(R.id.station_list);
        // Waits until at least two rows are bound, so there is an order to check.
        AppRun.waitFor(() -> stations.findViewHolderForAdapterPosition(1) != null, 2000);
        assertEquals("Posto Augusta", ((TextView) stations.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_name)).getText().toString());
        double last = 0;
        // Only bound rows are read; the loop stops at the first row without a view holder. A text
        // such as "1,2 Km" becomes "1.2" and then 1.2. Each distance must be at least the one
        // before, starting from 0.
        for (int i = 0; i < stations.getAdapter().getItemCount() && stations.findViewHolderForAdapterPosition(i) != null; i++) {
            String km = ((TextView) stations.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_distance)).getText().toString();
            double d = Double.parseDouble(km.replace(" Km", "").replace(',', '.'));
            assertTrue(d >= last);
            last = d;
        }
    }

    /** The return of the car: the trip's finish button, its return damage report with nothing to add, then the finish screen. */
    static Activity finishScreen() throws Exception {
        // Builds on navigation, so the pending-payment dialog is already closed before the finish
        // button is clicked.
        Activity navigation = navigation();
        AppRun.run(500);
        navigation.findViewById(R.id.btn_finish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Activity returnReport = AppRun.next(navigation);
        AppRun.run(500);
        returnReport.findViewById(R.id.btn_next).performClick();
        Activity finish = AppRun.next(returnReport);
        AppRun.run(1000);
        return finish;
    }

    /**
     * Locking near the pod ends the trip with the step "Trip-Ended" and one notification, then
     * opens the end screen. The feedback sent from there carries the chosen suggestions.
     */
    @Test
    public void lockingByThePodEndsTheTripAndTheFeedbackIsSent() throws Exception {
        Activity finish = finishScreen();
        // The phone is moved 0.0005 in latitude from AppRun.LAT, a quarter of the offset that is
        // refused in lockingFarFromThePodIsRefused.
        AppRun.placePhone(AppRun.LAT + 0.0005, AppRun.LNG);
        AppRun.run(500);
        finish.findViewById(R.id.btn_lock).performClick();
        AppRun.waitFor(finish::isFinishing, 5000);
        assertEquals("Trip-Ended", AppRun.read("app/read/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/step"));
        NotificationManager notifications = (NotificationManager) finish.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Activity end = AppRun.next(finish);
        assertTrue(end instanceof EndActivity);
        AppRun.run(500);
        assertEquals("POD Paulista", ((TextView) end.findViewById(R.id.tv_list_name)).getText().toString());
        assertEquals("Pacote: 1 h", ((TextView) end.findViewById(R.id.tv_trip_combo)).getText().toString());
        // The start shown must be the start stored on the trip's read node, behind the "Início: "
        // prefix.
        assertEquals("Início: " + AppRun.read("app/read/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/start"),
                ((TextView) end.findViewById(R.id.tv_trip_start)).getText().toString());

        RecyclerView suggestions = end.findViewById(R.id.feedback_list);
        // The suggestions load asynchronously; all four must be in the adapter before the list is
        // laid out.
        AppRun.waitFor(() -> suggestions.getAdapter().getItemCount() == 4, 2000);
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 1000, 2000); // the small default screen shows two chips only
        // Clicking position 2 twice turns it back off, so only positions 0 and 3 stay selected;
        // these are ids 1 and 4 in the reasons checked below.
        for (int i : new int[]{0, 2, 2, 3})
            suggestions.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_feedback_suggestion).performClick();
        ((RatingBar) end.findViewById(R.id.rating_trip)).setRating(4);
        ((EditText) end.findViewById(R.id.etxt_comments)).setText("Tudo certo");
        end.findViewById(R.id.btn_send).performClick();
        AppRun.waitFor(end::isFinishing, 5000);
        assertEquals("Obrigado pela avaliação!", ShadowToast.getTextOfLatestToast());
        // The rating is read from the trip's write node under nps, where the end screen puts it.
        Map<?, ?> nps = (Map<?, ?>) AppRun.read("app/write/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/nps");
        assertEquals("[{id=1, text=Carro limpo}, {id=4, text=Carro com ruído}]", String.valueOf(nps.get("reason")));
        assertTrue(AppRun.next(end) instanceof MapsActivity);
    }

    /**
     * With the phone 0.002 in latitude from the pod, the lock button is refused with a toast, and
     * the screen stays open 500 later.
     */
    @Test
    public void lockingFarFromThePodIsRefused() throws Exception {
        Activity finish = finishScreen();
        AppRun.placePhone(AppRun.LAT + 0.002, AppRun.LNG);
        AppRun.run(500);
        finish.findViewById(R.id.btn_lock).performClick();
        assertEquals("O carro deve estar no mesmo ponto que foi retirado.", ShadowToast.getTextOfLatestToast());
        AppRun.run(500);
        assertTrue(!finish.isFinishing());
    }

    /**
     * Jumping straight to the navigation step shows the payment dialog; changing the card fails
     * with a toast. In help, chat opens ZendeskHelpActivity tagged with the screen, and the phone
     * button starts a call.
     */
    @Test
    public void pendingPaymentCardChangeIsRefusedAndHelpOpensChatAndCall() throws Exception {
        Activity navigation = tripAt("navigation");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        Dialog payment = ShadowDialog.getLatestDialog();
        payment.findViewById(R.id.btn_card).performClick();
        AppRun.waitFor(() -> "Falha na troca de cartão, tente novamente".equals(ShadowToast.getTextOfLatestToast()), 5000);

        AppRun.run(500);
        navigation.findViewById(R.id.btn_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.btn_whats).performClick();
        // getNextStartedActivity takes started intents off the queue one at a time, so each
        // button's intent is read just after its click.
        Intent chat = shadowOf(navigation).getNextStartedActivity();
        assertEquals(ZendeskHelpActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Reserva - Navegação", chat.getStringArrayExtra("tags")[0]);
        help.findViewById(R.id.btn_phone).performClick();
        Intent call = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11900000000", call.getDataString());
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        Activity pinScreen = typePin(reservedTrip(), "9999");
        assertEquals("Pin inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(!pinScreen.isFinishing());
    }

    /**
     * Vehicle 999 is given to a report screen, and the pod's business hours are written twice. The
     * vehicle must still have one listener, so repeated pod updates do not stack listeners, and
     * destroying the screen must leave none on either path.
     */
    @Test
    public void damageReportWithoutItsCarStaysOpenAndDropsItsListenersWhenClosed() throws Exception {
        TripRead trip = new TripRead();
        trip.setPodId(1);
        trip.setVehicleId(999);
        ActivityController<ReportDamageActivity> report = Robolectric.buildActivity(ReportDamageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportDamageActivity.class).putExtra("trip", trip)).setup();
        for (String hours : new String[]{"Aberto das 6h às 22h", "Aberto 24 horas"}) {
            FirebaseDatabase.getInstance().getReference("app/read/pods/1/businessHour").setValue(hours);
            AppRun.run(300);
        }
        assertEquals(1, AppRun.listeners("app/read/pods/1/vehicles/999"));
        report.pause().stop().destroy();
        assertEquals(0, AppRun.listeners("app/read/pods/1") + AppRun.listeners("app/read/pods/1/vehicles/999"));
    }

    /**
     * After the report has opened navigation once, a later change to the trip (seen set to true)
     * must not open it again.
     */
    @Test
    public void navigationReachedFromTheDamageReportIsOpenedOnce() throws Exception {
        Activity report = tripAt("DamageReporting-CarOpening");
        AppRun.run(500);
        report.findViewById(R.id.btn_next).performClick();
        AppRun.waitFor(report::isFinishing, 3000);
        assertTrue(AppRun.next(report) instanceof NavigationActivity);
        FirebaseDatabase.getInstance().getReference("app/read/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/seen").setValue(true);
        AppRun.run(500);
        // Drains every intent the report started after the first and checks that none names
        // NavigationActivity.
        for (Intent next; (next = shadowOf(report).getNextStartedActivity()) != null; )
            assertTrue(!NavigationActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** The damage list of the car's front at the trip's opening, as the report screen opens it. */
    private static Activity frontDamageList() {
        // The car comes from the database snapshot of vehicle 101, and its id is then set to
        // "101".
        Vehicle car = AppRun.snapshot("app/read/pods/1/vehicles/101").getValue(Vehicle.class);
        car.setCarId("101");
        // The extras match what the report screen sends for the front at opening: location, status
        // "open", booking "1", an empty list of current damages and the car.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DamageListActivity.class).putExtra("location", "Dianteira")
                .putExtra("status", "open").putExtra("bookId", "1").putStringArrayListExtra("currentDamages", new java.util.ArrayList<String>()).putExtra("car", car);
        return Robolectric.buildActivity(DamageListActivity.class, open).setup().get();
    }

    private static View row(RecyclerView damages, int item) {
        // Waits for the row at item to be bound before returning its view.
        AppRun.waitFor(() -> damages.findViewHolderForAdapterPosition(item) != null, 2000);
        return damages.findViewHolderForAdapterPosition(item).itemView;
    }

    /**
     * Picking a damage starts the camera; a cancelled result with no data must leave that row's
     * check box cleared.
     */
    @Test
    public void damagePickedThenCameraCancelledShowsItsRowUnchecked() throws Exception {
        Activity list = frontDamageList();
        RecyclerView damages = list.findViewById(R.id.list_damage);
        row(damages, 0).findViewById(R.id.layout_list).performClick();
        // The request the list started is taken back and answered, so the result matches its
        // request code.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppRun.run(300);
        assertTrue(!((android.widget.CheckBox) row(damages, 0).findViewById(R.id.check_box)).isChecked());
    }

    @Test
    public void damagePhotoThatFailedToUploadIsSentAloneOnTheNextConfirm() throws Exception {
        Activity list = frontDamageList();
        RecyclerView damages = list.findViewById(R.id.list_damage);
        // Only front0.jpg gets bytes here; front1.jpg does not exist yet, so the second upload
        // cannot succeed on the first confirm.
        File[] photos = {new File(list.getCacheDir(), "front0.jpg"), new File(list.getCacheDir(), "front1.jpg")};
        java.nio.file.Files.write(photos[0].toPath(), new byte[]{1, 2, 3});
        for (int item = 0; item < 2; item++) {
            row(damages, item).findViewById(R.id.layout_list).performClick();
            shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("picture", photos[item]));
        }
        list.findViewById(R.id.btn_confirm).performClick();
        AppRun.run(500);
        // After the first confirm, only the photo that could be read has a record.
        assertEquals(1, ((Map<?, ?>) AppRun.read("root/ReportDamage")).size());
        java.nio.file.Files.write(photos[1].toPath(), new byte[]{4, 5, 6}); // the second photo can be sent now
        list.findViewById(R.id.btn_confirm).performClick();
        AppRun.waitFor(list::isFinishing, 3000);
        // The second confirm adds only the missing record, giving 2 and not 3, and the list then
        // finishes.
        assertEquals(2, ((Map<?, ?>) AppRun.read("root/ReportDamage")).size());
    }

    /**
     * Counts afterTextChanged calls on the view. The array is returned so the caller sees the
     * count as it grows.
     */
    private static int[] textChanges(TextView view) {
        final int[] changes = {0};
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changes[0]++;
            }
        });
        return changes;
    }

    @Test
    public void tripButtonsWaitForTheCarAndTheScreenStopsFollowingTheDatabaseWhenLeft() throws Exception {
        reservedTrip().finish();
        DatabaseReference vehicle = FirebaseDatabase.getInstance().getReference("app/read/pods/1/vehicles/101");
        Object car = AppRun.read("app/read/pods/1/vehicles/101");
        // Removing vehicle 101 from the read side puts the screen in the state before the car
        // arrives.
        vehicle.setValue(null); // the car has not loaded yet
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, new Intent().putExtra("trip", lastTrip)).setup();
        // The empty while loop below drains intents started during setup, so the check after the
        // clicks sees only what the clicks started.
        Activity navigation = controller.get();
        while (shadowOf(navigation).getNextStartedActivity() != null) ;
        // None of these buttons may start anything while the car is missing.
        for (int id : new int[]{R.id.btn_help, R.id.btn_refuel, R.id.btn_turn_car_on, R.id.btn_gear, R.id.btn_pod})
            navigation.findViewById(id).performClick();
        assertNull(shadowOf(navigation).getNextStartedActivity());
        // Writing back the saved car fills in the screen, including the plate FSR1A31.
        vehicle.setValue(car);
        AppRun.run(300);
        TextView plate = navigation.findViewById(R.id.tv_list_license_plate);
        assertEquals("FSR1A31", plate.getText().toString());
        int[] shown = textChanges(plate);
        DatabaseReference fuel = FirebaseDatabase.getInstance().getReference("app/read/pods/1/vehicles/101/fuelType");
        // A fuel change rewrites the plate text once, which shows the screen still follows the
        // car.
        fuel.setValue("Etanol");
        AppRun.run(300);
        assertEquals(1, shown[0]);
        controller.pause().stop().destroy();
        // Keeps the latest dialog, so the check below shows that no new dialog came after the
        // screen was destroyed.
        Dialog last = ShadowDialog.getLatestDialog();
        fuel.setValue("Gasolina comum");
        // Neither the car change nor a failed payment may touch the destroyed screen; the count
        // stays 1 and the latest dialog is the same.
        FirebaseDatabase.getInstance().getReference("app/read/users/" + UID + "/trip/" + lastTrip.getPushKey() + "/payment/success").setValue(false);
        AppRun.run(300);
        assertEquals(1, shown[0]);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * The finish screen follows the car until destroyed; after that, a fuel change leaves the
     * plate alone, and a geofence "enter" broadcast leaves the lock button's background as it was.
     */
    @Test
    public void finishScreenReleasesItsListenersAndReceiverWhenLeft() throws Exception {
        reservedTrip().finish();
        ActivityController<FinishActivity> controller = Robolectric.buildActivity(FinishActivity.class, new Intent().putExtra("trip", lastTrip)).setup();
        AppRun.run(300);
        TextView plate = controller.get().findViewById(R.id.tv_list_license_plate);
        int[] shown = textChanges(plate);
        DatabaseReference fuel = FirebaseDatabase.getInstance().getReference("app/read/pods/1/vehicles/101/fuelType");
        fuel.setValue("Etanol");
        AppRun.run(300);
        assertEquals(1, shown[0]);
        controller.pause().stop().destroy();
        fuel.setValue("Gasolina comum");
        AppRun.run(300);
        assertEquals(1, shown[0]);
        View lock = controller.get().findViewById(R.id.btn_lock);
        Drawable look = lock.getBackground();
        // sendBroadcastSync delivers at once, so the background can be compared right after.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("googlegeofence").putExtra("action", "enter"));
        assertSame(look, lock.getBackground());
    }

    /**
     * A refuel screen opened with no trip and no known location must close its progress dialog and
     * tell the user the GPS position is missing.
     */
    @Test
    public void findingStationsWithoutACarOrAFixTellsTheUser() throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana.souza@example.com", "senha123");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Clears the last known location of every provider, so no fix can be found.
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setLastKnownLocation(provider, null);
        Activity refuel = Robolectric.buildActivity(ReplenishmentActivity.class).setup().get();
        refuel.findViewById(R.id.btn_find_stations).performClick();
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
        assertEquals("Não foi possível definir sua localização, verifique se seu GPS está habilitado", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One view holder is bound to a selected suggestion and then to an unselected one. The text
     * color and background must follow each suggestion, not the holder's earlier binding.
     */
    @Test
    public void feedbackChipShowsItsOwnSelectionWhenRebound() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackSuggestion picked = new FeedbackSuggestion();
        picked.setSelected(true);
        FeedbackSuggestionAdapter adapter = new FeedbackSuggestionAdapter(host, Arrays.asList(picked, new FeedbackSuggestion()));
        FeedbackSuggestionAdapter.MyViewHolder chip = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(chip, 0);
        assertEquals(host.getResources().getColor(R.color.solrevanGrayBG), chip.feedbackText.getCurrentTextColor());
        // getCreatedFromResId tells which drawable resource produced the chip's background.
        assertEquals(R.drawable.square_text_shape_full, shadowOf(chip.feedbackText.getBackground()).getCreatedFromResId());
        adapter.onBindViewHolder(chip, 1);
        assertEquals(host.getResources().getColor(R.color.blueDark2), chip.feedbackText.getCurrentTextColor());
        assertEquals(R.drawable.square_text_shape, shadowOf(chip.feedbackText.getBackground()).getCreatedFromResId());
    }
}
