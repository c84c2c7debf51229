/*
 * Password change from My Account: no password is typed on this screen. The signed-in user's
 * e-mail is shown, and tapping send asks FirebaseAuth to mail a reset link to that address. The
 * screen closes only after the request succeeds.
 */
package br.com.solrevan.solrevan.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Password change from My Account: sends the signed-in user a link to set a new password.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf"));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The user is read once when the screen opens and reused by the click handler below.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        TextView tvEmail = (TextView) findViewById(R.id.txt_email);
        // Shows an empty label when no user is signed in.
        tvEmail.setText(user != null ? user.getEmail() : "");

        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a signed-in user, there is no address to send the reset link to.
                if (user == null) {
                    Toast.makeText(ChangePasswordActivity.this, "Entre na sua conta para trocar a senha", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The link goes to the account's current auth e-mail, not to anything typed on
                // this screen.
                FirebaseAuth.getInstance().sendPasswordResetEmail(user.getEmail()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(ChangePasswordActivity.this, "Enviamos um e-mail para você criar a nova senha", Toast.LENGTH_LONG).show();
                            // Closes only on success; after a failure the screen stays open so the
                            // user can tap again.
                            finish();
                        } else {
                            Toast.makeText(ChangePasswordActivity.this, "Não foi possível enviar o e-mail, tente novamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
