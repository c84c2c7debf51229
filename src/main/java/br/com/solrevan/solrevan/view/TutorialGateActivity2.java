/*
 * Second and last screen of that short tutorial: it styles the text with the same asset font and
 * finishes when next is tapped.
 */
package br.com.solrevan.solrevan.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;

public class TutorialGateActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_gate_2);

        Typeface typefaceTextInfo = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");
        TextView textTutorial = (TextView) findViewById(R.id.text_tutorial);
        textTutorial.setTypeface(typefaceTextInfo);

        Button btnNext = (Button) findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the activity below in the task; the first gate screen
                // already finished itself, so it does not reappear.
                finish();
            }
        });
    }
}
