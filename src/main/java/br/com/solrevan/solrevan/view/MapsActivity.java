/*
 * Shows car pods from the Firebase Realtime Database on a Google Map and handles what a rider does
 * from that screen. A listener on app/read/pods rebuilds the pod list, setPodsOnMap turns it into
 * markers with distances, and the brand toggles run filterPods and setMarkersIcons to recount and
 * recolor the markers; tapping a marker opens the pod's bottom sheet. Alongside this, the auth
 * state listener attaches per-user listeners that copy profile, card, address, ride count and
 * unread notifications into the "myPrefs" preferences, and it may send the user to an ongoing trip
 * screen. Location starts from the last known fix, then comes from fused updates that begin once
 * the API client connects and the permission and settings checks pass. A booking is staged by
 * bookingConfirmationDialog and handed to FirebaseBooking in onActivityResult.
 */
package br.com.solrevan.solrevan.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.FirebaseBooking;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZoomLoginCalls;
import br.com.solrevan.solrevan.model.AppVersion;
import br.com.solrevan.solrevan.model.Device;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Notification;
import br.com.solrevan.solrevan.model.UserAddress;
import br.com.solrevan.solrevan.model.UserCcard;
import br.com.solrevan.solrevan.model.UserFirebase;
import br.com.solrevan.solrevan.model.UserIP;
import br.com.solrevan.solrevan.model.Vehicle;
import br.com.solrevan.solrevan.model.read.TripRead;
import br.com.solrevan.solrevan.presenter.ConfirmUseDialog;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;
import br.com.solrevan.solrevan.presenter.VehicleRecyclerAdapter;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.jalvolia.zoom.sdk.ZoomVerificationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own callback for the map, the Google API client, the drawer menu and fused location
 * updates, so the platform sets the call order: onCreate, then onStart adds the auth listener,
 * onResume asks for the map, onMapReady connects the client, onConnected checks permission and
 * settings, and onLocationChanged then delivers positions. onStop detaches the auth listener and
 * disconnects the client, and the next onResume runs the chain again. The nested dialog fragments
 * are static, so the framework can recreate them without a reference to this instance.
 */
