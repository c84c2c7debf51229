/*
 * Runs the trip-closing screen. It loads the trip's pod and vehicle from Firebase Realtime
 * Database and follows the phone's position through Google Play location services. The lock button
 * works only while the phone is within 100 metres of the pod. Locking writes an "end_trip" step
 * under the user's write path, then watches the matching read path until the backend reports
 * "Trip-Ended", and then moves to EndActivity. A separate gate flow uses LKLib to scan for nearby
 * lock devices, fetches a key over HTTP with the user's Firebase ID token, and sends that key
 * through the device communicator. The fields onRange, pod, car and progress are shared by all
 * these callbacks, and onRange is set both by location updates and by geofence broadcasts.
 */
package br.com.solrevan.solrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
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
import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.SplashActivity;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the LK reachable-device listener to receive scan results. It also implements the
 * GoogleApiClient connection callbacks and the fused LocationListener, so connection events and
 * position updates are delivered straight to this activity.
 */
public class FinishActivity extends AppCompatActivity implements LKReachableDeviceListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{
    /**
     * Static, and reassigned from Utils.getDatabase() in every onCreate. Every read and write in
     * this screen goes through it.
     */
    private static FirebaseDatabase database;
    /**
     * Starts from the intent extras and is replaced by each snapshot from the car listener. The
     * lock, help and trip-end paths read it, so it must be non-null by the time they run.
     */
    private Vehicle car;
    /**
     * Starts from the intent extras and is replaced by each pod snapshot. The gate flow reads its
     * lock serial and id from here.
     */
    private MapViewPod pod;
    /**
     * Must be present in the extras. getPodInformation, getCarInformation, writeLockCar and
     * readLockCar all read its ids and push key.
     */
    private TripRead trip;
    private Typeface mTypeFace, mTypeFaceMenu;
    private ProgressDialog progress;
    private DatabaseReference mfbBooking;
    private ValueEventListener bookListener;
    private String category = "";
    /**
     * Set once the backend answers "error". After that, a new successful write does not call
     * readLockCar again, because the listener from the first readLockCar is still attached and
     * will pick up the next response.
     */
    private boolean secondTry = false;
    private ImageView btnGate;
    /**
     * A new instance is created on each gate search. It is unsubscribed when a device matches,
     * when the user cancels, or in onDestroy.
     */
    private LKReachableDevice _lkReachableDevice;
    /**
     * Holds the channel to the matched gate device between the scan result and the server reply.
     * It is cleared after a send finishes and released in onDestroy if still set.
     */
    private LKCommunicator _lkCommunicator = null;
    private GoogleReceiver googleReceiver;
    private DatabaseReference mfbPod, mfbCar;
    private ValueEventListener podListener, carListener;

    /**
     * Built and connected in callConnection. onResume and onPause start and stop updates only
     * while it reports connected.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Request code sent with the fine-location permission request.
     */
    private static final int REQUEST_FINE_LOCATION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private String CURRENT_TAG = "REFECTORY_GPS";
    /**
     * Compared in metres with Location.distanceTo. For example, 80 m gives in range and 120 m
     * gives out of range.
     */
    private static final float GEOFENCE_RADIUS = 100.00f;

    /**
     * Kept as strings because the pod model stores them that way; onLocationChanged parses them.
     * Until a pod snapshot arrives, both stay "0", so distance is measured from latitude 0,
     * longitude 0 and the lock button normally stays off.
     */
    private String podLatitude = "0";
    private String podLongitude = "0";

    private RequestQueue requestQueue;
    private Button btnLock;
    /**
     * The only gate on the lock click. It is written by onLocationChanged and by GoogleReceiver,
     * whichever reports last.
     */
    private Boolean onRange = false;
    /**
     * Matched in onRequestPermissionsResult to place the help call once the user grants
     * CALL_PHONE.
     */
    final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        // A single queue for the gate-key request, so onDestroy can cancel whatever is still
        // pending.
        requestQueue = Volley.newRequestQueue(this);

        // This receiver holds this activity through GoogleReceiver.mActivity, so onDestroy
        // unregisters it.
        googleReceiver = new GoogleReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(googleReceiver, new IntentFilter("googlegeofence"));
        database = Utils.getDatabase();
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Records that the active reservation is at the finish stage. The back button and the
        // trip-end path overwrite this with "navigation" and "evaluation".
        prefs.edit().putString("active_reservation" , "finish").apply();

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_6.ttf");

