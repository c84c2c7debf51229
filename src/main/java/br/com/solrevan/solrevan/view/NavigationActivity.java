/*
 * Runs the screen shown during an active car reservation. It fills in car and pod details, watches
 * the trip's payment status, and offers help, tutorial, refuel, return-to-pod and finish actions.
 * Pod and car data first come from intent extras and are then kept live from Firebase: the pod
 * listener re-attaches the car listener, and both refill the same views. The gate button scans for
 * a nearby lock device, matches it to the pod's serial, fetches a key from the backend using a
 * fresh Firebase ID token, and sends the key to the device. When the payment node reports failure,
 * a dialog starts a card change that runs through the Adyen checkout SDK, a verify call, Firebase
 * writes and a watched server response, all sharing one progress dialog field.
 */
package br.com.solrevan.solrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.alneno.indigo.loopkeylib.LKLib;
import br.com.alneno.indigo.loopkeylib.LKMainThreadImpl;
import br.com.alneno.indigo.loopkeylib.core.LKCallback;
import br.com.alneno.indigo.loopkeylib.core.LKCommunicator;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDevice;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceImpl;
import br.com.alneno.indigo.loopkeylib.core.LKReachableDeviceListener;
import br.com.alneno.indigo.loopkeylib.entity.LKEntity;
import br.com.solrevan.solrevan.AdyanModels.PaymentSetupRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyRequest;
import br.com.solrevan.solrevan.AdyanModels.PaymentVerifyResponse;
import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Services.CheckoutService;
import br.com.solrevan.solrevan.SplashActivity;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.UserCcard;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripPaymentRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentResult;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.ui.CheckoutController;
import com.adyen.checkout.ui.CheckoutSetupParameters;
import com.adyen.checkout.ui.CheckoutSetupParametersHandler;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LKReachableDeviceListener so that the lock library can deliver nearby devices to
 * onReachableDevices while a subscription made by searchGate is active.
 */
public class NavigationActivity extends AppCompatActivity implements LKReachableDeviceListener {
    /**
     * The current trip, taken from the intent extras. checkReservationStatus, the Firebase paths,
     * the help tags and the payment change request all dereference it, so the activity expects
     * this extra.
     */
    private TripRead trip;
    /**
     * The car and pod on screen. They start from the intent extras and are replaced on each
     * Firebase update, so handlers read whatever was loaded last. The trip buttons test only car,
     * relying on pod having been set together with it or before it.
     */
    private Vehicle car;
    private MapViewPod pod;

    /**
     * Request code for the CALL_PHONE permission prompt. It shares the value 99
     * with REQUEST_CODE_CHECKOUT, which is harmless only because one goes to
     * onRequestPermissionsResult and the other to onActivityResult.
     */
    final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;
    private Typeface mTypeFace, mTypeFaceMenu;

    /**
     * The listener on the trip's payment node and its reference, kept so onDestroy can detach
     * them.
     */
    private DatabaseReference mfbBooking;
    private ValueEventListener bookListener;
    /**
     * Pod and car references with their listeners. getCarInformation uses carListener to detach
     * the previous car listener before attaching a new one.
     */
    private DatabaseReference mfbPod, mfbCar;
    private ValueEventListener podListener, carListener;
    private RequestQueue requestQueue;
    /**
     * Static, so it is shared by every instance of this activity; onCreate reassigns it from
     * Utils.getDatabase() each time.
     */
    private static FirebaseDatabase database;

    /**
     * A single progress dialog shared by the gate search, the key request, the payment session,
     * verify and the payment-change flows. Each flow creates a new dialog in this field, and later
     * callbacks dismiss whatever dialog the field holds at that moment.
     */
    private ProgressDialog progress;

    /**
     * The scanner created by each searchGate call. It is null until the first search, which is why
     * onDestroy and the cancel button test it.
     */
    private LKReachableDevice _lkReachableDevice;
    /**
     * The communicator for the matched gate device. onReachableDevices sets it, callLoopkeyApi
     * sends the key through it, and it is cleared after the send reports success or error, so
     * onDestroy releases only a communicator whose send never finished.
     */
    private LKCommunicator _lkCommunicator = null;
    private ImageView btnGate;

