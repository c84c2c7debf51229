/*
 * Runs the vehicle damage check that opens a trip (trip start) or closes one (car return), using
 * six tappable car areas that turn green once damage is recorded for them. onCreate reads the
 * trip, pod and vehicle from the intent extras, then keeps pod and vehicle current through
 * Firebase listeners, which colour the areas from the vehicle's damage list. Tapping an area opens
 * DamageListActivity with that area's existing damage types, and a successful result turns the
 * area green. At trip start, Next writes a status change to the write node and waits for the
 * backend's reply on the read node before opening NavigationActivity. On car return, Next goes
 * straight to FinishActivity. The "myPrefs" SharedPreferences carry state between screens: the
 * uid, the active_reservation stage and one entry per area key.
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
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.DamageReport;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.ResponseRead;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.model.write.ChangeTripStatusWrite;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ReportDamageActivity extends AppCompatActivity {

    /**
     * Request codes for the six area screens. onActivityResult uses them to tell which area's
     * screen returned, so each area must keep its own value.
     */
    static int FRONT_DAMAGE = 1;
    static int INTERIOR_DAMAGE = 2;
    static int LEFT_SIDE_DAMAGE = 3;
    static int RIGHT_SIDE_DAMAGE = 4;
    static int ROOF_DAMAGE = 5;
    static int BACK_DAMAGE = 6;

    /**
     * Shared static handle, replaced from Utils.getDatabase on every onCreate and used by all
     * reads and writes here.
     */
    private static FirebaseDatabase database;

    private TextView btnFront;
    private TextView btnInterior;
    private TextView btnLeft;
    private TextView btnRight;
    private TextView btnRoof;
    private TextView btnBackCar;
    private Button btnNext;

    private TouchDelegate delegate;

    private Typeface mTypeFace;
    private Typeface mTypeFaceMenu;
    private MapViewPod pod;
    private Vehicle car;
    private TripRead trip;
    private ProgressDialog progress;
    /**
     * Set from the "car_return" extra. It chooses the return flow or the trip-start flow in
     * onCreate, in the Next button and in onBackPressed.
     */
    private Boolean returningCar = false;
    /**
     * Sent to every DamageListActivity as the "status" extra: "open" at trip start, "close" on
     * return, and empty if the activity started without extras.
     */
    private String status = "";
    /**
     * Kept as fields so getCarInformation and onDestroy can detach each listener from the same
     * reference it was added to.
     */
    private DatabaseReference mfbPod, mfbCar;
    private ValueEventListener podListener, carListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_report);

        database = Utils.getDatabase();

        // Only the back label uses this typeface.
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");

        TextView back = (TextView) findViewById(R.id.tv_back);
        TextView done = (TextView) findViewById(R.id.tv_done);
        back.setTypeface(mTypeFaceMenu);
        // The on-screen back label always closes the screen, even at trip start, where
        // onBackPressed ignores the hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At trip start, Next waits for the backend through writeStatusChange. On return,
                // it moves on at once without writing anything to Firebase.
                if (!returningCar) {
                    writeStatusChange();
                }else{
                    Intent intent = new Intent(ReportDamageActivity.this, FinishActivity.class);
                    intent.putExtra("car", car);
                    intent.putExtra("pod", pod);
                    intent.putExtra("trip", trip);
                    // Marks the reservation stage as "lock" before FinishActivity starts. commit
                    // writes synchronously, so the value is saved by then. This activity is not
                    // finished and stays on the back stack.
                    SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("active_reservation", "lock");
                    editor.commit();
                    startActivity(intent);
                }
            }
        });

        btnFront = (TextView) findViewById(R.id.btn_front);
        btnInterior = (TextView) findViewById(R.id.btn_interior);
        btnLeft = (TextView) findViewById(R.id.btn_left);
        btnRight = (TextView) findViewById(R.id.btn_right);
        btnBackCar = (TextView) findViewById(R.id.btn_back);
        btnRoof = (TextView) findViewById(R.id.btn_roof);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // pod and car are taken from the extras only when a pod extra exists. Otherwise they
            // stay null until the Firebase listeners fill them in.
            if (bundle.getSerializable("pod")!= null) {
                pod = (MapViewPod) bundle.getSerializable("pod");
                car = (Vehicle) bundle.getSerializable("car");
            }
            // getBoolean returns false when the key is missing, so an absent flag selects the
            // trip-start flow.
            returningCar = bundle.getBoolean("car_return");
            trip = (TripRead)bundle.getSerializable("trip");

            // Needs a non-null trip, because the pod path is built from trip.getPodId(). The
            // listener's results come later and update pod and car.
            getPodInformation();

            // On return, the areas are coloured from the saved area entries. Firebase data
            // arriving later can only add green through setPreviousDamages.
            if(returningCar){
                checkCurrentdamages();
                status = "close";
            }else{
                // At trip start, each of the six area keys is passed to StorePair with an empty
                // value. These are the same keys checkCurrentdamages reads on return, where an
                // empty value means the plain image.
                SharedPrefStore store = new SharedPrefStore();
                SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                store.StorePair(settings, editor, "Dianteira", "");
                store.StorePair(settings, editor, "Interior", "");
                store.StorePair(settings, editor, "Lado Esquerdo", "");
                store.StorePair(settings, editor, "Lado Direito", "");
                store.StorePair(settings, editor, "Teto", "");
                store.StorePair(settings, editor, "Traseira", "");
                status = "open";
            }
        }

        // Each of the six area handlers follows this pattern with its own location key and request
        // code. For example, if the damages are [(Teto, A), (Dianteira, B), (Dianteira, C)], the
        // front area sends currentDamages ["B", "C"], and an area with no matches sends an empty
        // list.
        btnFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();

                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Dianteira")){
                        currentDamages.add(damage.getType());
                    }
                }

                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Dianteira");
                intent.putExtra("status", status);
                // The booking id is sent as a String, so the receiving screen must read it with
                // getStringExtra.
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                // The request code tells onActivityResult which button to turn green when this
                // area's screen reports RESULT_OK.
                startActivityForResult(intent, FRONT_DAMAGE);
            }
        });

        btnInterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();

                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Interior")){
                        currentDamages.add(damage.getType());
                    }
                }

                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Interior");
                intent.putExtra("status", status);
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, INTERIOR_DAMAGE);
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();

                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Lado Esquerdo")){
                        currentDamages.add(damage.getType());
                    }
                }

                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Lado Esquerdo");
                intent.putExtra("status", status);
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, LEFT_SIDE_DAMAGE);
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();

                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Lado Direito")){
                        currentDamages.add(damage.getType());
                    }
                }

                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Lado Direito");
                intent.putExtra("status", status);
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, RIGHT_SIDE_DAMAGE);
            }
        });

        btnRoof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();
                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Teto")){
                        currentDamages.add(damage.getType());
                    }
                }
                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Teto");
                intent.putExtra("status", status);
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, ROOF_DAMAGE);
            }
        });

        // btnBackCar is the car's rear area. It is separate from the tv_back label, which closes
        // the screen.
        btnBackCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportDamageActivity.this, DamageListActivity.class);
                ArrayList<String> currentDamages = new ArrayList<String>();
                for (DamageReport damage : car.getDamages()){
                    if (damage.getLocation().equals("Traseira")){
                        currentDamages.add(damage.getType());
                    }
                }
                intent.putStringArrayListExtra("currentDamages", currentDamages);
                intent.putExtra("location", "Traseira");
                intent.putExtra("status", status);
                intent.putExtra("bookId", String.valueOf(trip.getBookingId()));
                intent.putExtra("car", car);
                intent.putExtra("pod", pod);
                startActivityForResult(intent, BACK_DAMAGE);
            }
        });
    }

    /**
     * Each area's saved value is tested only for emptiness: "" gives the plain image and any other
     * value gives the green one. A key that was never stored also reads as "", so that area stays
     * plain.
     */
    private void checkCurrentdamages() {
        SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String front = settings.getString("Dianteira", "");
        String interior = settings.getString("Interior", "");
        String leftSide = settings.getString("Lado Esquerdo", "");
        String rightSide = settings.getString("Lado Direito", "");
        String roof = settings.getString("Teto", "");
        String back = settings.getString("Traseira", "");

        if(front.equals("")){
            btnFront.setBackgroundResource(R.drawable.img_dianteira);
        }else{
            btnFront.setBackgroundResource(R.drawable.img_dianteira_green);
        }

        if(interior.equals("")){
            btnInterior.setBackgroundResource(R.drawable.img_interior);
        }else{
            btnInterior.setBackgroundResource(R.drawable.img_interior_green);
        }

        if(leftSide.equals("")){
            btnLeft.setBackgroundResource(R.drawable.img_lado_esquerdo);
        }else{
            btnLeft.setBackgroundResource(R.drawable.img_lado_esquerdo_green);
        }

        if(rightSide.equals("")){
            btnRight.setBackgroundResource(R.drawable.img_lado_direito);
        }else{
            btnRight.setBackgroundResource(R.drawable.img_lado_direito_green);
        }

        if(roof.equals("")){
            btnRoof.setBackgroundResource(R.drawable.img_teto);
        }else{
            btnRoof.setBackgroundResource(R.drawable.img_teto_green);
        }

        if(back.equals("")){
            btnBackCar.setBackgroundResource(R.drawable.img_traseira);
        }else{
            btnBackCar.setBackgroundResource(R.drawable.img_traseira_green);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Cancelled results leave the button image and the
        // Next label unchanged. Because of this outer check, the inner RESULT_CANCELED branches
        // can never run.
        if (resultCode == RESULT_OK) {
            // Any successful area result changes the Next label to the R.string.next text.
            btnNext.setText(this.getResources().getString(R.string.next));
            if(requestCode == FRONT_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnFront.setBackgroundResource(R.drawable.img_dianteira_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnFront.setBackgroundResource(R.drawable.img_dianteira);
                }
            }
            if(requestCode == INTERIOR_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnInterior.setBackgroundResource(R.drawable.img_interior_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnInterior.setBackgroundResource(R.drawable.img_interior);
                }
            }
            if(requestCode == LEFT_SIDE_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnLeft.setBackgroundResource(R.drawable.img_lado_esquerdo_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnLeft.setBackgroundResource(R.drawable.img_lado_esquerdo);
                }
            }
            if(requestCode == RIGHT_SIDE_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnRight.setBackgroundResource(R.drawable.img_lado_direito_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnRight.setBackgroundResource(R.drawable.img_lado_direito);
                }
            }
            if(requestCode == ROOF_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnRoof.setBackgroundResource(R.drawable.img_teto_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnRoof.setBackgroundResource(R.drawable.img_teto);
                }
            }
            if(requestCode == BACK_DAMAGE){
                if(resultCode == RESULT_OK){
                    btnBackCar.setBackgroundResource(R.drawable.img_traseira_green);
                }
                if(resultCode == RESULT_CANCELED){
                    btnBackCar.setBackgroundResource(R.drawable.img_traseira);
                }
            }
        }
    }


    /**
     * The listener stays registered until onDestroy. Every later change to the pod node re-reads
     * the pod and chains getCarInformation, which replaces the vehicle listener.
     */
    private void getPodInformation() {
        // Watches the pod node named by the trip's pod id. Each change replaces pod and restarts
        // the vehicle listener.
        mfbPod = database.getReference("app/read/pods/"+String.valueOf(trip.getPodId()));
        podListener = mfbPod.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing pod node is ignored. pod keeps its earlier value and no vehicle
                // listener is started.
                if (snapshot.exists()) {
                    pod = snapshot.getValue(MapViewPod.class);
                    getCarInformation();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    private void getCarInformation() {
        // Detaches the previous vehicle listener first. Without this, each pod update would add
        // another listener on the vehicle node and colour the areas once per listener.
        if (carListener != null) mfbCar.removeEventListener(carListener);
        // The vehicle is read as a child of the pod node, under the trip's vehicle id.
        mfbCar = database.getReference("app/read/pods/"+String.valueOf(trip.getPodId())+"/vehicles/"+ String.valueOf(trip.getVehicleId()));
        carListener = mfbCar.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    car = snapshot.getValue(Vehicle.class);
                    // Sets the id from the trip's vehicle id, because the car object now comes
                    // from the snapshot rather than the extras.
                    car.setCarId(String.valueOf(trip.getVehicleId()));
                    if (car.getDamages().size() > 0) {
                        setPreviousDamages(car.getDamages());
                    }
                }
                // This runs even when the snapshot is missing. In that case car keeps its earlier
                // value from the extras, and without one there is nothing to colour. The call also
                // repeats the colouring from the size check above it. The repeat is harmless,
                // because setPreviousDamages only turns areas green.
                if (car != null) setPreviousDamages(car.getDamages());
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either listener may not exist, for example when no extras arrived. The null checks skip
        // detaching in that case.
        if (podListener != null) mfbPod.removeEventListener(podListener);
        if (carListener != null) mfbCar.removeEventListener(carListener);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key closes the screen only on car return. At trip start it does
        // nothing, so the user leaves through Next or the back label.
        if(returningCar)
            finish();
    }

    /**
     * Turns green every area that appears in the list and never resets an area to plain. Areas
     * already green from saved values or earlier results stay green, and calling it again with the
     * same list changes nothing.
     */
    private void setPreviousDamages(List<DamageReport> damages){
        for(DamageReport dmg: damages){
            // Every location must be non-null, because a switch on a String throws
            // NullPointerException for null.
            switch(dmg.getLocation()){
                case "Dianteira":
                    btnFront.setBackgroundResource(R.drawable.img_dianteira_green);
                    break;
                case "Interior":
                    btnInterior.setBackgroundResource(R.drawable.img_interior_green);
                    break;
                case "Lado Esquerdo":
                    btnLeft.setBackgroundResource(R.drawable.img_lado_esquerdo_green);
                    break;
                case "Lado Direito":
                    btnRight.setBackgroundResource(R.drawable.img_lado_direito_green);
                    break;
                case "Teto":
                    btnRoof.setBackgroundResource(R.drawable.img_teto_green);
                    break;
                case "Traseira":
                    btnBackCar.setBackgroundResource(R.drawable.img_traseira_green);
                    break;
                // Locations other than the six area keys are skipped, so they colour nothing.
                default:
                    break;
            }
        }
    }
    /**
     * Starts the trip-start handshake. It writes a ChangeTripStatusWrite asking for step
     * "navigation", and on success hands over to readStatusChange to wait for the backend's
     * answer.
     */
    private void writeStatusChange(){
        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Terminando Reporte de Danos");
        // The dialog cannot be dismissed by the user, so the screen is blocked until a failure, an
        // error response or the move to navigation dismisses it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        ChangeTripStatusWrite statusChange = new ChangeTripStatusWrite();
        statusChange.setBookingId(this.trip.getBookingId());
        statusChange.setTrack(Utils.generateTrack());
        statusChange.setStep("navigation");
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // The uid comes from preferences and defaults to "". Both the write path and the read path
        // are built from it.
        String uid = pref.getString("uid", "");
        // A successful write only means the request was stored under the user's write node.
        // Whether the step changed is reported later on the matching read node.
        database.getReference( "app/write/users/" + uid + "/trip/" + this.trip.getPushKey())
                .setValue(statusChange).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                readStatusChange();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed write dismisses the dialog so the user can tap Next again, which builds
                // a fresh request.
                progress.dismiss();
                Toast.makeText(ReportDamageActivity.this, "Falha ao solicitar cancelamento", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readStatusChange() {
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uid = pref.getString("uid", "");
        // The backend answers on the matching read node. That node is watched until a success
        // that leads on, an error response, or the node disappears.
        final DatabaseReference mfbStatusRead = database.getReference( "app/read/users/" + uid + "/trip/" + this.trip.getPushKey());
        mfbStatusRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // This local trip hides the activity's trip field. The code below uses
                    // ReportDamageActivity.this.trip when it needs the field.
                    TripRead trip = dataSnapshot.getValue(TripRead.class);
                    ResponseRead res = trip.getResponse();
                    // The listener is detached once "success" leads on to navigation, so later
                    // changes to the node cannot open it again. Any status other than "success" or
                    // "error" leaves the dialog showing and keeps waiting.
                    switch (res.getStatus()) {
                        case "success":
                            // A success for any step other than "navigation" is ignored, and the
                            // dialog keeps waiting for a later change to the node.
                            if (trip.getStep().equals("navigation")) {
                                if (!returningCar) {
                                    progress.dismiss();
                                    mfbStatusRead.removeEventListener(this);
                                    Intent intent = new Intent(ReportDamageActivity.this, NavigationActivity.class);
                                    intent.putExtra("car", car);
                                    intent.putExtra("pod", pod);
                                    intent.putExtra("trip", ReportDamageActivity.this.trip);
                                    SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("active_reservation", "navigation");
                                    SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                                    String uid = pref.getString("uid", "");

                                    // Records the "Navigation" step under root/CurrentlyBooking
                                    // for this uid. This write is not awaited, so navigation
                                    // continues whether or not it succeeds.
                                    DatabaseReference mRef = database.getReference("root/CurrentlyBooking/" + uid);
                                    mRef.child("step").setValue("Navigation");
                                    // commit saves the "navigation" stage synchronously before
                                    // NavigationActivity starts.
                                    editor.commit();
                                    startActivity(intent);
                                    // Finishing removes this screen from the back stack, so the
                                    // back key in navigation does not return to the damage check.
                                    finish();
                                }
                            }
                            break;
                        case "error":
                            progress.dismiss();
                            mfbStatusRead.removeEventListener(this);
                            Toast.makeText(ReportDamageActivity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                } else {
                    mfbStatusRead.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read dismisses the dialog and shows a toast, so the user can try
                // Next again.
                progress.dismiss();
                Toast.makeText(ReportDamageActivity.this, "Falha ao ler resposta da reserva", Toast.LENGTH_LONG).show();
            }
        });
    }
}
