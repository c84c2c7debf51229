/*
 * Reads phone, code, email and cpf from the fragment arguments, shows the phone, and on Next
 * compares the typed text with the code. On a match it creates the auth account with a random UUID
 * password and stores the new uid in "myPrefs" through SharedPrefStore. It then writes the profile
 * under root/user/<uid>, taking the name saved earlier under complete_name, and replaces the
 * container with PwdFragment on the back stack. A wrong code or a failed account creation keeps
 * the user on this screen.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.annotation.NonNull;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.DatabaseReference;

import java.util.UUID;

/**
 * Sign-up: checks the code sent by SMS (the "code" argument) against what the user types. A match
 * creates the sign-in account, saves the verified profile (name, e-mail, phone, CPF) with the status NEW of an
 * unfinished sign-up and goes on to the PIN step.
 */
public class SMS1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_sms1, container, false);

        // phone, code and cpf arrive as longs and email as a string; a missing long reads as 0.
        final Bundle args = getArguments();
        final EditText etCode = (EditText) view.findViewById(R.id.etxt_sms_code);
        TextView tvPhone = (TextView) view.findViewById(R.id.txt_sms_phone);
        tvPhone.setText("Digite o código enviado por SMS para " + args.getLong("phone"));

        Button btnNext = (Button) view.findViewById(R.id.btn_sms_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both sides are compared as decimal text after trimming, so a stored code 4821
                // matches a typed " 4821 " but not "04821".
                if (!etCode.getText().toString().trim().equals(String.valueOf(args.getLong("code")))) {
                    etCode.requestFocus();
                    etCode.setError("Código inválido...");
                    return;
                }
                // The verified e-mail gets its sign-in account; its password is set later through the reset e-mail.
                FirebaseAuth.getInstance().createUserWithEmailAndPassword(args.getString("email"), UUID.randomUUID().toString())
                        .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            // A failed creation, such as an e-mail that already has an account,
                            // shows the exception's message and leaves the user here to try again.
                            Toast.makeText(getActivity(), task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        // The uid goes into prefs before the profile writes, and the path below
                        // reads it back from there; FacebookActivity later reads the same "uid"
                        // key.
                        new SharedPrefStore().StorePair(prefs, prefs.edit(), "uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        DatabaseReference user = Utils.getDatabase().getReference("root/user/" + prefs.getString("uid", ""));
                        user.child("name").setValue(prefs.getString("complete_name", ""));
                        user.child("email").setValue(args.getString("email"));
                        user.child("cellphone").setValue(String.valueOf(args.getLong("phone")));
                        // %011d left-pads the CPF to 11 digits, restoring the leading zeros the
                        // long dropped: 1234567890 becomes 01234567890.
                        user.child("cpf").setValue(String.format("%011d", args.getLong("cpf")));
                        // FacebookActivity changes this status to IMAGESENT when the sign-up ends.
                        user.child("solrevanStatus").setValue("NEW");

                        // Adding to the back stack lets Back return from the PIN step to this code
                        // screen.
                        getActivity().getFragmentManager().beginTransaction()
                                .replace(R.id.container, PwdFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    }
                });
            }
        });

        return view;
    }
}
