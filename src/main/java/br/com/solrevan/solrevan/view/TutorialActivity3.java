/*
 * Third tutorial step: it styles its labels with the two asset fonts, sends next to step four and
 * back to step two, and finishes itself in both cases. Close only finishes it.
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

public class TutorialActivity3 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_3);

        // Both fonts are loaded first and then applied to the views below.
        Typeface typefaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");

        // The menu font goes on the view with id btn_my_location; the variable name btnMenu is
        // kept from the other steps.
        TextView btnMenu = (TextView) findViewById(R.id.btn_my_location);
        btnMenu.setTypeface(typefaceMenu);
        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        textTutorial.setTypeface(typefaceTextInfo);
        TextView textQuick = (TextView) findViewById(R.id.text_quick_tutorial);
        textQuick.setTypeface(typefaceTextInfo);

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
                Intent intent = new Intent(TutorialActivity3.this, TutorialActivity4.class);
                startActivity(intent);
                // Finishing keeps the stack at one tutorial step, which is why step four rebuilds
                // this screen on back.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back launches a new step two instead of returning to a stacked one.
        startActivity(new Intent(TutorialActivity3.this, TutorialActivity2.class));
        finish();
    }
}
