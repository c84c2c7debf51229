/*
 * Shows one vehicle at a pickup location with its details, a map route to it and a pager of hour
 * packages, then starts a booking. onCreate reads the pod and car from the intent extras and fills
 * the views. It also requests the map asynchronously and loads the category price from Firebase,
 * and only that price load starts the packages listener that rebuilds the pager. When the map is
 * ready, a DownloadTask fetches Directions JSON that a chained ParserTask turns into a polyline.
 * The fields car, pod and currentPackage are shared state read by the confirmation dialog and by
 * both booking paths.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.Directions.DirectionsJSONParser;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.APICalls;
import br.com.solrevan.solrevan.Utils.FirebaseBooking;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZoomLoginCalls;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Prices;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.presenter.ConfirmUseDialog;

import com.bumptech.glide.Glide;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives the map through onMapReady once setPodMarker asks for it; the LocationListener callback
 * has an empty body.
 */
public class ListReservationActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener{

    private GoogleMap mMap;
    private TextView txtCarName, txtCarPlate, txtTransmissionIcon, txtTransmission, txtFuelIcon, txtFuel, txtPlaceIcon, txtPodName, txtDistanceIcon, txtDistance, txtBusinessHour, txtAddress, txtRodizioAlert;
    private ImageView carPicture;
    private Button btnUseNow;
    private Typeface mTypeFaceMenu, mTypeFace;
    /**
     * Deserialized from the "pod" extra in onCreate and stays null without extras, while the map,
     * pricing and booking code all dereference it.
     */
    private MapViewPod pod;
    /**
     * Also read from the extras; getCarPrice later stores the fetched Prices on this object, and
     * every package copies them from here.
     */
    private Vehicle car;
    private ProgressDialog progress;
    private ViewPager packagerPager;
    private HourPackagePageAdapter packageAdapter;
    /**
     * Index 0 is the zero-hour package built in getPackages, followed by the packages stored in
     * Firebase; the pager adapter holds this same list object.
     */
    private ArrayList<HourPackage> packages = new ArrayList<>();
    /**
     * Null until the first packages snapshot arrives, then reset to the zero-hour entry on each
     * data change and moved by page scrolling; passed to the dialog and to both booking paths.
     */
    private HourPackage currentPackage;
    private ImageView rightArrowPackage, leftArrowPackage;
    /**
     * Reset to false in onCreate and forwarded to the dialog; startBooking uses it to pick between
     * direct booking and face verification.
     */
    private boolean zoomLogin = false;

