/*
 * Full-screen host for TutSignatureFragment, locked to reverse landscape. onCreate sets the shared
 * layout, orientation and immersive flags. It adds the fragment to the container only on first
 * creation, since a restored activity gets the fragment back from the fragment manager.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrevan.solrevan.R;

public class FirstActivityLandscape extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        hideSystemUI(this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, TutSignatureFragment.newInstance())
                    .commit();
        }
    }

    private static void hideSystemUI(Activity activity) {
        hideSystemUI(activity.getWindow().getDecorView());
    }

    /**
     * Same flags as in FirstActivity: content is laid out as if the system bars were hidden, and
     * with IMMERSIVE_STICKY, bars swiped into view hide again on their own.
     */
    private static void hideSystemUI(View view) {

        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


}
