/*
 * Final tutorial step: it styles both tutorial texts with the asset font. Close and next both
 * finish the screen, which ends the tutorial. Back reopens step four.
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

public class TutorialActivity5 extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_5);

        Typeface typefaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");
        TextView textQuick = (TextView) findViewById(R.id.text_quick_tutorial);
        textQuick.setTypeface(typefaceTextInfo);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        TextView btnClose = (TextView) findViewById(R.id.btn_close);

        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        textTutorial.setTypeface(typefaceTextInfo);


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // There is no later step to open, so next behaves exactly like close.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back moves one step backwards instead of leaving the tutorial, because step four
        // finished itself and must be launched again.
        startActivity(new Intent(TutorialActivity5.this, TutorialActivity4.class));
        finish();
    }
}
