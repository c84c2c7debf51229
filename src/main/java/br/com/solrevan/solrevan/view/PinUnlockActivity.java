/*
 * Drives a four-digit PIN entry screen that reports to its caller whether the user typed the
 * stored PIN. Each digit button appends to the shared string mPwdTyped and redraws four mask
 * circles through updatePwdMask. updatePwdMask briefly shows each new digit, and
 * insertDelayToPwdChar then swaps in a filled background after a short timer. The confirm button
 * compares the string with Globals.USER.getPin() and either finishes with RESULT_OK or clears the
 * entry. The eye toggles only act once four digits are entered.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.MapViewPod;
import br.com.solrevan.solrevan.model.Vehicle;

/**
 * Finishes with RESULT_OK only after a matching PIN, and with RESULT_CANCELED from the on-screen
 * back text or the system back key, each time with an empty Intent.
 */
public class PinUnlockActivity extends AppCompatActivity {

    private TextView mKeypadBackButton;
    private TextView mKeypadConfirmButton;
    private TextView mPwdMask1;
    private TextView mPwdMask2;
    private TextView mPwdMask3;
    private TextView mPwdMask4;
    private TextView mOpenEye;
    private TextView mClosedEye;
    private Button mOne;
    private Button mTwo;
    private Button mThree;
    private Button mFour;
    private Button mFive;
    private Button mSix;
    private Button mSeven;
    private Button mEight;
    private Button mNine;
    private Button mZero;
    /**
     * Digits typed so far: each digit button appends one, the back key removes the last, and a
     * failed confirm resets it to empty. Nothing caps its length, so it can grow past four.
     */
    private String mPwdTyped = "";
    private String mPwdTypedStored = "i";
    private Typeface mTypeFace;
    /**
     * Holds at most the first four characters of the typed string, as the source for the digit
     * shown in each circle.
     */
    private String mWholePwdMask = "";
    private int mCounter = 0;
    /**
     * Length of the typed string before capping, used as the switch key in updatePwdMask.
     */
    private int mStringLength = 0;
    private MapViewPod pod;
    private Vehicle car;
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_unlock);

        mKeypadBackButton = (TextView) findViewById(R.id.keypad_back_button);
        mKeypadConfirmButton = (TextView) findViewById(R.id.keypad_confirm_button);
        mOpenEye = (TextView) findViewById(R.id.open_eye);
        mClosedEye = (TextView) findViewById(R.id.closed_eye);

        // Set fonts for the keypad action buttons and eye toggles
        mTypeFace = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_5.ttf");
        mKeypadBackButton.setTypeface(mTypeFace);
        mKeypadConfirmButton.setTypeface(mTypeFace);
        mOpenEye.setTypeface(mTypeFace);
        mClosedEye.setTypeface(mTypeFace);

        Typeface tfMuli = Typeface.createFromAsset(getAssets(),"fonts/untitled_font_6.ttf");
        TextView tvBack=(TextView)findViewById(R.id.tv_back);
        tvBack.setTypeface(tfMuli);
        // Behaves the same as onBackPressed, so the caller sees a cancel whichever way the user
        // leaves.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // Set buttons for pwd keypad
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

        // Set action for pwd keypad buttons
        mOne.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Every digit button repeats this append-and-redraw step. A fifth or later digit
                // still lengthens the string, but updatePwdMask has no case for it, so the circles
                // stay as they were.
                mPwdTyped+="1";
                updatePwdMask(mPwdTyped);
            }
        });

        mTwo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="2";
                updatePwdMask(mPwdTyped);
            }
        });

        mThree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="3";
                updatePwdMask(mPwdTyped);
            }
        });

        mFour.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="4";
                updatePwdMask(mPwdTyped);
            }
        });

        mFive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="5";
                updatePwdMask(mPwdTyped);
            }
        });

        mSix.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="6";
                updatePwdMask(mPwdTyped);
            }
        });

        mSeven.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="7";
                updatePwdMask(mPwdTyped);
            }
        });

        mEight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="8";
                updatePwdMask(mPwdTyped);
            }
        });

        mNine.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="9";
                updatePwdMask(mPwdTyped);
            }
        });

        mZero.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mPwdTyped+="0";
                updatePwdMask(mPwdTyped);
            }
        });

        // Set action for pwd confirm button
        mKeypadConfirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Both the length and the value must match, so a string of five or more digits is
                // rejected even if it starts with the PIN.
                if(mPwdTyped.length()==4 && mPwdTyped.equals(Globals.USER.getPin())){
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else{
                    // On a mismatch, the typed string and all four circles are reset so the user
                    // starts over from an empty entry.
                    Toast.makeText(getBaseContext(), "Pin inválido", Toast.LENGTH_SHORT).show();
                    // Empty the password typed since it's not valid
                    mPwdTyped="";
                    // Empty the balls (turn grey)
                    mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    // Empty the balls' texts
                    mPwdMask1.setText("");
                    mPwdMask2.setText("");
                    mPwdMask3.setText("");
                    mPwdMask4.setText("");
                }
            }
        });

        // Set action for pwd back deletion button
        mKeypadBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // For two or more digits, the last one is dropped and the circles are redrawn,
                // e.g. "1234" becomes "123", case 3 shows "3" in circle three and clears circle
                // four. For one digit or none, the string is emptied and case 0 clears every
                // circle.
                if(mPwdTyped.length()>1){
                    mPwdTyped=mPwdTyped.substring(0, mPwdTyped.length()-1);
                    updatePwdMask(mPwdTyped);
                }
                else{
                    mPwdTyped="";
                    // Turn dark grey the circle bkgnd
                    updatePwdMask(mPwdTyped);
                    mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    // Delete char's text
                    mPwdMask1.setText("");

                }
            }
        });

        // Set the pwd mask balls
        mPwdMask1 = (TextView)findViewById(R.id.pwd_char1);
        // The listeners above use these fields, which works because clicks are only handled after
        // onCreate has returned and these assignments have run.
        mPwdMask2 = (TextView)findViewById(R.id.pwd_char2);
        mPwdMask3 = (TextView)findViewById(R.id.pwd_char3);
        mPwdMask4 = (TextView)findViewById(R.id.pwd_char4);

        // Set action for pwd show eye toggle
        mOpenEye.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showPwd();
            }
        });

        mClosedEye.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                hidePwd();
            }
        });

        // Get pod and car data from the starting intent
        Bundle extras = getIntent().getExtras();
        // With no extras, pod and car stay null. Both are read as Serializable under the keys
        // "pod" and "car".
        if (extras != null) {
            pod = (MapViewPod) extras.getSerializable("pod");
            car = (Vehicle) extras.getSerializable("car");
        }

    }

    /**
     * Redraws the circles for the given string. Only the circle for the newest digit and the
     * circles after it are changed, while earlier circles keep the background already set.
     */
    private void updatePwdMask(String pwdTyped){

        mWholePwdMask = pwdTyped;
        mStringLength = mWholePwdMask.length();
        // Capping only affects which characters can be read. The switch below still uses the
        // uncapped length.
        if(mStringLength>4){
            mWholePwdMask=mWholePwdMask.substring(0, 4);
        }

        // Selects the case by digit count, e.g. "12" gives case 2: circle two shows "2" and gets
        // its delayed fill, and circles three and four are emptied. Lengths above four match no
        // case and leave the display unchanged.
        switch(mStringLength){
            case 0:
                // Turn dark grey the circle bkgnds
                mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                // Delete chars' text
                mPwdMask1.setText("");
                mPwdMask2.setText("");
                mPwdMask3.setText("");
                mPwdMask4.setText("");
                break;
            case 1:
                // Insert char text
                mPwdMask1.setText(mWholePwdMask.substring(0, 1));
                // Turn blank gray the circle bkgnd with delay to show char
                insertDelayToPwdChar(mPwdMask1);
                // Turn dark grey the remaining circle bkgnds
                mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                // Delete the remaining chars' text
                mPwdMask2.setText("");
                mPwdMask3.setText("");
                mPwdMask4.setText("");
                break;
            // Circle one is not touched here. It keeps the gray fill from when the first digit was
            // typed.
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
            // With four digits there are no later circles to clear, so only the last circle is
            // set.
            case 4:
                mPwdMask4.setText(mWholePwdMask.substring(3, 4));
                insertDelayToPwdChar(mPwdMask4);
                break;
        }
    }

    /**
     * Sets the circle's background to the full gray shape when a 300 ms timer ends. onTick does
     * nothing, so the 100 ms interval has no visible effect. Each call starts a separate timer
     * that is never cancelled.
     */
    private void insertDelayToPwdChar(final TextView tvTarget){
        new CountDownTimer(300, 100) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                tvTarget.setBackgroundResource(R.drawable.buttonshape_pwd_full_gray);
            }
        }.start();
    }

    /**
     * Switches all four circles to the empty background, so the digit text stays visible on them,
     * and swaps the open eye for the closed one. With fewer than four digits it does nothing.
     */
    private void showPwd(){
        if(mPwdTyped.length()==4){
            mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
            mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_empty);

            mOpenEye.setVisibility(View.GONE);
            mClosedEye.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showPwd by setting the full shape on all four circles and showing the open eye
     * again. It also requires exactly four typed digits.
     */
    private void hidePwd(){
        if(mPwdTyped.length()==4){
            mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask2.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask3.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            mPwdMask4.setBackgroundResource(R.drawable.buttonshape_pwd_full);

            mOpenEye.setVisibility(View.VISIBLE);
            mClosedEye.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the default back behaviour so that the caller always receives RESULT_CANCELED
     * before the activity finishes.
     */
    public void onBackPressed(){
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
