/*
 * Shows the ride history saved under the user's uid in the Firebase Realtime Database in a
 * vertical RecyclerView. onCreate binds the adapter to the shared list and reads the uid from
 * preferences. It then attaches a value listener only when a uid exists. Each callback refills
 * that list from the full snapshot, reverses it and refreshes the adapter, and onDestroy detaches
 * the listener. The adapter must wrap the same list instance the callback mutates, since the list
 * is changed in place and never reassigned.
 */
package br.com.solrevan.solrevan.view;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Ride;
import br.com.solrevan.solrevan.presenter.HistoricAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoricActivity extends AppCompatActivity {

    private static FirebaseDatabase database;

    // List
    private RecyclerView historicList;
    /**
     * Shared with the adapter and filled in place, so a notifyDataSetChanged call is enough to
     * show new contents.
     */
    private List<Ride> mRides = new ArrayList<>();
    private HistoricAdapter historicAdapter;

    // Firebase reference
    private DatabaseReference mfbHistoric;
    private ValueEventListener historicListener;

    // Text View
    private TextView txtNoRides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_historic);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/fonte_solrevan.ttf");
        TextView tvBack = (TextView)findViewById(R.id.tv_back);
        tvBack.setTypeface(type);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRides.clear();
        historicList = (RecyclerView)findViewById(R.id.historic_list);

        historicAdapter = new HistoricAdapter(HistoricActivity.this, mRides);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        historicList.setLayoutManager(mLayoutManager);
        historicList.setItemAnimator(new DefaultItemAnimator());
        historicList.setAdapter(historicAdapter);

        database = Utils.getDatabase();
        SharedPreferences pref = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Falls back to an empty uid when none is saved, which makes the reference point at
        // "root/historic/" itself, so the history is then not read.
        String guest_id = pref.getString("uid", "");
        // With a saved uid of "abc" this points at "root/historic/abc".
        mfbHistoric = database.getReference("root/historic/"+guest_id);

        txtNoRides = (TextView) findViewById(R.id.tv_no_rides);

        // When no uid is saved, no listener is attached and historicListener stays null, which is
        // why onDestroy checks it.
        if (!guest_id.isEmpty())
            getHistoric();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops later database changes from calling back into the views of a
        // finished activity.
        if (historicListener != null)
            mfbHistoric.removeEventListener(historicListener);
    }

    private void getHistoric() {
        // A value listener, not a single read, so every change under the node re-runs this
        // callback with the full snapshot while the screen is open.
        historicListener = mfbHistoric.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each callback delivers the whole node, so the list is emptied first; without
                // this every change would append the rides again and duplicate them.
                mRides.clear();

                if (dataSnapshot.exists()) {

                    for (DataSnapshot historicSnapshot : dataSnapshot.getChildren()) {
                        // Each child's fields are mapped onto a Ride by Firebase's bean mapping.
                        Ride ride = historicSnapshot.getValue(Ride.class);
                        mRides.add(ride);
                    }
                    if (mRides.size() > 0) {

                        // Children arrive in key order, so reversing shows the last key first:
                        // keys k1, k2, k3 are listed as k3, k2, k1.
                        Collections.reverse(mRides);
                        historicAdapter.notifyDataSetChanged();
                    } else {

                        // The empty-state text replaces the list in this case.
                        txtNoRides.setVisibility(View.VISIBLE);
                        historicList.setVisibility(View.GONE);
                    }

                } else {
                    // The node is missing and the list was already cleared, so this refresh shows
                    // an empty list.
                    historicAdapter.notifyDataSetChanged();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
