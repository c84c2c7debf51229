/*
 * First of two screens in a separate short tutorial: it styles the tutorial text with an asset
 * font, and when next is tapped it opens the second screen and finishes itself.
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

public class TutorialGateActivity1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_gate_1);
        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");
        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        textTutorial.setTypeface(typefaceTextInfo);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        TextView btnClose = (TextView) findViewById(R.id.btn_close);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here means that back or next on the second screen does not return to
                // this one.
                Intent intent = new Intent(TutorialGateActivity1.this, TutorialGateActivity2.class);
                startActivity(intent);
                finish();
            }
        });
    }

}