    /**
     * Collects the subscriptions of the payment-session and verify calls as they are made.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private static final String TAG = "Adyen: ";
    private static final int REQUEST_CODE_CHECKOUT = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // The database and the Volley queue must exist before any listener or gate request below
        // starts; the queue serves only callLoopkeyApi.
        database = Utils.getDatabase();
        requestQueue = Volley.newRequestQueue(this);
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");

        // The gate button starts the device search. getPodInformation hides it when the loaded pod
        // has no lock data.
        btnGate = findViewById(R.id.tv_action_bar_gate);
        btnGate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchGate();
            }
        });

        // The pod and car extras are read only when a pod is present, and both must be non-null
        // for the immediate fill. The trip extra alone starts the live Firebase load, which later
        // refills the same views.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getSerializable("pod") != null) {
                pod = (MapViewPod) extras.getSerializable("pod");
                car = (Vehicle) extras.getSerializable("car");
            }
            trip = (TripRead) extras.getSerializable("trip");
            if (pod != null && car != null)
                setCarAndPodInformation();
            if (trip != null) {
                getPodInformation();
            }
        }

        // Runs unconditionally and reads trip, so a missing trip extra stops the screen here.
        checkReservationStatus();

        // Finishing only opens the confirmation dialog; the damage report screen is reached from
        // that dialog's OK button.
        Button btnFinish = findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog();
            }
        });

        Button btnHelp = findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handlers below do nothing until the car has loaded; their analytics fall back
                // to "undefined" when no user is cached.
                if (car == null) return;
                String pushId = "undefined";
                String userEmail = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                // The analytics payload is the same for all five trip buttons: car id, plate, user
                // id and email. Each button logs it to both Facebook and Firebase under its own
                // event name.
                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", userEmail);
                Utils.facebookLog(NavigationActivity.this, "HELP_CLICKED", params);
                Utils.firebaseEvent(NavigationActivity.this, "HELP_CLICKED", params);
                helpDialog();
            }
        });

        Button btnRefuel = findViewById(R.id.btn_refuel);
        btnRefuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car == null) return;
                String pushId = "undefined";
                String userEmail = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", userEmail);
                Utils.facebookLog(NavigationActivity.this, "REFUEL_CLICKED", params);
                Utils.firebaseEvent(NavigationActivity.this, "REFUEL_CLICKED", params);
                // The refuel screen receives the current car and pod objects as extras.
                Intent refuel = new Intent(NavigationActivity.this, ReplenishmentActivity.class);
                refuel.putExtra("car", car);
                refuel.putExtra("pod", pod);
                startActivity(refuel);
            }
        });

        Button btnTurnCar = findViewById(R.id.btn_turn_car_on);
        btnTurnCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car == null) return;
                String pushId = "undefined";
                String userEmail = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", userEmail);
                Utils.facebookLog(NavigationActivity.this, "TUTORIAL_TURN_CAR", params);
                Utils.firebaseEvent(NavigationActivity.this, "TUTORIAL_TURN_CAR", params);
                turnCarDialog();
            }
        });

        String text = getResources().getString(R.string.turn_on_car);

        // Colors characters 24 through 41 of the turn-on text. setSpan throws
        // IndexOutOfBoundsException when the string resource is shorter than 42 characters, so any
        // rewording or translation must keep the highlighted words at those offsets.
        Spannable spanTurnCarOn = new SpannableString(text);
        spanTurnCarOn.setSpan(new ForegroundColorSpan(Color.parseColor("#103770")), 24, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTurnCar.setText(spanTurnCarOn, TextView.BufferType.SPANNABLE);

        Button btnGear = findViewById(R.id.btn_gear);
        btnGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car == null) return;
                String pushId = "undefined";
                String userEmail = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", userEmail);
                Utils.facebookLog(NavigationActivity.this, "TUTORIAL_GEAR", params);
                Utils.firebaseEvent(NavigationActivity.this, "TUTORIAL_GEAR", params);
                gearTutorialDialog();
            }
        });

        String textGear = getResources().getString(R.string.auto_gear);

        Spannable spanGear = new SpannableString(textGear);
        // Same coloring for the gear text, over characters 15 through 32, so this resource must be
        // at least 33 characters long.
        spanGear.setSpan(new ForegroundColorSpan(Color.parseColor("#103770")), 15, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnGear.setText(spanGear, TextView.BufferType.SPANNABLE);

        final ImageView btnReturnPod = findViewById(R.id.btn_pod);
        btnReturnPod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car == null) return;
                String pushId = "undefined";
                String userEmail = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    userEmail = Globals.USER.email;
                }
                Bundle params = new Bundle();
                params.putString("VEHICLE_ID", car.getCarId());
                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                params.putString("PUSHID", pushId);
                params.putString("EMAIL", userEmail);
                Utils.facebookLog(NavigationActivity.this, "RETURN_POD", params);
                Utils.firebaseEvent(NavigationActivity.this, "RETURN_POD", params);

                String geoUri;
                String msg;
                // A closed pod only shows a toast with its opening schedule; the map still opens
                // below.
                if (!pod.isPodOpen()) {
                    msg = "POD fechado. Aberto de " + pod.getScheduleString();
                    Toast toast = Toast.makeText(NavigationActivity.this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
                // Locale.ENGLISH keeps a dot as the decimal separator, which the geo URI needs. %f
                // prints six decimals, so a latitude string "-23.5" becomes "-23.500000".
                // Float.parseFloat throws NumberFormatException on a non-numeric coordinate.
                geoUri = String.format(Locale.ENGLISH, "geo:%f,%f",
                        Float.parseFloat(pod.getLatitude()), Float.parseFloat(pod.getLongitude()));

                // ACTION_VIEW with a geo URI hands the coordinates to whichever map app handles
                // them; startActivity throws ActivityNotFoundException if no such app is
                // installed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                startActivity(intent);
            }
        });
    }

    /**
     * Writes the car and pod fields into the list views and loads the car image. It is called from
     * onCreate with the intent extras and from the car listener on each car update, so it runs
     * repeatedly and needs both car and pod to be non-null.
     */
    private void setCarAndPodInformation() {

        final TextView tvCar = findViewById(R.id.tv_list_license_plate);
        final TextView tvModel = findViewById(R.id.tv_list_brand_model);
        final TextView tvStreet = findViewById(R.id.tv_list_address);
        final TextView tvPod = findViewById(R.id.tv_list_name);
        TextView tvPlace = findViewById(R.id.tv_place);

        final ImageView carImg = findViewById(R.id.iv_list_car);

        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_7.ttf");
        tvPlace.setTypeface(mTypeFace);
        tvCar.setText(car.getLicensePlate());
        tvModel.setText(car.getBrand() + " " + car.getModel());
        tvStreet.setText(pod.getStreet() + ", " + pod.getNumber());
        tvPod.setText(pod.getIdentification());

        // Glide is bound to the application context rather than to the activity, so the image load
        // is not tied to this activity's lifecycle.
        Glide.with(getApplicationContext()).load(car.getUrlImage()).into(carImg);
    }

