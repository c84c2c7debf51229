/*
 * Shows a map pod as a bottom sheet with a swipeable pager of its vehicles, the pod's name,
 * distance, hours and address, and a second pager of hour packages priced for the vehicle in view.
 * onCreateView reads the "pod" argument, wires both pagers' arrows and starts getCarPrices. Each
 * prices update sets every vehicle's prices by category and calls getPackages. Each packages
 * update rebuilds the package list and calls updateCarInfo for the first vehicle, which copies
 * that vehicle's prices into every package and rebuilds the package pager. onDestroyView detaches
 * both database listeners.
 */
package br.com.solrevan.solrevan.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Prices;
import br.com.solrevan.solrevan.model.Vehicle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Must be hosted by MapsActivity, because onCreateView casts the activity to it, and it needs a
 * Serializable MapViewPod under the "pod" argument key.
 */
public class PodBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Replaced in onCreateView by the pod's own list; the car pager, its arrows and the packages
     * listener all index into it by position.
     */
    private List<Vehicle> vehiclesList = new ArrayList<>();
    /**
     * Shared state: getPackages refills it, updateCarInfo writes prices into each entry, and the
     * package adapter and its page listener read it by position.
     */
    private ArrayList<HourPackage> packages = new ArrayList<>();
    /**
     * Static, so every instance shares one reference; each onCreateView reassigns it from
     * Utils.getDatabase.
     */
    private static FirebaseDatabase database;
    private ArrayList<Prices> prices = new ArrayList<>();
    private MapViewPod pod;
    /**
     * Set only by the package pager's page listener and passed to bookingConfirmationDialog, so it
     * stays null until that listener first runs.
     */
    private HourPackage currentPackage;
    private Vehicle currentSelectedVehicle;
    private DatabaseReference mfbPackage;
    private DatabaseReference mfbPrices;
    /**
     * Kept next to its reference so that getPackages and onDestroyView can detach it; null until
     * getPackages first runs.
     */
    private ValueEventListener packagesListener;
    private ValueEventListener pricesListener;

    private ViewPager packagePager;
    private HourPackagePageAdapter packageAdapter;

    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView rightArrowPackage;
    private ImageView leftArrowPackage;

    private TextView txtCarName;
    private TextView txtCarPlate;
    private TextView txtTransmissionIcon;
    private TextView txtTransmission;
    private TextView txtFuelIcon;
    private TextView txtFuel;
    private TextView txtPlaceIcon;
    private TextView txtPodName;
    private TextView txtDistance;
    private TextView txtDistanceIcon;
    private TextView txtBusinessHour;
    private TextView txtAddress;
    private Button btnSelectCar;
    private TextView txtRodizioAlert;
    private Typeface mTypeFace;

    private MapsActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_TITLE, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast is unconditional, so hosting this sheet in any other activity throws
        // ClassCastException here.
        activity = (MapsActivity) getActivity();

        // The bottom sheet view only exists once the dialog is shown, which is why the drag
        // callback is installed from the show listener rather than directly here.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Dragging the sheet snaps it back to the collapsed state
                        if(newState == BottomSheetBehavior.STATE_DRAGGING){
                            BottomSheetBehavior.from(bottomSheet)
                                    .setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
            }
        });

        database = Utils.getDatabase();

        // Loaded from assets on every view creation and applied only to the four icon text views
        // further down.
        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_7.ttf");

        View view = inflater.inflate(R.layout.fragment_pod_bottom_sheet, container, false);

        packagePager = view.findViewById(R.id.pager_packages);

        btnSelectCar = view.findViewById(R.id.btn_select);
        leftArrow = view.findViewById(R.id.left_arrow_car);
        rightArrow = view.findViewById(R.id.right_arrow_car);
        rightArrowPackage = view.findViewById(R.id.right_arrow_package);
        leftArrowPackage = view.findViewById(R.id.left_arrow_package);

        // requireNonNull on the next line throws if the "pod" key is absent or holds null.
        pod = (MapViewPod) getArguments().getSerializable("pod");

        vehiclesList = Objects.requireNonNull(pod).getVehiclesList();
        final ViewPager carPager = view.findViewById(R.id.pager);
        carPager.setAdapter(new CarPagerAdapter(getChildFragmentManager()));

        carPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during one swipe, with position being the
                // leftmost visible page, so the car info and the package pager are rebuilt
                // repeatedly. With 3 vehicles, position 0 hides the left arrow and shows the right
                // one, position 1 shows both, and position 2 hides the right arrow.
                updateCarInfo(vehiclesList.get(position));

                if (position == 0) {
                    leftArrow.setVisibility(View.GONE);
                    if (vehiclesList.size() > 1)
                        rightArrow.setVisibility(View.VISIBLE);
                    else
                        rightArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    if (position == vehiclesList.size() - 1) {
                        rightArrow.setVisibility(View.GONE);
                    } else {
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps an out-of-range item, and this arrow is hidden at the first
                // page anyway, so stepping below 0 has no effect.
                carPager.setCurrentItem((carPager.getCurrentItem()) - 1);
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carPager.setCurrentItem((carPager.getCurrentItem()) + 1);
            }
        });

        leftArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView img = (ImageView) v;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tints the arrow dark while held and clears the tint on release or
                        // cancel; the filter is set on the drawable itself, and invalidate forces
                        // the redraw.
                        img.getDrawable().setColorFilter(Color.parseColor("#252525"), PorterDuff.Mode.SRC_ATOP);
                        img.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        img.getDrawable().clearColorFilter();
                        img.invalidate();
                        break;
                }

                // Returning false leaves the touch unconsumed, so the click listener registered
                // above still receives the tap.
                return false;
            }
        });

        rightArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView img = (ImageView) v;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Same pressed-state tint as the left arrow, applied to the right arrow's
                        // drawable.
                        img.getDrawable().setColorFilter(Color.parseColor("#252525"), PorterDuff.Mode.SRC_ATOP);
                        img.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        img.getDrawable().clearColorFilter();
                        img.invalidate();
                        break;
                }

                return false;
            }
        });

        txtCarName = view.findViewById(R.id.text_model);
        txtCarPlate = view.findViewById(R.id.text_plate);
        txtTransmissionIcon = view.findViewById(R.id.text_transmission_icon);
        txtTransmission = view.findViewById(R.id.text_transmission);
        txtFuelIcon = view.findViewById(R.id.text_fuel_icon);
        txtFuel = view.findViewById(R.id.text_fuel_level);
        txtPlaceIcon = view.findViewById(R.id.text_place_icon);
        txtPodName = view.findViewById(R.id.text_place_name);
        txtDistanceIcon = view.findViewById(R.id.text_distance_icon);
        txtDistance = view.findViewById(R.id.text_distance);
        txtBusinessHour = view.findViewById(R.id.text_business_hour);
        txtAddress = view.findViewById(R.id.text_pod_address);
        txtRodizioAlert = view.findViewById(R.id.text_rodizio);


        txtTransmissionIcon.setTypeface(mTypeFace);
        txtFuelIcon.setTypeface(mTypeFace);
        txtDistanceIcon.setTypeface(mTypeFace);
        txtPlaceIcon.setTypeface(mTypeFace);

        // Pod details are set once here; car details wait for updateCarInfo, which first runs only
        // after prices and then packages have arrived.
        setPodInfo(pod);
        getCarPrices();

        btnSelectCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentSelectedVehicle is assigned only in updateCarInfo, which first runs once
                // the packages have loaded; until then, or for a pod without vehicles, the tap
                // does nothing.
                if (currentSelectedVehicle == null) return;
                // The button stays tappable while greyed out, so an unavailable vehicle reaches
                // this branch and gets the toast below instead of a booking.
                if (currentSelectedVehicle.getAvailable()) {
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(i);
                    } else {
                        // Booking is allowed only when the stored "solrevanStatus" is exactly
                        // "VALID". Otherwise the stored message is shown as the reason. A missing
                        // key reads as "", which also blocks booking.
                        SharedPreferences myPrefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        String solrevanStatus = myPrefs.getString("solrevanStatus", "");
                        String statusMessenger = myPrefs.getString("statusMessenger", "");

                        if (solrevanStatus.equals("VALID")) {
                            // currentPackage is passed as is and can still be null if the package
                            // pager has not reported a page yet.
                            activity.bookingConfirmationDialog(currentSelectedVehicle, currentPackage, pod);
                        } else {
                            Toast.makeText(getActivity(), statusMessenger, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Veículo indisponível =/", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Firebase keeps a value listener attached until it is removed, so both must be detached
        // here. mfbPrices is always set because onCreateView calls getCarPrices, while
        // packagesListener stays null if no prices update ever arrived.
        mfbPrices.removeEventListener(pricesListener);
        if (packagesListener != null) mfbPackage.removeEventListener(packagesListener);
    }

    /**
     * Shows one CarPictureFragment per entry of vehiclesList, reading the list at call time for
     * both the count and each page.
     */
    private class CarPagerAdapter extends FragmentPagerAdapter {

        public CarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (vehiclesList.size() > 0) {
                return CarPictureFragment.newInstance(vehiclesList.get(position));
            } else return null;
        }

        @Override
        public int getCount() {
            return vehiclesList.size();
        }
    }

    private void updateCarInfo(Vehicle vehicle) {
        // The database listeners and pager callbacks can run after the fragment is detached, when
        // getResources would throw, so all updates are skipped then.
        if (isAdded()) {
            txtCarName.setText(vehicle.getBrand() + " " + vehicle.getModel());
            txtCarPlate.setText(vehicle.getLicensePlate());
            txtTransmission.setText(vehicle.getTransmission());
            txtFuel.setText(vehicle.getFuel());
            currentSelectedVehicle = vehicle;

            // Either branch makes the alert visible; a plate with restriction today gets the
            // warning text, any other plate gets the day from returnRodizioDay.
            if (Utils.checkRodizio(currentSelectedVehicle.getLicensePlate())) {
                txtRodizioAlert.setVisibility(View.VISIBLE);
                txtRodizioAlert.setText("Atenção: Rodizio Hoje!");
            } else {
                txtRodizioAlert.setVisibility(View.VISIBLE);
                txtRodizioAlert.setText((Utils.returnRodizioDay(currentSelectedVehicle.getLicensePlate())));
            }

            if (currentSelectedVehicle.getAvailable()) {
                btnSelectCar.setBackgroundResource(R.drawable.btn_retangle_blue_full);
                btnSelectCar.setText(getResources().getString(R.string.reserve));
            } else {
                btnSelectCar.setBackgroundResource(R.drawable.btn_retangle_grey);
                btnSelectCar.setText(getResources().getString(R.string.unavailable));
            }

            // Every package receives the same Prices object of the vehicle in view, which is null
            // if getCategoryPrice found no matching category, so swiping cars changes what each
            // package page shows once the adapter below is rebuilt.
            for (int i = 0; i < packages.size(); i++) {
                packages.get(i).setPrices(vehicle.getPrices());
            }

            setPackagesPagerAdapter();
        }
    }

    private void setPodInfo(MapViewPod pod) {
        // The address joins three fields; street "Rua A", number "10" and district "Centro" give
        // "Rua A, 10 - Centro".
        txtPodName.setText(pod.getIdentification());
        txtDistance.setText(pod.getDistance());
        txtBusinessHour.setText(pod.getBusinessHour());
        txtAddress.setText(pod.getStreet() + ", " + pod.getNumber() + " - " + pod.getDistrict());
    }

    /**
     * Listens on root/Packages and rebuilds the list on every change. Index 0 is always a
     * synthetic package with 0 hours and 0 discount, and the stored packages follow in snapshot
     * order. When the node does not exist, the previous list is kept untouched. The listener of an
     * earlier call is removed first, so only one stays registered.
     */
    private void getPackages() {
        if (packagesListener != null) mfbPackage.removeEventListener(packagesListener);
        mfbPackage = database.getReference("root/Packages");

        packagesListener = mfbPackage.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    packages.clear();
                    HourPackage hp = new HourPackage();
                    hp.setDiscount(0.0);
                    hp.setHours(0.0);
                    packages.add(hp);

                    for (DataSnapshot item : dataSnapshot.getChildren()) {
                        HourPackage h = item.getValue(HourPackage.class);
                        packages.add(h);
                    }
                    // Always refreshes with the first vehicle, so currentSelectedVehicle and the
                    // car info switch to vehicle 0 even when another car page is showing.
                    if (vehiclesList.size() > 0) updateCarInfo(vehiclesList.get(0));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Creates a new adapter on every call. Each call also replaces the page listener, which
     * updates currentPackage and the package arrows. With an empty list the pager and the arrows
     * are left unset.
     */
    private void setPackagesPagerAdapter() {
        // Runs on every car scroll callback, so a fresh adapter is built each time from the shared
        // packages list.
        packageAdapter = new HourPackagePageAdapter(getChildFragmentManager(), packages);

        if (packages.size() > 0) {
            packagePager.setAdapter(packageAdapter);

            // Without this clear, each call would add one more page listener, and they would pile
            // up across car scrolls.
            packagePager.clearOnPageChangeListeners();
            packagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // With the synthetic package plus 3 stored ones, position 0 hides the left
                    // arrow and position 3 hides the right one. INVISIBLE keeps the arrows' space,
                    // unlike the car arrows, which use GONE.
                    currentPackage = packages.get(position);

                    if (position == packages.size() - 1) {
                        rightArrowPackage.setVisibility(View.INVISIBLE);
                    } else {
                        rightArrowPackage.setVisibility(View.VISIBLE);
                    }

                    if (position == 0) {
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
                    packagePager.setCurrentItem((packagePager.getCurrentItem()) - 1);
                }
            });

            rightArrowPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    packagePager.setCurrentItem((packagePager.getCurrentItem()) + 1);
                }
            });

        }
    }

    private void getCarPrices() {
        // The listener stays attached, so every later change under root/Prices re-runs the pricing
        // and, through getPackages, refreshes the packages.
        mfbPrices = database.getReference("root/Prices/");
        prices.clear();

        pricesListener = mfbPrices.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Prices are written onto the pod's vehicle objects in place, and the list is then
                // set back on the pod.
                ArrayList<Vehicle> vehicles = pod.getVehiclesList();
                for (int i = 0; i < vehicles.size(); i++) {
                    vehicles.get(i).setPrices(getCategoryPrice(dataSnapshot, vehicles.get(i).getCategory()));
                }
                pod.setVehiclesList(vehicles);
                // getPackages runs again on every price change and replaces its packages listener,
                // so the packages pick up the new prices.
                getPackages();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Scans every child and keeps the last one whose "category" child equals the given category,
     * so with duplicates the later child wins, and with no match it returns null.
     */
    private Prices getCategoryPrice(DataSnapshot snapshots, String category) {
        Prices categoryPrice = null;

        for (DataSnapshot postSnapshot : snapshots.getChildren()) {
            if (postSnapshot.child("category").getValue(String.class).equals(category)) {
                categoryPrice = postSnapshot.getValue(Prices.class);
            }
        }

        return categoryPrice;
    }

    /**
     * getItemPosition returns POSITION_NONE, so on a data change the pager drops and recreates
     * every page rather than reusing stale package fragments.
     */
    private class HourPackagePageAdapter extends FragmentStatePagerAdapter {
        private List<HourPackage> packageList = new ArrayList<>();

        public HourPackagePageAdapter(FragmentManager fm, ArrayList<HourPackage> list) {
            super(fm);
            packageList = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a MenuPackageFragment for the package at this position; the package carries
            // the prices set by updateCarInfo.
            return MenuPackageFragment.newInstance(packageList.get(position));
        }

        @Override
        public int getCount() {
            // Reads the outer packages field, which is the same list setPackagesPagerAdapter
            // passes in as packageList.
            return packages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
