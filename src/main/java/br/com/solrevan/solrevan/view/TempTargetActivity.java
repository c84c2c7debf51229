/*
 * Hosts CNH1Fragment in R.id.container inside a full-screen, immersive window.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrevan.solrevan.R;

public class TempTargetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        hideSystemUI(this);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would build a new instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CNH1Fragment.newInstance())
                    .commit();
        }
    }

    private static void hideSystemUI(Activity activity) {
        hideSystemUI(activity.getWindow().getDecorView());
    }

    /**
     * Sticky immersive mode hides the status and navigation bars, which a swipe shows briefly
     * before they hide again. The layout flags keep content sized as if the bars were absent.
     */
    private static void hideSystemUI(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