    /**
     * Shows the finish dialog. Its OK button opens ReportDamageActivity with the car, the pod, the
     * trip and car_return set to true, then dismisses itself.
     */
    private void confirmationDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_finish);
        dialog.show();
        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Stores the reservation step as "damage_2" as soon as the dialog is shown, before OK is
        // pressed. commit() writes synchronously, so the value is on disk even if the app closes
        // right after.
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("active_reservation", "damage_2");
        editor.commit();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent damage = new Intent(NavigationActivity.this, ReportDamageActivity.class);
                damage.putExtra("car", car);
                damage.putExtra("pod", pod);
                damage.putExtra("car_return", true);
                damage.putExtra("trip", trip);
                startActivity(damage);
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers three choices: close the dialog, open the help screen with context tags, or call
     * support. The call first goes through the CALL_PHONE permission flow when that permission is
     * not yet granted.
     */
    private void helpDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_help);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnWhats = (Button) dialog.findViewById(R.id.btn_whats);
        btnWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                String strAppInfo = prefs.getString("solrevanStatus", "");
                String ridesCounter = prefs.getString("ridesCounter", "0");
                // Tags are sent to the help screen in a fixed order: screen label, stored app
                // status, "model - plate", pod identification, booking id and rides count. With
                // nothing stored, the status tag is empty and the count reads "Qtd Reservas - 0".
                // The help button's car check keeps car and pod set here.
                String[] zendeskTags = new String[]{"Reserva - Navegação", strAppInfo, String.valueOf(car.getModel() + " - " + car.getLicensePlate()), String.valueOf(pod.getIdentification()), "Id Reserva - " + String.valueOf(trip.getBookingId()), "Qtd Reservas - " + ridesCounter};
                Intent iZendeskHelp = new Intent(NavigationActivity.this, ZendeskHelpActivity.class);
                iZendeskHelp.putExtra("tags", zendeskTags);
                startActivity(iZendeskHelp);
            }
        });

        Button btnPhone = (Button) dialog.findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials immediately and needs CALL_PHONE at runtime. The call is
                // placed here only when the permission is already granted; otherwise the
                // permission flow runs and onRequestPermissionsResult places the call after a
                // grant.
                if (ContextCompat.checkSelfPermission(NavigationActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "11900000000"));
                    startActivity(phone);
                } else {
                    requestPhoneCallPermission();
                }
            }
        });
    }

    private boolean whatsappInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * When Android reports that a rationale should be shown, because the user denied the
     * permission before, an explanation dialog comes before the request; otherwise the system
     * prompt appears directly. Both paths use MY_PERMISSIONS_REQUEST_CALL_PHONE, so the answer
     * lands in onRequestPermissionsResult.
     */
    private void requestPhoneCallPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                showExplanation("Permissão Necessária", "Você precisa autorizar que o app realize chamadas", Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            } else {
                requestPermission(Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Permissão liberada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Places the support call once the CALL_PHONE prompt is answered with a grant. A denial, or an
     * empty result array from a cancelled prompt, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "11900000000"));
                    // The permission is checked again because starting an ACTION_CALL intent
                    // without it throws SecurityException.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(phone);
                }
                break;
            }
        }
    }

    /**
     * Only a positive button is offered. Pressing it issues the permission request; dismissing the
     * dialog any other way issues none.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Posts a high-priority notification saying today is this car's rotation day, with default
     * sound, vibration and lights. Tapping it opens SplashActivity with CLEAR_TOP, and the
     * FLAG_ONE_SHOT PendingIntent can be used once. The fixed id 0 makes each call replace the
     * previous notification instead of stacking.
     */
    private void sendRodizioNotification() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon_solrevan_white_1024)
                .setContentTitle("Rodízio")
                .setContentText("Hoje é dia de rodízio deste carro.")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(getResources().getColor(R.color.blueDark4))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Shows the turn-on tutorial at full screen width. The layout params are applied after show()
     * so they act on the window that is actually displayed, and the transparent background leaves
     * only the layout's own drawing visible.
     */
    private void turnCarDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_turn_car);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn = (Button) dialog.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same tutorial pattern as turnCarDialog, but the dialog keeps its default width.
     */
    private void gearTutorialDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_gear_tutorial);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn = (Button) dialog.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Listens to the trip's pod node for as long as the activity lives. Each update replaces pod,
     * then either hides the gate button (INVISIBLE, keeping its layout space) when there is no
     * lock data or installs the lock library when there is, and then re-attaches the car listener.
     */
    private void getPodInformation() {
        mfbPod = database.getReference("app/read/pods/" + String.valueOf(trip.getPodId()));
        podListener = mfbPod.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    pod = dataSnapshot.getValue(MapViewPod.class);
                    if (pod.getLoopkey() == null)
                        btnGate.setVisibility(View.INVISIBLE);
                    else
                        LKLib.install(NavigationActivity.this, new LKMainThreadImpl());
                    // The car node sits under this pod node, so a car change also fires this
                    // listener and leads back here.
                    getCarInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaches the previous car listener first. This method runs on every pod update, and without
     * the detach the listeners would pile up, each one refilling the views and possibly reposting
     * the rotation notification.
     */
    private void getCarInformation() {
        if (carListener != null)
            mfbCar.removeEventListener(carListener);
        // For pod 12 and vehicle 7, the path is app/read/pods/12/vehicles/7.
        mfbCar = database.getReference("app/read/pods/" + String.valueOf(trip.getPodId()) + "/vehicles/" +
                String.valueOf(trip.getVehicleId()));
        carListener = mfbCar.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    car = dataSnapshot.getValue(Vehicle.class);
                    // The rotation check runs on the plate each time the car data changes, so on a
                    // rotation day the notification is reposted with each update.
                    Boolean isVehicleRodizioDay = Utils.checkRodizio(car.getLicensePlate());
                    if (isVehicleRodizioDay) {
                        sendRodizioNotification();
                    }
                    setCarAndPodInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The lock library calls this with the devices in range. It picks the first device whose
     * Base64 (NO_WRAP) serial equals the pod's stored serial, so the stored serial must use that
     * same encoding.
     */
    @Override
    public void onReachableDevices(List<LKEntity> devices) {
        for (LKEntity device : devices) {
            String deviceSerial = Base64.encodeToString(device.getSerialCode(), Base64.NO_WRAP);

            if (!deviceSerial.equals(pod.getLoopkey().getSerial()))
                continue;

            // If the library gives no communicator for the matched device, the method returns
            // while still subscribed, so a later scan callback can try again.
            _lkCommunicator = _lkReachableDevice.communicatorForDevice(device.getSerialCode());

            if (_lkCommunicator == null)
                return;

            // The device's roll count is Base64-encoded for the JSON body that callLoopkeyApi
            // sends.
            final String rollCount = Base64.encodeToString(device.getRollCount(), Base64.NO_WRAP);
            // Scanning stops once a communicator is in hand, so later device lists cannot start a
            // second key request.
            _lkReachableDevice.unsubscribe(this);

            // getIdToken(true) forces a token refresh so the backend receives a current token. On
            // success, the search dialog closes and the key request starts with this device's roll
            // count.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                progress.dismiss();
                                callLoopkeyApi(rollCount, idToken);
                            } else {
                                Toast.makeText(NavigationActivity.this, "Não foi possível autenticar o usuário, tente novamente", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            break;
        }
    }

    /**
     * Shows a non-cancellable search dialog whose only exit is its Cancel button, which stops the
     * scan. The scan starts by subscribing this activity to a new scanner, after which results
     * arrive in onReachableDevices.
     */
    private void searchGate() {
        progress = new ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Portão");
        progress.setMessage("Buscando Portão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_lkReachableDevice != null) {
                    _lkReachableDevice.unsubscribe(NavigationActivity.this);
                }
                progress.dismiss();
            }
        });
        progress.show();
        // Each search creates a fresh scanner and overwrites the field, so onDestroy unsubscribes
        // only the latest one.
        _lkReachableDevice = LKReachableDeviceImpl.newInstance();
        _lkReachableDevice.subscribe(this);
    }

    /**
     * Requests an unlock key from the backend. It posts the pod's door id and the device's roll
     * count with the Firebase ID token as a Bearer header, Base64-decodes the reply's "key" field
     * and sends those bytes to the device through the communicator found in onReachableDevices.
     */
    private void callLoopkeyApi(String rollCount, final String idToken) {

        progress = new ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Portão");
        progress.setMessage("Autenticando no servidor...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        JSONObject body = new JSONObject();
        // A JSONException from put is only printed, and the request goes out with whatever fields
        // were already added.
        try {
            body.put("doorId", pod.getLoopkey().getId());
            body.put("rollCount", rollCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String URL = "https://functions.example/v3_api/loopkey/get-key";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.setTitle("Portão");
                progress.setMessage("Enviando comando para o portão");

                byte[] key = null;
                try {
                    // If "key" is missing the response is dropped and the progress dialog stays
                    // open.
                    key = Base64.decode(response.getString("key"), Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (key != null) {
                    // Both outcomes of the send close the dialog and clear the communicator, so
                    // the next gate press starts from a fresh search.
                    _lkCommunicator.send(key, new LKCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            progress.dismiss();
                            Toast.makeText(NavigationActivity.this, "Comando enviado para o portão", Toast.LENGTH_SHORT).show();
                            _lkCommunicator = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            progress.dismiss();
                            Toast.makeText(NavigationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            _lkCommunicator = null;
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors close the dialog and show the message built by
                // VolleyErrorHelper.
                progress.dismiss();
                String message = VolleyErrorHelper.getMessage(error, NavigationActivity.this);
                Toast.makeText(NavigationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String auth = "Bearer " + idToken;
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", auth);
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Volley runs the request off the main thread and delivers its listeners on the main
        // thread, which is why the dialog and toast calls inside them work.
        requestQueue.add(request);
    }

    /**
     * Detaches the booking, pod and car listeners so Firebase stops calling into a destroyed
     * activity, stops any device scan, and releases a communicator whose send has not finished.
     * mfbBooking is assigned in onCreate through checkReservationStatus.
     */
    @Override
    public void onDestroy() {
        mfbBooking.removeEventListener(bookListener);
        if (podListener != null)
            mfbPod.removeEventListener(podListener);
        if (carListener != null)
            mfbCar.removeEventListener(carListener);
        if (_lkReachableDevice != null) {
            _lkReachableDevice.unsubscribe(this);
        }

        if (_lkCommunicator != null) {
            _lkCommunicator.release();
        }
        super.onDestroy();
    }

    /**
     * Watches the trip's payment node under the uid stored in preferences. Every update whose
     * success flag is false opens the pending-payment dialog, so repeated failing updates open one
     * dialog each.
     */
    private void checkReservationStatus() {
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String userUid = prefs.getString("uid", "");

        mfbBooking = database.getReference("app/read/users/" + userUid + "/trip/" + trip.getPushKey() + "/payment");

        bookListener = mfbBooking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    TripPaymentRead paymentStatus = dataSnapshot.getValue(TripPaymentRead.class);
                    if (!paymentStatus.isSuccess()) {
                        paymentDialog();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The pending-payment dialog has four actions: close, start a card change through the checkout
     * SDK, open the help screen with the same tags as helpDialog, or call support.
     */
    private void paymentDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_pending_payment);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnCard = (Button) dialog.findViewById(R.id.btn_card);
        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // startPayment asks for a session through onRequestPaymentSession, which continues
                // in retrievePaymentSession; SDK setup errors go to handleCheckoutException.
                CheckoutController.startPayment(NavigationActivity.this, new CheckoutSetupParametersHandler() {
                    @Override
                    public void onRequestPaymentSession(@NonNull CheckoutSetupParameters result) {
                        retrievePaymentSession(result);
                    }

                    @Override
                    public void onError(@NonNull CheckoutException checkoutException) {
                        handleCheckoutException(checkoutException);
                    }
                });
            }
        });

        Button btnWhats = (Button) dialog.findViewById(R.id.btn_whats);
        btnWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the trip buttons, it waits for the car to load.
                if (car == null) return;
                SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                String strAppInfo = prefs.getString("solrevanStatus", "");
                String ridesCounter = prefs.getString("ridesCounter", "0");
                String[] zendeskTags = new String[]{"Reserva - Navegação", strAppInfo, String.valueOf(car.getModel() + " - " + car.getLicensePlate()), String.valueOf(pod.getIdentification()), "Id Reserva - " + String.valueOf(trip.getBookingId()), "Qtd Reservas - " + ridesCounter};
                Intent iZendeskHelp = new Intent(NavigationActivity.this, ZendeskHelpActivity.class);
                iZendeskHelp.putExtra("tags", zendeskTags);
                startActivity(iZendeskHelp);
            }
        });

        Button btnPhone = (Button) dialog.findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(NavigationActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "11900000000"));
                    startActivity(phone);
                } else {
                    requestPhoneCallPermission();
                }
            }
        });
    }

    /**
     * Builds a zero-amount BRL payment setup for the card change and requests a session from the
     * backend on an IO thread. The result is delivered on the main thread to
     * createPaymentSessionObserver.
     */
    private void retrievePaymentSession(@NonNull CheckoutSetupParameters setupParameters) {
        progress = new ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Carregando Meio de Pagamento...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String strUserUid = prefs.getString("uid", "");
        String strUserEmail = prefs.getString("email", "");
        // A fresh uppercase UUID identifies the shopper for this card. It is saved under "strUuid"
        // so the verify step can store the same value as the card token.
        String strUuid = UUID.randomUUID().toString().toUpperCase();

        SharedPrefStore prefStore = new SharedPrefStore();
        SharedPreferences.Editor editor = prefs.edit();
        prefStore.StorePair(prefs, editor, "strUuid", strUuid);
        // commit() is synchronous, so the UUID is on disk before the session request starts and
        // can be read back later in createVerifyObserver.
        editor.commit();

        final PaymentSetupRequest.Configuration configuration = new PaymentSetupRequest.Configuration();
        configuration.setCardHolderName(PaymentSetupRequest.CardHolderNameRequirement.REQUIRED);
        // The cardholder name is required and the payment is limited to one installment.
        configuration.setInstallments(new PaymentSetupRequest.Installments(1));

        final PaymentSetupRequest.Amount addiAmount = new PaymentSetupRequest.Amount(0, "BRL");

        // The SDK token and return URL come from the checkout SDK's setup parameters. Both the
        // amount and the additional amount are zero, the shopper reference is the new UUID, the
        // user's uid goes in the shopper statement, and one-click is disabled.
        final PaymentSetupRequest paymentSetupRequest = new PaymentSetupRequest.Builder("SolrevanBRCOM", setupParameters.getSdkToken(), setupParameters.getReturnUrl(),
                new PaymentSetupRequest.Amount(0, "BRL"))
                .setShopperLocale("pt_BR")
                .setCountryCode("BR")
                .setAdditinalAmount(addiAmount)
                .setReference("Troca de cartão em Reserva")
                .setShopperReference(strUuid)
                .setShopperEmail(strUserEmail)
                .setEnableOneClick(false)
                .setShopperStatement(strUserUid)
                .setConfiguration(configuration)
                .build();

        CheckoutService.INSTANCE.paymentSession(paymentSetupRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createPaymentSessionObserver());
    }

    @NonNull
    private Observer<ResponseBody> createPaymentSessionObserver() {
        // Handles the session response. It closes the progress dialog, reads the raw body and
        // hands it to the checkout SDK, which reports back through the handler from
        // createStartPaymentParametersHandler.
        return new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                mCompositeDisposable.add(disposable);
            }

            @Override
            public void onNext(@NonNull ResponseBody response) {
                progress.dismiss();
                try {
                    // ResponseBody.string() reads the whole body and can be consumed only once. An
                    // IOException here, or an IllegalArgumentException from the SDK call, shows a
                    // toast and logs to Crashlytics.
                    String paymentSessionRaw = response.string();
                    final StartPaymentParametersHandler startPaymentParametersHandler = createStartPaymentParametersHandler();
                    CheckoutController.handlePaymentSessionResponse(NavigationActivity.this, paymentSessionRaw, startPaymentParametersHandler);
                } catch (IOException | IllegalArgumentException e) {
                    Toast.makeText(NavigationActivity.this, "Falha ao inicializar a troca de Cartão", Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(NavigationActivity.this, e.getLocalizedMessage(), "Adyen - Troca de cartão Durante a reserva");
                }
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                progress.dismiss();
                Toast.makeText(NavigationActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                // Dismissing a dialog that is no longer showing has no effect, so closing it in
                // onNext, onError and onComplete does no harm.
                progress.dismiss();
            }
        };
    }

    @NonNull
    private StartPaymentParametersHandler createStartPaymentParametersHandler() {
        // Once the SDK has parsed the session, picks a handler for a payment method group and
        // launches its details screen under REQUEST_CODE_CHECKOUT; that result returns to
        // onActivityResult.
        return new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(@NonNull StartPaymentParameters result) {
                // Use the group of the first payment method offered by the session
                List<PaymentMethod> paymentMethods = result.getPaymentSession().getPaymentMethods();
                // get(0) throws IndexOutOfBoundsException if the session offers no payment
                // methods, and requireNonNull throws NullPointerException if that method has no
                // group.
                PaymentMethodHandler paymentMethodHandler = CheckoutController.getPaymentMethodHandler(NavigationActivity.this,
                        result.getPaymentReference(), Objects.requireNonNull(paymentMethods.get(0).getGroup()));
                paymentMethodHandler.handlePaymentMethodDetails(NavigationActivity.this, REQUEST_CODE_CHECKOUT);
            }

            @Override
            public void onError(@NonNull CheckoutException checkoutException) {
                handleCheckoutException(checkoutException);
            }
        };
    }

    /**
     * The shared failure path for both SDK handlers: a retry toast plus a Crashlytics log of the
     * exception message.
     */
    private void handleCheckoutException(@NonNull CheckoutException checkoutException) {
        Toast.makeText(NavigationActivity.this, "Erro ao iniciar troca de cartão. Tente novamente.", Toast.LENGTH_SHORT).show();
        Utils.logFirebaseCrashlytics(NavigationActivity.this, checkoutException.getMessage(), "Adyen - Troca de cartão Durante a reserva");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_CHECKOUT is handled. RESULT_OK sends the SDK's payment payload to
        // verify. Any other result logs the SDK exception message, or the literal "null" when none
        // is attached, under a cancel or failure label chosen by the result code.
        switch (requestCode) {
            case REQUEST_CODE_CHECKOUT:
                if (resultCode == Activity.RESULT_OK) {
                    PaymentResult paymentResult = PaymentMethodHandler.Util.getPaymentResult(data);
                    String paymentPayload = paymentResult.getPayload();
                    verify(paymentPayload);
                } else {
                    CheckoutException checkoutException = PaymentMethodHandler.Util.getCheckoutException(data);
                    String errorMessage = (checkoutException != null) ? checkoutException.getMessage() : "null";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        Toast.makeText(NavigationActivity.this, "Troca de cartão cancelada", Toast.LENGTH_SHORT).show();
                        Utils.logFirebaseCrashlytics(NavigationActivity.this, errorMessage, "Adyen - Troca de cartão Durante a reserva cancelada");
                    } else {
                        Toast.makeText(NavigationActivity.this, "Falha na troca de cartão, tente novamente", Toast.LENGTH_SHORT).show();
                        Utils.logFirebaseCrashlytics(NavigationActivity.this, errorMessage, "Adyen - Troca de cartão Durante a reserva");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a validation dialog and posts the payload to the backend verify call on an IO thread,
     * observed on the main thread through createVerifyObserver.
     */
    private void verify(@NonNull String paymentPayload) {
        progress = new ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Validando dados do cartão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        final PaymentVerifyRequest verifyRequest = new PaymentVerifyRequest(paymentPayload);
        CheckoutService.INSTANCE.verify(verifyRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createVerifyObserver());
    }

    @NonNull
    private Observer<PaymentVerifyResponse> createVerifyObserver() {
        return new Observer<PaymentVerifyResponse>() {
            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                mCompositeDisposable.add(disposable);
            }

            @Override
            public void onNext(@NonNull PaymentVerifyResponse verifyResponse) {
                PaymentVerifyResponse.AuthResponse authResponse = verifyResponse.getAuthResponse();
                progress.setMessage("Cadastrando cartão...");
                // Both AUTHORIZED and RECEIVED count as success. Any other result closes the
                // dialog, shows a toast and logs the result's name.
                if (authResponse == PaymentVerifyResponse.AuthResponse.AUTHORIZED || authResponse == PaymentVerifyResponse.AuthResponse.RECEIVED) {
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    String strUserUid = prefs.getString("uid", "");
                    String strUuid = prefs.getString("strUuid", "");

                    // This local database shadows the static field and comes from
                    // FirebaseDatabase.getInstance() rather than Utils.getDatabase().
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference ref = database.getReference("root/userCCard/" + strUserUid + "/");
                    DatabaseReference refCurrent = database.getReference("root/currentlyBooking/" + strUserUid + "/" + "payment" + "/");
                    // Marks the user's current booking payment as "ok" without waiting for that
                    // write to finish.
                    refCurrent.setValue("ok");

                    UserCcard ccard = new UserCcard();
                    // The card token is the UUID that retrievePaymentSession saved in this
                    // device's preferences, so verify relies on that session step having run
                    // first. The gateway is recorded as "adyen".
                    ccard.setToken(strUuid.toUpperCase());
                    ccard.setGateway("adyen");
                    // Only completion is observed, so the change request is written once the card
                    // write finishes, whether it succeeded or not.
                    ref.setValue(ccard).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            progress.dismiss();
                            writePaymentChange();
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(NavigationActivity.this, "Falha na autorização", Toast.LENGTH_SHORT).show();
                    Utils.logFirebaseCrashlytics(NavigationActivity.this, authResponse.toString(), "Adyen - Troca de cartão Durante a reserva");
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                progress.dismiss();
                Toast.makeText(NavigationActivity.this, "Erro na autorização", Toast.LENGTH_SHORT).show();
                Utils.logFirebaseCrashlytics(NavigationActivity.this, e.getLocalizedMessage(), "Adyen - Troca de cartão Durante a reserva");
            }

            @Override
            public void onComplete() {
                progress.dismiss();
            }
        };
    }

    /**
     * Confirms the card change; shown by readPaymentChanged when the server reports a successful
     * payment.
     */
    private void cardSetDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_card_changed);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Writes a "_payment_changed" step for this booking, with a fresh track value from
     * Utils.generateTrack(), to the trip's app/write node. On success it starts watching the
     * matching app/read node for the server's answer; on failure it shows a toast.
     */
    private void writePaymentChange() {
        ChangeTripStatusWrite changeTrip = new ChangeTripStatusWrite();
        changeTrip.setBookingId(trip.getBookingId());
        changeTrip.setTrack(Utils.generateTrack());
        changeTrip.setStep("_payment_changed");

        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String uid = prefs.getString("uid", "");

        database.getReference("app/write/users/" + uid + "/trip/" + trip.getPushKey()).setValue(changeTrip)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        readPaymentChanged();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progress.dismiss();
                Toast.makeText(NavigationActivity.this, "Falha ao solicitar cancelamento", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readPaymentChanged() {
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String uid = prefs.getString("uid", "");

        // Waits for the server's answer on the trip's read node. "success" with a successful
        // payment shows cardSetDialog; "error" shows the server's message and detaches; a missing
        // node detaches. Any other status keeps the listener waiting for the next update.
        final DatabaseReference mfbPaymentRead = database.getReference("app/read/users/" + uid + "/trip/" + trip.getPushKey());
        mfbPaymentRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    TripRead tripRead = dataSnapshot.getValue(TripRead.class);

                    ResponseRead response = tripRead.getResponse();

                    switch (response.getStatus()) {
                        case "success":
                            TripPaymentRead paymentStatus = tripRead.getPayment();
                            if (paymentStatus.isSuccess()) {
                                cardSetDialog();
                            }
                            break;
                        case "error":
                            progress.dismiss();
                            mfbPaymentRead.removeEventListener(this);
                            Toast.makeText(NavigationActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    mfbPaymentRead.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read closes the dialog and reports that the reservation response
                // could not be read.
                progress.dismiss();
                Toast.makeText(NavigationActivity.this, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();
            }
        });
    }
}
