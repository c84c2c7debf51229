/*
 * Shows the user's referral code and the people they referred, both read live from the Firebase
 * Realtime Database. It also lets the user share a voucher message through WhatsApp, Facebook or
 * Twitter. onCreate wires the views and buttons, then getRefer listens on the user's record; each
 * change fills referInfo, the code text and voucherMessage, and re-attaches a second listener on
 * the record's refers child, which refills referList for the adapter. The share buttons read
 * voucherMessage, so they do nothing until referInfo has loaded. onDestroy detaches both
 * listeners.
 */
package br.com.solrevan.solrevan.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.Refer;
import br.com.solrevan.solrevan.model.ReferInfo;
import br.com.solrevan.solrevan.presenter.ReferAdapter;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.services.network.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferActivity extends AppCompatActivity {

    /**
     * Static, but assigned in every onCreate from Utils.getDatabase before getRefer reads it, so
     * that order must be kept.
     */
    private static FirebaseDatabase database;
    private TextView txtCode;
    private RecyclerView referView;
    /**
     * The same instance is handed to ReferAdapter, so the listeners clear and refill it in place
     * and then notify the adapter; replacing the list would leave the adapter showing the old one.
     */
    private List<Refer> referList = new ArrayList<>();
    private ReferAdapter adapter;
    private String voucherMessage;
    private DatabaseReference mfbRefer;
    private DatabaseReference mfbRefers;
    private ValueEventListener referListener;
    private ValueEventListener refersListener;
    private ReferInfo referInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_refer);

        Typeface mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView txtback = (TextView) findViewById(R.id.tv_back);
        txtback.setTypeface(mTypeFaceMenu);

        txtback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Utils.facebookLogNoPar(this, "REFER");
        Utils.firebaseEvent(this, "REFER", null);
        txtCode = (TextView) findViewById(R.id.text_code);
        referList.clear();
        referView = (RecyclerView) findViewById(R.id.refer_list);
        adapter = new ReferAdapter(this, referList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        referView.setLayoutManager(mLayoutManager);
        referView.setItemAnimator(new DefaultItemAnimator());
        referView.setAdapter(adapter);

        ImageButton btnWhats = (ImageButton) findViewById(R.id.button_whats);
        btnWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // referInfo and voucherMessage are set together in the first snapshot, so a tap
                // before the data arrives is ignored rather than sharing a null message.
                if (referInfo != null) {
                    sendWhatsapp();
                }
            }
        });
        ImageButton btnFace = (ImageButton) findViewById(R.id.button_facebook);
        btnFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (referInfo != null) {
                    sendFacebook();
                }
            }
        });
        ImageButton btnTwitter = (ImageButton) findViewById(R.id.button_twitter);
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (referInfo != null) {
                    sendTwitter();
                }
            }
        });
        database = Utils.getDatabase();
        // Must come after database is assigned on the line above.
        getRefer();
    }

    private void getRefer() {
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        final String uid = pref.getString("uid", "");
        // The uid comes from "myPrefs" and defaults to "". With an empty uid the path would become
        // "root/voucherRefer/", the parent node rather than one user's record, so nothing is read.
        if (uid.isEmpty()) return;
        final String ref = "root/voucherRefer/" + uid;
        // mfbRefer points at the whole user record and mfbRefers at its refers child; onDestroy
        // uses both to remove listeners.
        mfbRefer = database.getReference(ref);
        mfbRefers = database.getReference(ref + "/refers/");
        // This listener stays attached while the screen is open and fires again on every change
        // under the user's node. Each firing replaces the listener on "/refers/"; both are removed
        // in onDestroy.
        referListener = mfbRefer.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt by the refers listener below, not from this snapshot.
                referList.clear();
                if (dataSnapshot.exists()) {
                    // The snapshot's fields are mapped onto a ReferInfo by the Firebase data
                    // mapper.
                    referInfo = dataSnapshot.getValue(ReferInfo.class);
                    txtCode.setText(referInfo.getCode());
                    // On API 23 and above the description is placed between the escaped
                    // characters; on older versions it is used unchanged.
                    if (Build.VERSION.SDK_INT >= 23)
                        voucherMessage = String.format("\uD83D\uDE97%s \uD83D\uDE97", referInfo.getDescription());
                    else {
                        voucherMessage = referInfo.getDescription();
                    }

                    // Removing the previous listener first keeps one listener on refers; otherwise
                    // every change to the parent record would add another listener appending the
                    // same children.
                    if (refersListener != null)
                        mfbRefers.removeEventListener(refersListener);
                    refersListener = mfbRefers.
                            addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot refersSnapshot) {
                                    // When refers is absent, neither the list nor the adapter is
                                    // touched.
                                    if (refersSnapshot.exists()) {
                                        referList.clear();
                                        // Each child becomes one Refer, in the order the snapshot
                                        // returns them.
                                        for (final DataSnapshot referSnapshot : refersSnapshot.getChildren()) {
                                            Refer refer = referSnapshot.getValue(Refer.class);
                                            referList.add(refer);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                } else {
                    // No record for this uid is treated as an incomplete registration, and the
                    // screen closes.
                    Toast.makeText(ReferActivity.this, "Cadastro Incompleto, por favor, termine seu cadastro", Toast.LENGTH_LONG).show();
                    finish();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners stay null when getRefer returned early for an empty uid, and then
        // mfbRefer and mfbRefers were never set, so the checks guard both.
        if (referListener != null)
            mfbRefer.removeEventListener(referListener);
        if (refersListener != null)
            mfbRefers.removeEventListener(refersListener);
    }

    /**
     * Logs the share event with the uid, then checks for WhatsApp by package name. getPackageInfo
     * throws NameNotFoundException when the app is absent, which skips straight to the toast
     * before any activity is started. The event is logged even in that case.
     */
    private void sendWhatsapp() {
        PackageManager pm = getPackageManager();
        try {
            SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            String uid = pref.getString("uid", "");
            Bundle params = new Bundle();
            params.putString("PUSHID", uid);
            params.putString("TYPE", "WHATS");
            Utils.facebookLog(this, "SHARED_WHATS", params);
            Utils.firebaseEvent(this, "SHARED_WHATS", params);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");

            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, voucherMessage);
            // Because the intent is bound to the WhatsApp package, the chooser can only offer that
            // app's share targets.
            startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp não instalado", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Logs the share event, then builds a link share whose quote is voucherMessage and shows it
     * through the Facebook SDK's share dialog.
     */
    private void sendFacebook() {
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uid = pref.getString("uid", "");
        Bundle params = new Bundle();
        params.putString("PUSHID", uid);
        params.putString("TYPE", "FACE");
        Utils.facebookLog(this, "SHARED_FACE", params);
        Utils.firebaseEvent(this, "SHARED_FACE", params);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("Conheça a Brandly!")
                .setContentDescription("Acesse nosso site")
                .setContentUrl(Uri.parse("www.brandly.example"))
                .setQuote(voucherMessage)
                .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/email%2Fic_launcher.png?alt=media&token=YOUR_TOKEN"))
                .build();
        ShareDialog.show(this, content);
    }

    /**
     * Builds a web tweet URL with the message and link URL-encoded into its query, so spaces and
     * non-ASCII characters survive. It then opens it with ACTION_VIEW.
     */
    private void sendTwitter() {
        SharedPreferences pref = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String uid = pref.getString("uid", "");
        Bundle params = new Bundle();
        params.putString("PUSHID", uid);
        params.putString("TYPE", "TWITTER");
        Utils.facebookLog(this, "SHARED_TWITTER", params);
        Utils.firebaseEvent(this, "SHARED_TWITTER", params);

        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                UrlUtils.urlEncode(voucherMessage),
                UrlUtils.urlEncode("https://www.brandly.example/")
        );
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

        // Narrow down to official Twitter app, if available:
        for(ResolveInfo info: getPackageManager().queryIntentActivities(intent, 0)) {
            // Matches on a lowercased package prefix; if several activities match, the last one
            // wins. With no match the intent stays open to any handler, such as a browser.
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }
        startActivity(intent);
    }

}
