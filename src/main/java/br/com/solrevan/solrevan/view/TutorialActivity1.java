/*
 * First of five tutorial steps: it loads two fonts from the assets, applies them to the menu label
 * and to both tutorial texts, and then waits for a tap. Close simply finishes the screen. Next
 * opens step two and finishes this one, so only one step is on the back stack at a time. Back is
 * not overridden here, so it just closes the tutorial.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;

public class TutorialActivity1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_1);
        // createFromAsset reads the file from the app's assets folder and throws if the path is
        // not found, so these names must match the bundled font files.
        Typeface typefaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        TextView btnMenu = (TextView) findViewById(R.id.btn_menu);
        btnMenu.setTypeface(typefaceMenu);

        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");
        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        TextView textQuick = (TextView) findViewById(R.id.text_quick_tutorial);
        textQuick.setTypeface(typefaceTextInfo);
        textTutorial.setTypeface(typefaceTextInfo);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        TextView btnClose = (TextView) findViewById(R.id.btn_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialActivity1.this, TutorialActivity2.class);
                startActivity(intent);
                // Finishing right after the launch removes this step from the stack; step two
                // reaches this screen again only by relaunching it in its own onBackPressed.
                finish();
            }
        });
    }
}
