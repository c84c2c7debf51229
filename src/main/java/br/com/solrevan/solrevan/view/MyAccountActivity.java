/*
 * Shows the signed-in user's account screen and routes each row to its own edit screen, a logout
 * flow or an Adyen card-change flow. onCreate starts a persistent listener on the user node that
 * refreshes the cached preferences and Globals.USER, and onResume fills the text rows from those
 * preferences and attaches a listener on the card node. A card change runs in this order: a
 * payment session is requested from CheckoutService, the Adyen SDK collects card details,
 * onActivityResult passes the payload to verify, and an authorized result writes a UserCcard
 * record that the card listener then shows. The network subscriptions and both Firebase listeners
 * are released in onDestroy.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.AdyanModels.PaymentSetupRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyResponse;
import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Services.CheckoutService;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Device;
import br.com.solrevan.solrevan.model.UserCcard;
import br.com.solrevan.solrevan.model.UserFirebase;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.ui.CheckoutController;
import com.adyen.checkout.ui.CheckoutSetupParameters;
import com.adyen.checkout.ui.CheckoutSetupParametersHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

public class MyAccountActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this screen; it is set in onCreate and must be
     * assigned before getUserInformation or getCardInformation build references from it.
     */
    private static FirebaseDatabase database;
    /**
     * Shared by the logout, session and verify flows; each flow replaces it with a new dialog, so
     * callbacks always dismiss the most recently shown one.
     */
    private ProgressDialog progress;
    private static final String TAG = "Adyen: ";
    /**
     * Request code passed to the Adyen details screen; onActivityResult handles only results
     * carrying this code.
     */
    private static final int REQUEST_CODE_CHECKOUT = 99;
    /**
     * Collects the subscriptions from both CheckoutService calls so onDestroy can dispose them,
     * which stops further results being delivered to observers that touch this screen's views.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private TextView txtLeft1 , txtLeft2 , txtLeft3 , txtLeft4 , txtLeft5, txtLeft6 , txtLeft7 ;
    private Typeface mTypeFaceMenu;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Node references kept so onDestroy and getCardInformation can detach the matching listeners
     * in mUserListener and mCardListener.
     */
    private DatabaseReference mfbCard, mfbUser;
    private ValueEventListener mCardListener, mUserListener;
    /**
     * Found again in each onResume before getCardInformation runs, because the card listener
     * writes straight into these two views.
     */
    private TextView txtCardNumber, txtCardFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The custom font supplies the glyphs for the back, done and arrow labels, so every arrow
        // text view below gets this typeface.
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView txtBack = (TextView) findViewById(R.id.tv_back);
        txtBack.setTypeface(mTypeFaceMenu);

        TextView txtSave = (TextView) findViewById(R.id.tv_done);
        txtSave.setTypeface(mTypeFaceMenu);

        // The done action is hidden because nothing on this screen is saved through it; back just
        // closes the screen.
        txtSave.setVisibility(View.INVISIBLE);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAccountActivity.this.finish();
            }
        });

        // Must run before getUserInformation, which builds its reference from this database.
        database          = Utils.getDatabase();

        //Get user information
        getUserInformation();

        txtLeft1 = (TextView) findViewById(R.id.text_arrow_1);
        txtLeft2 = (TextView) findViewById(R.id.text_arrow_2);
        txtLeft3 = (TextView) findViewById(R.id.text_arrow_3);
        txtLeft4 = (TextView) findViewById(R.id.text_arrow_4);
        txtLeft5 = (TextView) findViewById(R.id.text_arrow_5);
        txtLeft6 = (TextView) findViewById(R.id.text_arrow_6);
        txtLeft7 = (TextView) findViewById(R.id.text_arrow_7);

        Button btnLogout = (Button) findViewById(R.id.btn_logoff);


        // Each row's arrow is drawn as a font glyph, so without the typeface it would show as
        // plain text.
        txtLeft1.setTypeface(mTypeFaceMenu);
        txtLeft2.setTypeface(mTypeFaceMenu);
        txtLeft3.setTypeface(mTypeFaceMenu);
        txtLeft4.setTypeface(mTypeFaceMenu);
        txtLeft5.setTypeface(mTypeFaceMenu);
        txtLeft6.setTypeface(mTypeFaceMenu);
        txtLeft7.setTypeface(mTypeFaceMenu);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLogout();
            }
        });

        // The driving-licence row and the address-confirmation row below are shown only for
        // certain account statuses, decided after both listeners are wired.
        final RelativeLayout cnhLayout = (RelativeLayout) findViewById(R.id.btn_cnh);
        cnhLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cnh = new Intent(MyAccountActivity.this, ChangeCnhActivity.class);
                startActivity(cnh);
            }
        });

        final RelativeLayout addressConfirmationLayout = (RelativeLayout) findViewById(R.id.btn_address_confirmation);
        addressConfirmationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addressConfirmation = new Intent(MyAccountActivity.this, AddressConfirmationActivity.class);
                startActivity(addressConfirmation);
            }
        });

        // Visibility is decided once, from Globals.USER as it stands when onCreate runs; if it is
        // null both rows keep their layout default. For example status "CNHEXPIRED" shows the
        // licence row and hides the address row, while "DOCUMENT_REQUESTED" does the reverse.
        if (Globals.USER != null) {
            if (Globals.USER.getSolrevanStatus().equals("CNHEXPIRED") || (Globals.USER.getSolrevanStatus().equals("IMAGEREQUESTED"))) {
                cnhLayout.setVisibility(View.VISIBLE);
            } else {
                cnhLayout.setVisibility(View.GONE);
            }
            if (Globals.USER.getSolrevanStatus().equals("DOCUMENT_REQUESTED")) {
                addressConfirmationLayout.setVisibility(View.VISIBLE);
            } else {
                addressConfirmationLayout.setVisibility(View.GONE);
            }
        }

        RelativeLayout btnPayment= (RelativeLayout) findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the Adyen setup; the SDK calls back with parameters holding an SDK token
                // and return URL, which retrievePaymentSession sends to the backend to obtain a
                // session.
                CheckoutController.startPayment(MyAccountActivity.this, new CheckoutSetupParametersHandler() {
                    @Override
                    public void onRequestPaymentSession(@NonNull CheckoutSetupParameters parameters) {
                        retrievePaymentSession(parameters);
                    }

                    @Override
                    public void onError(@NonNull CheckoutException e) {
                        handleCheckoutException(e);
                    }
                });
            }

        });

        RelativeLayout btnPassword= (RelativeLayout) findViewById(R.id.btn_password);
        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changePasswordActivity = new Intent(MyAccountActivity.this, ChangePasswordActivity.class);
                startActivity(changePasswordActivity);
            }
        });

        RelativeLayout btnChangeEmail= (RelativeLayout) findViewById(R.id.btn_email);
        btnChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changeEmailActivity = new Intent(MyAccountActivity.this, ChangeEmailActivity.class);
                startActivity(changeEmailActivity);
            }
        });

        RelativeLayout btnPhone= (RelativeLayout) findViewById(R.id.btn_cel);
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changePhoneActivity = new Intent(MyAccountActivity.this, ChangePhoneActivity.class);
                startActivity(changePhoneActivity);
            }
        });

        RelativeLayout btnAddress= (RelativeLayout) findViewById(R.id.btn_address);
        btnAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAddressChange();
            }
        });
    }

    /**
     * Runs on every return to the screen, so edits made in the change-email, change-phone and
     * other screens appear here through the shared preferences they update.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Get data from shared preferences
        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String pin          = settings.getString("pin", "");
        String email        = settings.getString("email", "");
        String mobile       = settings.getString("mobile", "");
        String address1     = settings.getString("address1", "");
        String number       = settings.getString("number", "");
        String card_last_4  = settings.getString("card_last_4", "");
        String card_flag    = settings.getString("card_flag", "");
        // Street and number are joined with a comma, so "Rua A" and "10" become "Rua A, 10".
        String full_address = address1 + ", " + number;
        txtCardNumber = (TextView) findViewById(R.id.text_card_number);
        txtCardFlag   = (TextView) findViewById(R.id.text_card_flag);
        // Reattaches the card listener each time; the check inside getCardInformation keeps a
        // single listener attached across repeated resumes.
        getCardInformation();


        TextView txtPassword = (TextView) findViewById(R.id.text_password);
        // The password is never read back; a fixed mask of seven asterisks stands in the row.
        txtPassword.setText("*******");

        TextView txtEmail = (TextView) findViewById(R.id.text_email);
        txtEmail.setText(email);

        TextView txtPhone = (TextView) findViewById(R.id.text_cel);
        txtPhone.setText(mobile);

        TextView txtAddress = (TextView) findViewById(R.id.text_address);
        txtAddress.setText(full_address);


    }

    /**
     * Detaches both Firebase listeners so later changes to the user or card node do not write into
     * views of a destroyed screen, then disposes pending checkout requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mfbUser.removeEventListener(mUserListener);
        if (mCardListener != null) {
            mfbCard.removeEventListener(mCardListener);
        }
        // Disposing the composite also blocks any later add, which is fine because the screen is
        // gone.
        mCompositeDisposable.dispose();
    }

    /**
     * Asks for confirmation in a transparent-background dialog; only the confirm button starts the
     * logout, cancel just closes it.
     */
    private void confirmLogout(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm_logout);
        dialog.show();

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Not cancelable, so the user cannot leave while the device record is being
                // written.
                progress = new ProgressDialog(MyAccountActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                progress.setTitle("Logout");
                progress.setMessage("Efetuando Logout...");
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                // The uid and Android ID together address this device's entry under the user, so
                // the same device overwrites its own record on each logout.
                SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                String uid = sharedPreferences.getString("uid", "");
                String androidID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                DatabaseReference devices = database.getReference("root/userDevice/" + uid + "/" + androidID);
                String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                // Builds a label such as "Android 9 P" by taking the name of the VERSION_CODES
                // field at the index of the current SDK level.
                String osName = "Android " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();

                // The device is recorded as inactive with empty push token and device name,
                // keeping the current FCM token and model so the entry still identifies the phone.
                Device device = new Device();
                device.setFcmToken(FirebaseInstanceId.getInstance().getToken());
                device.setModel(deviceName);
                device.setOperationSystem(osName);
                device.setPushToken("");
                device.setPushToken("");
                device.setDeviceName("");
                device.setActiveDevice("false");

                // Local state is only cleared after the write succeeds; on failure the user stays
                // signed in with preferences intact and is told to check the connection.
                devices.setValue(device).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progress.dismiss();

                        // Clears every cached key, including uid, email and card data, so the next
                        // user starts from empty preferences.
                        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.clear();
                        editor.commit();

                        FirebaseAuth mAuth = FirebaseAuth.getInstance();
                        mAuth.signOut();

                        // CLEAR_TOP removes activities above an existing MapsActivity instance in
                        // the task, returning the user to the map in a signed-out state.
                        Intent maps = new Intent(MyAccountActivity.this, MapsActivity.class);
                        maps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(maps);

                        // Blank identifiers so later crash reports are not attributed to the user
                        // who just left.
                        Crashlytics.setUserIdentifier("");
                        Crashlytics.setUserName("");
                        Crashlytics.setUserEmail("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "Não foi possível sair da sua conta, verifique sua conexão e tente novamente.", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Address changes are not edited in the app; confirming logs an analytics event and opens an
     * e-mail to support with a fixed subject.
     */
    private void confirmAddressChange(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_change_address);
        dialog.show();

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("CHANGE_ADDRESS_CLICKED", params);

                //Open e-mail app
                Intent i = new Intent(Intent.ACTION_SEND);
                // The rfc822 type narrows the chooser to apps that handle e-mail messages.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"contato@empresa.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Solicitação de Alteração de Endereço");
                // If no app can handle the intent, startActivity throws ActivityNotFoundException
                // and a toast is shown instead of crashing.
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(MyAccountActivity.this, "Nenhum aplicativo de E-mail instalado.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the uid cached at sign-in and listens on that user's node; with no cached uid the
     * reference points at the user root with an empty key.
     */
    private void getUserInformation() {
        SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        final String uid = sharedPreferences.getString("uid", "");
        mfbUser = database.getReference("root/user/" + uid);
        // This is a persistent listener, removed in onDestroy. Each later change to the user node
        // while this screen exists rewrites the cached preferences and Globals.USER, not just the
        // first load.
        mUserListener = mfbUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the cached preferences and Globals.USER unchanged.
                if (dataSnapshot.exists()) {

                    UserFirebase userFirebase = dataSnapshot.getValue(UserFirebase.class);

                    SharedPrefStore store = new SharedPrefStore();

                    //Abre o shared preferences para escrita
                    SharedPreferences sharedPref    = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    if (userFirebase != null) {

                        store.StorePair(sharedPref, editor, "mobile", userFirebase.getCellphone());
                        store.StorePair(sharedPref, editor, "complete_name", userFirebase.getName());
                        store.StorePair(sharedPref, editor, "email", userFirebase.getEmail());
                        store.StorePair(sharedPref, editor, "cpf", userFirebase.getCpf());
                        // The uid is written back from the value used to build the reference, not
                        // from the snapshot.
                        store.StorePair(sharedPref, editor, "uid", uid);
                        store.StorePair(sharedPref, editor, "face_userid", userFirebase.getFacebookID());
                        store.StorePair(sharedPref, editor, "face_token", userFirebase.getFacebookToken());
                        store.StorePair(sharedPref, editor, "pin", userFirebase.getPin());
                        store.StorePair(sharedPref, editor, "idMysql", String.valueOf(userFirebase.getIdMysql()));
                        store.commit();

                        // Published only after the preferences are staged, so screens reading
                        // Globals.USER see the same data that was cached.
                        Globals.USER = userFirebase;
                    }
                }
            }

            // Read errors are ignored; the screen keeps whatever values were cached earlier.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shared by the setup handler and the start-payment handler: shows the SDK message and records
     * it in Crashlytics under the card-change tag.
     */
    private void handleCheckoutException(@NonNull CheckoutException e) {
        Toast.makeText(this, "Erro: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        Utils.logFirebaseCrashlytics(this, e.getLocalizedMessage(), "Adyen - Troca de cartão no menu");
    }

    /**
     * Persists a fresh uppercase UUID before sending the setup request; verify's success branch
     * reads it back as the card token, so it must be stored before the Adyen flow finishes.
     */
    private void retrievePaymentSession(@NonNull CheckoutSetupParameters parameters) {
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Carregando Meio de Pagamento...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uid      = settings.getString("uid", "");
        String email    = settings.getString("email", "");
        // A new value each attempt, so every card change is sent with a distinct shopper
        // reference.
        String strUuid  = UUID.randomUUID().toString().toUpperCase();

        SharedPrefStore store = new SharedPrefStore();
        SharedPreferences.Editor editor = settings.edit();
        // Committed synchronously so the value is on disk before the asynchronous checkout flow
        // continues.
        store.StorePair(settings, editor, "strUuid", strUuid);
        editor.commit();

        // Optional configuration
        PaymentSetupRequest.Configuration configuration = new PaymentSetupRequest.Configuration();
        // The card form requires the holder name and allows only a single installment.
        configuration.setCardHolderName(PaymentSetupRequest.CardHolderNameRequirement.REQUIRED);
        configuration.setInstallments(new PaymentSetupRequest.Installments(1));

        // Both the main and additional amounts are 0 in BRL, so the session asks for no charge
        // amount; it serves to register a card, referenced as a card change.
        PaymentSetupRequest.Amount zeroValue = new PaymentSetupRequest.Amount(0L , "BRL");

        // Shopper reference is the UUID above and the shopper statement carries the user's uid;
        // one-click is turned off for this session.
        PaymentSetupRequest request = new PaymentSetupRequest.Builder(
                "MERCHANT_ACCOUNT_PLACEHOLDER",
                parameters.getSdkToken(),
                parameters.getReturnUrl(),
                new PaymentSetupRequest.Amount(0L, "BRL")
        )
                .setShopperLocale("pt_BR")
                .setCountryCode("BR")
                .setAdditinalAmount(zeroValue)
                .setReference("Troca de cartão")
                .setShopperReference(strUuid)
                .setShopperEmail(email)
                .setEnableOneClick(false)
                .setShopperStatement(uid)
                .setConfiguration(configuration)
                .build();

        // The request runs on the IO scheduler and its result is observed on the main thread,
        // since the observer shows toasts and dialogs.
        CheckoutService.INSTANCE.paymentSession(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createPaymentSessionObserver());

    }

    /**
     * Handles the raw session body: it is read as a string and passed to the Adyen SDK, which then
     * calls the start-payment handler.
     */
    @NonNull
    private Observer<ResponseBody> createPaymentSessionObserver() {
        return new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Registered so onDestroy can cancel the request if the screen closes first.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(@NonNull ResponseBody responseBody) {
                // Dismissed before handing off, since the SDK opens its own screen for the card
                // form.
                progress.dismiss();

                String session;
                try {
                    // The body can be read once; an IOException here, or an
                    // IllegalArgumentException from the SDK for a session it cannot parse, ends
                    // the flow with a toast and a Crashlytics entry.
                    session = responseBody.string();

                    StartPaymentParametersHandler handler = createStartPaymentParametersHandler();

                    CheckoutController.handlePaymentSessionResponse(MyAccountActivity.this, session, handler);

                } catch (IOException | IllegalArgumentException e) {
                    Toast.makeText(MyAccountActivity.this, "Falha ao inicializar a troca de Cartão", Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(MyAccountActivity.this, e.getLocalizedMessage(), "Adyen - Troca de cartão no menu");
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Network or HTTP errors end the flow here; the message is shown raw and logged
                // under the card-change tag.
                progress.dismiss();

                Toast.makeText(MyAccountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Utils.logFirebaseCrashlytics(MyAccountActivity.this, e.getLocalizedMessage(), "Adyen - Troca de cartão no menu");

            }

            @Override
            public void onComplete() {
                // Dismissing an already dismissed dialog does nothing, so calling it after onNext
                // is harmless.
                progress.dismiss();
            }
        };
    }

    /**
     * Picks the first payment method the session offers and opens its details screen; the result
     * returns to onActivityResult under REQUEST_CODE_CHECKOUT.
     */
    @NonNull
    private StartPaymentParametersHandler createStartPaymentParametersHandler() {
        return new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(@NonNull StartPaymentParameters parameters) {
                // Assumes the session lists at least one method; get(0) on an empty list throws
                // IndexOutOfBoundsException.
                List<PaymentMethod> paymentMethods = parameters.getPaymentSession().getPaymentMethods();

                // requireNonNull throws NullPointerException if the first method has no group,
                // rather than passing null to the SDK.
                PaymentMethodHandler paymentMethodHandler = CheckoutController.getPaymentMethodHandler(
                        MyAccountActivity.this,
                        parameters.getPaymentReference(),
                        Objects.requireNonNull(paymentMethods.get(0).getGroup())
                );

                paymentMethodHandler.handlePaymentMethodDetails(MyAccountActivity.this, REQUEST_CODE_CHECKOUT);
            }

            @Override
            public void onError(@NonNull CheckoutException e) {
                handleCheckoutException(e);
            }
        };
    }

    /**
     * Only results for REQUEST_CODE_CHECKOUT are handled; RESULT_OK carries a payload to verify,
     * and any other code reports cancellation or error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHECKOUT) {

            if (resultCode == Activity.RESULT_OK) {

                // The payload is the SDK's payment data string that the backend verify call
                // expects.
                String paymentData = PaymentMethodHandler.Util.getPaymentResult(data).getPayload();
                verify(paymentData);

            } else {

                CheckoutException checkoutException = PaymentMethodHandler.Util.getCheckoutException(data);

                // Defaults to the text "null" so the toast and log still have a message when the
                // result intent carries no exception.
                String errorMessage = "null";

                if (checkoutException != null) {
                    errorMessage = checkoutException.getMessage();
                }

                // A cancel is shown as a plain cancellation but is still logged, under its own
                // cancel tag.
                if (resultCode == Activity.RESULT_CANCELED) {

                    Toast.makeText(this, "Troca de Cartão Cancelada", Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(this, errorMessage, "Adyen - Troca de cartão no menu cancelada");

                } else {

                    Toast.makeText(this, "Erro na troca de cartão: " + errorMessage, Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(this, errorMessage, "Adyen - Troca de cartão no menu");

                }
            }
        }
    }

    /**
     * Sends the SDK payload to the backend and, through createVerifyObserver, stores the card once
     * the result is authorized or received.
     */
    private void verify(@NonNull String paymentData) {
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Validando dados do cartão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The dialog stays up until the Firebase write finishes or the result is rejected.
        PaymentVerifyRequest request = new PaymentVerifyRequest(paymentData);

        CheckoutService.INSTANCE.verify(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createVerifyObserver());
    }

    /**
     * Turns the verify response into either a stored card record or an error toast built from the
     * auth result.
     */
    @NonNull
    private Observer<PaymentVerifyResponse> createVerifyObserver() {
        return new Observer<PaymentVerifyResponse>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(@NonNull PaymentVerifyResponse paymentVerifyResponse) {

                // Only AUTHORIZED and RECEIVED count as success; every other result goes to the
                // error branch, where Utils.adyenAuthResult turns its name into the message.
                PaymentVerifyResponse.AuthResponse authResponse = paymentVerifyResponse.getAuthResponse();

                //criar objeto no database com os dados do cliente
                progress.setMessage("Cadastrando cartão...");
                if (authResponse == PaymentVerifyResponse.AuthResponse.AUTHORIZED || authResponse == PaymentVerifyResponse.AuthResponse.RECEIVED) {

                    SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    String uid   = settings.getString("uid", "");
                    // Reads back the UUID saved in retrievePaymentSession, which identifies the
                    // shopper reference sent with this session.
                    String strUuid = settings.getString("strUuid", "");

                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // Points at the same user card node that getCardInformation listens on, so a
                    // successful write refreshes the card row on screen.
                    DatabaseReference myRef = database.getReference("root/userCCard/" + uid +"/");

                    // setValue replaces the whole node, so only the token and gateway are sent;
                    // fields such as last4 and flag are not set by this object.
                    UserCcard userCcard = new UserCcard();
                    userCcard.setToken(strUuid);
                    userCcard.setGateway("adyen");

                    myRef.setValue(userCcard).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            progress.dismiss();
                            // On failure the exception from the task is shown; the dialog is
                            // dismissed either way.
                            if (task.isSuccessful()) {
                                Toast.makeText(MyAccountActivity.this, "Cartão alterado com sucesso", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(MyAccountActivity.this, "Erro na troca de cartão: " + task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    // A rejected result dismisses the dialog at once because no database write
                    // follows.
                    progress.dismiss();
                    Toast.makeText(MyAccountActivity.this, Utils.adyenAuthResult(authResponse.toString()), Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(MyAccountActivity.this, authResponse.toString(), "Adyen - Troca de cartão no menu");
                }

            }

            // Backend or network failure during verify: the message is shown and logged under the
            // card-change tag.
            @Override
            public void onError(@NonNull Throwable e) {
                progress.dismiss();

                Toast.makeText(MyAccountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Utils.logFirebaseCrashlytics(MyAccountActivity.this, e.getLocalizedMessage(), "Adyen - Troca de cartão no menu");
            }

            @Override
            public void onComplete() {
                // Can run while the Firebase write in onNext is still pending, which dismisses the
                // dialog early; dismissing twice is harmless.
                progress.dismiss();
            }
        };
    }

    /**
     * Mirrors the user's card node into the preferences and shows the masked number and flag; it
     * runs on every resume.
     */
    private void getCardInformation(){
        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uid       = settings.getString("uid", "");

        // The listener of an earlier resume is removed first, so only one is attached at a time.
        if (mCardListener != null) {
            mfbCard.removeEventListener(mCardListener);
        }
        // Uses the uid cached at sign-in; an empty uid makes this point at the card root itself.
        mfbCard          = database.getReference("root/userCCard/" + uid);
        mCardListener = mfbCard.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the views and cached card data as they were.
                if (dataSnapshot.exists()) {

                    UserCcard userCcard = dataSnapshot.getValue(UserCcard.class);

                    //Abre o shared preferences para escrita
                    SharedPreferences sharedPref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    SharedPrefStore store = new SharedPrefStore();
                    if (userCcard != null) {
                        // The cached last four digits and flag are what other screens read without
                        // querying Firebase.
                        store.StorePair(sharedPref, editor, "card_last_4", userCcard.getLast4());
                        store.StorePair(sharedPref, editor, "card_flag", userCcard.getFlag());
                        store.commit();
                        // Twelve asterisks plus the last four digits give the length of a 16-digit
                        // card, so "1234" is shown as "************1234"; with no digits only the
                        // mask is shown.
                        if (userCcard.getLast4() != null) {
                            txtCardNumber.setText("************" + userCcard.getLast4());
                        } else {
                            txtCardNumber.setText("************");
                        }
                        // The flag is shown as stored; a null flag leaves the view empty.
                        txtCardFlag.setText(userCcard.getFlag());
                    }
                }
            }

            // Read errors are ignored; the card row keeps its previous text.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
