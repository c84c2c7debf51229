/*
 * E-mail change from My Account. Tapping save first checks the new address and that a user is
 * signed in. It then signs in again with the current e-mail and the typed password as a
 * confirmation step. Only after that sign-in succeeds is the auth e-mail updated. Once the auth
 * update succeeds, the new address is written to root/user/<uid>/email and stored in myPrefs
 * before the screen closes.
 */
package br.com.solrevan.solrevan.view;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * E-mail change from My Account: the current password confirms the account, then the new address
 * becomes the sign-in e-mail and is saved in the database and in myPrefs.
 */
public class ChangeEmailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        // The back label draws its glyph from a custom asset font, loaded on each onCreate.
        tvBack.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf"));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText etEmail = (EditText) findViewById(R.id.etxt_email);
        final EditText etPassword = (EditText) findViewById(R.id.etxt_password);

        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so stray spaces around the address neither fail the check nor get saved.
                final String email = etEmail.getText().toString().trim();
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // The address is checked before any network call, so an invalid one never reaches
                // sign-in.
                if (!ForgotPasswordActivity.isValidEmail(email)) {
                    etEmail.requestFocus();
                    etEmail.setError("E-mail Inválido...");
                } else if (user == null) {
                    Toast.makeText(ChangeEmailActivity.this, "Entre na sua conta para trocar o e-mail", Toast.LENGTH_SHORT).show();
                } else {
                    // Signing in again with the account's current e-mail confirms the typed
                    // password before the change.
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), etPassword.getText().toString())
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // The current user is fetched again after the new sign-in
                                        // rather than reusing the earlier reference.
                                        updateEmail(FirebaseAuth.getInstance().getCurrentUser(), email);
                                    } else {
                                        etPassword.requestFocus();
                                        etPassword.setError("Senha incorreta");
                                    }
                                }
                            });
                }
            }
        });
    }

    private void updateEmail(FirebaseUser user, final String email) {
        // The database and myPrefs change only after the auth update succeeds, so a failure leaves
        // all three as they were.
        user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    // The database write is not awaited; the toast and finish follow at once.
                    Utils.getDatabase().getReference("root/user/" + prefs.getString("uid", "") + "/email").setValue(email);
                    // StorePair applies the pair immediately, so no commit call is needed
                    // afterwards.
                    new SharedPrefStore().StorePair(prefs, prefs.edit(), "email", email);
                    Toast.makeText(ChangeEmailActivity.this, "E-mail alterado", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ChangeEmailActivity.this, "Não foi possível alterar o e-mail", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