    //Firebase
    private static FirebaseDatabase database;
    private DatabaseReference mfbPackage, mfbPrices;
    /**
     * Kept so onDestroy can detach the persistent packages listener.
     */
    private ValueEventListener packagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_reservation);
        zoomLogin = false;
        database = Utils.getDatabase();

        //Font typeface from action to the 'x'
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_6.ttf");

        TextView txtMenu = (TextView) findViewById(R.id.tv_action_bar_menu);
        txtMenu.setTypeface(mTypeFaceMenu);
        txtMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras none of the details, map or prices are set up, but the reserve button
        // below still gets its listener.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            pod = (MapViewPod) bundle.getSerializable("pod");
            car = (Vehicle) bundle.getSerializable("car");
            // Order matters: getCarPrice must run before getPackages, because each package copies
            // car.getPrices(), so packages are only requested from inside the price callback.
            setCarAndPodInformation();
            setPodMarker();
            getCarPrice();
        }

        btnUseNow = (Button) findViewById(R.id.button_reserve);
        btnUseNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only opens the dialog; the booking itself starts later through the
                // public startBooking.
                sendUseNowClickEvents();
                confirmationDialog();
            }
        });
    }

    private void setCarAndPodInformation(){
        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_7.ttf");

        txtCarName = (TextView) findViewById(R.id.text_model);
        txtCarPlate = (TextView) findViewById(R.id.text_plate);
        txtTransmissionIcon = (TextView) findViewById(R.id.text_transmission_icon);
        txtTransmission = (TextView) findViewById(R.id.text_transmission);
        txtFuelIcon = (TextView) findViewById(R.id.text_fuel_icon);
        txtFuel = (TextView) findViewById(R.id.text_fuel_level);
        txtPlaceIcon = (TextView) findViewById(R.id.text_place_icon);
        txtPodName = (TextView) findViewById(R.id.text_place_name);
        txtDistanceIcon = (TextView) findViewById(R.id.text_distance_icon);
        txtDistance = (TextView) findViewById(R.id.text_distance);
        txtBusinessHour = (TextView) findViewById(R.id.text_business_hour);
        txtAddress = (TextView) findViewById(R.id.text_pod_address);
        carPicture = (ImageView) findViewById(R.id.car_picture);
        packagerPager = (ViewPager) findViewById(R.id.pager_packages);
        rightArrowPackage = (ImageView) findViewById(R.id.right_arrow_package);
        leftArrowPackage = (ImageView) findViewById(R.id.left_arrow_package);
        txtRodizioAlert = (TextView) findViewById(R.id.text_rodizio);

        //Set Font
        txtTransmissionIcon.setTypeface(mTypeFace);
        txtFuelIcon.setTypeface(mTypeFace);
        txtDistanceIcon.setTypeface(mTypeFace);
        txtPlaceIcon.setTypeface(mTypeFace);

        // Glide loads the image asynchronously into the view, so the rest of the texts are set
        // without waiting for it.
        Glide.with(this).load(car.getUrlImage()).into(carPicture);
        txtCarName.setText(car.getBrand() + " " + car.getModel());
        txtCarPlate.setText(car.getLicensePlate());
        txtTransmission.setText(car.getTransmission());
        txtFuel.setText(car.getFuel());

        //Text for pod information
        txtPodName.setText(pod.getIdentification());
        txtDistance.setText(pod.getDistance());
        txtBusinessHour.setText(pod.getBusinessHour());
        txtAddress.setText(pod.getStreet() + ", " + pod.getNumber() + " - " + pod.getDistrict());

        //Rodizio Alert
        if (Utils.checkRodizio(car.getLicensePlate())){
            txtRodizioAlert.setVisibility(View.VISIBLE);
            txtRodizioAlert.setText("Atenção: Rodizio Hoje!");
        } else {
            txtRodizioAlert.setVisibility(View.VISIBLE);
            txtRodizioAlert.setText(Utils.returnRodizioDay(car.getLicensePlate()));
        }
    }

    private void setPodMarker(){
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously and calls onMapReady on this activity; everything
        // map-related waits for that callback.
        mapFragment.getMapAsync(this);
    }

    /**
     * Manipulates the map once available.
     * Centers the camera on the pod, adds its marker and, when the current
     * location is known, requests the route to the pod.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The Maps API requires location permission to be granted before enabling the my-location
        // layer, otherwise it throws a SecurityException.
        mMap.setMyLocationEnabled(true);

        //Disable zoom controls
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        // The pod stores coordinates as strings; a non-numeric value throws NumberFormatException
        // here and stops the rest of the map setup.
        LatLng fstPoint = new LatLng(
                Double.parseDouble(pod.getLatitude()),
                Double.parseDouble(pod.getLongitude())
        );
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fstPoint, 14));

        Double markerLat = Double.parseDouble(pod.getLatitude());
        Double markerLng = Double.parseDouble(pod.getLongitude());

        //Set marker
        LatLng markerLatLng = new LatLng(markerLat, markerLng);
        mMap.addMarker(new MarkerOptions()
                .position(markerLatLng)
                .title(pod.getIdentification())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue)));

        // Getting URL to the Google Directions API
        Location iniPoint = Globals.CURRENT_LOCATION;
        // Without a known current location, only the camera and marker are set and no route is
        // requested.
        if (iniPoint != null) {
            String url = getDirectionsUrl(
                    new LatLng(iniPoint.getLatitude(), iniPoint.getLongitude()),
                    new LatLng(
                            Double.parseDouble(pod.getLatitude()),
                            Double.parseDouble(pod.getLongitude())));

            // The download runs off the UI thread; its result flows through ParserTask, which
            // draws on mMap back on the UI thread.
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.execute(url);
        }
    }

    private String getDirectionsUrl(LatLng origin,LatLng dest){

        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;


        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;


        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground writes "active_reservation" = "false" into the private
        // "myPrefs" file; commit writes synchronously before returning.
        SharedPreferences.Editor editor = this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("active_reservation", "false");
        editor.commit();
    }

    /** A method to download json data from url */
    private String downloadUrl(String strUrl) throws IOException{
        // Stays empty unless the whole body is read, because any exception inside the try is only
        // logged; only a failing close in finally can escape as IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            // readLine drops line breaks, so the lines are joined without separators; JSON parsing
            // is unaffected by that.
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
            Log.d("downloading url", e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Fetches data from url passed
    private class DownloadTask extends AsyncTask<String, Void, String>{

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // A failure here is logged and the empty string is still passed on to onPostExecute.
            try{
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The parser is started for every download result, including an empty one; new
            // JSONObject("") then throws, is caught, and ParserTask returns null routes.
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);

        }
    }

    /** A class to parse the Google Directions response in JSON format */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>>>{

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            // Stays null if the JSON is invalid or the parser throws, which onPostExecute treats
            // as nothing to draw.
            List<List<HashMap<String, String>>> routes = null;

            try{
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Nothing to draw when the download or parsing failed
            if (result == null) {
                return;
            }

            ArrayList<LatLng> points = new ArrayList<LatLng>();
            PolylineOptions lineOptions = new PolylineOptions();
            MarkerOptions markerOptions = new MarkerOptions();

            // Traversing through all the routes
            for(int i=0;i<result.size();i++){
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for(int j=0;j<path.size();j++){
                    HashMap<String,String> point = path.get(j);

                    // Each point map must hold "lat" and "lng" strings; a missing key makes
                    // parseDouble throw NullPointerException on the UI thread.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // Width is in screen pixels; the color comes from the route_blue resource.
                lineOptions.width(10);
                lineOptions.color(getResources().getColor(R.color.route_blue));

            }

            // Drawing polyline in the Google Map for the last route
            mMap.addPolyline(lineOptions);
        }
    }

    private void getPackages(){
        mfbPackage = database.getReference("root/Packages");
        // addValueEventListener fires once with the current data and again on every change under
        // root/Packages, until onDestroy removes it.
        packagesListener = mfbPackage.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // A missing node leaves the old list and pager untouched, so nothing is shown on
                // first load.
                if (dataSnapshot.exists()){
                    packages.clear();

                    // The zero-hour, zero-discount entry always takes index 0 and becomes the
                    // default selection; e.g. two packages in Firebase give a list of three pages.
                    HourPackage hourPackage = new HourPackage();
                    hourPackage.setDiscount(0);
                    hourPackage.setHours(0.0);
                    hourPackage.setPrices(car.getPrices());
                    packages.add(hourPackage);

                    currentPackage = hourPackage;

                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        // Each stored package is mapped onto HourPackage and given the car's
                        // category prices, which getCarPrice loaded before this listener was
                        // attached.
                        HourPackage hPackage = postSnapshot.getValue(HourPackage.class);
                        hPackage.setPrices(car.getPrices());
                        packages.add(hPackage);
                    }
                    // The adapter and listeners are built again on every data change; the
                    // page-change listener replaces the previous one.
                    setPackagesPagerAdapter();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setPackagesPagerAdapter(){

        // A fresh adapter is built over the shared list on each data change, so the pager starts
        // again from its first page.
        packageAdapter = new HourPackagePageAdapter(this.getSupportFragmentManager(), packages);
        packagerPager.setAdapter(packageAdapter);

        packagerPager.clearOnPageChangeListeners();
        packagerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the left-most visible page while dragging, so
                // currentPackage follows it even before a page settles.
                currentPackage = packages.get(position);

                // With three packages, position 2 hides the right arrow with GONE and position 0
                // hides the left one with INVISIBLE, which keeps its layout space.
                if (position == packages.size()-1){
                    rightArrowPackage.setVisibility(View.GONE);
                } else {
                    rightArrowPackage.setVisibility(View.VISIBLE);
                }

                if (position == 0){
                    leftArrowPackage.setVisibility(View.INVISIBLE);
                } else {
                    leftArrowPackage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        leftArrowPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the requested index to the valid range, so tapping at either
                // end stays on the current page.
                packagerPager.setCurrentItem(packagerPager.getCurrentItem() - 1);
            }
        });

        rightArrowPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packagerPager.setCurrentItem(packagerPager.getCurrentItem() + 1);
            }
        });
    }

    /**
     * Supplies one fragment per hour package from the list it was given.
     */
    private class HourPackagePageAdapter extends FragmentPagerAdapter {

        private List<HourPackage> packageList = new ArrayList<>();

        public HourPackagePageAdapter(FragmentManager fm, ArrayList<HourPackage> packageList) {
            super(fm);
            this.packageList = packageList;
        }

        @Override
        public Fragment getItem(int position) {

            // Each page is a MenuPackageFragment built from the package at that index.
            return MenuPackageFragment.newInstance(packageList.get(position));
        }

        @Override
        public int getCount() {
            // Reads the activity's packages field, which is the same list object passed to the
            // constructor.
            return packages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every existing page as removed when the data
            // set changes, so pages are rebuilt rather than reused.
            return POSITION_NONE;
        }
    }

    private void sendUseNowClickEvents(){
        if (Globals.USER != null) {
            String clientId = Globals.USER.uId;
            String user =  Globals.USER.email;
        }
    }
    private void confirmationDialog(){
        Bundle bundle = new Bundle();
        // The flag travels in the fragment arguments, which are set after newInstance builds the
        // dialog.
        bundle.putBoolean("zoomLogin", zoomLogin);

        // The dialog receives the car's damages, its category prices and the package selected at
        // the moment of the click.
        ConfirmUseDialog confirmUseDialog = ConfirmUseDialog.newInstance(this, car.getDamages(), car.getPrices(), currentPackage);
        confirmUseDialog.setArguments(bundle);
        confirmUseDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Within this class zoomLogin is only ever set to false, so here the path taken is face
     * verification, whose result arrives in onActivityResult.
     */
    public void startBooking(){
        if (zoomLogin) {
            bookNoZoomLogin();
        } else {
            ZoomLoginCalls.startAuthentication(this);
        }
    }

    /**
     * Requires a signed-in Firebase user, since getCurrentUser returns null otherwise; the dialog
     * cannot be dismissed until the token request finishes.
     */
    public void bookNoZoomLogin() {

        progress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Reserva");
        progress.setMessage("Autenticando Cliente...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Passing true forces a token refresh from the server instead of reusing a cached token.
        user.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            progress.dismiss();
                            String idToken = task.getResult().getToken();
                            // The fresh ID token is sent with the car, the selected package and
                            // the pod to APICalls.bookCar.
                            APICalls.bookCar(ListReservationActivity.this, idToken, car, currentPackage, pod);
                        } else {
                            progress.dismiss();
                            Toast.makeText(ListReservationActivity.this, "Não foi possível autenticar o usuário, tente novamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any non-OK result shows the failure toast and closes the activity, whatever the request
        // code was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ZoomLoginCalls.REQUEST_ZOOM_VERIFICATION:
                    // The verification result is read from the "zoomsdk.signup.verifyResult" extra
                    // and handed, with the car and selected package, to FirebaseBooking.
                    ZoomVerificationResult zoomVerificationResult = intent.getParcelableExtra("zoomsdk.signup.verifyResult");
                    FirebaseBooking firebaseBooking = new FirebaseBooking(this, zoomVerificationResult, car, currentPackage);
                    firebaseBooking.startBookingProcess();
                    break;
            }
        } else {
            Toast.makeText(this, "Não foi possível realizar a autenticação facial.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void getCarPrice(){
        String priceId = "";
        // Maps the car category to a price node, e.g. "B" reads root/Prices/2; any other category
        // leaves priceId empty, so the parent node root/Prices/ is read.
        switch (car.getCategory()){
            case "A":
                priceId = "1";
                break;
            case "B":
                priceId = "2";
                break;
            case "C":
                priceId = "3";
                break;
            default:
                break;
        }

        mfbPrices = database.getReference("root/Prices/" + priceId);
        // A single read is enough here; getPackages runs only inside this callback, so packages
        // always see loaded prices.
        mfbPrices.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // getValue returns null when the node is missing, in which case the car's prices
                // are set to null before the packages copy them.
                car.setPrices(dataSnapshot.getValue(Prices.class));
                getPackages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the packages listener is persistent; the price read was a single-value listener
        // that detaches itself.
        if (packagesListener != null) mfbPackage.removeEventListener(packagesListener);
    }
}
