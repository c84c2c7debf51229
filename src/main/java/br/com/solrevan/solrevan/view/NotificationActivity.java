/*
 * Lists the signed-in user's notifications. onCreate binds a RecyclerView to an adapter that
 * shares the notifications list, then calls getHistoric. getHistoric reads the user's node once
 * from the Firebase Realtime Database. It refills the shared list in place, writes read = true
 * back for each entry, reverses the order and tells the adapter to redraw. The database handle is
 * a static field set from Utils.getDatabase at every onCreate.
 */
package br.com.solrevan.solrevan.view;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Notification;
import br.com.solrevan.solrevan.presenter.NotificationAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Static and reassigned on every onCreate, so all instances of this activity share one handle.
     */
    private static FirebaseDatabase database;

    private DatabaseReference mfbNotifications;

    /**
     * This exact list object is given to the adapter. It must be cleared and filled in place,
     * because a new list would not reach the adapter.
     */
    private List<Notification> notifications = new ArrayList<>();
    private NotificationAdapter adapter;
    private RecyclerView notificationView;

    private Typeface mTypeFace;
    private Typeface mTypeFaceMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);

        database = Utils.getDatabase();

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");
        TextView txtBackIcon = (TextView) findViewById(R.id.tv_back);
        txtBackIcon.setTypeface(mTypeFaceMenu);
        txtBackIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });

        notifications.clear();

        notificationView = (RecyclerView) findViewById(R.id.historic_list);

        adapter = new NotificationAdapter(this, notifications);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        notificationView.setLayoutManager(mLayoutManager);
        notificationView.setItemAnimator(new DefaultItemAnimator());
        notificationView.setAdapter(adapter);

        // Called after the adapter is attached, so the later notifyDataSetChanged reaches a
        // RecyclerView that is already set up.
        getHistoric();

    }

    /**
     * Loads the user's notifications from the firebase database, marks each
     * one as read and shows the list in reverse order.
     */
    private void getHistoric() {

        SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Without a stored uid the path would become "root/userNotifications/", the parent of
        // every user's node, so nothing is read or marked.
        final String uid = sharedPreferences.getString("uid", "");
        if (uid.isEmpty()) return;

        mfbNotifications = database.getReference("root/userNotifications/" + uid);

        // Reads the node only once. Notifications added after this read do not appear until the
        // activity is created again.
        mfbNotifications.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                // When the node is missing nothing changes: the list stays empty and the
                // RecyclerView keeps its visibility.
                if (dataSnapshot.exists()) {

                    notifications.clear();

                    // Children are visited in key order, which is the order the reverse below
                    // flips.
                    for (DataSnapshot notificationSnapshot : dataSnapshot.getChildren()) {

                        Notification notification = notificationSnapshot.getValue(Notification.class);

                        notifications.add(notification);

                        // Each entry is marked read as it is loaded. The object shown keeps the
                        // read value it had when loaded.
                        updateNotification(notification, "root/userNotifications/" + uid + "/" + notificationSnapshot.getKey());

                    }

                    // Reverses the list so the last stored notification comes first
                    Collections.reverse(notifications);

                    adapter.notifyDataSetChanged();

                    // No notifications
                    if(notifications.size() < 1) {
                        notificationView.setVisibility(View.GONE);
                    } else {
                        notificationView.setVisibility(View.VISIBLE);
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}

        });

    }

    private void updateNotification(Notification notification, String path) {

        // Writes only the "read" child of the given notification path and does not wait for the
        // write to finish.
        database.getReference(path).child("read").setValue(true);

    }

}
