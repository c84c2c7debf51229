/*
 * Runs the email and password sign-in screen. Two text watchers keep the shared flags mChkEmail
 * and mChkPassword current and recolour the login button to match. The focus listeners and the
 * click handler read those same flags, and the click handler starts a Firebase email/password
 * sign-in behind a blocking progress dialog. The sign-in callback only dismisses the dialog and
 * reports failure. The auth state listener, registered in onStart and removed in onStop, reacts to
 * a signed-in user by fetching a fresh ID token, storing it under "login_token", showing a toast
 * and finishing. The sign-up and forgot-password links each start another activity.
 */
package br.com.solrevan.solrevan.view;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

public class LoginActivity extends AppCompatActivity {

    private TextView mPerfil;
    private TextView mEmail;
    private TextView mSenha;
    private TextView mForgotPassword;
    private TextView mNewUser;
    private TextView mOr;

    private Button mBtnSignUp;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaLight;

    private EditText mETxtEmail;
    private EditText mETxtPassword;

    private Button mBtnLogin;

    /**
     * Both flags start false and only the text watchers change them. So before any typing the
     * button looks disabled, and a click only shows the email error.
     */
    private Boolean mChkEmail = false;
    private Boolean mChkPassword = false;

    /**
     * A new dialog is created for each login attempt and is dismissed only by that attempt's
     * completion callback.
     */
    private ProgressDialog progress;

