/*
 * Refuel screen for a trip, with four actions each bound in onCreate to one layout row. The card
 * and reimbursement rows require the Vehicle from the "car" extra and open CameraActivity for a
 * result. onActivityResult passes the returned picture file to uploadPicture, which stores it in
 * Firebase Storage and then writes a Refuel record with its download URL to the Realtime Database.
 * The station search fetches a fresh Firebase ID token; findStations sends it, with the current
 * location, to an HTTP endpoint through Volley, parses the JSON array into GasStation objects and
 * lists them in a dialog. Every flow replaces the shared progress field with a new dialog and
 * dismisses it in its own callbacks.
 */
package br.com.solrevan.solrevan.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Camera2Basic.CameraActivity;
import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.model.GasStation;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Refuel;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.presenter.GasStationAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refuel screen for a running trip. Two options need a Vehicle passed in the "car" extra: paying
 * with the car's card and photographing a receipt for reimbursement. Finding nearby gas stations
 * logs the car when there is one. "No stop" only shows a placeholder toast.
 */
public class ReplenishmentActivity extends AppCompatActivity {

    private Typeface mTypeFaceMenu;
    private TextView txtLeft1;
    private TextView txtLeft2;
    private TextView txtLeft3;
    private TextView txtLeft4;
    private Vehicle car;
    /**
     * Request codes that tell the two camera launches apart; onActivityResult maps PICTURE_CARD to
     * the "card" folder and PICTURE_REEMBOLSO to "cash".
     */
    private static final int PICTURE_CARD = 198;
    private static final int PICTURE_REEMBOLSO = 199;
    private StorageReference mStorageRef;
    /**
     * Holds only the most recent progress dialog; each flow creates a new one, and its callbacks
     * dismiss whichever is stored here when they run.
     */
    private ProgressDialog progress;
    /**
     * Created once in onCreate and reused for every station search.
     */
    private RequestQueue requestQueue;
    private Location mCurrentLocation;
    /**
     * Copied into each Refuel record as is; it stays null when the extra is missing.
     */
    private MapViewPod pod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replenishment);

        requestQueue = Volley.newRequestQueue(this);

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView txtback = (TextView) findViewById(R.id.tv_back);
        txtback.setTypeface(mTypeFaceMenu);
        Bundle extras = getIntent().getExtras();

        // Without extras, car stays null, and the card and reimbursement rows then only show a
        // toast.
        if (extras != null) {
            // getSerializable returns null for a missing key, so either field can be null on its
            // own.
            car = (Vehicle) extras.getSerializable("car");
            pod = (MapViewPod) extras.getSerializable("pod");
        }

        txtback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtLeft1 = (TextView) findViewById(R.id.text_arrow_1);
        txtLeft2 = (TextView) findViewById(R.id.text_arrow_2);
        txtLeft3 = (TextView) findViewById(R.id.text_arrow_3);
        txtLeft4 = (TextView) findViewById(R.id.text_arrow_4);
        txtLeft1.setTypeface(mTypeFaceMenu);
        txtLeft2.setTypeface(mTypeFaceMenu);
        txtLeft3.setTypeface(mTypeFaceMenu);
        txtLeft4.setTypeface(mTypeFaceMenu);

        RelativeLayout btnNoStop = (RelativeLayout) findViewById(R.id.btn_no_stop);
        btnNoStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ReplenishmentActivity.this, "Em Breve", Toast.LENGTH_SHORT).show();
            }
        });
        RelativeLayout btnCard = (RelativeLayout) findViewById(R.id.btn_card);
        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car != null) {
                    carRefuelDialog();
                } else {
                    Toast.makeText(getApplicationContext(), "Você deve estar em uma corrida para reabastecer", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RelativeLayout btnCash = (RelativeLayout) findViewById(R.id.btn_reimbursement);
        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car != null) {
                    Intent intent = new Intent(ReplenishmentActivity.this, CameraActivity.class);
                    startActivityForResult(intent, PICTURE_REEMBOLSO);
                } else {
                    Toast.makeText(getApplicationContext(), "Você deve estar em uma corrida para reabastecer", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout btnFindStations = (RelativeLayout) findViewById(R.id.btn_find_stations);
        btnFindStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before the token request; the token failure branch, the location check and
                // both Volley callbacks each dismiss it.
                progress = new ProgressDialog(ReplenishmentActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                progress.setTitle("Reabastecimento");
                progress.setMessage("Encontrando postos mais próximos de você...");
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                String pushID = "undefined";
                String email = "undefined";
                if (Globals.USER != null) {
                    pushID = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                Bundle params = new Bundle();
                // Finding stations needs no car; without one the vehicle is logged as "undefined".
                params.putString("VEHICLE_ID", car != null ? car.getCarId() : "undefined");
                params.putString("VEHICLE_PLATE", car != null ? car.getLicensePlate() : "undefined");
                params.putString("PUSHID", pushID);
                params.putString("EMAIL", email);
                Utils.facebookLog(ReplenishmentActivity.this, "FIND_REFUEL_STATIONS", params);
                Utils.firebaseEvent(ReplenishmentActivity.this, "FIND_REFUEL_STATIONS", params);

                // Passing true forces Firebase Auth to refresh the ID token instead of returning a
                // cached one; the result arrives asynchronously in onComplete.
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            // Send token to the backend via HTTPS
                            String idToken = task.getResult().getToken();
                            findStations(idToken);
                        } else {
                            progress.dismiss();
                            Toast.makeText(ReplenishmentActivity.this,
                                    "Não foi possível autenticar o usuário, tente novamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled camera uploads nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICTURE_CARD:
                    // Expects CameraActivity to return the captured File under the "picture"
                    // extra.
                    uploadPicture("card", (File) data.getExtras().get("picture"));
                    break;
                case PICTURE_REEMBOLSO:
                    uploadPicture("cash", (File) data.getExtras().get("picture"));
                    break;
            }
        }
    }

    /**
     * Uploads the photo, then on success writes the Refuel record under the same uid, booking and
     * timestamp. Both listeners dismiss the progress dialog, and only success writes to the
     * database.
     */
    private void uploadPicture(final String type, File arquivo) {
        mStorageRef = FirebaseStorage.getInstance().getReference();
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reabastecimento");
        progress.setMessage("Salvando imagem...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // uid and booking_id default to "", which would leave empty segments in both the storage
        // path and the database path.
        final String uId = pref.getString("uid", "");
        final String bookingId = pref.getString("booking_id", "");
        // One timestamp is used for the file name, the record's timeStamp field and the database
        // key, so image and record can be matched.
        final Long tsLong = System.currentTimeMillis();
        final String fileName = Utils.getDateHour(tsLong);
        // With uid "u1" and booking "b7", a card photo goes to images/u1/b7/refuel/card/ followed
        // by the formatted date and ".jpg".
        UploadTask uploadTask = mStorageRef.child("images/" + uId + "/" + bookingId + "/refuel/" + type + "/" + fileName + ".jpg").putFile(Uri.fromFile(arquivo));
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                String downloadUrl = "" + taskSnapshot.getDownloadUrl();
                // Keying by milliseconds gives each refuel under a booking its own child.
                DatabaseReference mfbPath = FirebaseDatabase.getInstance().getReference("root/Refuel/" + uId + "/" + bookingId + "/" + String.valueOf(tsLong));
                Refuel refuel = new Refuel();
                refuel.setPaymentMethod(type);
                refuel.setTimeStamp(fileName);
                refuel.setVehicle(car);
                refuel.setPod(pod);
                refuel.setUser(Globals.USER);
                refuel.setUrl(downloadUrl);
                // The toast and dismiss follow the write request without waiting for it to
                // complete.
                mfbPath.setValue(refuel);
                Toast.makeText(ReplenishmentActivity.this, "Comprovante salvo!", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ReplenishmentActivity.this, "Não foi possível enviar a imagem. Verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                // The failure is also reported to Crashlytics as a non-fatal error, with the
                // exception and its message.
                Utils.firebaseCrashlyticsNonFatal(ReplenishmentActivity.this, e.getLocalizedMessage(), "Falha ao salvar comprovante de reabastecimento no Storage", e);
                progress.dismiss();
            }
        });
    }

    /**
     * Shows the car's fuel type and refuel card password in bold, then on confirm opens the camera
     * with PICTURE_CARD. The result comes back through onActivityResult.
     */
    private void carRefuelDialog() {
        final Dialog dialog = new Dialog(ReplenishmentActivity.this);
        dialog.setContentView(R.layout.dialog_refuel_card);
        dialog.show();
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String msg = String.format(getResources().getString(R.string.fuel_type), car.getFuelType());
        final SpannableStringBuilder text = new SpannableStringBuilder(msg);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The bold range covers the last fuelType.length() characters, so the fuel type must end
        // the formatted string. For a 30-character message ending in "Etanol", characters 24 to 30
        // are bold.
        text.setSpan(boldSpan, msg.length() - car.getFuelType().length(), msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView line2 = (TextView) dialog.findViewById(R.id.txt_2);
        line2.setText(text);

        String msgPwd = String.format(getResources().getString(R.string.use_pwd), car.getRefuelCardPwd());
        final SpannableStringBuilder textPwd = new SpannableStringBuilder(msgPwd);
        // Here the bold range starts at a fixed offset of 56 characters into the formatted text
        // and runs to its end.
        textPwd.setSpan(new StyleSpan(Typeface.BOLD), 56, msgPwd.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView line3 = (TextView) dialog.findViewById(R.id.txt_3);
        line3.setText(textPwd);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(ReplenishmentActivity.this, CameraActivity.class);
                startActivityForResult(intent, PICTURE_CARD);

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prefers Globals.CURRENT_LOCATION and falls back to the best last-known fix. If neither
     * exists, the search stops and the progress dialog is dismissed.
     */
    private void findStations(final String idToken) {
        if (Globals.CURRENT_LOCATION != null) {
            mCurrentLocation = Globals.CURRENT_LOCATION;
        } else {
            mCurrentLocation = getLastKnownLocation();
        }
        if (mCurrentLocation == null) {
            progress.dismiss();
            Toast.makeText(ReplenishmentActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_SHORT).show();
            return;
        }

        // Coordinates go in via Double.toString, so -23.55 is sent as "-23.55" whatever the device
        // locale.
        String url = String.format("https://functions.example/v3_api/gasstation/closest?lat=%s&lng=%s",
                Double.toString(mCurrentLocation.getLatitude()),
                Double.toString(mCurrentLocation.getLongitude()));
        // The cast picks the JsonArrayRequest constructor with a JSONArray body; passing null
        // sends the GET with no body.
        JsonArrayRequest stationsRequest = new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Dismissed first in both callbacks, so the dialog closes whether parsing finds
                // stations or not.
                progress.dismiss();
                List<GasStation> gasStationList = new ArrayList<GasStation>();

                gasStationList.clear();
                // A station missing any field, such as "lat", throws JSONException and is skipped,
                // while the rest are still listed.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject station = response.getJSONObject(i);
                        GasStation gasStation = new GasStation();

                        gasStation.setName(station.getString("name"));
                        gasStation.setStreet(station.getString("street"));
                        gasStation.setNumber(station.getString("streetNumber"));
                        gasStation.setDistance(station.getDouble("distance"));
                        gasStation.setLat(station.getDouble("lat"));
                        gasStation.setLng(station.getDouble("lng"));

                        gasStationList.add(gasStation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // If every entry failed to parse, the user sees the same message as for an empty
                // response.
                if (gasStationList.size() > 0) {
                    gasStationsDialog(gasStationList);
                } else {
                    Toast.makeText(ReplenishmentActivity.this, "Nenhum posto encontrado", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                String msg = VolleyErrorHelper.getMessage(error, ReplenishmentActivity.this);
                Toast.makeText(ReplenishmentActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + idToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Volley runs the request off the main thread and delivers both callbacks on it, so they
        // can touch the views and the dialog.
        requestQueue.add(stationsRequest);
    }

    private void gasStationsDialog(List<GasStation> list) {
        final Dialog dialog = new Dialog(ReplenishmentActivity.this);
        dialog.setContentView(R.layout.dialog_select_station);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is as wide as its content and fixed at 900 pixels tall.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 900);

        RecyclerView stationView = (RecyclerView) dialog.findViewById(R.id.station_list);
        GasStationAdapter stationAdapter = new GasStationAdapter(ReplenishmentActivity.this, list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ReplenishmentActivity.this);
        stationView.setLayoutManager(mLayoutManager);
        stationView.setItemAnimator(new DefaultItemAnimator());
        stationView.setAdapter(stationAdapter);
    }

    /**
     * Asks each enabled provider for its last fix and keeps the one with the smallest accuracy
     * radius. For example, gps at 12 m beats network at 40 m. It returns null when no provider has
     * a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
