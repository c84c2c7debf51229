/*
 * Post-trip screen that shows the car, pod, package hours and start time, and collects a rating.
 * Car and pod come from the extras when present, otherwise from a pod-then-car database chain;
 * either way setTripSummary then reads the trip's start. Suggestions load once into a two-column
 * grid whose adapter reports taps through addSelection and removeSelection. Sending needs at least
 * one star and writes an "evaluation" step with the rating, the chosen suggestions and the
 * comment. The code then waits on the trip's read node, and on success clears the active
 * reservation in myPrefs and opens the map.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.FeedbackSuggestion;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;
import br.com.solrevan.solrevan.model.write.FeedbackSuggestionWrite;
import br.com.solrevan.solrevan.model.write.FeedbackWrite;
import br.com.solrevan.solrevan.presenter.FeedbackSuggestionAdapter;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Trip summary after the car was returned, and its rating: stars, the suggestions the user taps
 * (FeedbackSuggestionAdapter) and a comment, sent as the trip's "evaluation" step. Once the
 * backend takes it the map opens again.
 */
public class EndActivity extends AppCompatActivity {

    /**
     * Step name written with the evaluation.
     */
    private static final String STEP_EVALUATION = "evaluation";

    /**
     * Static, so every instance shares it; each onCreate sets it again.
     */
    private static FirebaseDatabase database;
    private TripRead trip;
    private Vehicle car;
    private MapViewPod pod;
    private ProgressDialog progress;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it, then notifying,
     * updates the grid.
     */
    private List<FeedbackSuggestion> feedbackList = new ArrayList<>();
    /**
     * Holds the same objects as feedbackList, in tap order; this list is what gets sent.
     */
    private List<FeedbackSuggestion> selected = new ArrayList<>();
    private FeedbackSuggestionAdapter adapter;
    private RatingBar ratingBar;
    private EditText etComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end);

        database = Utils.getDatabase();

        Bundle extras = getIntent().getExtras();
        trip = (TripRead) extras.getSerializable("trip");
        // The car is taken from the extras only when a pod is present too.
        if (extras.getSerializable("pod") != null) {
            pod = (MapViewPod) extras.getSerializable("pod");
            car = (Vehicle) extras.getSerializable("car");
            // With extras, the summary uses them as passed, without reloading car or pod from the
            // database.
            setTripSummary();
        } else {
            getPodInformation();
        }

        ratingBar = (RatingBar) findViewById(R.id.rating_trip);
        etComments = (EditText) findViewById(R.id.etxt_comments);

        RecyclerView suggestionsView = (RecyclerView) findViewById(R.id.feedback_list);
        // The adapter gets the list while it is still empty; rows appear once
        // getFeedbackSuggestions fills it.
        adapter = new FeedbackSuggestionAdapter(this, feedbackList);
        suggestionsView.setLayoutManager(new GridLayoutManager(this, 2));
        suggestionsView.setAdapter(adapter);
        getFeedbackSuggestions();

        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero stars are refused; half a star is refused too, since 0.5 is below 1.
                if (ratingBar.getRating() < 1) {
                    Toast.makeText(EndActivity.this, "Avalie sua viagem", Toast.LENGTH_SHORT).show();
                } else {
                    writeEvaluation();
                }
            }
        });
    }

    /**
     * The adapter reports a newly selected chip by its position in the list.
     */
    public void addSelection(int position) {
        // position is an index into feedbackList as currently loaded; reporting the same position
        // twice adds the suggestion twice.
        selected.add(feedbackList.get(position));
    }

    /**
     * The adapter reports an unselected chip by its suggestion id.
     */
    public void removeSelection(int id) {
        // Removes only the first entry with this id, so one unselect undoes one select.
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getId() == id) {
                selected.remove(i);
                return;
            }
        }
    }

    private void getFeedbackSuggestions() {
        database.getReference("root/feedbackSuggestions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first keeps entries from doubling if the data is delivered again.
                feedbackList.clear();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    // Suggestions keep the child order in which the database returns them.
                    feedbackList.add(item.getValue(FeedbackSuggestion.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void getPodInformation() {
        database.getReference("app/read/pods/" + trip.getPodId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    pod = snapshot.getValue(MapViewPod.class);
                    // The car read starts only once the pod node exists; a missing pod or car
                    // leaves the summary empty.
                    database.getReference("app/read/pods/" + trip.getPodId() + "/vehicles/" + trip.getVehicleId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot carSnapshot) {
                            if (carSnapshot.exists()) {
                                // The car id is not set on this path; only brand, model and plate
                                // are shown.
                                car = carSnapshot.getValue(Vehicle.class);
                                setTripSummary();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void setTripSummary() {
        ((TextView) findViewById(R.id.tv_list_brand_model)).setText(car.getBrand() + " " + car.getModel() + " - " + car.getLicensePlate());
        ((TextView) findViewById(R.id.tv_list_name)).setText(pod.getIdentification());
        ((TextView) findViewById(R.id.tv_trip_combo)).setText("Pacote: " + trip.getCombo() + " h");
        // Runs after the summary on both paths, so the start is always read from the database.
        getTripStart();
    }

    /**
     * The trip passed on may predate its start, so the start is read from the trip as the database holds it.
     */
    private void getTripStart() {
        String uid = getSharedPreferences("myPrefs", MODE_PRIVATE).getString("uid", "");
        database.getReference("app/read/users/" + uid + "/trip/" + trip.getPushKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node leaves the start label as laid out.
                if (snapshot.exists()) {
                    ((TextView) findViewById(R.id.tv_trip_start)).setText("Início: " + snapshot.getValue(TripRead.class).getStart());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void writeEvaluation() {
        // The dialog cannot be cancelled, so the screen stays blocked until an answer or failure
        // dismisses it.
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Enviando avaliação");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Turns each selected suggestion into an id-and-text pair; with none selected, the reason
        // list is sent empty.
        List<FeedbackSuggestionWrite> reasons = new ArrayList<>();
        for (FeedbackSuggestion suggestion : selected) {
            FeedbackSuggestionWrite reason = new FeedbackSuggestionWrite();
            reason.setId(suggestion.getId());
            reason.setText(suggestion.getText());
            reasons.add(reason);
        }
        FeedbackWrite nps = new FeedbackWrite();
        // The cast drops any half star: a rating of 3.5 is sent as 3.
        nps.setRate((int) ratingBar.getRating());
        nps.setReason(reasons);
        // The comment is sent as typed and may be empty.
        nps.setComments(etComments.getText().toString());

        ChangeTripStatusWrite evaluation = new ChangeTripStatusWrite();
        evaluation.setBookingId(trip.getBookingId());
        evaluation.setTrack(Utils.generateTrack());
        evaluation.setStep(STEP_EVALUATION);
        evaluation.setNps(nps);

        final String uid = getSharedPreferences("myPrefs", MODE_PRIVATE).getString("uid", "");
        // The whole write node for this trip is replaced; listening for the answer starts only
        // after the write is confirmed.
        database.getReference("app/write/users/" + uid + "/trip/" + trip.getPushKey()).setValue(evaluation).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                readEvaluation(uid);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // After a failed write the screen is usable again for another send.
                progress.dismiss();
                Toast.makeText(EndActivity.this, "Falha ao enviar avaliação", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The trip is over once its read node leaves "Trip-Ended"; until then the map would send the
     * user back here.
     */
    private void readEvaluation(String uid) {
        final DatabaseReference mfbRead = database.getReference("app/read/users/" + uid + "/trip/" + trip.getPushKey());
        // A persistent listener, because the backend answers after the write; it fires with the
        // current value first and then on every change.
        mfbRead.addValueEventListener(new ValueEventListener() {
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
                    // Removing the listener stops later changes from being handled again.
                    mfbRead.removeEventListener(this);
                    Toast.makeText(EndActivity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                } else if ("success".equals(res.getStatus()) && !"Trip-Ended".equals(answer.getStep())) {
                    progress.dismiss();
                    mfbRead.removeEventListener(this);
                    SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
                    // Stored as the string "false", not a boolean, under the same key the
                    // reservation flow fills.
                    editor.putString("active_reservation", "false");
                    // commit writes synchronously, so the cleared state is on disk before the map
                    // starts.
                    editor.commit();
                    Toast.makeText(EndActivity.this, "Obrigado pela avaliação!", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(EndActivity.this, MapsActivity.class));
                    // Finishing removes this screen, so Back from the map does not return to the
                    // rating.
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Firebase sends no more events after a cancel, so the dialog is dismissed and the
                // wait ends here.
                progress.dismiss();
                Toast.makeText(EndActivity.this, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();
            }
        });
    }
}