    private FirebaseAuth mAuth;
    /**
     * Kept in a field so onStop can unregister the same instance that onStart registered.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get Firebase authentication instance
        mAuth = FirebaseAuth.getInstance();

        /*
         * When a user is signed in, fetches a fresh id token, stores it,
         * shows a toast and closes this screen.
         */
        mAuthListener = new FirebaseAuth.AuthStateListener() {

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                final FirebaseUser user = firebaseAuth.getCurrentUser();

                if(user != null) {

                    // Passing true forces a token refresh instead of reusing a cached one. The
                    // result arrives asynchronously, and if the task fails nothing happens and the
                    // screen stays open.
                    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {

                            if(task.isSuccessful()) {

                                final String idToken = task.getResult().getToken();

                                // Saves the login token (auth token) for later use
                                SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = myPrefs.edit();
                                SharedPrefStore sharedPrefStore = new SharedPrefStore();
                                // The token is handed over with the preferences, their editor and
                                // the key "login_token", the same key later readers must use.
                                sharedPrefStore.StorePair(myPrefs,editor,"login_token",idToken);
                                sharedPrefStore.commit();

                                Toast.makeText(LoginActivity.this, "Logado como " + user.getEmail(), Toast.LENGTH_SHORT).show();

                                // Closes this screen, so the user returns to whatever activity
                                // opened it.
                                finish();
                            }

                        }
                    });

                }

            }

        };

        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_5.ttf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getAssets(), "fonts/proximanova_light.otf");

        // Initialize objects
        mPerfil = (TextView) findViewById(R.id.txt_perfil);
        mEmail = (TextView) findViewById(R.id.txt_email);
        mSenha = (TextView) findViewById(R.id.txt_senha);
        mForgotPassword = (TextView) findViewById(R.id.txt_password);
        mNewUser = (TextView) findViewById(R.id.txt_new_user);
        mOr = (TextView) findViewById(R.id.txt_or);

        mPerfil.setTypeface(mTypeFaceProximaLight);
        mEmail.setTypeface(mTypeFaceProximaLight);
        mSenha.setTypeface(mTypeFaceProximaLight);
        mForgotPassword.setTypeface(mTypeFaceProximaLight);
        mNewUser.setTypeface(mTypeFaceProximaLight);
        mOr.setTypeface(mTypeFaceProximaLight);

        // Sign up button
        mBtnSignUp = (Button) findViewById(R.id.btn_sign_up);
        mBtnSignUp.setTypeface(mTypeFaceProximaLight);
        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen is not finished here, so pressing back from FirstActivity comes
                // back to it.
                Intent intent = new Intent(LoginActivity.this, FirstActivity.class);
                startActivity(intent);
            }
        });

        // Initialize edit text inputs
        mETxtEmail = (EditText) findViewById(R.id.etxt_email);
        mETxtPassword = (EditText) findViewById(R.id.etxt_password);

        // Button login
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogin.setTypeface(mTypeFaceProximaLight);

        /*
         * mETxtEmail input text listener, validates the email
         */
        mETxtEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // Reads the field itself, which holds the same text as the Editable passed in.
                String email = mETxtEmail.getText().toString();

                // Validates the email
                mChkEmail = isValidEmail(email);

                // If the email and password are right the login button becomes blue,
                // otherwise stays light blue.
                if(mChkEmail && mChkPassword) {
                    mBtnLogin.setBackgroundResource(R.drawable.btn_blue);
                    mBtnLogin.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnLogin.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnLogin.setTextColor(getResources().getColor(R.color.blueDark1));
                }

            }

        });


        /*
         * mEtxtPassword input text listener, validates the password
         */
        mETxtPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                String password = mETxtPassword.getText().toString();

                // Validates the password
                mChkPassword = password.length() >= 6 ? true : false;

                // If the email and password are right the login button becomes blue,
                // otherwise stays light blue.
                if(mChkEmail && mChkPassword) {
                    mBtnLogin.setBackgroundResource(R.drawable.btn_blue);
                    mBtnLogin.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnLogin.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnLogin.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }

        });

        /*
         * mETxtEmail focus listener, shows an error when leaving an invalid email
         */
        mETxtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves the field, so an error is not shown while
                // the user is still typing.
                if (!hasFocus) {
                    if(!mChkEmail) {
                        mETxtEmail.setError("E-mail Inválido...");
                    }
                }
            }
        });

        /*
         * mETxtPassword focus listener, shows an error when leaving an invalid password
         */
        mETxtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(!mChkPassword) {
                        mETxtPassword.setError("Senha deve ter pelo menos 6 caracteres...");
                    }
                }
            }
        });


        /*
         * mBtnLogin login button listener which calls the firebaseLogin() method
         */
        mBtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Email is checked first, so at most one field gets an error per click. The
                // password is only checked once the email is valid.
                if(!mChkEmail) {
                    mETxtEmail.setError("E-mail inválido...");
                    mETxtEmail.requestFocus();
                } else {
                    if(!mChkPassword) {
                        mETxtPassword.setError("Senha deve ter pelo menos 6 caracteres....");
                        mETxtPassword.requestFocus();
                    } else{
                        // The raw field text is sent as typed, with no trimming.
                        firebaseLogin(mETxtEmail.getText().toString(), mETxtPassword.getText().toString());
                    }
                }

            }

        });

        // Button forgot password which opens forgot password activity when clicked
        mForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);

            }

        });


    }

    /*
     * Validates the email inserted by the user in the app
     *
     * @return true if the text is a well-formed email address
     */
    public static final boolean isValidEmail(CharSequence target) {

        // A null input returns false. An empty string reaches the matcher and does not match.
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

    }

    /**
     * Show the progress and call firebase to log into the app
     */
    private void firebaseLogin(String email, String password) {

        // The dialog cannot be cancelled with back or an outside touch, so it blocks the screen
        // until the sign-in task completes.
        progress = new ProgressDialog(LoginActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Login");
        progress.setMessage("Efetuando Login...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The listener is not scoped to this activity, so the dialog is dismissed even if the
        // activity stops before the sign-in completes.
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                progress.dismiss();
                // On success nothing is done here. Closing the screen is left to the auth state
                // listener, which sees the new user.
                if(!task.isSuccessful()) {
                    Toast.makeText(LoginActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                }

            }

        });

    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls the listener once right after registration with the current state. So a
        // user who is already signed in has the screen close as soon as it starts.
        mAuth.addAuthStateListener(mAuthListener);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Error dialog fragment holding a message argument.
     */
    public static class ErrorDialog extends DialogFragment {

        /**
         * Bundle key under which newInstance stores the message.
         */
        private static final String ARG_MESSAGE = "message";

        /**
         * Keeps the message in the arguments bundle rather than in a field, so the framework can
         * restore it when it recreates the fragment.
         */
        public static ErrorDialog newInstance(String message) {

            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;

        }

    }

}
