/*
 * Lets the user set a new four-digit PIN by typing it twice on an on-screen keypad, then saves it
 * to shared preferences and to the Firebase Realtime Database. Digit buttons append to mPwdTyped
 * and call updatePwdMask, which fills only the newest of four mask slots and greys its background
 * after a short timer; the back key trims the last digit the same way. The confirm key runs a
 * two-step check held in mPwdTypedStored: the first four-digit entry is kept and the keypad
 * cleared, and the second entry either saves and closes the activity or resets both steps. The eye
 * icons change the slot backgrounds only once four digits are typed.
 */
package br.com.solrevan.solrevan.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class ChangePinActivity extends AppCompatActivity {

    /**
     * mPwdMask1 to mPwdMask4 are the four slots that show the entry, left to right; they are
     * looked up at the end of onCreate.
     */
    private TextView mKeypadBackButton, mKeypadConfirmButton, mOpenEye, mClosedEye,
            mPwdMask1, mPwdMask2, mPwdMask3, mPwdMask4;
    private Button mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight, mNine, mZero;
    private Typeface mTypeFace, mTypeFaceMenu;

    /**
     * mPwdTyped holds the digits of the current entry and can grow past four, since the digit
     * buttons never check its length. mPwdTypedStored holds the first confirmed entry, or the
     * sentinel "i" when none is pending; keypad input is digits only, so a typed PIN can never
     * equal the sentinel. mWholePwdMask is scratch state for updatePwdMask.
     */
    private String mPwdTyped = "",
            mPwdTypedStored = "i",
            mWholePwdMask = "";
    /**
     * mStringLength is the entry length last seen by updatePwdMask.
     */
    private int mCounter = 0,
            mStringLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);


        // The menu font from assets styles the top bar's back and done labels; both only close the
        // activity, so neither saves anything.
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView tvBack = (TextView) this.findViewById(R.id.tv_back);
        tvBack.setTypeface(mTypeFaceMenu);
        TextView tvDone = (TextView) this.findViewById(R.id.tv_done);
        tvDone.setTypeface(mTypeFaceMenu);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Back and Confirm Button
        mKeypadBackButton = (TextView) findViewById(R.id.keypad_back_button);
        mKeypadConfirmButton = (TextView) findViewById(R.id.keypad_confirm_button);
        mOpenEye = (TextView) findViewById(R.id.open_eye);
        mClosedEye = (TextView) findViewById(R.id.closed_eye);
        // A second asset font styles the keypad's back and confirm keys and both eye icons.
        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_5.ttf");
        mKeypadBackButton.setTypeface(mTypeFace);
        mKeypadConfirmButton.setTypeface(mTypeFace);
        mOpenEye.setTypeface(mTypeFace);
        mClosedEye.setTypeface(mTypeFace);

        // All Buttons
        mOne = (Button) findViewById(R.id.one_button);
        mTwo = (Button) findViewById(R.id.two_button);
        mThree = (Button) findViewById(R.id.three_button);
        mFour = (Button) findViewById(R.id.four_button);
        mFive = (Button) findViewById(R.id.five_button);
        mSix = (Button) findViewById(R.id.six_button);
        mSeven = (Button) findViewById(R.id.seven_button);
        mEight = (Button) findViewById(R.id.eight_button);
        mNine = (Button) findViewById(R.id.nine_button);
        mZero = (Button) findViewById(R.id.zero_button);

        // Each digit button appends its digit and redraws the mask, with no length limit: a fifth
        // press gives length 5, which updatePwdMask leaves undrawn and the confirm key rejects.
        mOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "1";
                updatePwdMask(mPwdTyped);
            }
        });
        mTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "2";
                updatePwdMask(mPwdTyped);
            }
        });
        mThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "3";
                updatePwdMask(mPwdTyped);
            }
        });
        mFour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "4";
                updatePwdMask(mPwdTyped);
            }
        });
        mFive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "5";
                updatePwdMask(mPwdTyped);
            }
        });
        mSix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "6";
                updatePwdMask(mPwdTyped);
            }
        });
        mSeven.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "7";
                updatePwdMask(mPwdTyped);
            }
        });
        mEight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "8";
                updatePwdMask(mPwdTyped);
            }
        });
        mNine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "9";
                updatePwdMask(mPwdTyped);
            }
        });
        mZero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPwdTyped = mPwdTyped + "0";
                updatePwdMask(mPwdTyped);
            }
        });

        // Confirm button
        mKeypadConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With fewer than four digits the confirm key does nothing; exactly four advances
                // the two-step check; more than four resets both steps.
                if(mPwdTyped.length() == 4){

                    // The sentinel means this is the first entry: it is kept for comparison, and
                    // the entry and all four slots are cleared for the retype.
                    if(mPwdTypedStored.equals("i")){ // First Time Pressed

                        Toast.makeText(getBaseContext(), "Redigite e Confirme.", Toast.LENGTH_SHORT).show();
                        mPwdTypedStored = mPwdTyped;
                        mPwdTyped = "";
                        mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask1.setText("");
                        mPwdMask2.setText("");
                        mPwdMask3.setText("");
                        mPwdMask4.setText("");

                    } else if(mPwdTyped.equals(mPwdTypedStored)){

                        // The PIN goes into myPrefs under the key pin, then the uid read from the
                        // same preferences (empty if absent) builds the database path
                        // root/user/<uid>/pin. setValue runs asynchronously and the activity
                        // finishes without waiting for its result.
                        SharedPrefStore prefStore = new SharedPrefStore();
                        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        prefStore.StorePair(prefs,prefs.edit(),"pin",mPwdTyped);
                        String user_id = prefs.getString("uid","");

                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference myRef = database.getReference("root/user/"+user_id+"/pin");
                        myRef.setValue(mPwdTyped);
                        finish();

                    } else { // Pwds Do not match

                        // Resetting mPwdTypedStored to the sentinel makes the next four-digit
                        // confirm a new first entry, so the PIN must be typed twice again.
                        Toast.makeText(getBaseContext(), "Senhas não conferem, redigite.", Toast.LENGTH_SHORT).show();
                        mPwdTypedStored = "i";
                        mPwdTyped = "";
                        mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                        mPwdMask1.setText("");
                        mPwdMask2.setText("");
                        mPwdMask3.setText("");
                        mPwdMask4.setText("");
                    }
                } else if(mPwdTyped.length() > 4) {
                    // Reached only when more than four digits were typed; both steps start over,
                    // even if a first entry was already stored.
                    Toast.makeText(getBaseContext(), "Máximo de 4 caracteres, redigite...", Toast.LENGTH_SHORT).show();
                    mPwdTypedStored = "i";
                    mPwdTyped = "";
                    mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask1.setText("");
                    mPwdMask2.setText("");
                    mPwdMask3.setText("");
                    mPwdMask4.setText("");
                }
            }
        });

        // Back button
        mKeypadBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Example: "1234" becomes "123", and updatePwdMask redraws slot 3 and empties slot
                // 4, while slots 1 and 2 keep their state.
                if(mPwdTyped.length() > 1){ // 1234
                    mPwdTyped = mPwdTyped.substring(0, mPwdTyped.length() - 1);
                    updatePwdMask(mPwdTyped);

                } else { // "" or 1
                    // For one digit or an empty entry, updatePwdMask with length 0 already empties
                    // all four slots; slot 1 is then emptied once more.
                    mPwdTyped = "";
                    updatePwdMask(mPwdTyped);
                    mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask1.setText("");
                }
            }
        });

        // These slots are looked up after the listeners above are registered. That works because
        // the listeners read the fields only when clicked, which happens after onCreate has
        // returned.
        mPwdMask1 = (TextView) findViewById(R.id.pwd_char1);
        mPwdMask2 = (TextView) findViewById(R.id.pwd_char2);
        mPwdMask3 = (TextView) findViewById(R.id.pwd_char3);
        mPwdMask4 = (TextView) findViewById(R.id.pwd_char4);

        // Show Pwd
        mOpenEye.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPwd();
            }
        });

        // Hide Pwd
        mClosedEye.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hidePwd();
            }
        });
    }

    /**
     * Redraws the mask for an entry of the given length. The slot at that position gets the newest
     * digit as text and, after insertDelayToPwdChar's timer, the grey filled background, and every
     * later slot is emptied. Earlier slots are left as they are, so the method relies on being
     * called after each single-digit change. Lengths above four match no case and leave the slots
     * unchanged; the truncation to four characters only affects mWholePwdMask.
     */
    private void updatePwdMask(String _pwdTyped) {

        mWholePwdMask = _pwdTyped;
        mStringLength = _pwdTyped.length();

        // Max 4 characters
        if(mStringLength > 4) mWholePwdMask = mWholePwdMask.substring(0,4);

        switch (mStringLength){

            // Length 0 empties all four slots; this happens when the back key erases the last
            // digit.
            case 0:

                mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask1.setText("");
                mPwdMask2.setText("");
                mPwdMask3.setText("");
                mPwdMask4.setText("");
                break;

            case 1:

                // Example: for "7", slot 1 shows 7 and turns grey 300 ms later, while slots 2 to 4
                // are emptied.
                mPwdMask1.setText(mWholePwdMask.substring(0, 1));
                insertDelayToPwdChar(mPwdMask1);
                mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask2.setText("");
                mPwdMask3.setText("");
                mPwdMask4.setText("");
                break;

            case 2:

                mPwdMask2.setText(mWholePwdMask.substring(1, 2));
                insertDelayToPwdChar(mPwdMask2);
                mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask3.setText("");
                mPwdMask4.setText("");
                break;

            case 3:

                mPwdMask3.setText(mWholePwdMask.substring(2, 3));
                insertDelayToPwdChar(mPwdMask3);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setText("");
                break;

            case 4:

                mPwdMask4.setText(mWholePwdMask.substring(3, 4));
                insertDelayToPwdChar(mPwdMask4);
                break;
        }
    }

    /**
     * Waits 300 ms, with 100 ms ticks that do nothing, then gives the view the grey filled
     * background. The digit's text is therefore shown on its own for that moment before the slot
     * is marked as filled.
     */
    private void insertDelayToPwdChar(final TextView _mTextView) {
        new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                _mTextView.setBackgroundResource(R.drawable.buttonshape_pwd_full_gray);
            }
        }.start();
    }

    /**
     * Acts only on a complete four-digit entry. It gives every slot the empty background, leaving
     * the digit text set by updatePwdMask in place, and swaps the open eye for the closed one.
     */
    private void showPwd() {
        if (mPwdTyped.length() == 4) {
            mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mOpenEye.setVisibility(View.GONE);
            mClosedEye.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reverse of showPwd for a four-digit entry: all slots get the filled background, not the
     * grey one that insertDelayToPwdChar uses, and the open eye is shown again.
     */
    private void hidePwd() {
        if (mPwdTyped.length() == 4) {
            mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mOpenEye.setVisibility(View.VISIBLE);
            mClosedEye.setVisibility(View.GONE);
        }
    }
}