public class MapsActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        SearchView.OnQueryTextListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        NavigationView.OnNavigationItemSelectedListener,
        LocationListener {

    /**
     * Tag shared by the permission rationale, the error dialog and the booking confirmation dialog
     * when they are shown on a fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "MapsActivity";
    /**
     * These request codes are matched in onRequestPermissionsResult and onActivityResult.
     * onActivityResult switches on REQUEST_CHECK_SETTINGS together with
     * ZoomLoginCalls.REQUEST_ZOOM_VERIFICATION, and a switch with two equal constant labels does
     * not compile, so the values must stay distinct.
     */
    private static final int REQUEST_FINE_LOCATION = 1;
    private static final int REQUEST_CHECK_SETTINGS = 2;

    /**
     * Built in onCreate, connected in onMapReady and disconnected in onStop. Settings checks and
     * fused location updates go through it, so they only work between connect and disconnect.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Stays null until onMapReady. updateMap, setPodsOnMap, getMyLocation and the map and marker
     * click handlers all dereference it, and each of them is reached only after the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Title of the marker being handled. The marker click handler sets it, but the loops in
     * filterPods and setMarkersIcons overwrite it with each marker title they visit, so after
     * those calls it holds the last marker's title.
     */
    private String mMarkerName;
    /**
     * Street, number and distance of the last tapped pod. The marker click handler copies them
     * into the list panel texts, and onCreate shows them as empty while they are null.
     */
    private String mPodAddress;
    private String mPodNumber;
    private String mPodDistance;

    private ImageView mMyLocation;
    private TextView mMenu;
    private TextView mList;

    private LocationRequest mLocationRequest;
    /**
     * Best fix known so far. It is seeded by getLastKnownLocation, which may return null, and
     * replaced on each onLocationChanged; updateMap and setPodsOnMap read it for centering and
     * distances.
     */
    private Location mCurrentLocation;
    private MapFragment mapFragment;

    /**
     * Pods from the latest snapshot of app/read/pods. The pods listener clears and refills it, and
     * filtering, icon updates, marker clicks and distance refreshes all read it.
     */
    private List<MapViewPod> mViewPods = new ArrayList<>();
    /**
     * Markers currently on the map, one for each pod with an identification and non-zero
     * coordinates. Markers are tied back to pods only by comparing the marker title with the pod
     * identification.
     */
    private List<Marker> mMarks = new ArrayList<>();
    private PodBottomSheetFragment bottomSheetFragment;

    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaLight;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FrameLayout mListLayout;
    private LinearLayout mPanelLayout;
    private LinearLayout layoutLogin;
    private TextView tvPodName;
    private TextView tvPodAddress;
    private TextView tvPodDistance;
    private RecyclerView mListView;
    private ImageView tbHb20;
    private ImageView tbKicks;
    private ImageView tbMini;
    /**
     * Brand toggle states. With none or all three set, filterPods shows every vehicle of a pod;
     * otherwise it shows the union of the available vehicles of the selected brands.
     */
    private Boolean fHb20 = false;
    private Boolean fKicks = false;
    private Boolean fMini = false;
    private List<Vehicle> allCars = new ArrayList<>();

    private String uId;
    /**
     * Holds the string "false" until checkForActiveReservation copies the stored
     * "active_reservation" value; setPodsOnMap opens the tutorial only while it equals "false".
     */
    private String currentReservation = "false";
    /**
     * Selection staged by bookingConfirmationDialog and read back in onActivityResult when the
     * verification screen returns, so these fields must be set before that screen starts.
     */
    private MapViewPod currentSelectedPod;
    private Device userDevice;
    private HourPackage currentPackage;
    private Vehicle currentSelectedVehicle;
    private String androidId;
    /**
     * Unread notifications from the latest notifications snapshot. Its size decides whether the
     * toolbar counter comes back when the pod panel closes.
     */
    private List<Notification> newNotifications = new ArrayList<>();
    private TextView txtNotifications;
    private TextView txtHeaderName;
    private TextView txtHeaderEmail;

    //NEW ZOOM AUTHENTICATION
    private boolean zoomLogin = false;

    // Search address
    private LatLng searchAddress = null;

    // firebase
    private static FirebaseDatabase database;

    /**
     * Per-user references start at collection roots. The auth listener repoints them at the user's
     * uid child; getHistoric repoints mfbHistoric, saveDeviceInformation repoints mfbDevice,
     * checkForActiveReservation repoints mfbBooking, and checkVersion sets mfbVersion.
     */
    private DatabaseReference mfbUser;
    private DatabaseReference mfbCard;
    private DatabaseReference mfbDevice;
    private DatabaseReference mfbBooking;
    private DatabaseReference mfbHistoric;
    private DatabaseReference mfbVersion;
    private DatabaseReference mfbAddress;
    private DatabaseReference mfbAppPods;
    private DatabaseReference mfbNotifications;
    /**
     * Handles returned by addValueEventListener, kept so removeUserListeners and onDestroy can
     * detach the same listener objects; a null handle means that listener was never attached.
     */
    private ValueEventListener userListener;
    private ValueEventListener cardListener, addressListener, notificationsListener, historicListener, podsListener;
    private NavigationView navigationView;

    /**
     * Sets everything up once per instance, in an order that matters: the database must exist
     * before checkVersion and the references, the notification channel before any notification,
     * and the views before the listeners that write to them. User data arrives later through
     * mAuthListener, which onStart registers, and the map arrives through initializeMap.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //////////////////////////////////////////////////
        // Initialize CrashLytics
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Crashlytics is started here because getUserInformation later sets its user identifier
        // and custom fields.
        Fabric.with(this, new Crashlytics());

        //////////////////////////////////////////////////
        createNotificationChannel();
        // The database is held in a static field, so every instance of this activity shares the
        // object returned by Utils.getDatabase; checkVersion and the references below need it
        // already set.
        database = Utils.getDatabase();

        // Check app version
        checkVersion();

        // Last known user location
        mCurrentLocation = getLastKnownLocation();

        // The global is seeded only when it is empty. onLocationChanged overwrites it with each
        // new fix, and saveDeviceInformation reads it for the device latitude and longitude.
        if (Globals.CURRENT_LOCATION == null) {
            Globals.CURRENT_LOCATION = mCurrentLocation;
        }

        //Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Location Settings
        mLocationRequest = new LocationRequest();
        // Updates are requested about every 5000 ms, but one may arrive as soon as 1000 ms after
        // the last when fixes are already available; high accuracy favours GPS.
        mLocationRequest.setInterval(5000); // 5 seconds
        mLocationRequest.setFastestInterval(1000); // 1 second
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Start Google Client API
        googleApiClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(LocationServices.API)
                .build();

        //////////////////////////////////////////////////
        // Firebase
        mfbUser = database.getReference("root/user");
        // Until a user signs in, these point at whole collections; nothing in this class attaches
        // a listener to them in that state.
        mfbCard = database.getReference("root/userCCard");
        mfbAddress = database.getReference("root/userAddress");
        mfbDevice = database.getReference("root/userDevice/");
        mfbBooking = database.getReference("root/CurrentlyBooking");
        mfbHistoric = database.getReference("root/historic/");
        // The pods reference is not tied to a user, so the map fills for signed-out users too.
        mfbAppPods = database.getReference("app/read/pods");

        //////////////////////////////////////////////////
        // Start Navi Drawer
        // TOP NAVIGATION BAR AND MENU BINDING
        txtNotifications = (TextView) findViewById(R.id.text_notifications);
        // Hidden until getUserNotifications counts at least one unread notification.
        txtNotifications.setVisibility(View.GONE);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is inflated once here; the auth listener and getUserInformation write into
        // its name and email texts.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_menu);

        // LOGIN LAYOUT
        txtHeaderName = (TextView) headerView.findViewById(R.id.tv_name);
        txtHeaderEmail = (TextView) headerView.findViewById(R.id.tv_email);
        layoutLogin = (LinearLayout) findViewById(R.id.layout_login);
        // mAuth is used again in onStart and onStop to add and remove mAuthListener.
        mAuth = FirebaseAuth.getInstance();

        // Runs on every onStart, since the listener is added there and removed in onStop, and on
        // each sign-in or sign-out. A signed-in user gets a fresh ID token, the full drawer menu
        // and the per-user Firebase listeners; a signed-out user gets the reduced menu and the
        // login and sign-up buttons.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // Passing true forces a token refresh. All per-user setup waits for this task,
                    // and when it fails the menu and listeners stay as they were.
                    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                SharedPrefStore mSharedPrefStore = new SharedPrefStore();
                                // The token is kept under "login_token" in the private "myPrefs"
                                // file, the same file the per-user listeners below write into.
                                mSharedPrefStore.StorePair(settings, editor, "login_token", idToken);
                                mSharedPrefStore.commit();

                                // inflateMenu adds items to the current menu, so the menu is
                                // cleared first to avoid duplicated entries.
                                navigationView.getMenu().clear();
                                navigationView.inflateMenu(R.menu.activity_menu_drawer);
                                layoutLogin.setVisibility(View.GONE);
                                // The listener runs again on every start; the listeners of the
                                // previous run are removed before they are added again.
                                removeUserListeners();
                                // uId must be set before the references below and before
                                // getHistoric and getUserInformation, which build paths or stored
                                // values from it.
                                uId = user.getUid();
                                mfbUser = database.getReference("root/user/" + uId);
                                mfbCard = database.getReference("root/userCCard/" + uId);
                                mfbAddress = database.getReference("root/userAddress/" + uId);
                                mfbDevice = database.getReference("root/userDevice/" + uId);
                                // This is the only assignment of mfbNotifications, so
                                // getUserNotifications can only run after it.
                                mfbNotifications = database.getReference("root/userNotifications/" + uId);

                                // Referral menu title, with a gift emoji where supported
                                MenuItem item = navigationView.getMenu().findItem(R.id.nav_refer);
                                // On API level 23 and above the title gets extra characters
                                // appended; older releases get the plain title.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    item.setTitle("Indique e Ganhe  \uD83C\uDF81");
                                } else {
                                    item.setTitle("Indique e Ganhe");
                                }

                                // getUserNotifications looks up the notifications menu item, so it
                                // must run after the full menu is inflated above.
                                getUserNotifications();
                                getUserInformation();
                                getAddressInformation();
                                getCardInformation();
                                getHistoric();
                                // saveFcmToken builds its path from the "uid" preference rather
                                // than from uId; getUserInformation writes that preference only
                                // when its snapshot arrives, so at this point it may still hold an
                                // earlier value or fall back to "0".
                                saveFcmToken();
                           }
                        }
                    });
                } else {
                    // Signed out: reduced menu, cleared header and visible login panel. Per-user
                    // listeners attached earlier are not touched here; they are removed on the
                    // next sign-in or in onDestroy.
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_menu_less);
                    txtHeaderName.setText("");
                    txtHeaderEmail.setText("");
                    layoutLogin.setVisibility(View.VISIBLE);
                }
            }
        };

        mTypeFaceProximaLight = Typeface.createFromAsset(getAssets(), "fonts/proximanova_light.otf");
        Button button_login = (Button) findViewById(R.id.btn_login);
        Button button_register = (Button) findViewById(R.id.btn_sign_up);
        button_login.setTypeface(mTypeFaceProximaLight);
        button_register.setTypeface(mTypeFaceProximaLight);

        // Sign in opens LoginActivity and sign up opens FirstActivity. Neither finishes this
        // activity, so coming back returns to the map, where onStart runs the auth listener again.
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapsActivity.this, LoginActivity.class);
                MapsActivity.this.startActivity(intent);
            }
        });

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapsActivity.this, FirstActivity.class);
                MapsActivity.this.startActivity(intent);
            }
        });

        // Called here and again in every onResume; each call schedules another onMapReady.
        initializeMap();

        mMyLocation = (ImageView) findViewById(R.id.btn_my_location);
        mMenu = (TextView) findViewById(R.id.btn_menu);
        mList = (TextView) findViewById(R.id.btn_list);

        // mTypeFace is reused: the menu and list buttons get this font, and the field is then
        // replaced by the second font for the panel texts below.
        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        mMenu.setTypeface(mTypeFace);
        mList.setTypeface(mTypeFace);

        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), CarListActivity.class);
                MapsActivity.this.startActivity(it);
            }
        });

        mPanelLayout = (LinearLayout) findViewById(R.id.lo_map_panel);
        // mListLayout is the pod panel whose visibility the map click handler, the back key and
        // the marker click handler check and change.
        mListLayout = (FrameLayout) findViewById(R.id.lo_listmap);

        TextView tvTitle = (TextView) findViewById(R.id.tv_place);
        TextView tvSubTitle = (TextView) findViewById(R.id.tv_list_buddy);
        TextView tvDash = (TextView) findViewById(R.id.dash);
        tvPodName = (TextView) findViewById(R.id.tv_list_name);
        tvPodAddress = (TextView) findViewById(R.id.tv_list_address);
        tvPodDistance = (TextView) findViewById(R.id.tv_list_distance);

        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_7.ttf");
        tvTitle.setTypeface(mTypeFace);
        tvSubTitle.setTypeface(mTypeFace);
        tvDash.setTypeface(mTypeFace);

        // On a fresh instance all three values are null, so the panel starts with empty texts
        // until a marker is tapped.
        tvPodName.setText(mMarkerName != null ? mMarkerName : "");
        tvPodAddress.setText(mPodAddress != null && mPodNumber != null ? mPodAddress + ", " + mPodNumber : "");
        tvPodDistance.setText(mPodDistance != null ? mPodDistance : "");

        mListView = (RecyclerView) findViewById(R.id.car_list_view);
        tbHb20 = (ImageView) findViewById(R.id.toggle_hb20);
        tbKicks = (ImageView) findViewById(R.id.toggle_kicks);
        tbMini = (ImageView) findViewById(R.id.toggle_mini);

        // Each brand toggle follows the same pattern: flip the flag, swap the logo and background,
        // log an event to Facebook and Firebase only when switching on, then run filterPods again.
        // The user id and email fall back to "undefined" when Globals.USER is not loaded.
        tbHb20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pushId = "undefined";
                String email = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                if (fHb20) {
                    fHb20 = false;
                    tbHb20.setImageResource(R.drawable.logo_hyundai_blue);
                    tbHb20.setBackgroundColor(getResources().getColor(R.color.white));
                    filterPods();
                } else {
                    Bundle params = new Bundle();

                    params.putString("PUSHID", pushId);
                    params.putString("EMAIL", email);
                    Utils.facebookLog(MapsActivity.this, "FILTER_HB20", params);
                    Utils.firebaseEvent(MapsActivity.this, "FILTER_HB20", params);

                    fHb20 = true;
                    tbHb20.setImageResource(R.drawable.logo_hyundai_white);
                    tbHb20.setBackgroundColor(getResources().getColor(R.color.blueDark2));
                    filterPods();
                }
            }
        });

        // Same toggle pattern for the Kicks filter, which filterPods matches by the brand
        // "nissan".
        tbKicks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pushId = "undefined";
                String email = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                if (fKicks) {
                    fKicks = false;
                    tbKicks.setImageResource(R.drawable.logo_kicks_blue);
                    tbKicks.setBackgroundColor(getResources().getColor(R.color.white));
                    filterPods();
                } else {
                    Bundle params = new Bundle();

                    params.putString("PUSHID", pushId);
                    params.putString("EMAIL", email);
                    Utils.facebookLog(MapsActivity.this, "FILTER_KICKS", params);
                    Utils.firebaseEvent(MapsActivity.this, "FILTER_KICKS", params);

                    fKicks = true;
                    tbKicks.setImageResource(R.drawable.logo_kicks_white);
                    tbKicks.setBackgroundColor(getResources().getColor(R.color.blueDark2));
                    filterPods();
                }
            }
        });

        // Same toggle pattern for the Mini filter, which filterPods matches by the brand "mini".
        tbMini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pushId = "undefined";
                String email = "undefined";
                if (Globals.USER != null) {
                    pushId = Globals.USER.uId;
                    email = Globals.USER.email;
                }

                if (fMini) {
                    fMini = false;
                    tbMini.setImageResource(R.drawable.logo_mini_blue);
                    tbMini.setBackgroundColor(getResources().getColor(R.color.white));
                    filterPods();
                } else {
                    Bundle params = new Bundle();

                    params.putString("PUSHID", pushId);
                    params.putString("EMAIL", email);

                    Utils.facebookLog(MapsActivity.this, "FILTER_MINI", params);
                    Utils.firebaseEvent(MapsActivity.this, "FILTER_MINI", params);

                    fMini = true;
                    tbMini.setImageResource(R.drawable.logo_mini_white);
                    tbMini.setBackgroundColor(getResources().getColor(R.color.blueDark2));
                    filterPods();
                }
            }
        });

        // Closing through this text only hides the panel; the map click and back key paths also
        // restore the menu buttons, the counter and the marker icons.
        tvDash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs after each initializeMap, so on every resume. The map is drawn at once only when a fix
     * is already known; otherwise onLocationChanged calls updateMap when the first fix arrives.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (mCurrentLocation != null) {
            updateMap();
        }

        // Connecting leads to onConnected, which starts the permission and settings checks and
        // then the location updates that feed onLocationChanged.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Configures the map, centers it on mCurrentLocation, which must be non-null here, and
     * restarts the pods listener. It runs from onMapReady with a known fix, and from
     * onLocationChanged on every fix while no pods are loaded.
     */
    @SuppressLint("MissingPermission")
    private void updateMap() {
        // Tapping empty map closes the pod panel and brings back the menu and list buttons;
        // setMarkersIcons then replaces the orange icon of the tapped marker with its availability
        // icon.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Check if the mListLayout is visible
                if (mListLayout.getVisibility() == View.VISIBLE) {
                    // Update UI Component
                    mListLayout.setVisibility(View.GONE);
                    mMenu.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.VISIBLE);
                    if (newNotifications.size() > 0) {
                        txtNotifications.setVisibility(View.VISIBLE);
                    }
                    setMarkersIcons();
                }
            }
        });

        // The location dot needs a granted location permission; the lint warning for this call is
        // suppressed on the method.
        mMap.setMyLocationEnabled(true);
        UiSettings mapSettings = mMap.getUiSettings();
        mapSettings.setZoomControlsEnabled(false);
        mapSettings.setCompassEnabled(true);
        // The three calls further down turn the built-in button and compass off again, so the
        // custom mMyLocation button is what the user sees.
        mapSettings.setMyLocationButtonEnabled(true);
        LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        if (searchAddress == null) {
            // Example: the first fix centers the camera at zoom 14; once a place search has set
            // searchAddress, later calls keep the searched view.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        }

        mMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyLocation();
            }
        });

        // Control view components
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Each call replaces the pods listener, so the next snapshot redraws all markers.
        getViewPods();
    }

    /**
     * Keeps a persistent listener on app/read/pods, replacing the one of an earlier call. Each
     * snapshot fully replaces mViewPods and then redraws the markers. Each vehicle takes its
     * database key as its car id. The filtered list starts out as the same list object as the
     * full list.
     */
    private void getViewPods() {

        // Make a connection to mfbAppPods
        if (podsListener != null) mfbAppPods.removeEventListener(podsListener);
        podsListener = mfbAppPods.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clear viewPods list
                mViewPods.clear();

                // Get view pods
                for (DataSnapshot item : snapshot.getChildren()) {

                    // Get POD information
                    MapViewPod podItem = item.getValue(MapViewPod.class);

                    // Get available vehicles
                    ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
                    // Vehicles come from the pod's "vehicles" child. getValue fills objects only
                    // from child values, so each vehicle's key is copied in as its car id.
                    for (DataSnapshot vehicleSnapshot : item.child("vehicles").getChildren()) {

                        // Get current vehicle
                        Vehicle mVehicle = vehicleSnapshot.getValue(Vehicle.class);
                        mVehicle.setCarId(vehicleSnapshot.getKey());
                        vehicles.add(mVehicle);
                    }

                    // Add vehicles to podItem
                    podItem.setVehiclesList(vehicles);
                    // filterPods replaces each pod's filter with a new list before any clear(), so
                    // the full vehicle list behind this shared reference is never emptied through
                    // it.
                    podItem.setFilterVehicles(podItem.getVehiclesList());

                    // Add POD to ViewPods
                    mViewPods.add(podItem);
                }

                // Markers are rebuilt only here, so pods added or removed in the database show on
                // the next snapshot.
                setPodsOnMap();
            }

            // A cancelled read leaves mViewPods and the markers from the previous snapshot in
            // place.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Recenters on the cached fix instead of asking for a new one. With no fix yet, it tells the
     * user to check GPS and sends a non-fatal report.
     */
    private void getMyLocation() {
        Utils.facebookLogNoPar(this, "USER_LOCATION_BUTTON");
        Utils.firebaseEvent(this, "USER_LOCATION_BUTTON", null);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Ask for the location permission if neither fine nor coarse location is granted
        if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // With neither permission granted the request is made and the method stops; the
                // camera does not move until the user taps again.
                requestGPSPermission();
                return;
        }

        Location lastLocation = mCurrentLocation;
        // Was there a previous location found?
        if (lastLocation != null) {

            // Move the camera to your current location
            double currentLongitude = lastLocation.getLongitude();
            double currentLatitude = lastLocation.getLatitude();
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 14.0f);
            // Animates to zoom 14, the same level updateMap uses for the first centering.
            mMap.animateCamera(center);

        } else {
            Toast.makeText(getApplicationContext(), "Não foi possível encontrar sua localização, verifique se o GPS está ativado", Toast.LENGTH_LONG).show();
            FirebaseCrash.report(new Exception("Problema conseguir localização do usuário"));
        }
    }

    /**
     * Shows the rationale dialog when Android reports that one is due, typically after an earlier
     * denial; otherwise it asks directly. Both paths end in onRequestPermissionsResult with
     * REQUEST_FINE_LOCATION.
     */
    private void requestGPSPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new ConfirmationDialog().show(getFragmentManager(), FRAGMENT_DIALOG);
        } else {
            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }
    }

    /**
     * For REQUEST_FINE_LOCATION, a grant starts a location settings check and, when the client is
     * already connected, immediate updates; a refusal or empty result shows ErrorDialog, whose OK
     * closes the activity. Any other code goes to the superclass, and fine location is requested
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_FINE_LOCATION) {
            // An interrupted request delivers empty arrays; exactly one result is expected because
            // only ACCESS_FINE_LOCATION is asked for.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                        .Builder()
                        .addLocationRequest(mLocationRequest);
                // The settings dialog is shown without a "never" choice.
                builder.setAlwaysShow(true);
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // All location settings are satisfied. The client can initialize location requests here.
                                Log.i(TAG, "All location settings are satisfied.");

                                // Permission is checked again because this callback runs later and
                                // the update request below needs it.
                                if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, MapsActivity.this);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                                try {
                                    // The user's answer returns through onActivityResult with
                                    // REQUEST_CHECK_SETTINGS.
                                    status.startResolutionForResult(MapsActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException e) {
                                    Toast.makeText(MapsActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                Toast.makeText(MapsActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_SHORT).show();
                                // Settings that cannot be changed from a dialog end the screen
                                // after the toast, as does a resolution that fails to start.
                                finish();
                                break;
                        }
                    }
                });

                // When the client is already connected, updates are requested right away, without
                // waiting for the settings result above.
                if (googleApiClient.isConnected()) {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);

                }
            } else {
                ErrorDialog.newInstance(getString(R.string.request_permission_gps))
                        .show(getFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            // Any other request code is passed up, and then the fine location permission is
            // requested again with REQUEST_FINE_LOCATION.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only a toast and a non-fatal report; nothing retries here, and the next onMapReady calls
        // connect again.
        Toast.makeText(this, "Erro de conexão. Por favor, verifique seu acesso a internet", Toast.LENGTH_SHORT).show();
        FirebaseCrash.report(new Exception("Falha conexão Google Client API"));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only fine location is checked here. When it is missing the permission flow starts, and
        // onRequestPermissionsResult then runs the settings check itself.
        if(ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
            requestGPSPermission();
        } else{

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                    .Builder()
                    .addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            // Handles the same three status codes as onRequestPermissionsResult; any other code is
            // ignored.
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                @SuppressLint("MissingPermission")
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {


                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                status.startResolutionForResult(MapsActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Toast.makeText(MapsActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            Toast.makeText(MapsActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_SHORT).show();
                            finish();
                            break;

                        case LocationSettingsStatusCodes.SUCCESS:
                            // onStop may disconnect the client before this result arrives, so the
                            // connection is checked before asking for updates.
                            if (googleApiClient.isConnected()) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, MapsActivity.this);
                            }
                            break;

                    }
                }
            });

        }
    }


    /**
     * A non-OK result of the location settings check shows the GPS toast and closes the activity;
     * other non-OK results, such as a cancelled face verification (1002), leave the map open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass call comes first so fragments that started a request for a result also
        // receive it.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHECK_SETTINGS:
                    // Same permission guard as elsewhere; the update request below needs a granted
                    // permission.
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (googleApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);

                    }
                    break;
                // The verification result is read from the "zoomsdk.signup.verifyResult" extra and
                // passed, together with the vehicle and package staged by
                // bookingConfirmationDialog, to FirebaseBooking.
                case ZoomLoginCalls.REQUEST_ZOOM_VERIFICATION:
                    // Check JalvoLia results
                    ZoomVerificationResult zoomResult = (ZoomVerificationResult) data.getParcelableExtra("zoomsdk.signup.verifyResult");

                    // Get booking processor
                    FirebaseBooking firebaseBooking = new FirebaseBooking(this, zoomResult, currentSelectedVehicle, currentPackage);

                    // Start the booking process
                    firebaseBooking.startBookingProcess();
                    break;
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Any other result for the settings request, such as the user declining, closes the
            // activity after a toast.
            Toast.makeText(MapsActivity.this, "Não foi possível definir sua localização, verifique se seu GPS está habilitado", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Rationale dialog: OK asks for fine location with REQUEST_FINE_LOCATION, and Cancel finishes
     * the hosting activity.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission_gps)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is made on the hosting activity, so the answer reaches
                            // MapsActivity.onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .create();
        }
    }

    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message goes into the arguments bundle, which the framework keeps when it recreates
         * the fragment; a field would be lost.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured when the dialog is built, and the OK button uses that
            // reference.
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming the error closes the hosting activity, leaving the map.
                            activity.finish();
                        }
                    })
                    .create();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: a fragment on the back stack, then an open drawer, then a
        // visible pod panel; only when none applies does the default handling close the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (mListLayout.getVisibility() == View.VISIBLE) {
                // Check if the mListLayout is visible
                // Update UI Component
                mListLayout.setVisibility(View.GONE);
                mMenu.setVisibility(View.VISIBLE);
                mList.setVisibility(View.VISIBLE);
                if (newNotifications.size() > 0) {
                    txtNotifications.setVisibility(View.VISIBLE);
                }
                // Icons are reset so the orange icon of the selected marker returns to its
                // availability color.
                setMarkersIcons();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each drawer item logs an event under the same name to Facebook and Firebase, then opens
        // its screen; ids not listed here only close the drawer.
        int id = item.getItemId();
        if (id == R.id.nav_notifications) {
            Intent intent = new Intent(getBaseContext(), NotificationActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_NOTIFICATIONS");
            Utils.firebaseEvent(this, "VIEW_NOTIFICATIONS", null);
            startActivity(intent);
        } else if (id == R.id.nav_use_terms) {
            Intent intent = new Intent(getBaseContext(), UseTermsActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_USE_TERMS");
            Utils.firebaseEvent(this, "VIEW_USE_TERMS", null);
            startActivity(intent);
        } else if (id == R.id.nav_refer) {
            Intent intent = new Intent(getBaseContext(), ReferActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_REFER");
            Utils.firebaseEvent(this, "VIEW_REFER", null);
            startActivity(intent);
        } else if (id == R.id.nav_my_account) {
            Intent intent = new Intent(MapsActivity.this, MyAccountActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_MY_ACCOUNT");
            Utils.firebaseEvent(this, "VIEW_MY_ACCOUNT", null);
            MapsActivity.this.startActivity(intent);
        } else if (id == R.id.nav_voucher) {
            Intent intent = new Intent(this, VoucherActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_VOUCHERS");
            Utils.firebaseEvent(this, "VIEW_VOUCHERS", null);
            startActivity(intent);
        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(MapsActivity.this, ZendeskHelpActivity.class);
            Utils.facebookLogNoPar(this, "VIEW_HELP");
            Utils.firebaseEvent(this, "VIEW_HELP", null);
            startActivity(intent);
        } else if (id == R.id.nav_history) {
            Utils.facebookLogNoPar(this, "VIEW_HISTORY");
            Utils.firebaseEvent(this, "VIEW_HISTORY", null);

            startActivity(new Intent(MapsActivity.this, HistoricActivity.class));
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unchecked in the drawer.
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix in both the field and the global. While no pods are loaded it calls
        // updateMap; once pods exist it only recomputes their distances, and the panel shows a new
        // value only after the next marker tap.
        mCurrentLocation = location;
        Globals.CURRENT_LOCATION = mCurrentLocation;
        // Get latitude and longitude from user current location
        LatLng userLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        // updateMap replaces the pods listener each time it runs, so this path repeats on every
        // fix until the first snapshot fills mViewPods.
        if (mViewPods.size() < 1) {
            updateMap();
        } else {
            // Evaluate POD distance to the user's current location
            for (MapViewPod pod : mViewPods) {
                if (pod != null) {
                    // Get latitude and longitude to POD
                    Double latitude = Double.parseDouble(pod.getLatitude());
                    Double longitude = Double.parseDouble(pod.getLongitude());

                    // Add new location to the pod
                    LatLng podLocation = new LatLng(latitude, longitude);

                    // Calculate distance from user to pod in meters
                    float[] results = new float[1];
                    // distanceBetween writes the distance in meters into results[0].
                    Location.distanceBetween(
                            userLatLng.latitude, userLatLng.longitude,
                            podLocation.latitude, podLocation.longitude, results);

                    // Convert to KM if necessary
                    float meters = results[0];
                    // Example: 850 m gives 0.85 km, not above 1, so "850 m"; 2345 m gives 2.345 km
                    // and "2.3 Km"; exactly 1000 m stays "1000 m". String.format uses the default
                    // locale, so the decimal separator may be a comma.
                    float kilometers = meters / 1000;
                    if (kilometers > 1) {
                        pod.setDistance(String.format("%.1f", kilometers) + " Km");
                    } else {
                        pod.setDistance(String.format("%.0f", meters) + " m");
                    }
                }
            }
        }
    }

    /**
     * Persistent listener on the user's profile. Every change rewrites the stored preferences,
     * header texts, Globals.USER and the device node, may post a status notification, reads the
     * status message and ends with checkForActiveReservation. A missing profile signs the user
     * out.
     */
    private void getUserInformation() {
        // Call Firebase
        userListener = mfbUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Get user from firebase
                    UserFirebase item = snapshot.getValue(UserFirebase.class);
                    // The store, preferences and editor are final because the nested status
                    // message callbacks reuse them.
                    final SharedPrefStore mSharedPrefStore = new SharedPrefStore();
                    final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();

                    if (item != null) {
                        // Saving data to SharedPreferences
                        mSharedPrefStore.StorePair(settings, editor, "mobile", item.getCellphone());
                        mSharedPrefStore.StorePair(settings, editor, "complete_name", item.getName());
                        mSharedPrefStore.StorePair(settings, editor, "email", item.getEmail());
                        mSharedPrefStore.StorePair(settings, editor, "cpf", item.getCpf());
                        mSharedPrefStore.StorePair(settings, editor, "uid", uId);
                        mSharedPrefStore.StorePair(settings, editor, "face_userid", item.getFacebookID());
                        mSharedPrefStore.StorePair(settings, editor, "face_token", item.getFacebookToken());
                        mSharedPrefStore.StorePair(settings, editor, "pin", item.getPin());
                        mSharedPrefStore.StorePair(settings, editor, "idMysql", String.valueOf(item.getIdMysql()));
                        // getRatedApp() and getSolrevanStatus() are dereferenced without null checks,
                        // so a profile lacking them throws here.
                        mSharedPrefStore.StorePair(settings, editor, "ratedApp", item.getRatedApp().toString());
                        mSharedPrefStore.StorePair(settings, editor, "solrevanStatus", item.getSolrevanStatus());
                        mSharedPrefStore.StorePair(settings, editor, "idInvers", String.valueOf(item.getIdInvers()));

                        // The "eventSent" flag is written only once: the first snapshot with
                        // status "VALID" sets it, and later snapshots see it true and skip. The
                        // write itself causes another snapshot of this listener.
                        if (item.getSolrevanStatus().equals("VALID") && !item.getEventSent()) {
                            item.setEventSent(true);
                            mfbUser.child("eventSent").setValue(true);
                        }

                        // The commit comes before checkForActiveReservation, which reads "uid"
                        // back from the same preferences.
                        mSharedPrefStore.commit();

                        txtHeaderName.setText(item.getName());
                        txtHeaderEmail.setText(item.getEmail());
                        item.setuId(uId);
                        // Globals.USER is shared with the toggle and marker click handlers, which
                        // read uId and email from it for event logging.
                        Globals.USER = item;

                        // Runs on every profile change, so the device node is rewritten each time.
                        saveDeviceInformation();

                        // / Send status notifications to the user
                        if (Globals.USER.getSolrevanStatus() != null) {
                            // These notifications are posted on every snapshot while the status
                            // stays the same; both use id 0, so a new one replaces the one already
                            // shown.
                            if (Globals.USER.getSolrevanStatus().equals("IMAGEREQUESTED")) {
                                sendCNHNotification();
                            } else if (Globals.USER.getSolrevanStatus().equals("DOCUMENT_REQUESTED")) {
                                sendDocumentNotification();
                            }
                        }

                        // CrashLytics
                        Crashlytics.setUserIdentifier(uId);
                        // Crashlytics gets the uid, name, email and phone on every snapshot, so
                        // crash reports carry the latest values.
                        Crashlytics.setUserName(item.getName());
                        Crashlytics.setUserEmail(item.getEmail());
                        Crashlytics.setString("cellphone", item.getCellphone());

                        // / Check if account has been setup
                        if (Globals.USER.getSolrevanStatus().equals("NEW")) {
                            // A "NEW" status gets the signed-out menu, a sign-out, a detached
                            // listener and FirstActivity. The rest of this handler still runs
                            // afterwards.
                            navigationView.getMenu().clear();
                            navigationView.inflateMenu(R.menu.activity_menu_less);
                            txtHeaderEmail.setText("");
                            txtHeaderName.setText("");
                            layoutLogin.setVisibility(View.VISIBLE);
                            FirebaseAuth.getInstance().signOut();
                            // The handle stored at registration detaches this same listener from
                            // inside its own callback.
                            mfbUser.removeEventListener(userListener);

                            Intent intent = new Intent(MapsActivity.this, FirstActivity.class);
                            startActivity(intent);
                        }

                        // / Setup the status message
                        database.getReference("root/statusMessages/" + Globals.USER.getSolrevanStatus())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                           @Override
                           public void onDataChange(DataSnapshot dataSnapshot) {
                                // The message is looked up under the user's status; both it and
                                // the "DEFAULT" fallback end up stored as "statusMessenger".
                                if (dataSnapshot.exists()) {
                                    // Get status
                                    final String statusMessage = dataSnapshot.getValue(String.class);

                                    // A value that reads as null triggers a second one-time read
                                    // under "DEFAULT"; a missing "DEFAULT" node leaves the stored
                                    // message unchanged.
                                    if (statusMessage == null) {
                                        // Get default status
                                        database.getReference("root/statusMessages/"+ "DEFAULT")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Get status
                                                if (dataSnapshot.exists()) {
                                                    final String statusMessage = dataSnapshot.getValue(String.class);

                                                    mSharedPrefStore.StorePair(settings, editor, "statusMessenger", statusMessage);
                                                    mSharedPrefStore.commit();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    } else {
                                        mSharedPrefStore.StorePair(settings, editor, "statusMessenger", statusMessage);
                                        mSharedPrefStore.commit();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        // / Check if user has an active reservation
                        checkForActiveReservation();
                    }
                } else {
                    // No profile node for this uid: reduced menu, login panel and sign-out.
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_menu_less);
                    txtHeaderEmail.setText("");
                    txtHeaderName.setText("");
                    layoutLogin.setVisibility(View.VISIBLE);
                    FirebaseAuth.getInstance().signOut();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Copies the saved card's last four digits, flag, token and validity into preferences on each
     * change; when the node is missing or removed, the stored values stay as they were.
     */
    private void getCardInformation() {
        cardListener = mfbCard.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    UserCcard item = snapshot.getValue(UserCcard.class);
                    SharedPrefStore mSharedPrefStore = new SharedPrefStore();
                    final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (item != null) {
                        // Saving data to SharedPreferences
                        mSharedPrefStore.StorePair(settings, editor, "card_last_4", item.getLast4());
                        mSharedPrefStore.StorePair(settings, editor, "card_flag", item.getFlag());
                        mSharedPrefStore.StorePair(settings, editor, "card_token", item.getToken());
                        mSharedPrefStore.StorePair(settings, editor, "card_validity", item.getValidity());
                        mSharedPrefStore.commit();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Copies the user's postal address into preferences on each change; like the card listener, a
     * missing node leaves the stored values untouched.
     */
    private void getAddressInformation() {
        addressListener = mfbAddress.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    UserAddress item = snapshot.getValue(UserAddress.class);
                    SharedPrefStore mSharedPrefStore = new SharedPrefStore();
                    final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (item != null) {
                        // Saving data to SharedPreferences
                        mSharedPrefStore.StorePair(settings, editor, "zipcode", item.getZipcode());
                        mSharedPrefStore.StorePair(settings, editor, "address1", item.getStreet());
                        mSharedPrefStore.StorePair(settings, editor, "number", item.getNumber());
                        mSharedPrefStore.StorePair(settings, editor, "complement", item.getComplement());
                        mSharedPrefStore.StorePair(settings, editor, "district", item.getDistrict());
                        mSharedPrefStore.StorePair(settings, editor, "city", item.getCity());
                        mSharedPrefStore.StorePair(settings, editor, "state", item.getState());
                        mSharedPrefStore.commit();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adds the current messaging token as a key under read_write/user/<uid>/fcm_token with the
     * value "true", so each token becomes a separate child and earlier tokens remain.
     */
    private void saveFcmToken() {

        // Get current user
        final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);

        //Getting Current Token
        String currentToken = FirebaseInstanceId.getInstance().getToken();

        // Get current user reference
        DatabaseReference deviceReference = database.getReference("read_write/user/" + settings.getString("uid", "0") + "/fcm_token");

        // Updating user information
        Map<String, Object> userUpdate = new HashMap<>();
        userUpdate.put(currentToken, "true");
        // The token itself is the child key, so writing the same token again only rewrites the
        // same child.
        deviceReference.child(currentToken).setValue("true");
    }

    /**
     * Rebuilds all pod markers from mViewPods. It runs on every change under app/read/pods. Old
     * markers are removed first so repeated snapshots do not stack duplicate pins. Filters are
     * reset to the full vehicle list on each rebuild, then applied again from the brand toggles.
     */
    private void setPodsOnMap() {
        // With no fix, no markers are drawn at all and only a toast and a non-fatal report result;
        // the tutorial check at the end still runs.
        if (mCurrentLocation == null) {
            Toast.makeText(getApplicationContext(), "Não foi possível encontrar sua localização, verifique se o GPS está ativado", Toast.LENGTH_LONG).show();
            FirebaseCrash.report(new Exception("Problema pegar localização do usuário"));
        } else {

            LatLng userLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

            // Reattaches the same location button handler that updateMap sets.
            mMyLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMyLocation();
                }
            });

            // Clear marks
            for (Marker marker : mMarks) {
                marker.remove();
            }

            // Clean the list of marks
            mMarks.clear();

            // Refresh Filtering
            for (MapViewPod pod : mViewPods) {
                if (pod != null) {
                    pod.setFilterVehicles(pod.getVehiclesList());
                }
            }

            // Pods with no identification or with a coordinate of "0" get no marker and no
            // distance, so they cannot be tapped or recolored.
            for (MapViewPod pod : mViewPods) {
                // Create a marker to each view pod
                if (pod != null) {
                    // Add markers (cars) information to the user's current location
                    if (
                        pod.getIdentification() != null &&
                        !pod.getLatitude().equals("0") &&
                        !pod.getLongitude().equals("0")
                    ) {
                        // Get latitude and longitude from each POD
                        Double latitude = Double.parseDouble(pod.getLatitude());
                        Double longitude = Double.parseDouble(pod.getLongitude());

                        // Add new location to the pod
                        LatLng podLocation = new LatLng(latitude, longitude);

                        // Calculate distance from user to pod in meters
                        float[] results = new float[1];
                        Location.distanceBetween(
                                userLatLng.latitude, userLatLng.longitude,
                                podLocation.latitude, podLocation.longitude, results);

                        // Convert to KM if necessary
                        float meters = results[0];
                        float kilometers = meters / 1000;
                        if (kilometers > 1) {
                            pod.setDistance(String.format("%.1f", kilometers) + " Km");
                        } else {
                            pod.setDistance(String.format("%.0f", meters) + " m");
                        }

                        // Every marker starts with the plain blue pin; filterPods right after
                        // greys them all and then sets the count-based icons.
                        Marker mMarker = mMap.addMarker(new MarkerOptions().position(podLocation)
                                .title(pod.getIdentification())
                                .snippet(pod.getBusinessHour())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue)));
                        mMarks.add(mMarker);
                    }
                }
            }

            // filterPods must come after mMarks is filled, since it walks the markers to find
            // their pods.
            filterPods();

            // Get auto-complete fragment
            final PlaceAutocompleteFragment autoSearch = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

            // The search box gets its bias, hint and selection listener again on every pods
            // snapshot, when the fragment is in the layout.
            final double swLat = -23.54750004;
            final double swLng = -46.63611;
            final double neLat = -23.54750004;
            final double neLng = -46.63611;

            // Check if fragment is not null
            if (autoSearch != null) {
                // Adjust bounds
                autoSearch.setBoundsBias(new LatLngBounds(new LatLng(swLat, swLng), new LatLng(neLat, neLng)));
                // Add hint
                autoSearch.setHint(getResources().getString(R.string.search_address));

                // Initialize listener event
                autoSearch.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place chosenPlace) {
                        Utils.facebookLogNoPar(MapsActivity.this, "SEARCH_ADDRESS");
                        Utils.firebaseEvent(MapsActivity.this, "SEARCH_ADDRESS", null);

                        // Once set, searchAddress stops updateMap from recentering on the user, so
                        // later fixes keep the searched view; the camera moves to zoom 15.
                        searchAddress = chosenPlace.getLatLng();
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(searchAddress.latitude, searchAddress.longitude))
                                .zoom(15)
                                .build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                    @Override
                    public void onError(Status status) {
                        // Autocomplete errors only show a toast; searchAddress and the camera stay
                        // as they were.
                        Toast.makeText(MapsActivity.this, "Ocorreu um Erro, tenta novamente", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Marker tap: reset icons, find the pod with the same identification, log the event,
            // set an info window for that pod, then open its bottom sheet or show that it has no
            // cars.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Icons are reset first so only the tapped marker ends up with the orange
                    // style.
                    setMarkersIcons();
                    mMarkerName = marker.getTitle();
                    txtNotifications.setVisibility(View.GONE);
                    tvPodName.setText(mMarkerName);
                    for (final MapViewPod mViewPod : mViewPods) {
                        if (mViewPod != null) {
                            // The first pod whose identification matches the title is used; the
                            // loop breaks after it.
                            if (mViewPod.getIdentification().equals(mMarkerName)) {

                                mPodAddress = mViewPod.getStreet();
                                mPodNumber = mViewPod.getNumber();
                                mPodDistance = mViewPod.getDistance();

                                String pushId = "undefined";
                                String email = "undefined";
                                if (Globals.USER != null) {
                                    pushId = Globals.USER.uId;
                                    email = Globals.USER.email;
                                }

                                Bundle params = new Bundle();
                                params.putString("POD_ID", String.valueOf(mViewPod.getPodId()));
                                params.putString("POD_NAME", mViewPod.getIdentification());

                                params.putString("PUSHID", pushId);
                                params.putString("EMAIL", email);
                                Utils.facebookLog(MapsActivity.this, "POD_CLICKED", params);
                                Utils.firebaseEvent(MapsActivity.this, "POD_CLICKED", params);

                                // Update custom info window
                                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        // Returning null keeps the default window frame, and the
                                        // map then asks getInfoContents for the inside.
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker arg0) {
                                        // Inflate the info window layout
                                        LayoutInflater inflater = MapsActivity.this.getLayoutInflater();
                                        // Inflated without a parent because the map renders the
                                        // returned view itself.
                                        View v = inflater.inflate(R.layout.pod_info_window, null);

                                        // Business hours text
                                        TextView tvHour = (TextView) v.findViewById(R.id.text_schedule);
                                        // POD title text
                                        TextView tvTitle = (TextView) v.findViewById(R.id.pod_title);

                                        tvTitle.setText(mViewPod.getIdentification());
                                        tvHour.setText(mViewPod.getBusinessHour());

                                        // Returning the view containing the InfoWindow contents
                                        return v;
                                    }
                                });

                                // Showing info window to the clicked pod
                                marker.showInfoWindow();

                                VehicleRecyclerAdapter adapterPod = new VehicleRecyclerAdapter(MapsActivity.this, mViewPod.getFilterVehicles(), mViewPod);

                                // A pod with vehicles opens the bottom sheet and gets an orange
                                // pin for its available count; a pod without vehicles shows a
                                // toast, restores the main controls and gets a grey pin.
                                if (mViewPod.getVehiclesList().size() > 0) {
                                    // Start POD Fragment
                                    showPodDialogFragment(mViewPod);

                                    // Update marker picture
                                    switch (mViewPod.getAvailableCarsCount()) {
                                        // Example: 3 available cars give place_orange_three, 5
                                        // give place_orange_five, and 8 fall to the five-plus pin.
                                        case 0:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_grey));
                                            break;
                                        case 1:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_one));
                                            break;
                                        case 2:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_two));
                                            break;
                                        case 3:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_three));
                                            break;
                                        case 4:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_four));
                                            break;
                                        case 5:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_five));
                                            break;
                                        default:
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_orange_five_plus));
                                            break;
                                    }
                                } else {
                                    // Update UI Components
                                    Toast.makeText(MapsActivity.this, "Nenhum carro disponível neste POD", Toast.LENGTH_SHORT).show();
                                    mMenu.setVisibility(View.VISIBLE);
                                    mList.setVisibility(View.VISIBLE);
                                    mListLayout.setVisibility(View.GONE);
                                    if (newNotifications.size() > 0) {
                                        txtNotifications.setVisibility(View.VISIBLE);
                                    }

                                    // Showing marker icon as default
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_grey));
                                }
                                // The distance shown is the one computed at the last redraw or
                                // location fix.
                                tvPodAddress.setText(mPodAddress + ", " + mPodNumber);
                                tvPodDistance.setText(mPodDistance);

                                break;
                            }
                        }
                    }
                    // Returning false lets the map also run its default marker behavior, moving
                    // the camera to the marker and showing its info window.
                    return false;
                }
            });
        }

        // / Display tutorial introduction images if dosen't have any active bookings
        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // launchCounter is only read here. While it is below 3, Globals.TUTORIAL_SHOW is set and
        // no reservation is recorded, the tutorial opens and the global flag is cleared, so later
        // snapshots in the same process do not open it again.
        int launchTimes = prefs.getInt("launchCounter", 0);

        if (launchTimes < 3) {
            if (Globals.TUTORIAL_SHOW && currentReservation.equals("false")) {
                Globals.TUTORIAL_SHOW = false;
                Intent intent = new Intent(MapsActivity.this, TutorialActivity0.class);
                startActivity(intent);
            }
        }
    }

    // Get the most accurate last known location among the enabled providers
    private Location getLastKnownLocation() {
        // Asks every enabled provider for its cached fix and keeps the one with the smallest
        // accuracy radius; it returns null when no provider has a cached fix.
        Context mContext = getApplicationContext();
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Example: a GPS fix with 12 m accuracy and a network fix with 40 m accuracy keep the
            // GPS fix; a provider with no cached fix is skipped.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Recomputes each pod's filtered vehicle list and available count from the brand flags, then
     * recolors the markers. Example: a pod with an available Hyundai, an unavailable Hyundai and
     * an available Nissan counts 1 with only Hyundai on, 2 with Hyundai and Kicks on, and 3 with
     * none or all three on, since that case takes the full list, unavailable cars included.
     */
    private void filterPods() {
        // Change icon to grey (clear)
        for (int i = 0; i < mMarks.size(); i++) {
            // Every marker turns grey first; setMarkersIcons at the end recolors those whose title
            // matches a pod.
            mMarks.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_grey));
        }

        // Clear the filter
        for (MapViewPod pod : mViewPods) {
            // Each pod gets a new empty list; while a filter is on, a pod that no branch below
            // fills keeps it, so it shows no vehicles.
            ArrayList<Vehicle> filter =  new ArrayList<>();
            filter.clear();
            pod.setFilterVehicles(filter);
        }

        // Filter each view pod (solrevan marker) available vehicles
        if (fKicks) {
            for (int i = 0; i < mMarks.size(); i++) {
                mMarkerName = mMarks.get(i).getTitle();
                for (MapViewPod mViewPod : mViewPods) {
                    if (mViewPod.getIdentification().equals(mMarkerName)) {
                        // We found the right marker, filter vehicles by brand
                        ArrayList<Vehicle> vehicles = mViewPod.getVehiclesList();
                        ArrayList<Vehicle> filterVehicles = mViewPod.getFilterVehicles();
                        // Only the Kicks branch clears, and it runs first; the Hyundai and Mini
                        // branches append to the same list, so two active flags give the union of
                        // both brands.
                        filterVehicles.clear();

                        // Filter vehicles
                        for (int j = 0; j < vehicles.size(); j++) {
                            Vehicle current = vehicles.get(j);
                            String currentBrand = current.getBrand().toLowerCase();
                            // Brands are compared in lower case, and only vehicles reporting
                            // available are kept.
                            if (currentBrand.equals("nissan") && current.getAvailable()) {
                                filterVehicles.add(current);
                            }
                        }

                        // Updating filtered vehicles
                        mViewPod.setFilterVehicles(filterVehicles);

                        // Updating available vehicles based on filters
                        mViewPod.setAvailableVehicles(String.valueOf(filterVehicles.size()));
                    }
                }
            }
        }

        // Filter each view pod (solrevan marker) available vehicles
        if (fHb20) {
            for (int i = 0; i < mMarks.size(); i++) {
                mMarkerName = mMarks.get(i).getTitle();
                for (MapViewPod mViewPod : mViewPods) {
                    if (mViewPod.getIdentification().equals(mMarkerName)) {
                        // We found the right marker, filter vehicles by brand
                        ArrayList<Vehicle> vehicles = mViewPod.getVehiclesList();
                        ArrayList<Vehicle> filterVehicles = mViewPod.getFilterVehicles();

                        // Filter vehicles
                        for (int j = 0; j < vehicles.size(); j++) {
                            Vehicle current = vehicles.get(j);
                            String currentBrand = current.getBrand().toLowerCase();
                            if (currentBrand.equals("hyundai") && current.getAvailable()) {
                                filterVehicles.add(current);
                            }
                        }

                        // Updating filtered vehicles
                        mViewPod.setFilterVehicles(filterVehicles);

                        // Updating available vehicles based on filters
                        mViewPod.setAvailableVehicles(String.valueOf(filterVehicles.size()));
                    }
                }
            }
        }

        // Filter each view pod (solrevan marker) available vehicles
        if (fMini) {
            for (int i = 0; i < mMarks.size(); i++) {
                mMarkerName = mMarks.get(i).getTitle();
                for (MapViewPod mViewPod : mViewPods) {
                    if (mViewPod.getIdentification().equals(mMarkerName)) {
                        // We found the right marker, filter vehicles by brand
                        ArrayList<Vehicle> vehicles = mViewPod.getVehiclesList();
                        ArrayList<Vehicle> filterVehicles = mViewPod.getFilterVehicles();

                        // Filter vehicles
                        for (int j = 0; j < vehicles.size(); j++) {
                            Vehicle current = vehicles.get(j);
                            String currentBrand = current.getBrand().toLowerCase();
                            if (currentBrand.equals("mini") && current.getAvailable()) {
                                filterVehicles.add(current);
                            }
                        }

                        // Updating filtered vehicles
                        mViewPod.setFilterVehicles(filterVehicles);

                        // Updating available vehicles based on filters
                        mViewPod.setAvailableVehicles(String.valueOf(filterVehicles.size()));
                    }
                }
            }
        }

        // With every flag or no flag set, the filter becomes the full vehicle list, and the count
        // is its size.
        if ((fHb20 && fKicks && fMini) || (!fHb20 && !fKicks && !fMini)) {
            for (MapViewPod mViewPod : mViewPods) {
                mViewPod.setFilterVehicles(mViewPod.getVehiclesList());
                mViewPod.setAvailableVehicles(String.valueOf(mViewPod.getFilterVehicles().size()));
            }
        }

        // Recoloring reads the filtered sizes computed above, so it must run last.
        setMarkersIcons();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both query callbacks do nothing and return false, leaving the default handling to the
        // search view.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onStart() {
        // Adding the listener makes FirebaseAuth call it with the current user, which starts the
        // per-user setup on every start.
        super.onStart();

        // Check if user is signed in
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // Disconnecting ends the fused updates tied to this client; they return only after the
        // next onMapReady reconnects and the settings check passes again.
        googleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Per-user listeners and the pods listener stay attached across stop and start and are
        // removed only here.
        removeUserListeners();
        if (podsListener != null) mfbAppPods.removeEventListener(podsListener);
    }

    /** Removes the persistent listeners on the signed-in user's data. */
    private void removeUserListeners() {
        // Each reference still points where its listener was added, because the auth listener
        // repoints the references only after calling this.
        if (userListener != null) mfbUser.removeEventListener(userListener);
        if (cardListener != null) mfbCard.removeEventListener(cardListener);
        if (addressListener != null) mfbAddress.removeEventListener(addressListener);
        if (notificationsListener != null) mfbNotifications.removeEventListener(notificationsListener);
        if (historicListener != null) mfbHistoric.removeEventListener(historicListener);
    }

    /**
     * Nothing is done on suspension; the next onMapReady calls connect again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A toolbar passed in becomes the action bar with a new drawer toggle tinted blueDark2; that
     * toggle stays local and is not stored in the field. With null, the layout's toolbar is bound
     * again and the drawer and toggle fields are replaced; either way the toggle is added beside
     * the drawer's existing listeners.
     */
    public void setToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.blueDark2));
            drawer.addDrawerListener(toggle);
            toggle.setHomeAsUpIndicator(R.color.blueDark2);
            toggle.syncState();

        } else {

            // TOP NAVIGATION BAR AND MENU BINDING
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            mToolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            toggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

        }
    }

    /**
     * Sets each marker's icon from its pod's count: the filtered list size when any brand flag is
     * on, otherwise getAvailableCarsCount. Example: 0 gives grey, 4 gives place_blue_four and 7
     * the five-plus pin. Markers with no matching pod keep their current icon.
     */
    private void setMarkersIcons() {
        // Update each marker image based on it's current availability
        for (int i =0; i < mMarks.size(); i++) {
            Marker marker = mMarks.get(i);

            // Get marker name
            mMarkerName = marker.getTitle();

            // Search for pod informations
            for (MapViewPod currentPod : mViewPods) {

                // Check if we found the right Marker and POD
                if (currentPod != null) {
                    if (currentPod.getIdentification() != null) {
                        if (
                            currentPod.getIdentification().equals(mMarkerName) &&
                            currentPod != null &&
                            currentPod.getVehiclesList() != null
                        ) {
                            int podAvailableCars = 0;
                            // Check if we have any filter
                            if (fHb20 || fKicks || fMini) {
                                // While a filter is on, the filtered size decides the icon.
                                podAvailableCars = currentPod.getFilterVehicles().size();
                            } else {
                                // No filter, use actual information about the number of cars.
                                podAvailableCars = currentPod.getAvailableCarsCount();
                            }

                            // Change marker image
                            switch (podAvailableCars) {
                                case 0:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_grey));
                                    break;
                                case 1:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_one));
                                    break;
                                case 2:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_two));
                                    break;
                                case 3:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_three));
                                    break;
                                case 4:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_four));
                                    break;
                                case 5:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_five));
                                    break;
                                default:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_blue_five_plus));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites root/userDevice/<uid>/<android id> with a new Device describing this phone:
     * model, system, token, notification setting, last global fix, open time and two IP entries.
     */
    private void saveDeviceInformation() {
        //Get Android id
        String androidId = Settings.Secure.getString(MapsActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // An empty Android id is replaced by "0", so the device node always has a non-empty key.
        if(androidId.equals("")) {
            androidId = "0";
        }

        // Get current user's device
        mfbDevice = database.getReference("root/userDevice/" + uId + "/" + androidId);

        // Create a new device
        userDevice = new Device();

        //SO Information
        String model = Build.MANUFACTURER + " " + Build.MODEL;

        // Get Android version code
        String so = "Android " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();

        // Get current Firebase Token
        String currentToken = FirebaseInstanceId.getInstance().getToken();

        // Update DeviceToken
        userDevice.setFcmToken(currentToken);

        // Updating Device Information
        userDevice.setModel(model);
        // The system text joins "Android", the release and the name of the field found at index
        // SDK_INT among Build.VERSION_CODES's public fields.
        userDevice.setOperationSystem(so);

        // Legacy fields
        userDevice.setPushToken("");
        userDevice.setDeviceName("");
        userDevice.setActiveDevice("true");
        userDevice.setVersion("2.3.2");

        // Check if the user has push notifications active or not
        boolean pushEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // areNotificationsEnabled reflects the app-level notification switch in the system
        // settings.
        userDevice.setPushNotificationEnabled(pushEnabled);

        // Get current GPS location to this device
        if (Globals.CURRENT_LOCATION != null) {
            // Latitude and longitude stay unset when no fix is known.
            userDevice.setLat(String.valueOf(Globals.CURRENT_LOCATION.getLatitude()));
            userDevice.setLng(String.valueOf(Globals.CURRENT_LOCATION.getLongitude()));
        }

        // Getting current time
        long currentTimestamp = System.currentTimeMillis();
        String mTime = Utils.getDateHour(currentTimestamp);

        // Setup hours and time user open the app
        userDevice.setTime(mTime);

        // Saving IP
        UserIP newWIFIIP = new UserIP();
        // One entry for the Wi-Fi address and one for the mobile network address, each stamped by
        // Utils.getUTCDateTime.
        newWIFIIP.setAddress(Utils.getNetworkIP());
        newWIFIIP.setOrigin("Wifi");
        newWIFIIP.setTimestamp(Utils.getUTCDateTime());

        // Saving IP
        UserIP newNetIP = new UserIP();
        newNetIP.setAddress(Utils.getMobileIP());
        newNetIP.setOrigin("MobileNetwork");
        newNetIP.setTimestamp(Utils.getUTCDateTime());

        // Updating current (or new) IPS
        if (userDevice.getIps() != null) {
            // Add to the current list;
            userDevice.getIps().add(newWIFIIP);
            userDevice.getIps().add(newNetIP);
        } else {
            // Creating the list for the first time
            List<UserIP> userIPS = new ArrayList<>();
            userIPS.add(newWIFIIP);
            userIPS.add(newNetIP);

            // Updating device IPS
            userDevice.setIps(userIPS);
        }

        // Update user device to the Firebase
        mfbDevice.setValue(userDevice);
    }

    /**
     * One-time read of app/read/users/<uid>/trip. For each trip with a step it stores booking_id
     * and the node key, and for four known steps opens the matching screen and finishes this
     * activity; any other step leaves the map open.
     */
    private void checkForActiveReservation() {
        // Current user
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // The uid comes from preferences, which getUserInformation commits just before calling
        // this method.
        String uId = settings.getString("uid", "");
        String userPath = "app/read/users/" + uId + "/trip/";
        mfbBooking = database.getReference(userPath);
        mfbBooking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot item : snapshot.getChildren()) {

                        // Found current reservation information
                        final TripRead mTrip = item.getValue(TripRead.class);

                        // Check if we received information
                        if (mTrip.getStep() != "") {
                            final SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                            // currentReservation copies the stored "active_reservation" value;
                            // this method reads it but never writes it.
                            currentReservation = settings.getString("active_reservation", "false");

                            // Saving BookingId
                            SharedPreferences.Editor editor = settings.edit();
                            // booking_id is written with commit, which writes synchronously before
                            // the next screen starts.
                            editor.putString("booking_id", String.valueOf(mTrip.getBookingId()));
                            editor.commit();

                            // Save Firebase pushKey
                            mTrip.setPushKey(item.getKey());

                            // Steps: "DamageReporting-CarOpening" opens damage reporting, "unlock"
                            // opens the reservation screen, "navigation" opens navigation and
                            // "Trip-Ended" opens the end screen; each passes the trip as the
                            // "trip" extra.
                            switch (mTrip.getStep()) {
                                case "DamageReporting-CarOpening":
                                    // Go to damage report screen
                                    Intent damageStartActivity = new Intent(MapsActivity.this, ReportDamageActivity.class);
                                    damageStartActivity.putExtra("trip", mTrip);
                                    damageStartActivity.putExtra("car_return", false);
                                    startActivity(damageStartActivity);

                                    // Close current activity
                                    finish();

                                    break;
                                case "unlock":
                                    // Go to trip activity
                                    Intent unlockActivity = new Intent(MapsActivity.this, CarReservation2Activity.class);
                                    unlockActivity.putExtra("trip", mTrip);
                                    startActivity(unlockActivity);

                                    // Removing events
                                    mfbBooking.removeEventListener(this);

                                    // Close current activity
                                    finish();

                                    break;
                                case "navigation":
                                    // Go to trip activity
                                    Intent navigationActivity = new Intent(MapsActivity.this, NavigationActivity.class);
                                    navigationActivity.putExtra("trip", mTrip);
                                    startActivity(navigationActivity);

                                    // Removing events
                                    mfbBooking.removeEventListener(this);

                                    // Close current activity
                                    finish();

                                    break;
                                case "Trip-Ended":
                                    // Go to end trip screen
                                    Intent endActivity = new Intent(MapsActivity.this, EndActivity.class);
                                    endActivity.putExtra("trip", mTrip);
                                    startActivity(endActivity);

                                    // Removing events
                                    mfbUser.removeEventListener(userListener);
                                    // The Trip-Ended case also detaches the profile listener so
                                    // its snapshots stop acting on the finishing activity.
                                    mfbBooking.removeEventListener(this);

                                    // Close current activity
                                    finish();
                                    break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * One-time read of root/appsCurrentVersion/android. The stored versionCode is compared as an
     * integer with the number written in this method: a higher stored code with critical "true"
     * shows the blocking dialog, a higher code otherwise posts an update notification, and an
     * equal or lower code does nothing.
     */
    private void checkVersion() {
        // Get version
        mfbVersion = database.getReference("root/appsCurrentVersion/android");
        mfbVersion.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                   AppVersion newVersion = dataSnapshot.getValue(AppVersion.class);
                    int currentVersionNumber = Integer.parseInt("98");
                    int newVersionNumber = Integer.parseInt(newVersion.getVersionCode());

                    if (newVersion != null) {
                        // Check if the app has a new update
                        if (currentVersionNumber < newVersionNumber) {
                            if (newVersion.getCritical().equals("true")) {
                                // We need to stop use until update the app
                                updateDialog();
                            } else {
                                // Send update notification
                                sendUpdateNotification();
                            }
                        }
                    }
                    mfbVersion.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read only shows a toast; the map stays usable.
                Toast.makeText(MapsActivity.this,
                        "Não foi possível verificar a versão de seu App. Por favor verifique sua conexão.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        });
    }

    /**
     * Modal update prompt that back and outside touches cannot dismiss; both buttons close the
     * activity. Confirm opens the store page through the market scheme.
     */
    private void updateDialog() {
        // Start all objects
        final Dialog dialog = new Dialog(this);

        // Inflate the view
        dialog.setContentView(R.layout.dialog_critical_update);

        // Some basic configuration
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Show dialog
        dialog.show();

        // Start dialog elements
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);

        // Make dialog background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update app
                final String appPackageName = getPackageName();
                try {
                    // When no app handles the market scheme, the same page opens as a web link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // Dismiss and close
                dialog.dismiss();
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss and close
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Posts an update notification on channel "1", created in createNotificationChannel, that
     * opens the store page when tapped and cancels itself. FLAG_ONE_SHOT lets the pending intent
     * be sent only once.
     */
    private void sendUpdateNotification() {

        // Update app
        final String appPackageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.mipmap.icon_solrevan_white_1024)
                        .setContentTitle("Atualização Disponível")
                        .setContentText("Clique aqui para Atualizar")
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setColor(getResources().getColor(R.color.blueDark4))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is also used by the CNH and document notifications, so whichever is posted last
        // replaces the others.
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Persistent listener on the user's notifications. Each change recounts unread items and
     * updates both the drawer badge and the toolbar counter; when the node does not exist, both
     * keep their previous state.
     */
    private void getUserNotifications() {
        // Clear list
        newNotifications = new ArrayList<>();
        // The badge is the action view of the notifications menu item, so the full menu must be
        // inflated before this runs.
        final TextView notBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_notifications));
        notificationsListener = mfbNotifications.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Get unreaded notifications and Updating UI Components
                    newNotifications.clear();
                    for (DataSnapshot item : dataSnapshot.getChildren()) {
                        Notification newNotification = item.getValue(Notification.class);
                        if (!newNotification.getRead()) {
                            newNotifications.add(newNotification);
                        }
                    }

                    if (newNotifications.size() > 0) {
                        // New design
                        notBadge.setBackgroundResource(R.drawable.badge_circle);
                        notBadge.setTextColor(Color.WHITE);
                        notBadge.setText(String.valueOf(newNotifications.size()));
                        // Text size 10 is in scaled pixels. The margins below are 20 px on top and
                        // 45 percent of the drawer width on the right, e.g. a 600 px drawer gives
                        // 270 px.
                        notBadge.setTextSize(10);
                        // Layout parameter
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );

                        // Position the badge inside the menu item
                        lp.setMargins(0, 20, Double.valueOf(navigationView.getWidth() * 0.45).intValue(), 0);

                        txtNotifications.setText(String.valueOf(newNotifications.size()));
                        txtNotifications.setVisibility(View.VISIBLE);

                        notBadge.setVisibility(View.VISIBLE);
                        notBadge.setLayoutParams(lp);
                        // The height copies the width measured at the badge's last layout, keeping
                        // the circle background round.
                        notBadge.setHeight(notBadge.getWidth());
                        notBadge.setGravity(Gravity.CENTER);

                    } else {
                        txtNotifications.setVisibility(View.GONE);
                        notBadge.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Tapping opens ChangeCnhActivity; CLEAR_TOP reuses an instance already in the task and closes
     * the activities above it.
     */
    private void sendCNHNotification() {
        Intent intent = new Intent(this, ChangeCnhActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon_solrevan_white_1024)
                        .setContentTitle("A imagem da sua CNH está ilegível =/")
                        .setContentText("Acesse Minha Conta no menu ou clique aqui e nos envie uma nova!")
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setColor(getResources().getColor(R.color.blueDark4))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Same as the CNH notification, but tapping opens AddressConfirmationActivity.
     */
    private void sendDocumentNotification() {
        Intent intent = new Intent(this, AddressConfirmationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this, null)
                .setSmallIcon(R.mipmap.icon_solrevan_white_1024)
                .setContentTitle("Precisamos de um comprovante de endereço seu")
                .setContentText("Acesse Minha Conta no menu ou clique aqui para nos enviar!")
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(getResources().getColor(R.color.blueDark4))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Counts the children of root/historic/<uid> and stores the count as the string
     * "ridesCounter", e.g. 7 past rides give "7"; a missing node leaves the stored count as it
     * was.
     */
    private void getHistoric() {
        mfbHistoric = database.getReference("root/historic/" + uId);
        historicListener = mfbHistoric.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Getting the number of rides
                    long numberRides = dataSnapshot.getChildrenCount();
                    // The count is stored as a string because it is written through the same
                    // SharedPrefStore calls as the other text values.
                    String stringNumberRides = String.valueOf(numberRides);

                    // Save data local
                    SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    SharedPrefStore mSharedPrefStore = new SharedPrefStore();
                    mSharedPrefStore.StorePair(settings, editor, "ridesCounter", stringNumberRides);
                    mSharedPrefStore.commit();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Starts verification through ZoomLoginCalls every time; the stored "zoomLoginAuth" flag read
     * here does not change that. onActivityResult handles REQUEST_ZOOM_VERIFICATION and starts the
     * booking there.
     */
    public void startBooking() {
        // Check if user has passed the biometric verification
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        boolean currentLoggedUser = settings.getBoolean("zoomLoginAuth", false);

        ZoomLoginCalls.startAuthentication(this);
    }

    /**
     * Opens a new bottom sheet on each call, with the pod serialized under "pod"; the field keeps
     * only the latest one.
     */
    public void showPodDialogFragment(MapViewPod mViewPod) {
        // Pass data to bundle
        bottomSheetFragment = new PodBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("pod", mViewPod);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Stages vehicle, package and pod for onActivityResult, then opens ConfirmUseDialog with the
     * vehicle's damages and prices; mVehicle must not be null.
     */
    public void bookingConfirmationDialog(
            Vehicle mVehicle,
            HourPackage mPackage,
            MapViewPod mPod
    ) {
        // Update current selected pod
        currentPackage = mPackage;
        currentSelectedVehicle = mVehicle;
        currentSelectedPod = mPod;

        // Control if user has passed the biometric verification
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        boolean currentLoggedUser = settings.getBoolean("zoomLoginAuth", false);

        Bundle args = new Bundle();
        // The stored "zoomLoginAuth" flag reaches the dialog as "zoomLogin" through its arguments.
        args.putBoolean("zoomLogin", currentLoggedUser);

        // Start confirmation dialog
        ConfirmUseDialog confirmDialog = ConfirmUseDialog.newInstance(this,
                currentSelectedVehicle.getDamages(),
                currentSelectedVehicle.getPrices(),
                currentPackage);
        confirmDialog.setArguments(args);
        confirmDialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG);
    }

    /**
     * Channel id "1" must match the id passed to NotificationCompat.Builder in
     * sendUpdateNotification. Creating a channel with an id that already exists does not add a
     * second one, so running this on every onCreate is allowed.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onResume() {
        // Asking for the map on every resume makes onMapReady reconnect the client that onStop
        // disconnected.
        super.onResume();
        initializeMap();
    }

    /**
     * The map fragment comes from the layout; getMapAsync calls onMapReady on the main thread once
     * the map is available.
     */
    public void initializeMap() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
}
