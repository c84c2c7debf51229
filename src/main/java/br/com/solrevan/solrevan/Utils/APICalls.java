/*
 * Books a car in four steps: show a blocking progress dialog, build a TripWrite for the chosen
 * vehicle and hour package, write it under a new push key in the user's write path, and once that
 * write succeeds, listen on the read path with the same key until the backend posts a status.
 * "success" opens CarReservation2Activity and finishes the list screen; "error" shows the
 * backend's message; a failed write or a cancelled read shows a toast. Each of these ends
 * dismisses the dialog, since the user cannot cancel it.
 */
package br.com.solrevan.solrevan.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.TripLocation;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.TripWrite;
import br.com.solrevan.solrevan.model.write.VehicleTripWrite;
import br.com.solrevan.solrevan.view.CarReservation2Activity;
import br.com.solrevan.solrevan.view.ListReservationActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Booking without a new face verification: the same trip request FirebaseBooking writes, minus the
 * verification data, answered by the trip backend under the matching read path.
 */
public class APICalls {

    public static void bookCar(final ListReservationActivity activity, String idToken, final Vehicle car, HourPackage currentPackage, final MapViewPod pod) {
        final ProgressDialog progress = new ProgressDialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Efetuando Reserva...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The uid stored in myPrefs names the user in both database paths.
        SharedPreferences prefs = activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uId = prefs.getString("uid", "");

        TripWrite trip = new TripWrite();
        // combo carries the package length in hours, cast to int.
        trip.setCombo((int) currentPackage.getHours());
        trip.setStep("create");
        // Without a known location the trip is written with no position.
        if (Globals.CURRENT_LOCATION != null) {
            TripLocation position = new TripLocation();
            position.setLat(Globals.CURRENT_LOCATION.getLatitude());
            position.setLng(Globals.CURRENT_LOCATION.getLongitude());
            trip.setPosition(position);
        }
        VehicleTripWrite vehicle = new VehicleTripWrite();
        vehicle.setVehicleID(car.getVehicleId());
        trip.setVehicle(vehicle);

        DatabaseReference tripWrite = Utils.getDatabase().getReference("app/write/users/" + uId + "/trip");
        // push() makes the key on the device, so the read path can be built before anything is
        // written.
        final String pushKey = tripWrite.push().getKey();
        final DatabaseReference tripRead = Utils.getDatabase().getReference("app/read/users/" + uId + "/trip/" + pushKey);
        tripWrite.child(pushKey).setValue(trip).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The listener is attached only after the write succeeds, so a failed write never
                // waits for an answer.
                tripRead.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The read node can be empty until the backend answers; returning keeps
                        // the listener waiting.
                        if (!dataSnapshot.exists()) {
                            return;
                        }
                        TripRead tripAnswer = dataSnapshot.getValue(TripRead.class);
                        // The key is put on the answer so the next screen can refer to this trip.
                        tripAnswer.setPushKey(pushKey);
                        ResponseRead response = tripAnswer.getResponse();
                        // Any status other than success or error keeps the dialog up and the
                        // listener attached.
                        if ("success".equals(response.getStatus())) {
                            progress.dismiss();
                            // Removing the listener keeps later changes to the node from opening
                            // the screen again.
                            tripRead.removeEventListener(this);
                            Intent intent = new Intent(activity, CarReservation2Activity.class);
                            intent.putExtra("trip", tripAnswer);
                            intent.putExtra("car", car);
                            intent.putExtra("pod", pod);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if ("error".equals(response.getStatus())) {
                            progress.dismiss();
                            tripRead.removeEventListener(this);
                            Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progress.dismiss();
                        Toast.makeText(activity, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progress.dismiss();
                Toast.makeText(activity, "Falha ao gravar Reserva", Toast.LENGTH_LONG).show();
            }
        });
    }
}
