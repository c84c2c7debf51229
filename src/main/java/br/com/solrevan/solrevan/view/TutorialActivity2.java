/*
 * Second tutorial step, with the same font styling and close and next taps as the first. Next
 * opens step three and finishes this screen. Back is overridden to launch step one again and
 * finish, because every step finishes itself when moving forward, so there is no earlier step left
 * on the stack to return to.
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

public class TutorialActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_2);

        // The same two asset fonts as the other steps: the first for the menu label, the second
        // for both tutorial texts.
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
                Intent intent = new Intent(TutorialActivity2.this, TutorialActivity3.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default finish-only back is replaced by this
        // relaunch of step one.
        startActivity(new Intent(TutorialActivity2.this, TutorialActivity1.class));
        finish();
    }
}
