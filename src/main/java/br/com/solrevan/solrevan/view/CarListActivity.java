/*
 * Lists the vehicles of every pod under app/read/pods in Firebase, nearest first, measured from
 * Globals.CURRENT_LOCATION. onCreate gives the adapter the allCars list itself and starts a
 * lasting value listener. Each database change rebuilds mViewPods in onDataChange, then mountList
 * refills allCars in place, sorts it and notifies the adapter. onDestroy removes the listener. A
 * missing current location or a cancelled read closes the activity with a toast.
 */
package br.com.solrevan.solrevan.view;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.presenter.CarListAdapter;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CarListActivity extends AppCompatActivity {

    /**
     * Static, so the instance from Utils.getDatabase is shared by every instance of this activity.
     */
    private static FirebaseDatabase database;
    private DatabaseReference mfbAppPods;
    private DatabaseReference mfbPod;
    /**
     * Kept so onDestroy can remove this exact listener from mfbAppPods.
     */
    private ValueEventListener podsListener;
    private static final String TAG = "ListActivity";
    private RecyclerView mListView;
    private Typeface mTypeFace;
    /**
     * Rebuilt from scratch on every snapshot and read by mountList.
     */
    private List<MapViewPod> mViewPods = new ArrayList<MapViewPod>();
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced; a new list would leave the adapter showing the old one.
     */
    private ArrayList<Vehicle> allCars = new ArrayList<>();
    private LatLng userPosition;

    private CarListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/fonte_solrevan.ttf");
        TextView btnBack = (TextView) findViewById(R.id.tv_back);
        btnBack.setTypeface(tf);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (RecyclerView) findViewById(R.id.car_list_view);

        adapter = new CarListAdapter(CarListActivity.this, allCars);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mListView.setLayoutManager(layoutManager);
        mListView.setItemAnimator(new DefaultItemAnimator());
        mListView.setAdapter(adapter);

        // Logs the list view once per creation to both analytics helpers.
        Utils.facebookLogNoPar(CarListActivity.this, "VIEW_VEHICLE_LIST");
        Utils.firebaseEvent(CarListActivity.this, "VIEW_VEHICLE_LIST",null);

        TextView actionBarMapView = (TextView) findViewById(R.id.tv_action_bar_map);
        mTypeFace = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_6.ttf");
        actionBarMapView.setTypeface(mTypeFace);
        actionBarMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // popBackStack is asynchronous, so the count doesn't drop while the loop runs, and
                // one pop is queued for each entry counted.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }

            }
        });

        database = Utils.getDatabase();
        mfbPod = database.getReference("viewPOD");

        // Starts the listener; the list stays empty until the first snapshot arrives.
        getViewPods();

        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        autocompleteFragment.setHint(this.getResources().getString(R.string.search_address));
        LatLng center = new LatLng(-23.54750004, -46.63611);

        LatLngBounds bounds = new LatLngBounds(center, new LatLng(-23.54750004, -46.63611));

        autocompleteFragment.setBoundsBias(bounds);

        // Selecting a place does nothing here; only an error gives feedback.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {

            }

            @Override
            public void onError(Status status) {
                Toast.makeText(CarListActivity.this, "Ocorreu um Erro, tenta novamente", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Turns each pod's position into a distance from the current location, copies that distance
     * onto each of the pod's vehicles, collects all the vehicles into allCars and sorts them
     * nearest first.
     */
    private void mountList(){

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location currentLocation = Globals.CURRENT_LOCATION;

        // Cleared first so every rebuild starts from an empty list rather than appending to the
        // last one.
        allCars.clear();
        if(currentLocation == null){

            Toast.makeText(getApplicationContext(), "Não foi possível definir sua localização .", Toast.LENGTH_SHORT).show();
            finish();

        }else {

            userPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            for(int a = 0; a < mViewPods.size(); a++){

                MapViewPod tempPod = mViewPods.get(a);
                // Pod coordinates are stored as strings; each must parse as a number or
                // parseDouble throws.
                Double lat = Double.parseDouble(tempPod.getLatitude());
                Double lng = Double.parseDouble(tempPod.getLongitude());
                LatLng mLatLng = new LatLng(lat,lng);
                float[] res = new float[1];
                // distanceBetween writes the distance in metres into res[0].
                Location.distanceBetween(userPosition.latitude,userPosition.longitude,mLatLng.latitude,mLatLng.longitude,res);
                float distanceKm = res[0];
                distanceKm = distanceKm/1000;
                String value;
                // Over one kilometre shows one decimal and " Km"; otherwise it shows whole metres.
                // In the default locale's format, 1530 m gives "1.5 Km", 850 m gives "850 m", and
                // exactly 1000 m is not over 1, so it gives "1000 m".
                if(distanceKm > 1){
                    value = String.format("%.1f",distanceKm);
                    value += " Km";
                }else{
                    value = String.format("%.0f",res[0]);
                    value += " m";
                }

                tempPod.setDistance(value);
                for(Vehicle vc: tempPod.getVehiclesList()){
                    vc.setPod(tempPod);
                    // Always one decimal of kilometres with any comma replaced by a dot, so 1530 m
                    // gives "1.5" whatever the locale's decimal separator.
                    vc.setDistance(String.format("%.1f",distanceKm).replace(",","."));
                    vc.setStrDistance(value);
                    allCars.add(vc);
                }
            }

            if(allCars.size() > 0){

                // Collections.sort is stable, so vehicles with equal distances, such as those of
                // one pod, keep the order they were added in.
                Collections.sort(allCars, new Comparator<Vehicle>() {
                    @Override
                    public int compare(Vehicle vehicle1, Vehicle vehicle2)
                    {
                        return  vehicle1.returnFloatDistance().compareTo(vehicle2.returnFloatDistance());
                    }
                });
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void getViewPods(){

        mfbAppPods = database.getReference("app/read/pods");
        // This is a lasting listener, so every change under app/read/pods rebuilds the list, until
        // onDestroy removes it.
        podsListener = mfbAppPods.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mViewPods.clear();
                // Each child is one pod. Its "vehicles" children are mapped to Vehicle objects,
                // and each one's carId is set from its child key.
                for (DataSnapshot podObject: dataSnapshot.getChildren()) {
                    MapViewPod vp = podObject.getValue(MapViewPod.class);
                    ArrayList<Vehicle> vCars = new ArrayList<>();
                    for(DataSnapshot vcObject: podObject.child("vehicles").getChildren()){
                        Vehicle vc = vcObject.getValue(Vehicle.class);
                        vc.setCarId(vcObject.getKey());
                        vCars.add(vc);
                    }
                    vp.setVehiclesList(vCars);
                    // The filter list starts as the same list object as the full vehicle list.
                    vp.setFilterVehicles(vp.getVehiclesList());
                    mViewPods.add(vp);

                }

                // Runs once per snapshot, after every pod has been collected.
                mountList();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The list can't load without this read, so the user is told, a crash report is
                // sent and the screen closes.
                Toast.makeText(getApplicationContext(), "Não foi possível carregar a lista de Pods. verifique sua conexão e tente novamente", Toast.LENGTH_SHORT).show();
                FirebaseCrash.report(new Exception("Problema carregar lista de PODs"));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the listener would keep calling mountList for a destroyed activity
        // on every later change.
        mfbAppPods.removeEventListener(podsListener);
    }
}
