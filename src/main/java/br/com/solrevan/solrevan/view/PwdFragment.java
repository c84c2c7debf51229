/*
 * Collects a four-digit PIN during sign-up on an on-screen keypad: it takes the PIN twice and
 * saves it only when both entries match. Each digit button appends to the typed string and calls
 * updatePwdMask, which shows the newest digit in its box and, through a short CountDownTimer,
 * switches that box to the filled drawable. The confirm handler runs a two-round state machine on
 * mPwdTyped and mPwdTypedStored. On a match it writes the PIN to SharedPreferences and to the
 * Firebase user node, then replaces this fragment with AddressFragment. When the view is created,
 * updateSignUpStep also records "Pin" as the current step under the user's sign-up history in
 * Firebase.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.CurrentSignStep;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class PwdFragment extends Fragment {

    private static final String TAG = "PwdFragment";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private Typeface mTypeFace;
    private TextView mKeypadBackButton;
    private TextView mKeypadConfirmButton;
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

    private TextView mPwdMask1;
    private TextView mPwdMask2;
    private TextView mPwdMask3;
    private TextView mPwdMask4;

    /**
     * Digits typed in the current round. The digit buttons never check its length, so it can grow
     * past four; the confirm handler is what rejects such entries.
     */
    private String mPwdTyped = "";
    /**
     * Sentinel meaning no first entry has been accepted yet. Only digits are ever appended to
     * mPwdTyped, so a typed PIN can never equal this value, and the confirm handler can use it to
     * tell the two rounds apart.
     */
    private String mPwdTypedStored = "i";

    /**
     * Scratch copy of the typed string, rewritten on every updatePwdMask call and cut to at most
     * four characters there.
     */
    private String mWholePwdMask = "";
    private int mCounter = 0;
    /**
     * Length of the string most recently passed to updatePwdMask, before any cut; it picks the
     * switch case.
     */
    private int mStringLength = 0;

    private View view;

    /**
     * Takes no arguments and sets no argument bundle; all state starts from the field
     * initializers.
     */
    public static PwdFragment newInstance() {
        PwdFragment fragment = new PwdFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Locks the activity to portrait before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.fragment_pwd, container, false);

        // Runs on every onCreateView, so returning to this fragment stamps the Pin step again with
        // a new time.
        updateSignUpStep();

        mKeypadBackButton = (TextView) view.findViewById(R.id.keypad_back_button);
        mKeypadConfirmButton = (TextView) view.findViewById(R.id.keypad_confirm_button);
        mOpenEye = (TextView) view.findViewById(R.id.open_eye);
        mClosedEye = (TextView) view.findViewById(R.id.closed_eye);

        TextView profileTextView = (TextView) view.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView) view.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView) view.findViewById(R.id.cnhTextView);
        TextView paymentTextView = (TextView) view.findViewById(R.id.creditTextView);

        // One asset typeface is shared by the keypad controls, the eye toggles and the four step
        // labels below.
        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_5.ttf");

        mKeypadBackButton.setTypeface(mTypeFace);
        mKeypadConfirmButton.setTypeface(mTypeFace);
        mOpenEye.setTypeface(mTypeFace);
        mClosedEye.setTypeface(mTypeFace);
        profileTextView.setTypeface(mTypeFace);
        photoTextView.setTypeface(mTypeFace);
        cnhTextView.setTypeface(mTypeFace);
        paymentTextView.setTypeface(mTypeFace);

        mOne = (Button) view.findViewById(R.id.one_button);
        mTwo = (Button) view.findViewById(R.id.two_button);
        mThree = (Button) view.findViewById(R.id.three_button);
        mFour = (Button) view.findViewById(R.id.four_button);
        mFive = (Button) view.findViewById(R.id.five_button);
        mSix = (Button) view.findViewById(R.id.six_button);
        mSeven = (Button) view.findViewById(R.id.seven_button);
        mEight = (Button) view.findViewById(R.id.eight_button);
        mNine = (Button) view.findViewById(R.id.nine_button);
        mZero = (Button) view.findViewById(R.id.zero_button);

        // Each digit button appends its digit and redraws the mask. For example, pressing 1 then 2
        // gives "12", and updatePwdMask takes case 2 and fills only the second box.
        mOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "1";
                updatePwdMask(mPwdTyped);
            }
        });
        mTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "2";
                updatePwdMask(mPwdTyped);
            }
        });
        mThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "3";
                updatePwdMask(mPwdTyped);
            }
        });
        mFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "4";
                updatePwdMask(mPwdTyped);
            }
        });
        mFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "5";
                updatePwdMask(mPwdTyped);
            }
        });
        mSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "6";
                updatePwdMask(mPwdTyped);
            }
        });
        mSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "7";
                updatePwdMask(mPwdTyped);
            }
        });
        mEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "8";
                updatePwdMask(mPwdTyped);
            }
        });
        mNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "9";
                updatePwdMask(mPwdTyped);
            }
        });
        mZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdTyped += "0";
                updatePwdMask(mPwdTyped);
            }
        });

        // Two-round confirm. Round one saves the four digits and clears the display. Round two
        // compares the new entry with the saved one, then either proceeds or starts over from
        // round one.
        mKeypadConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an entry of exactly four digits advances. Fewer than four falls through to
                // the else branch, where nothing happens unless the length is over four.
                if (mPwdTyped.length() == 4) {
                    // The sentinel is still in place, so this is the first entry. It is kept for
                    // comparison, and the boxes are reset by hand because mPwdTyped is cleared
                    // without calling updatePwdMask.
                    if (mPwdTypedStored.equals("i")) {
                        Toast.makeText(getActivity().getBaseContext(), "Redigite e Confirme.", Toast.LENGTH_SHORT).show();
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
                    } else {
                        // Second entry. For example, "1234" followed by "1234" proceeds, while
                        // "1234" followed by "4321" resets both rounds.
                        if (mPwdTyped.equals(mPwdTypedStored)) {
                            // The PIN goes into the private "myPrefs" file under the key "pin".
                            // The same file supplies the uid that is used for the database path
                            // below.
                            SharedPrefStore mPref = new SharedPrefStore();
                            SharedPreferences settings = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                            mPref.StorePair(settings, settings.edit(), "pin", mPwdTyped);
                            String uid = settings.getString("uid", "");


                            // The database write is issued without a completion listener, and
                            // navigation does not wait for it.
                            DatabaseReference mPath = FirebaseDatabase.getInstance().getReference("root/user/" + uid + "/pin");

                            mPath.setValue(mPwdTyped);

                            // The back stack entry lets the user return to this PIN screen from
                            // the address step.
                            AddressFragment addressFragment = AddressFragment.newInstance();
                            getActivity().getFragmentManager().beginTransaction()
                                    .replace(R.id.container, addressFragment)
                                    .addToBackStack(null)
                                    .commit();

                        } else {
                            Toast.makeText(getActivity().getBaseContext(), "Senhas não conferem, redigite.", Toast.LENGTH_SHORT).show();
                            // A mismatch restores the sentinel, so the user must enter both rounds
                            // again, not just the second one.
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
                } else {
                    // More than four digits can only be reached by typing past four, because the
                    // digit handlers do not stop at four. The whole entry, including any saved
                    // first round, is discarded.
                    if (mPwdTyped.length() > 4) {
                        Toast.makeText(getActivity().getBaseContext(), "Máximo de 4 caracteres, redigite...", Toast.LENGTH_SHORT).show();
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
            }
        });

        mKeypadBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removes the last digit and redraws. For "123" this gives "12": case 2 of
                // updatePwdMask rewrites box two and clears boxes three and four.
                if (mPwdTyped.length() > 1) {
                    mPwdTyped = mPwdTyped.substring(0, mPwdTyped.length() - 1);
                    updatePwdMask(mPwdTyped);
                } else {
                    // With one digit or none left, the entry is emptied. Case 0 of updatePwdMask
                    // already clears every box, including the first.
                    mPwdTyped = "";
                    updatePwdMask(mPwdTyped);
                    mPwdMask1.setBackgroundResource(R.drawable.buttonshape_pwd_empty);
                    mPwdMask1.setText("");
                }

            }
        });

        // The mask views are looked up after the listeners are registered. This still works
        // because the listeners read these fields only when clicked, which is after onCreateView
        // returns.
        mPwdMask1 = (TextView) view.findViewById(R.id.pwd_char1);
        mPwdMask2 = (TextView) view.findViewById(R.id.pwd_char2);
        mPwdMask3 = (TextView) view.findViewById(R.id.pwd_char3);
        mPwdMask4 = (TextView) view.findViewById(R.id.pwd_char4);

        mOpenEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPwd();
            }
        });

        mClosedEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePwd();
            }
        });

        return view;
    }

    /**
     * Acts only when all four digits are present. It puts the four boxes back on the empty
     * drawable while their digit text stays set, then swaps the eye toggles.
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
     * The reverse of showPwd: it puts the filled drawable back on all four boxes and swaps the
     * toggles back. Like showPwd, it does nothing unless exactly four digits are typed.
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

    /**
     * Updates only the box for the newest position and clears every box after it. Boxes before it
     * keep their earlier state, so the method depends on digits arriving one at a time.
     */
    private void updatePwdMask(String wholePwdMask) {

        mWholePwdMask = wholePwdMask;

        mStringLength = wholePwdMask.length();

        // The cut keeps the substring calls below in range. A length over four still matches no
        // case, however, so typing a fifth digit leaves the display unchanged.
        if (mStringLength > 4) {
            mWholePwdMask = mWholePwdMask.substring(0, 4);
        }

        // For example, with "1234" case 4 writes "4" into box four and starts its timer. Boxes one
        // to three already hold their digits from earlier calls.
        switch (mStringLength) {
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
                // Nothing after box four needs clearing, so this case only fills the last box.
                mPwdMask4.setText(mWholePwdMask.substring(3, 4));
                insertDelayToPwdChar(mPwdMask4);
                break;
        }

    }

    /**
     * Lets the digit show on the plain box for a moment before the box switches to the filled
     * drawable.
     */
    private void insertDelayToPwdChar(final TextView editText) {

        // The timer runs for 300 ms in total, with a tick interval of 100 ms. Only onFinish does
        // anything, so the ticks are ignored.
        new CountDownTimer(300, 100) {

            public void onTick(long millisUntilFinished) {

            }

            // Runs once the 300 ms are up. A later back press does not stop an earlier timer, so
            // this callback can still fire and fill a box afterwards.
            public void onFinish() {
                editText.setBackgroundResource(R.drawable.buttonshape_pwd_full);
            }
        }.start();

    }

    /**
     * Forwards the Uri only while a listener is set. onDetach clears the listener, and no code
     * shown here assigns one.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener prevents calls into a host that this fragment is no longer
        // attached to.
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Records the start of the Pin step under root/SignUpHistoric/<uid>. It makes three separate
     * writes: the current step name, a CurrentSignStep holding the start time, and lastUpdate.
     */
    private void updateSignUpStep() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        SharedPreferences sharedPref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // The uid comes from the same preferences file that the confirm handler reads. The given
        // default is used when no uid has been stored there.
        String uid = sharedPref.getString("uid", "");

        CurrentSignStep currentSignStep = new CurrentSignStep();
        // One timestamp is computed and reused, so the step time and lastUpdate always carry the
        // same value.
        String dateHourStart = Utils.getDateHour(System.currentTimeMillis());
        currentSignStep.setTime(dateHourStart);

        // The three child writes are independent of one another, and none of them waits for a
        // result.
        DatabaseReference path = database.getReference("root/SignUpHistoric/" + uid);
        path.child("currentStep").setValue("Pin");
        path.child("Pin").setValue(currentSignStep);
        path.child("lastUpdate").setValue(dateHourStart);
    }

}