        btnGate = (ImageView)findViewById(R.id.tv_action_bar_gate);
        btnGate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchGate();
            }
        });

        Bundle b = getIntent().getExtras();

        // Car and pod are read from the extras only when a "pod" extra exists, but trip is read
        // whenever extras are present. getPodInformation dereferences trip, so the caller must
        // always pass one.
        if(b!=null) {
            if(b.getSerializable("pod")!=null) {
                pod = (MapViewPod) b.getSerializable("pod");
                car = (Vehicle) b.getSerializable("car");
            }
            trip = (TripRead) b.getSerializable("trip");
            // Fills the views straight from the extras, so the screen is not blank while the
            // Firebase listeners wait for their first snapshot.
            if(pod!=null && car != null)
                setCarAndPodInformation();

            getPodInformation();
        }
        btnLock = (Button) findViewById(R.id.btn_lock);

        btnLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Out of range, the click only shows a toast telling the user the car must be back
                // at its pickup point, and nothing is written.
                if(onRange) {
                    String uid = "undefined";
                    String email = "undefined";
                    // Analytics fall back to "undefined" when no user is loaded in Globals.
                    if (Globals.USER != null) {
                        uid = Globals.USER.uId;
                        email = Globals.USER.email;
                    }
                    Bundle bf = new Bundle();
                    bf.putString("VEHICLE_ID", car.getCarId());
                    bf.putString("VEHICLE_PLATE", car.getLicensePlate());
                    bf.putString("PUSHID", uid);
                    bf.putString("EMAIL", email);
                    // The same bundle goes to both analytics back ends under the same event name.
                    Utils.facebookLog(FinishActivity.this, "LOCK_CAR", bf);
                    Utils.firebaseEvent(FinishActivity.this, "LOCK_CAR", bf);

                    writeLockCar();
                } else{
                    Toast.makeText(getApplicationContext(), "O carro deve estar no mesmo ponto que foi retirado.", Toast.LENGTH_LONG).show();


                }
            }
        });
        // The view with id btn_cancel returns to the navigation screen. It carries car, pod and
        // trip along so that screen can resume the trip.
        Button btnHelp = (Button) findViewById(R.id.btn_cancel);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FinishActivity.this, NavigationActivity.class);
                i.putExtra("car", car);
                i.putExtra("pod", pod);
                i.putExtra("trip", trip);

                SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor edt = prefs.edit();
                edt.putString("active_reservation", "navigation");
                // commit writes synchronously, so the stage is saved before the next activity
                // starts and this one finishes.
                edt.commit();

                startActivity(i);
                FinishActivity.this.finish();
            }
        });

        // The view with id btn_help opens the help dialog.
        Button btnClose = (Button) findViewById(R.id.btn_help);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog();
            }
        });

        // Connecting is asynchronous. Location updates start only in onConnected, and onResume
        // restarts them only after that first connection.
        callConnection();
    }

    /**
     * Called from onCreate when both extras exist, and again on every car snapshot. Car and pod
     * must both be non-null. The typeface is loaded from assets on each call.
     */
    private void setCarAndPodInformation(){
        TextView tvLicensePlate = (TextView) findViewById(R.id.tv_list_license_plate);
        TextView tvBrandModel = (TextView) findViewById(R.id.tv_list_brand_model);
        TextView tvAddress= (TextView) findViewById(R.id.tv_list_address);
        TextView tvName = (TextView) findViewById(R.id.tv_list_name);
        TextView tvPlaceName= (TextView) findViewById(R.id.tv_place);
        ImageView ivCar = (ImageView) findViewById(R.id.iv_list_car);

        mTypeFace = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_7.ttf");

        tvPlaceName.setTypeface(mTypeFace);
        tvLicensePlate.setText(car.getLicensePlate());
        tvBrandModel.setText(car.getBrand() + " "+car.getModel());
        tvAddress.setText(pod.getStreet() + ", " + pod.getNumber());
        tvName.setText(pod.getIdentification());
        // Uses the application context, so a load still in flight is not tied to this activity's
        // lifecycle.
        Glide.with(getApplicationContext()).load(car.getUrlImage()).into(ivCar);
    }

    /**
     * Shows a help dialog with close, in-app support and phone options. The dialog is local to
     * this call, and each tap creates a new one.
     */
    private void helpDialog(){

        final Dialog mDialog = new Dialog(FinishActivity.this);
        mDialog.setContentView(R.layout.dialog_help);

        mDialog.show();
        // The window exists only after show, so the transparent background is set after the dialog
        // appears.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button btnClose = (Button)mDialog.findViewById(R.id.btn_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        Button btnGo = (Button)mDialog.findViewById(R.id.btn_whats);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                String solrevanStatus = prefs.getString("solrevanStatus", "");
                String ridesCount = prefs.getString("ridesCounter", "0");

                // Six support tags: the stage label, the saved status (empty if unset), model and
                // plate, the pod identification, the booking id, and the saved ride count ("0" if
                // unset). car, pod and trip must all be set.
                String[] tags = {"Reserva - Fechamento", solrevanStatus, car.getModel() + " - " + car.getLicensePlate(), pod.getIdentification(), "Id Reserva - " + String.valueOf(trip.getBookingId()), "Qtd Reservas - " + ridesCount};
                Intent i = new Intent(FinishActivity.this, ZendeskHelpActivity.class);
                i.putExtra("tags", tags);
                startActivity(i);
            }
        });

        Button btnPhone = (Button)mDialog.findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With permission the call starts at once. Otherwise the request flow runs, and
                // onRequestPermissionsResult places the call if the user grants it.
                if (ContextCompat.checkSelfPermission(FinishActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:11955550100"));
                    startActivity(intent);

                } else {
                    requestPhoneCallPermission();
                }

            }
        });

    }

    /**
     * If Android says a rationale should be shown, the explanation dialog appears first and its OK
     * button makes the request. Otherwise the request is made at once. If permission is already
     * granted, only a toast is shown.
     */
    private void requestPhoneCallPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.CALL_PHONE)) {
                showExplanation("Permissão Necessária", "Você precisa autorizar que o app realize chamadas", android.Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            } else {
                requestPermission(android.Manifest.permission.CALL_PHONE, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only the CALL_PHONE code. Just one permission is requested at a time, so the first
     * result is enough; an empty result array, as when the prompt is dismissed, does nothing.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:11955550100"));
                    startActivity(intent);

                }
                break;
            }
        }
    }


    /**
     * Only the positive button is set, so closing the dialog any other way skips the permission
     * request.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which){
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Posts a high-priority notification that opens SplashActivity when tapped. FLAG_ONE_SHOT lets
     * the pending intent fire only once, and the fixed id 0 replaces any earlier notification
     * posted with that id.
     */
    private void sendLockNotification(){
        Intent myIntent = new Intent(getApplicationContext(), SplashActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.mipmap.icon_solrevan_white_1024)
                        .setContentTitle("Carro Trancado")
                        .setContentText("Obrigado por utilizar a Rodavia!")
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setSound(Uri.parse("android.resource://"
                                + getPackageName() + "/raw/car_bip"))
                        .setColor(getResources().getColor(R.color.blueDark4))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * The isFinishing guard avoids attaching a new dialog window to an activity that is being torn
     * down.
     */
    private void closeHelpDialog() {
        if(!this.isFinishing()) {
            final Dialog mDialog = new Dialog(FinishActivity.this);
            mDialog.setContentView(R.layout.dialog_close);

            mDialog.show();
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            Button btnClose = (Button) mDialog.findViewById(R.id.btn_whats);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    String solrevanStatus = prefs.getString("solrevanStatus", "");
                    String ridesCount = prefs.getString("ridesCounter", "0");

                    // Same tag layout as in helpDialog, so support sees the same fields from
                    // either dialog.
                    String[] tags = {"Reserva - Fechamento", solrevanStatus, car.getModel() + " - " + car.getLicensePlate(), pod.getIdentification(), "Id Reserva - " + String.valueOf(trip.getBookingId()), "Qtd Reservas - " + ridesCount};
                    Intent i = new Intent(FinishActivity.this, ZendeskHelpActivity.class);
                    i.putExtra("tags", tags);
                    startActivity(i);
                }
            });

            Button btnPhone = (Button) mDialog.findViewById(R.id.btn_phone);
            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ContextCompat.checkSelfPermission(FinishActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:11955550100"));
                        startActivity(intent);

                    } else {
                        requestPhoneCallPermission();
                    }

                }
            });

            Button btnOk = (Button) mDialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

    }

    /**
     * Looks up the pod at app/read/pods/<podId>. Each snapshot updates the pod coordinates, shows
     * or hides the gate button, and then starts or replaces the car listener.
     */
    private void getPodInformation(){
        mfbPod = database.getReference("app/read/pods/" + String.valueOf(this.trip.getPodId()));
        // This is a persistent listener, removed in onDestroy. Each change to the pod reruns this
        // block, which installs LKLib again and replaces the car listener through getCarInformation.
        podListener = mfbPod.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    pod = dataSnapshot.getValue(MapViewPod.class);

                    // Empty coordinates fall back to "0" so Double.parseDouble in
                    // onLocationChanged always gets a number.
                    podLatitude = (!pod.equals(null) && !pod.getLatitude().equals(null) && !pod.getLatitude().isEmpty()) ? pod.getLatitude() : "0";
                    podLongitude = (!pod.equals(null) && !pod.getLongitude().equals(null) && !pod.getLongitude().isEmpty()) ? pod.getLongitude() : "0";

                    // A pod without lock data hides the gate button. Otherwise LKLib is installed
                    // again on every pod snapshot.
                    if (pod.getLoopkey() == null)
                        btnGate.setVisibility(View.INVISIBLE);
                    else {
                        LKMainThreadImpl kMainThreadImpl = new LKMainThreadImpl();
                        // Initializes the LKLib singleton before it is used
                        LKLib.install(FinishActivity.this, kMainThreadImpl);
                    }

                    getCarInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Removes the previous car listener first, so repeated pod snapshots leave only one listener
     * on pods/<podId>/vehicles/<vehicleId>.
     */
    private void getCarInformation(){
        if (carListener != null)
            mfbCar.removeEventListener(carListener);
        mfbCar = database.getReference("app/read/pods/" + String.valueOf(this.trip.getPodId()) + "/vehicles/" + String.valueOf(this.trip.getVehicleId()));
        carListener = mfbCar.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    car = dataSnapshot.getValue(Vehicle.class);
                    // The snapshot key becomes the car id; the lock and trip-end analytics send it
                    // as VEHICLE_ID.
                    car.setCarId(dataSnapshot.getKey());

                    setCarAndPodInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Shows a blocking progress dialog whose Cancel button stops the scan, then subscribes a new
     * reachable-device instance. Scan results arrive in onReachableDevices.
     */
    private void searchGate(){

        progress = new ProgressDialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Portão");
        progress.setMessage("Buscando Portão...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.setCanceledOnTouchOutside(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(_lkReachableDevice != null)
                    _lkReachableDevice.unsubscribe(FinishActivity.this);
                FinishActivity.this.dismissProgressDialog();
            }
        });

        progress.show();

        _lkReachableDevice = LKReachableDeviceImpl.newInstance();
        _lkReachableDevice.subscribe(this);

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver, then removes both Firebase listeners, stops the scan, and
        // releases the communicator. Each step runs only if its object was created.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(googleReceiver);
        if(podListener != null)
            mfbPod.removeEventListener(podListener);
        if(carListener != null)
            mfbCar.removeEventListener(carListener);
        if(_lkReachableDevice != null)
            _lkReachableDevice.unsubscribe(FinishActivity.this);
        // Release the communicator, if any
        if(_lkCommunicator != null) {
            _lkCommunicator.release();
        }
        // A filter that accepts every request cancels all pending Volley work, so no response
        // callback runs against a destroyed activity.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    @Override
    public void onReachableDevices(List<LKEntity> list) {
        for (LKEntity loopkeyEntity : list) {
            String deviceToCommunicate = Base64.encodeToString(loopkeyEntity.getSerialCode(), Base64.NO_WRAP);
            if (deviceToCommunicate.equals(this.pod.getLoopkey().getSerial())) {

                if(_lkReachableDevice != null)
                    _lkCommunicator = _lkReachableDevice.communicatorForDevice(loopkeyEntity.getSerialCode());
                // If the communicator is null, there is no device with the provided serial code
                if (_lkCommunicator == null) {
                    // Without a communicator, we can't do any communication, so we'll bail out here
                    return;
                }

                // The device's roll count is encoded the same way and sent to the server with the
                // door id when requesting a key.
                final String rollCount = Base64.encodeToString(loopkeyEntity.getRollCount(), Base64.NO_WRAP);

                // Stops further scan callbacks once the target device is found, so the token and
                // key steps run once.
                if(_lkReachableDevice != null)
                    _lkReachableDevice.unsubscribe(this);

                FirebaseAuth mfbAuth = FirebaseAuth.getInstance();
                // getIdToken(true) forces a fresh token. On success the search dialog closes
                // before callLoopkeyApi opens its own.
                mfbAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            dismissProgressDialog();
                            callLoopkeyApi(rollCount, idToken);
                        } else {
                            Toast.makeText(FinishActivity.this, "Não foi possível autenticar o usuário, tente novamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * POSTs {doorId, rollCount} with the bearer token. On success it Base64-decodes the "key"
     * field and sends it through _lkCommunicator, and the same progress dialog shows each stage.
     */
    private void callLoopkeyApi(String rollCount, final String idToken){
            progress = new ProgressDialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            progress.setTitle("Portão");
            progress.setMessage("Autenticando no servidor...");
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("doorId", this.pod.getLoopkey().getId());
                jsonBody.put("rollCount", rollCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://functions.example/v3_api/loopkey/get-key", jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Reuses the dialog opened above rather than opening a second one.
                            progress.setTitle("Portão");
                            progress.setMessage("Enviando comando para o portão");

                            byte[] key = null;

                            // The key comes back as a Base64 string
                            try {
                                key = Base64.decode(response.getString("key"), Base64.DEFAULT);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // If "key" is missing from the response, getString throws, key stays
                            // null and nothing is sent to the device.
                            if (key != null) {
                                _lkCommunicator.send(key, new LKCallback() {
                                    @Override
                                    public void onSuccess(byte[] bytes) {

                                        dismissProgressDialog();
                                        Toast.makeText(FinishActivity.this, "Comando enviado para o portão", Toast.LENGTH_SHORT).show();
                                        // Both outcomes drop the communicator reference, so
                                        // onDestroy has nothing left to release for this exchange.
                                        _lkCommunicator = null;
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        dismissProgressDialog();
                                        Toast.makeText(FinishActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                        _lkCommunicator = null;
                                    }
                                });

                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            // VolleyErrorHelper turns the network or HTTP error into user-facing
                            // text.
                            String message = VolleyErrorHelper.getMessage(error, FinishActivity.this);
                            Toast.makeText(FinishActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + idToken);
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            requestQueue.add(jsonRequest);

    }

    private void requestGPSPermission() {
        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Display UI and wait for user interaction
            new MapsActivity.ConfirmationDialog()
                    .show(getFragmentManager(), FRAGMENT_DIALOG);
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i(CURRENT_TAG, "onResume()");
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdate();
            }
        }
    }

    @Override
    public void onPause() {
        // Stops updates while the screen is hidden; onResume starts them again.
        super.onPause();
        Log.i(CURRENT_TAG, "onPause()");
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                stopLocationUpdate();
            }
        }
    }

    /**
     * Builds a client with only the location API. connect returns at once, and the result arrives
     * in onConnected or onConnectionFailed.
     */
    private synchronized void callConnection() {
        Log.i(CURRENT_TAG, "callConnection()");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @SuppressLint("RestrictedApi")
    private void initLocationRequest(){
        Log.i(CURRENT_TAG, "initLocationRequest()");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdate(){
        Log.i(CURRENT_TAG, "startLocationUpdate()");
        initLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    private void stopLocationUpdate(){
        Log.i(CURRENT_TAG, "stopLocationUpdate()");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(CURRENT_TAG, "onConnected("+ bundle+")");
        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            Log.i(CURRENT_TAG, "latitude: " + mLocation.getLatitude());
            Log.i(CURRENT_TAG, "longitude: " + mLocation.getLongitude());
        }
        startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(CURRENT_TAG, "onConnectionSuspended("+ i+")");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(CURRENT_TAG, "onConnectionFailed("+ connectionResult+")");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(CURRENT_TAG, "onLocationChanged()");
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Location locationA = new Location("");
        locationA.setLatitude(Double.parseDouble(this.podLatitude));
        locationA.setLongitude(Double.parseDouble(this.podLongitude));

        Location locationB = new Location("");
        locationB.setLatitude(lat);
        locationB.setLongitude(lng);
        float distance = locationA.distanceTo(locationB);
        // Formats with the default locale, so the decimal separator may be a comma in the log.
        Log.i(CURRENT_TAG,String.format("%.3f metros", distance));

        onRange = (distance <= GEOFENCE_RADIUS);

        if(onRange) {
            btnLock.setBackgroundResource(R.drawable.btn_close_on);
        } else {
            btnLock.setBackgroundResource(R.drawable.btn_close_off);
        }

    }

    /**
     * Listens for the local "googlegeofence" broadcast. An "action" extra of "enter" puts the lock
     * button in range, and any other value takes it out of range. The intent must carry extras
     * with an "action" string.
     */
    static class GoogleReceiver extends BroadcastReceiver {
        FinishActivity mActivity;

        /**
         * Keeps the reference only when given a FinishActivity. For any other activity mActivity
         * stays null and onReceive does nothing.
         */
        public GoogleReceiver(Activity mainActivity) {
            if(mainActivity instanceof FinishActivity) {
                mActivity = (FinishActivity) mainActivity;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mActivity != null) {
                if(intent.getExtras().getString("action").equals("enter")) {
                    mActivity.btnLock.setBackgroundResource(R.drawable.btn_close_on);
                    mActivity.onRange = true;
                } else {
                    mActivity.btnLock.setBackgroundResource(R.drawable.btn_close_off);
                    mActivity.onRange = false;
                }
            }
        }
    }
    /**
     * Accepts a null or already hidden dialog, so every success and error path can call it.
     */
    private void dismissProgressDialog(){
        if(progress!=null && progress.isShowing()){
            progress.dismiss();
        }
    }
    /**
     * Writes the end-trip request, built from the booking id, a track from Utils.generateTrack and
     * the step "end_trip", to app/write/users/<uid>/trip/<pushKey>. On the first successful write
     * it starts readLockCar; a failed write closes the dialog and shows an error.
     */
    private void writeLockCar(){
        progress = new ProgressDialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Fechando Veículo");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        progress.setCanceledOnTouchOutside(false);
        progress.show();

        ChangeTripStatusWrite lockCar = new ChangeTripStatusWrite();
        lockCar.setBookingId(this.trip.getBookingId());
        lockCar.setTrack(Utils.generateTrack());
        lockCar.setStep("end_trip");

        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        final String uid = prefs.getString("uid", "");
        database.getReference("app/write/users/" + uid + "/trip/"+this.trip.getPushKey()).setValue(lockCar).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if(!secondTry)
                    readLockCar();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progress.dismiss();
                Toast.makeText(FinishActivity.this, "Falha ao solicitar Fechamento", Toast.LENGTH_LONG).show();
            }
        });

    }



    /**
     * Watches app/read/users/<uid>/trip/<pushKey> with a listener that stays attached. An "error"
     * status closes the dialog and sets secondTry. A "success" status with step "Trip-Ended" moves
     * on to EndActivity. A missing node removes the listener.
     */
    private void readLockCar(){
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        final String uid = prefs.getString("uid", "");
        //Read Booking Response
        final DatabaseReference mfbLockRead  = database.getReference("app/read/users/" + uid + "/trip/" + trip.getPushKey());
        mfbLockRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    TripRead answer = dataSnapshot.getValue(TripRead.class);
                    ResponseRead resp = answer.getResponse();
                    //Check Status of Booking
                    switch (resp.getStatus()) {
                        case "error":
                            progress.dismiss();
                            secondTry = true;
                            Toast.makeText(FinishActivity.this, resp.getMessage(), Toast.LENGTH_LONG).show();
                            break;
                        case "success":

                            // A success with any other step is ignored, and the listener waits for
                            // the next change.
                            if (answer.getStep().equals("Trip-Ended")) {
                                    Intent i = new Intent(FinishActivity.this, EndActivity.class);
                                    i.putExtra("car", car);
                                    i.putExtra("pod", pod);
                                    i.putExtra("trip", trip);

                                // commit saves the "evaluation" stage synchronously before
                                // EndActivity starts.
                                SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor edt = prefs.edit();
                                edt.putString("active_reservation", "evaluation");
                                edt.commit();

                                String uid = "undefined";
                                String email = "undefined";
                                if (Globals.USER != null) {
                                    uid = Globals.USER.uId;
                                    email = Globals.USER.email;
                                }
                                Bundle params = new Bundle();
                                params.putString("VEHICLE_ID", car.getCarId());
                                params.putString("VEHICLE_PLATE", car.getLicensePlate());
                                params.putString("PUSHID", uid);
                                params.putString("EMAIL", email);
                                Utils.firebaseEvent(FinishActivity.this, "RESERVATION_CONCLUDED", params);

                                SharedPreferences prefsRating = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                String userUid = prefsRating.getString("uid", "");
                                // The notification is posted before the switch to EndActivity, and
                                // finish keeps this screen out of the back stack.
                                sendLockNotification();
                                startActivity(i);
                                FinishActivity.this.finish();
                            }

                            break;

                    }

                } else {
                    // Uses this to remove the anonymous listener itself when the node does not
                    // exist.
                    mfbLockRead.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // Runs when the read is denied or cancelled; the dialog opened by writeLockCar is
                // closed here.
                progress.dismiss();
                Toast.makeText(FinishActivity.this, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();

            }
        });
    }

}
