/*
 * Opens the tutorial with two asset fonts and two exits. Close logs a TUTORIAL_SKIPPED event with
 * the user's id and email to both Facebook and Firebase, then finishes. Next opens
 * TutorialActivity1 and finishes, so Back never returns to this screen.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;

public class TutorialActivity0 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_0);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");
        ((TextView) findViewById(R.id.btn_menu)).setTypeface(typeFace);

        Typeface caveatFace = Typeface.createFromAsset(getAssets(), "fonts/Caveat_Regular.ttf");
        ((TextView) findViewById(R.id.text_quick_tutorial)).setTypeface(caveatFace);

        Button btnNext = (Button) findViewById(R.id.btn_next);

        //Skip tutorial
        ((TextView) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "undefined" defaults mean that the events always carry both keys, even when
                // no user is loaded in Globals.USER.
                String pushId = "undefined";
                String email = "undefined";

                    if(Globals.USER != null)
                    {
                        pushId = Globals.USER.uId;
                        email = Globals.USER.email;
                    }

                    Bundle params = new Bundle();
                    params.putString("PUSHID", pushId);
                    params.putString("EMAIL", email);

                    // The same Bundle goes to both loggers, so the two events carry identical
                    // parameters.
                    Utils.facebookLog(TutorialActivity0.this, "TUTORIAL_SKIPPED", params);
                    Utils.firebaseEvent(TutorialActivity0.this, "TUTORIAL_SKIPPED", params);

                    // Finishing without starting anything else returns the user to whatever screen
                    // launched the tutorial.
                    finish();

            }
        });

        //Go to tutorial
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TutorialActivity0.this, TutorialActivity1.class);
                startActivity(i);
                // Finishing after starting the next screen removes this one from the back stack.
                finish();
            }
        });
    }
}
