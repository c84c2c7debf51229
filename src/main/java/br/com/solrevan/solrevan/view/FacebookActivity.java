/*
 * Does all its work in onCreate, using the uid and e-mail that earlier sign-up steps saved in
 * "myPrefs". It stamps the final step in the user's sign-up history, updates the user's status,
 * and sends the registration event with uid and e-mail to both analytics helpers; the button then
 * swaps the sign-up for the map.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.CurrentSignStep;

import com.google.firebase.database.DatabaseReference;

/**
 * Last sign-up step, shown once the signature is uploaded: records the finished sign-up (step
 * history, the status IMAGESENT of documents awaiting review, and the registration event for
 * Facebook and Firebase) and leads to the map.
 */
public class FacebookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // This is the uid SMS1Fragment stores after creating the account; with none saved the
        // default is an empty string and the paths below lose their user segment.
        String uid = prefs.getString("uid", "");

        CurrentSignStep currentSignStep = new CurrentSignStep();
        // One formatted timestamp serves both the step entry and lastUpdate, so the two record the
        // same moment.
        String formattedDate = Utils.getDateHour(System.currentTimeMillis());
        currentSignStep.setTime(formattedDate);
        DatabaseReference currentSignStepRef = Utils.getDatabase().getReference("root/SignUpHistoric/" + uid);
        // currentStep names the latest step and a child with the same name holds that step's
        // record, so the history keys each record by its step.
        currentSignStepRef.child("currentStep").setValue("Concluído");
        currentSignStepRef.child("Concluído").setValue(currentSignStep);
        currentSignStepRef.child("lastUpdate").setValue(formattedDate);
        Utils.getDatabase().getReference("root/user/" + uid + "/solrevanStatus").setValue("IMAGESENT");

        Bundle params = new Bundle();
        params.putString("PUSHID", uid);
        params.putString("EMAIL", prefs.getString("email", ""));
        Utils.facebookLog(this, "COMPLETED_REGISTRATION", params);
        Utils.firebaseEvent(this, "COMPLETED_REGISTRATION", params);

        Button btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FacebookActivity.this, MapsActivity.class);
                // If a MapsActivity is already in the task, CLEAR_TOP drops the activities above
                // it; finish() removes this screen either way, so Back does not return to the
                // finished sign-up.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
