/*
 * Lets the user ask for a password reset email and checks the typed address before sending it. A
 * text watcher re-checks the address on every edit and restyles the send button to show whether it
 * is valid. A focus listener reads that stored result to flag a bad address when the field loses
 * focus. The click handler checks the address again, then asks Firebase Auth for the reset email
 * and reports the outcome in a toast.
 */
package br.com.solrevan.solrevan.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText mETxtEmail;
    private Button mBtnSend;
    /**
     * Starts false, so leaving the field before typing anything already shows the error; the text
     * watcher and the click handler rewrite it, and the focus listener only reads it.
     */
    private Boolean mChkEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mETxtEmail = (EditText) findViewById(R.id.etxt_email);
        mBtnSend = (Button) findViewById(R.id.btn_send);

        mETxtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String email = mETxtEmail.getText().toString();

                // Recomputed on each edit so the focus listener below always sees the state of the
                // current text.
                mChkEmail = isValidEmail(email);

                if (mChkEmail) {

                    // Only the look changes with validity; the button stays clickable either way,
                    // and its handler validates again.
                    mBtnSend.setBackgroundResource(R.drawable.btn_blue);
                    mBtnSend.setTextColor(getResources().getColor(R.color.white));
                } else {

                    mBtnSend.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnSend.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        mETxtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The error appears only when focus leaves the field, so it is not shown while the
                // user is still typing.
                if (!hasFocus && !mChkEmail){

                    mETxtEmail.setError("E-mail Inválido...");
                }
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = mETxtEmail.getText().toString();

                // Checked again at click time so the reset request is only sent for a well-formed
                // address.
                mChkEmail = isValidEmail(email);

                if ( !mChkEmail ){

                    mETxtEmail.setError("E-mail inválido...");
                    mETxtEmail.requestFocus();
                } else {

                    resetPassword(mETxtEmail.getText().toString());
                }
            }
        });
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void resetPassword(String email){

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The request runs asynchronously; without an executor the listener is called on the main
        // thread, so the toasts and finish() can touch the UI directly.
        auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(ForgotPasswordActivity.this, "E-mail enviado", Toast.LENGTH_SHORT).show();
                    // The screen closes only on success; on any unsuccessful task the same message
                    // is shown and the screen stays open for another attempt.
                    finish();
                }else{
                    Toast.makeText(ForgotPasswordActivity.this, "E-mail não encontrado", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
