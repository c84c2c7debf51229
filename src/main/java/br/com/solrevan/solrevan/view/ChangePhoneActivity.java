/*
 * Phone change from My Account. The field starts with the number stored in myPrefs under "mobile".
 * On save, the text is cut down to digits and checked with ProfileFragment.isValidPhone. A valid
 * number is written to root/user/<uid>/cellphone and stored back under "mobile" before the screen
 * closes.
 */
package br.com.solrevan.solrevan.view;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

/**
 * Phone change from My Account: a valid mobile number (area code + number, digits only) replaces
 * the user's cellphone in the database and in myPrefs.
 */
public class ChangePhoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf"));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        final EditText etPhone = (EditText) findViewById(R.id.etxt_cellular);
        // Prefilled from myPrefs; it stays empty when no number was stored.
        etPhone.setText(prefs.getString("mobile", ""));

        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digits are removed before the check, so "(11) 91234-5678" is validated and
                // saved as "11912345678".
                String phone = etPhone.getText().toString().replaceAll("\\D", "");
                if (!ProfileFragment.isValidPhone(phone)) {
                    etPhone.requestFocus();
                    etPhone.setError("Celular Inválido...");
                    return;
                }
                // Only the digits are written; the write is not awaited before the toast and
                // finish.
                Utils.getDatabase().getReference("root/user/" + prefs.getString("uid", "") + "/cellphone").setValue(phone);
                SharedPrefStore store = new SharedPrefStore();
                // StorePair applies at once, so the new number is in myPrefs without a commit
                // call.
                store.StorePair(prefs, prefs.edit(), "mobile", phone);
                Toast.makeText(ChangePhoneActivity.this, "Celular alterado", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
