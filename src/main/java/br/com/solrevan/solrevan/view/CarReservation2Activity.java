/*
 * Screen for a reserved car before the trip starts. onCreate takes the trip, and possibly the car
 * and pod, from the intent extras, then reloads the pod and then the car from the database before
 * filling the views. Unlocking goes through a PIN screen started for result, and only RESULT_OK
 * goes on to write the opening step to the trip's write node. The code then waits for the answer
 * on the matching read node. On success, the reservation state in myPrefs becomes "damage_1" and
 * the damage report for the opening starts with the trip, car and pod.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The reserved car before the trip: shows the trip's car and pod. Unlock asks for the user's PIN
 * (PinUnlockActivity), then writes the "DamageReporting-CarOpening" step and, once the backend
 * confirms it, opens the damage report of the car's opening.
 */
public class CarReservation2Activity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to tell the PIN screen's result apart.
     */
    private static final int PIN_UNLOCK = 1;
    /**
     * Used both as the step sent and as the step the read node must show, so a success reported
     * for any other step is not taken as the opening.
     */
    private static final String STEP_OPENING = "DamageReporting-CarOpening";

    /**
     * Static, so every instance shares it; each onCreate sets it again from Utils.getDatabase().
     */
    private static FirebaseDatabase database;
    private TripRead trip;
    private Vehicle car;
    private MapViewPod pod;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_reservation2);

        database = Utils.getDatabase();

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a "trip"; without extras, getExtras() is null and this
        // line throws.
        trip = (TripRead) extras.getSerializable("trip");
        // Car and pod are taken together: the car is read from the extras only when a pod is
        // present.
        if (extras.getSerializable("pod") != null) {
            pod = (MapViewPod) extras.getSerializable("pod");
            car = (Vehicle) extras.getSerializable("car");
        }

        TextView tvTimeLimit = (TextView) findViewById(R.id.tv_time_limit);
        // When the limit is null or empty, the label keeps the text from the layout.
        if (trip.getTimeLimitUnlock() != null && !trip.getTimeLimitUnlock().isEmpty()) {
            tvTimeLimit.setText("Desbloqueie o carro até " + trip.getTimeLimitUnlock());
        }

        Button btnUnlock = (Button) findViewById(R.id.btn_unlock);
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarReservation2Activity.this, PinUnlockActivity.class);
                // Passes whatever car and pod hold at tap time, whether they came from the extras
                // or from the database reads started below.
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, PIN_UNLOCK);
            }
        });

        // The database reads below overwrite any car and pod that came from the extras.
        getPodInformation();
    }

    private void getPodInformation() {
        // Single read of the pod node; if the node is missing, no car read follows and the views
        // stay as laid out.
        database.getReference("app/read/pods/" + trip.getPodId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    pod = snapshot.getValue(MapViewPod.class);
                    // The car is read only after the pod exists, so setCarAndPodInformation always
                    // has a pod from this read.
                    getCarInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void getCarInformation() {
        // The car is read from the vehicles child of the trip's pod, keyed by the trip's vehicle
        // id.
        database.getReference("app/read/pods/" + trip.getPodId() + "/vehicles/" + trip.getVehicleId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    car = snapshot.getValue(Vehicle.class);
                    // The id is not taken from the node's contents; it is set from the trip's
                    // vehicle id, turned into a String.
                    car.setCarId(String.valueOf(trip.getVehicleId()));
                    setCarAndPodInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void setCarAndPodInformation() {
        TextView tvPlace = (TextView) findViewById(R.id.tv_place);
        tvPlace.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/untitled_font_7.ttf"));
        ((TextView) findViewById(R.id.tv_list_license_plate)).setText(car.getLicensePlate());
        ((TextView) findViewById(R.id.tv_list_brand_model)).setText(car.getBrand() + " " + car.getModel());
        ((TextView) findViewById(R.id.tv_list_address)).setText(pod.getStreet() + ", " + pod.getNumber());
        ((TextView) findViewById(R.id.tv_list_name)).setText(pod.getIdentification());
        // Glide is bound to the application context, so the image load is not tied to this
        // activity's lifecycle.
        Glide.with(getApplicationContext()).load(car.getUrlImage()).into((ImageView) findViewById(R.id.iv_list_car));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN screen or another request code does nothing, and the user stays on this
        // screen.
        if (requestCode == PIN_UNLOCK && resultCode == RESULT_OK) {
            writeUnlockCar();
        }
    }

    private void writeUnlockCar() {
        // The dialog cannot be cancelled, so the screen stays blocked until the answer or a
        // failure dismisses it.
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Abrindo Veículo");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        ChangeTripStatusWrite unlock = new ChangeTripStatusWrite();
        unlock.setBookingId(trip.getBookingId());
        unlock.setTrack(Utils.generateTrack());
        unlock.setStep(STEP_OPENING);

        final String uid = getSharedPreferences("myPrefs", MODE_PRIVATE).getString("uid", "");
        // setValue replaces the whole write node for this trip; the read listener is attached only
        // after the write is confirmed.
        database.getReference("app/write/users/" + uid + "/trip/" + trip.getPushKey()).setValue(unlock).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                readUnlockCar(uid);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // After a failed write the screen is usable again, and a retry goes through the
                // PIN screen once more.
                progress.dismiss();
                Toast.makeText(CarReservation2Activity.this, "Falha ao solicitar abertura", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Waits on the trip's read node for the backend's answer to the opening step.
     */
    private void readUnlockCar(String uid) {
        // The backend's answer for this trip lives at the same push key under app/read instead of
        // app/write.
        final DatabaseReference mfbUnlockRead = database.getReference("app/read/users/" + uid + "/trip/" + trip.getPushKey());
        // A persistent listener, not a single read, because the answer arrives later; it fires
        // with the current value first and then on every change.
        mfbUnlockRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No answer node yet, so it keeps waiting for the next change.
                if (!dataSnapshot.exists()) {
                    return;
                }
                TripRead answer = dataSnapshot.getValue(TripRead.class);
                ResponseRead res = answer.getResponse();
                // An error ends the wait whatever step the node shows.
                if ("error".equals(res.getStatus())) {
                    progress.dismiss();
                    // Removing the listener stops later changes to the node from being handled
                    // again.
                    mfbUnlockRead.removeEventListener(this);
                    Toast.makeText(CarReservation2Activity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                } else if ("success".equals(res.getStatus()) && STEP_OPENING.equals(answer.getStep())) {
                    progress.dismiss();
                    mfbUnlockRead.removeEventListener(this);
                    SharedPreferences.Editor editor = getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("active_reservation", "damage_1");
                    // commit writes synchronously, so "damage_1" is on disk before the next screen
                    // starts.
                    editor.commit();
                    Intent intent = new Intent(CarReservation2Activity.this, ReportDamageActivity.class);
                    intent.putExtra("trip", trip);
                    intent.putExtra("car", car);
                    intent.putExtra("pod", pod);
                    // false marks this report as the car's opening rather than its return.
                    intent.putExtra("car_return", false);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from the report does not return here.
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Firebase sends no more events after a cancel, so the dialog is dismissed and the
                // wait ends here.
                progress.dismiss();
                Toast.makeText(CarReservation2Activity.this, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();
            }
        });
    }
}
