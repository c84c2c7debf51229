/*
 * Walks each job in the map's drawer as a signed-in user, against backend data that AppRun seeds
 * and reads, and also starts a few screens directly. signIn authenticates, builds the map, waits
 * for the cached profile in "myPrefs" and drains the activities the map started. After that, menu
 * can pick a drawer item and take the screen it opens. The helpers click views and let queued work
 * run for 300 ms, lay out RecyclerViews so their rows exist, and wait for toasts. Later tests
 * check that closed screens stop following database changes, and that screens with no stored uid
 * read and write nothing.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.FaqTopic;
import br.com.solrevan.solrevan.presenter.FaqAdapter;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's jobs from the map's drawer menu: account, history, vouchers, refer, notifications, terms, help, tutorials. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * Uid of the seeded account that signs in with the "ana" email; the tests use it to build
     * database paths.
     */
    private static final String ANA = "uAnaValid01";
    /**
     * Set only by signIn, and read only by tests that call signIn first.
     */
    private MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    /** Signs in and opens the map, which caches the user in "myPrefs" (the tutorial it starts is dropped). */
    private void signIn(String email) {
        // Every caller signs in with this same password, so each seeded account used here must
        // accept it.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "senha123");
        maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        SharedPreferences prefs = maps.getSharedPreferences("myPrefs", 0);
        // Waits up to 5 s for the uid and for card state that matches the account. card_last_4
        // must be filled for an email starting with "ana" and empty for any other. For another
        // email, the check is false == false, so only the uid has to appear. The loop that follows
        // then discards every queued started activity, such as the tutorial, so that later lookups
        // see only screens the test opens.
        AppRun.waitFor(() -> !prefs.getString("uid", "").isEmpty() && !prefs.getString("card_last_4", "").isEmpty() == email.startsWith("ana"), 5000);
        while (shadowOf(maps).getNextStartedActivity() != null) ;
    }

    /** Picks the drawer item and builds the screen it starts. */
    private Activity menu(int id) throws Exception {
        // Calls the drawer listener directly with the real menu item, which skips opening the
        // drawer and tapping it.
        maps.onNavigationItemSelected(((NavigationView) maps.findViewById(R.id.nav_view)).getMenu().findItem(id));
        Activity screen = AppRun.next(maps);
        AppRun.run(300);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRun.run(300);
    }

    private static void clickRow(RecyclerView list, int position, int id) {
        // A RecyclerView has no view holders until it is measured and laid out; 1080x1920 leaves
        // room for the rows the tests reach.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        AppRun.run(300);
    }

    private static void toast(String text) {
        try {
            // On timeout, the catch below repeats the check as assertEquals, so the failure
            // message shows the actual latest toast instead of a bare assertion error.
            AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void myAccountShowsUserCardAddressAndChangesEmailPasswordPhone() throws Exception {
        signIn("ana.souza@example.com");
        Activity account = menu(R.id.nav_my_account);
        // Only the last four digits are shown, behind twelve asterisks.
        assertEquals("************1111", text(account, R.id.text_card_number));
        assertEquals("VISA", text(account, R.id.text_card_flag));
        assertEquals("ana.souza@example.com", text(account, R.id.text_email));
        assertEquals("11987654321", text(account, R.id.text_cel));
        assertEquals("Avenida Paulista, 1000", text(account, R.id.text_address));
        assertEquals(View.GONE, account.findViewById(R.id.btn_cnh).getVisibility());

        click(account, R.id.btn_payment);
        // The card change is refused, so the stored card token must still be the old one.
        toast("Erro na troca de cartão: Payment refused: Cartões");
        assertEquals("6D0F2B7A-ANA", AppRun.read("root/userCCard/" + ANA + "/token"));

        click(account, R.id.btn_email);
        Activity email = AppRun.next(account);
        ((EditText) email.findViewById(R.id.etxt_email)).setText("ana.nova@example.com");
        ((EditText) email.findViewById(R.id.etxt_password)).setText("senha123");
        // The change is confirmed with the current password, and the new email must be written
        // under the user's node.
        click(email, R.id.btn_save);
        toast("E-mail alterado");
        assertEquals("ana.nova@example.com", AppRun.read("root/user/" + ANA + "/email"));

        click(account, R.id.btn_password);
        Activity password = AppRun.next(account);
        // The password screen shows the email changed just before, so it reads the current value
        // and not a cached older one.
        assertEquals("ana.nova@example.com", text(password, R.id.txt_email));
        click(password, R.id.btn_send);
        toast("Enviamos um e-mail para você criar a nova senha");

        click(account, R.id.btn_cel);
        Activity phone = AppRun.next(account);
        ((EditText) phone.findViewById(R.id.etxt_cellular)).setText("11912345678");
        click(phone, R.id.btn_save);
        // Saving writes the new number straight to the user's cellphone field.
        assertEquals("11912345678", AppRun.read("root/user/" + ANA + "/cellphone"));
    }

    @Test
    public void logoutMarksTheDeviceInactiveClearsPrefsAndSignsOut() throws Exception {
        signIn("ana.souza@example.com");
        Activity account = menu(R.id.nav_my_account);
        click(account, R.id.btn_logoff);
        // Only confirming in the dialog runs the logout; the button alone just opens the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        AppRun.run(500);
        // The device entry under the user, keyed by the device id, is flagged inactive with the
        // value "false".
        assertEquals("false", AppRun.read("root/userDevice/" + ANA + "/" + AppRun.ANDROID_ID + "/activeDevice"));
        assertTrue(account.getSharedPreferences("myPrefs", 0).getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After logout, the account screen sends the user back to the map.
        assertEquals(MapsActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    /** Takes a picture from the account's row and accepts it in the preview. */
    private static void sendPicture(Activity account, int row) throws Exception {
        // The row has to be visible before the click, since the visible row depends on the
        // account's status.
        assertEquals(View.VISIBLE, account.findViewById(row).getVisibility());
        click(account, row);
        Activity camera = AppRun.next(account);
        click(camera, R.id.btn_picture);
        // The camera screen finishes once the picture is taken. The preview it started then has to
        // be accepted before the upload toast appears.
        AppRun.waitFor(camera::isFinishing, 5000);
        click(AppRun.next(camera), R.id.accept_button);
        toast("Arquivo Enviado!");
    }

    @Test
    public void cnhRowTakesAPictureThatIsUploadedAndSetsImageSent() throws Exception {
        signIn("carla.dias@example.com");
        Activity account = menu(R.id.nav_my_account);
        // The CNH account hides the address-proof row; the next test checks the opposite case.
        assertEquals(View.GONE, account.findViewById(R.id.btn_address_confirmation).getVisibility());
        sendPicture(account, R.id.btn_cnh);
        // Uploading moves the status to IMAGESENT and stores the full picture's URL under
        // userImage.
        assertEquals("IMAGESENT", AppRun.read("root/user/uCarlaCnh03/solrevanStatus"));
        assertTrue(String.valueOf(AppRun.read("root/userImage/uCarlaCnh03/cnhFullURL")).endsWith("images/uCarlaCnh03/cnhFull.jpg"));
    }

    @Test
    public void addressProofRowTakesAPictureThatIsUploadedAndSetsDocumentSent() throws Exception {
        // Writing DOCUMENT_REQUESTED before sign-in is what makes the address-proof row visible,
        // as sendPicture asserts.
        FirebaseDatabase.getInstance().getReference("root/user/" + ANA + "/solrevanStatus").setValue("DOCUMENT_REQUESTED");
        signIn("ana.souza@example.com");
        Activity account = menu(R.id.nav_my_account);
        assertEquals(View.GONE, account.findViewById(R.id.btn_cnh).getVisibility());
        sendPicture(account, R.id.btn_address_confirmation);
        assertEquals("DOCUMENT_SENT", AppRun.read("root/user/" + ANA + "/solrevanStatus"));
        assertTrue(String.valueOf(AppRun.read("root/userImage/" + ANA + "/addressConfirmation")).endsWith("images/" + ANA + "/addressConfirmation.jpg"));
    }

    @Test
    public void historyListsTheRidesNewestFirst() throws Exception {
        signIn("ana.souza@example.com");
        Activity historic = menu(R.id.nav_history);
        RecyclerView list = historic.findViewById(R.id.historic_list);
        // Both seeded rides are listed, with the newer one at position 0.
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("POD Pinheiros", ((TextView) first.findViewById(R.id.tv_list_name)).getText().toString());
        // Distances below a kilometre show in metres and larger ones in km, each with one decimal,
        // for example 850.0 m against 18.5 Km.
        assertEquals("850.0 m", ((TextView) first.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("18.5 Km", ((TextView) second.findViewById(R.id.tv_distance)).getText().toString());
    }

    @Test
    public void voucherWithAKnownCodeIsAddedToTheList() throws Exception {
        signIn("ana.souza@example.com");
        Activity vouchers = menu(R.id.nav_voucher);
        RecyclerView list = vouchers.findViewById(R.id.list_voucher);
        // One voucher is seeded, so a successful add must bring the count to two.
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) vouchers.findViewById(R.id.text_voucher)).setText("SOLREVAN20");
        // A code the server knows adds a row, and the voucher's discount text is stored under the
        // user's vouchers.
        click(vouchers, R.id.button_validate);
        toast("Cupom adicionado com sucesso");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("20% de desconto", AppRun.read("root/userVouchers/" + ANA + "/SOLREVAN20/discount"));
    }

    @Test
    public void voucherRefusesAShortCodeAndShowsTheServersRefusal() throws Exception {
        signIn("ana.souza@example.com");
        Activity vouchers = menu(R.id.nav_voucher);
        ((EditText) vouchers.findViewById(R.id.text_voucher)).setText("AB");
        // A two-character code is refused locally with a toast, before any progress dialog opens.
        click(vouchers, R.id.button_validate);
        assertEquals("Digite o código promocional", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) vouchers.findViewById(R.id.text_voucher)).setText("NAOEXISTE");
        click(vouchers, R.id.button_validate);
        toast("Cupom inválido");
        // The server's refusal leaves only the single seeded voucher in the list.
        assertEquals(1, ((RecyclerView) vouchers.findViewById(R.id.list_voucher)).getAdapter().getItemCount());
    }

    @Test
    public void referShowsTheCodeReferralsAndSendsTheShareIntents() throws Exception {
        signIn("ana.souza@example.com");
        Activity refer = menu(R.id.nav_refer);
        assertEquals("ANA20", text(refer, R.id.text_code));
        RecyclerView list = refer.findViewById(R.id.refer_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The expected value is built with the default-locale format, so its decimal separator
        // follows the test's locale. The second referral, not yet paid, shows Pendente.
        assertEquals(String.format("R$ %.2f", 20.0), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_value)).getText().toString());
        assertEquals("Pendente", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_value)).getText().toString());

        click(refer, R.id.button_whats);
        // The share is refused with a toast until a package with the messaging app's name is
        // installed; after that, the share goes through.
        assertEquals("WhatsApp não instalado", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(refer.getPackageManager()).installPackage(whatsApp);
        click(refer, R.id.button_whats);
        // The started intent carries the targeted share intent in its EXTRA_INTENT extra, so the
        // package and text are read from there.
        Intent share = shadowOf(refer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Use o código ANA20"));

        click(refer, R.id.button_twitter);
        Intent tweet = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet opens as a VIEW of the web intent URL with the referral code in its text.
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text=") && tweet.getDataString().contains("ANA20"));
    }

    @Test
    public void notificationsAreListedAndMarkedReadClearingTheMapBadge() throws Exception {
        signIn("ana.souza@example.com");
        TextView badge = maps.findViewById(R.id.text_notifications);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Exactly one notification is unread before the screen opens. Opening the screen marks n2
        // read, and the map's badge then has to hide.
        assertEquals("1", badge.getText().toString());
        Activity notifications = menu(R.id.nav_notifications);
        RecyclerView list = notifications.findViewById(R.id.historic_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(true, AppRun.read("root/userNotifications/" + ANA + "/n2/read"));
        // The badge follows the database asynchronously, so the test waits for it to hide instead
        // of checking once.
        AppRun.waitFor(() -> badge.getVisibility() == View.GONE, 2000);
    }

    @Test
    public void termsLoadTheUrlFromTheDatabase() throws Exception {
        signIn("ana.souza@example.com");
        Activity terms = menu(R.id.nav_use_terms);
        // The page URL comes from the database, not from a value built into the app.
        assertEquals("https://storage.example/userTerms/Termos_de_Uso.html", shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void helpListsSectionsAndArticlesAndOffersChatAndEmail() throws Exception {
        signIn("ana.souza@example.com");
        Activity help = menu(R.id.nav_help);
        RecyclerView list = help.findViewById(R.id.topic_list);
        // Topics load asynchronously, so the test waits for the two sections first.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2, 5000);
        clickRow(list, 0, R.id.layout_click);
        // Tapping a section swaps in its articles on the same screen and retitles it Reservas.
        // Both lists have two rows, so the title is what shows the change.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2 && "Reservas".equals(text(help, R.id.page_title)), 5000);
        clickRow(list, 1, R.id.layout_click);
        Activity article = AppRun.next(help);
        assertEquals("Como abrir o portão do POD?", text(article, R.id.text_title));
        assertEquals("Reservas", text(article, R.id.page_title));
        assertTrue(text(article, R.id.text_body).startsWith("Durante a viagem"));

        click(article, R.id.btn_chat);
        // The chat launch is checked through its log line, which carries the screen it came from
        // and the user's status as tags.
        assertTrue(ShadowLog.getLogsForTag("ZenDesk").get(0).msg.contains("tags: Menu | VALID"));
        click(article, R.id.btn_email);
        Intent mail = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The email choice starts a wrapped intent addressed to the support address.
        assertEquals("contato@empresa.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void faqTopicOpensItsPageInAWebView() throws Exception {
        // FaqAdapter is driven from a bare host activity, so this test needs no sign-in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FaqTopic topic = new FaqTopic();
        topic.setTitle("Como reservar");
        topic.setUrlFile("https://storage.example/userTerms/Termos_de_Uso.html");
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(host));
        list.setAdapter(new FaqAdapter(host, Collections.singletonList(topic)));
        clickRow(list, 0, R.id.btn_select);
        Activity page = AppRun.next(host);
        assertEquals(topic.getUrlFile(), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(page, R.id.btn_yes);
        // Answering yes to the page's question closes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void tutorialIsShownOnTheFirstLaunchesAndWalksItsSteps() throws Exception {
        Activity screen = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // 1.5 s gives the map time to start its tutorial on a first launch.
        AppRun.run(1500);
        // There are six steps, TutorialActivity0 to TutorialActivity5. Each is started by the one
        // before and finishes on Next, and the last one starts nothing.
        for (int step = 0; step <= 5; step++) {
            screen = AppRun.next(screen);
            assertEquals("TutorialActivity" + step, screen.getClass().getSimpleName());
            click(screen, R.id.btn_next);
            assertTrue(screen.isFinishing());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());

        br.com.solrevan.solrevan.Config.Globals.TUTORIAL_SHOW = true;
        // Even with the global flag on, a launch counter of 3 stops the new map from starting the
        // tutorial, so the counter also gates it.
        screen.getSharedPreferences("myPrefs", 0).edit().putInt("launchCounter", 3).commit();
        Activity later = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppRun.run(1500);
        assertNull(AppRun.next(later));
    }

    @Test
    public void changePinRefusalsDoNotShowTheTypedPins() throws Exception {
        Activity pin = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        // PIN 1234 is entered and then 5678 as its confirmation, so the mismatch is refused with a
        // fixed message that repeats neither PIN.
        for (int[] keys : new int[][]{{R.id.one_button, R.id.two_button, R.id.three_button, R.id.four_button},
                {R.id.five_button, R.id.six_button, R.id.seven_button, R.id.eight_button}}) {
            for (int key : keys) pin.findViewById(key).performClick();
            click(pin, R.id.keypad_confirm_button);
        }
        assertEquals("Senhas não conferem, redigite.", ShadowToast.getTextOfLatestToast());
        // Five presses go past the 4-character limit; this refusal also uses a fixed text.
        for (int i = 0; i < 5; i++) pin.findViewById(R.id.nine_button).performClick();
        click(pin, R.id.keypad_confirm_button);
        assertEquals("Máximo de 4 caracteres, redigite...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myAccountClosedNoLongerFollowsTheUserCardOrPaymentRequest() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0);
        // Only a uid is stored, with no sign-in, so the screen follows the user's database nodes
        // from that uid alone.
        prefs.edit().putString("uid", ANA).commit();
        ActivityController<MyAccountActivity> account = Robolectric.buildActivity(MyAccountActivity.class).setup();
        AppRun.run(300);
        account.pause().resume();
        AppRun.run(300);
        account.get().findViewById(R.id.btn_payment).performClick();
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the payment session request starts
        // The progress dialog is still open, so the payment request is in flight when the screen
        // is destroyed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add); // an app without a handler crashes on these
        account.pause().stop().destroy();
        // These writes happen after destroy, and neither the cached prefs, the card view nor any
        // toast may react to them or to the late payment result.
        FirebaseDatabase.getInstance().getReference("root/user/" + ANA + "/cellphone").setValue("11900000000");
        FirebaseDatabase.getInstance().getReference("root/userCCard/" + ANA + "/last4").setValue("2222");
        AppRun.run(1000);
        assertEquals("11987654321", prefs.getString("mobile", ""));
        assertEquals("1111", prefs.getString("card_last_4", ""));
        assertEquals("************1111", text(account.get(), R.id.text_card_number));
        assertNull(ShadowToast.getTextOfLatestToast());
        RxJavaPlugins.reset();
        // No Rx error may go undelivered once the screen is gone; the handler above collects any
        // that do.
        assertEquals(Collections.emptyList(), undelivered);
    }

    /** Types the CEP on the change-address screen and opens the address screen it leads to. */
    private static Activity addressFor(String cep) throws Exception {
        // The CEP screen finishes after a successful lookup and starts the address screen, which
        // is returned.
        Activity zip = Robolectric.buildActivity(ChangeAddressActivity1.class).setup().get();
        ((EditText) zip.findViewById(R.id.tv_zip_code1)).setText(cep);
        click(zip, R.id.btn_zipcode1_next);
        AppRun.waitFor(zip::isFinishing, 5000);
        return AppRun.next(zip);
    }

    @Test
    public void zipcodeWhoseStreetHoldsTheWordErroLeadsOn() throws Exception {
        // "Ferro" contains "erro" as a substring, so a street name must not be taken as a lookup
        // failure.
        assertEquals("Rua do Ferro", text(addressFor("01124000"), R.id.tv_street));
    }

    @Test
    public void changedAddressWithoutAUidLeavesTheOtherUsersAddresses() throws Exception {
        Activity address = addressFor("01310100");
        assertEquals("Avenida Paulista", text(address, R.id.tv_street));
        ((EditText) address.findViewById(R.id.etxt_number)).setText("1500");
        // With no uid stored, saving still shows success, but the seeded account's number must
        // stay 1000.
        click(address, R.id.tv_done);
        assertEquals("Endereço alterado", ShadowToast.getTextOfLatestToast());
        assertEquals("1000", AppRun.read("root/userAddress/" + ANA + "/number"));
    }

    private static int[] adapterChanges(Activity screen, int list) {
        // A one-element array lets the anonymous observer increment a count that the caller reads
        // later.
        final int[] changes = {0};
        ((RecyclerView) screen.findViewById(list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only full data-set changes are counted; item-range notifications go to other
                // callbacks and are not counted.
                changes[0]++;
            }
        });
        return changes;
    }

    @Test
    public void notificationsWithoutAStoredUserReadAndMarkNothing() throws Exception {
        Activity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        AppRun.run(300);
        assertEquals(0, ((RecyclerView) notifications.findViewById(R.id.historic_list)).getAdapter().getItemCount());
        // With no uid, nothing is loaded and no read flag is written.
        assertNull(AppRun.read("root/userNotifications/" + ANA + "/read"));
    }

    @Test
    public void menuScreensFollowTheDatabaseOnlyUntilLeft() throws Exception {
        signIn("ana.souza@example.com");
        ActivityController<VoucherActivity> vouchers = Robolectric.buildActivity(VoucherActivity.class).setup();
        ActivityController<HistoricActivity> historic = Robolectric.buildActivity(HistoricActivity.class).setup();
        ActivityController<UseTermsActivity> terms = Robolectric.buildActivity(UseTermsActivity.class).setup();
        ActivityController<ReferActivity> refer = Robolectric.buildActivity(ReferActivity.class).setup();
        AppRun.run(300);
        // The observers are added after the initial load, so only later database changes are
        // counted.
        int[] voucherChanges = adapterChanges(vouchers.get(), R.id.list_voucher), rideChanges = adapterChanges(historic.get(), R.id.historic_list);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference("root");
        root.child("userVouchers/" + ANA).setValue(null);
        AppRun.run(300);
        // One change while the screens are alive shows that the voucher listener works before they
        // close.
        assertEquals(1, voucherChanges[0]);
        // Every screen is destroyed before the second round of writes, which hits each screen's
        // node.
        for (ActivityController<?> screen : Arrays.asList(vouchers, historic, terms, refer))
            screen.pause().stop().destroy();
        root.child("userVouchers/" + ANA + "/BEMVINDO/title").setValue("Boas-vindas");
        root.child("historic/" + ANA).setValue(null);
        root.child("useTerms/url").setValue("https://storage.example/userTerms/Termos_v2.html");
        root.child("voucherRefer/" + ANA).setValue(null);
        AppRun.run(300);
        // The counts stay where they were and the terms page keeps its first URL, so no listener
        // outlived its screen. No incomplete-registration toast may result from the deletions
        // either.
        assertEquals(1, voucherChanges[0]);
        assertEquals(0, rideChanges[0]);
        assertEquals("https://storage.example/userTerms/Termos_de_Uso.html", shadowOf((WebView) terms.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertNotEquals("Cadastro Incompleto, por favor, termine seu cadastro", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referTakesAPercentInItsTextAndKeepsOneReferralsListener() throws Exception {
        // A percent sign in the description must be shown as plain text without disturbing the
        // screen, which still shows the code and the share refusal.
        FirebaseDatabase.getInstance().getReference("root/voucherRefer/" + ANA + "/description").setValue("Ganhe 20% de desconto com o código ANA20");
        signIn("ana.souza@example.com");
        Activity refer = menu(R.id.nav_refer);
        assertEquals("ANA20", text(refer, R.id.text_code));
        click(refer, R.id.button_whats);
        assertEquals("WhatsApp não instalado", ShadowToast.getTextOfLatestToast());
        int[] changes = adapterChanges(refer, R.id.refer_list);
        DatabaseReference status = FirebaseDatabase.getInstance().getReference("root/voucherRefer/" + ANA + "/refers/r2/status");
        status.setValue("USED");
        AppRun.run(300);
        status.setValue("PENDING");
        AppRun.run(300);
        // Two status writes give exactly two changes, which shows a single referrals listener; a
        // duplicate listener would double the count.
        assertEquals(2, changes[0]);
    }
}
