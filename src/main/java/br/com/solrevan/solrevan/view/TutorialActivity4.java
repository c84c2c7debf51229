/*
 * Fourth tutorial step: only the two tutorial texts get the asset font. Next opens step five, back
 * opens step three, and both finish this screen. Close just finishes it.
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

public class TutorialActivity4 extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_4);

        Typeface typefaceMenu = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");

        // Unlike steps one to three, no menu label is styled on this screen.
        TextView textQuick = (TextView) findViewById(R.id.text_quick_tutorial);
        textQuick.setTypeface(typefaceTextInfo);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        TextView btnClose = (TextView) findViewById(R.id.btn_close);

        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        textTutorial.setTypeface(typefaceTextInfo);


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The earlier steps already finished themselves, so closing returns to the
                // activity below the tutorial in the task, if there is one.
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leads to the final step.
                Intent intent = new Intent(TutorialActivity4.this, TutorialActivity5.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Relaunches step three, because that step finished itself when next was tapped.
        startActivity(new Intent(TutorialActivity4.this, TutorialActivity3.class));
        finish();
    }
}
