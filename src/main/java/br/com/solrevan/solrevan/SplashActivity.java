/*
 * Splash screen that gates startup: on a rooted device it shows a message and closes, otherwise it
 * resets the zoomLoginAuth flag, records a push click when a notification opened the app, and
 * starts the ZoomLoginCalls service. It reads campaign and origin parameters from both a deferred
 * app link and a dynamic link, logging each found link to both analytics helpers under "CAMPAIGN".
 * After SPLASH_TIME_OUT it bumps the launch counter, opens MapsActivity and finishes. The static
 * database is set first in onCreate because savePushClicked and the delayed runnable both read it.
 */
package br.com.solrevan.solrevan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.com.solrevan.solrevan.Utils.DeviceUtils;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZoomLoginCalls;
import br.com.solrevan.solrevan.model.PushClicked;
import br.com.solrevan.solrevan.view.MapsActivity;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.concurrent.Callable;

public class SplashActivity extends AppCompatActivity {

    //This is the timeout for the splashscreen, modify this to the time you like for it to show
    private static int SPLASH_TIME_OUT = 3000;

    private DatabaseReference mfbVersion;
    private DatabaseReference mfbPush;
    /**
     * Static, so it is shared by every instance and reassigned from Utils.getDatabase on each
     * onCreate.
     */
    private static FirebaseDatabase database;
    /**
     * Kept as a field so onDestroy can remove the delayed launch posted through it.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        database = Utils.getDatabase();
        //Check if the device is rooted, if it is, then the app can not be used
        if(new DeviceUtils().isDeviceRooted(getApplicationContext())){
            Toast.makeText(this, "Infelizmente nosso aplicativo não funciona em aparelhos rooteados =/", Toast.LENGTH_LONG).show();
            finish();
            // Returning skips all later setup, so the delayed launch of MapsActivity is never
            // posted.
            return;
        }
        // Reset the zoom verification on login
        SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
        // apply updates the in-memory value at once and writes to disk in the background.
        myPrefs.edit().putBoolean("zoomLoginAuth",false).apply();

        // Checks if a notification opened the app
        Bundle bun = getIntent().getExtras();
        if(bun!=null) {
            if(bun.getBoolean("fromNotification")){
                // When no uid is stored the push click is saved with an empty pushID.
                final String uid = myPrefs.getString("uid","");
                PushClicked pushClicked = new PushClicked();
                pushClicked.setMessageID(bun.getString("messageID"));
                pushClicked.setPushID(uid);
                // The click time is the current moment formatted by Utils.getDateHour.
                pushClicked.setTime(Utils.getDateHour(System.currentTimeMillis()));
                savePushClicked(pushClicked);
            }
        }

        //Initiates Zoom Login Service
        ZoomLoginCalls.initializeZoomLogin(this, new Callable<Void>() {
            @Override
            public Void call() {
                Toast.makeText(SplashActivity.this,"Sistema de validação facial não inicilizado.",Toast.LENGTH_LONG).show();
                return null;
            }
        });

        // Facebook Deferred Deep Linking
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // appLinkData is null when there is no deferred link; a missing campaign
                        // or origin parameter is stored as null in the bundle.
                        if(appLinkData!=null){
                            Uri uri= appLinkData.getTargetUri();
                            String campaignId = uri.getQueryParameter("campaign");
                            String origin = uri.getQueryParameter("origin");
                            Bundle bundle = new Bundle();
                            bundle.putString("CAMPAIGN", campaignId);
                            bundle.putString("ORIGIN", origin);
                            Utils.facebookLog(SplashActivity.this, "CAMPAIGN", bundle);
                            Utils.firebaseEvent(SplashActivity.this, "CAMPAIGN", bundle);
                        }
                    }
                }
        );

        // Firebase Dynamic Links Management
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            String campaignId = deepLink.getQueryParameter("campaign");
                            String origin = deepLink.getQueryParameter("origin");
                            Bundle bundle = new Bundle();
                            bundle.putString("CAMPAIGN", campaignId);
                            bundle.putString("ORIGIN", origin);
                            Utils.facebookLog(SplashActivity.this, "CAMPAIGN", bundle);
                            Utils.firebaseEvent(SplashActivity.this, "CAMPAIGN", bundle);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });

        //Remove splash after timeout
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mfbVersion = database.getReference("root/appsCurrentVersion/android");

                final SharedPreferences loginPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                final int launchCount = loginPrefs.getInt("launchCounter", 0);
                // commit writes synchronously before MapsActivity starts; the counter starts at 0,
                // so the first launch stores 1.
                loginPrefs.edit().putInt("launchCounter", launchCount+1).commit();
                Intent mainIntent = new Intent(SplashActivity.this, MapsActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from the map screen
                // does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the timeout cancels the launch of MapsActivity.
        splashHandler.removeCallbacksAndMessages(null);
    }

    private void savePushClicked(PushClicked pushClicked){
        // push adds each click under a new generated child key.
        mfbPush = database.getReference("root/PushClicked/");
        // setValue serializes the PushClicked object into the new child node.
        mfbPush.push().setValue(pushClicked);
    }
}
