/*
 * Collects a credit card's number, expiry, security code and holder name, checks them as the user
 * types, and registers the card with a remote payments endpoint before the sign-up flow moves on.
 * Each field has one boolean flag, set by its text watcher, and the four flags together decide
 * whether the Next button is drawn as enabled. Focus listeners and the Next click repeat the same
 * checks in order to show error messages. The card number can also come from a Card.IO scan
 * returned to onActivityResult, and all four fields are prefilled from the "myPrefs" shared
 * preferences. A passing Next click calls createCardToken, which posts a CREATE_TOKEN request
 * through Volley, stores the returned token in Firebase under the user's uid and then replaces the
 * container with TutSignatureFragment.
 */
package br.com.solrevan.solrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.UserCcard;
import br.com.solrevan.solrevan.presenter.MaskType;
import br.com.solrevan.solrevan.presenter.MaskUtil;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.vicmikhailau.maskededittext.MaskedEditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CreditCardFragment1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreditCardFragment1 extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Cleared in onDetach. onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private static final String TAG = "CreditCardFragment";

    private View view;
    private TextView mBtnCardPicture;
    private MaskedEditText mCardNumber;
    private EditText mVerifyCode;
    private EditText mHolderName;
    private EditText mValidity;
    private Button mBtnCardNext;

    /**
     * Shared by cardAuthorizationCheck and createCardToken. Each one replaces it with a new
     * dialog, and the network callbacks dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog progress;

    private Typeface mTypeFace, mTypeFaceProximaRegular, mTypeFaceProximaLight;

    /**
     * Per-field pass flags written by the text watchers. The Next button gets the blue, white-text
     * style only when all four are true at the moment a watcher runs; otherwise it gets the
     * outlined style.
     */
    private boolean mChkCardNumber   = false;
    private boolean mChkVerifyCode   = false;
    private boolean mChkHolderName   = false;
    private boolean mChkValidity     = false;

    /**
     * Last formatted card number returned by a scan, which is also written into the card number
     * field.
     */
    private String scannedCardNumber;

    /**
     * Must equal the code tested in onActivityResult; results with other request codes only reach
     * the super call there.
     */
    private static final int MY_SCAN_REQUEST_CODE = 99; // arbitrary int

    // Request code for network state permission.
    private static final int REQUEST_NETWORK_STATE = 1;

    /**
     * Tag used when the error and confirmation dialogs are shown in the child fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Created in onCreateView, so createCardToken can only run after the view has been built.
     */
    private RequestQueue requestQueue;
    /**
     * Score returned by Utils.cardOwner when comparing the stored account name with the typed
     * holder name; recomputed on every Next click.
     */
    private double namePoints;

    /**
     * Sets no arguments, so all state the fragment uses comes from shared preferences and user
     * input.
     */
    public static CreditCardFragment1 newInstance() {
        CreditCardFragment1 fragment = new CreditCardFragment1();
        return fragment;
    }

    public CreditCardFragment1() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Locks the host activity to portrait each time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_creditcard1, container, false);

        // A new Volley queue is made on each view creation; in this class only createCardToken
        // adds requests to it.
        requestQueue = Volley.newRequestQueue(getActivity());

        TextView profileTextView = (TextView) view.findViewById(R.id.profileTextView);
        TextView photoTextView = (TextView) view.findViewById(R.id.photoTextView);
        TextView cnhTextView = (TextView) view.findViewById(R.id.cnhTextView);
        TextView creditTextView = (TextView) view.findViewById(R.id.creditTextView);

        // Font loaded from assets and applied to the four step labels and to the scan button.
        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/untitled_font_5.ttf");
        profileTextView.setTypeface(mTypeFace);
        photoTextView.setTypeface(mTypeFace);
        cnhTextView.setTypeface(mTypeFace);
        creditTextView.setTypeface(mTypeFace);

        mBtnCardPicture = (TextView) view.findViewById(R.id.btn_card1_picture);
        mBtnCardPicture.setTypeface(mTypeFace);
        mBtnCardPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card.IO options: the expiry is scanned but not required, and CVV, postal code
                // and holder name are not asked for. Manual entry stays available, and the
                // instructions use the pt_BR locale.
                Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

            /* Optional Card.IO Features */
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);

            /* Basic Customizations */
                scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "pt_BR");
                scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, true);

                // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this fragment.
                startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
            }
        });

        mCardNumber          = (MaskedEditText) view.findViewById(R.id.tv_card_number);
        mVerifyCode          = (EditText) view.findViewById(R.id.tv_verification_code);
        mHolderName          = (EditText) view.findViewById(R.id.tv_holder_name);
        mValidity            = (EditText) view.findViewById(R.id.tv_validity);
        // Attached before the validity checker registered further down on the same field, so on
        // each edit it runs first. The checker and the request builders expect five-character
        // MM/YY text.
        mValidity.addTextChangedListener(MaskUtil.insert(mValidity, MaskType.CCValid));
        mBtnCardNext         = (Button) view.findViewById(R.id.btn_card1_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(),"fonts/proximanova_light.otf");

        mCardNumber.setTypeface(mTypeFaceProximaLight);
        mValidity.setTypeface(mTypeFaceProximaLight);
        mVerifyCode.setTypeface(mTypeFaceProximaLight);
        mHolderName.setTypeface(mTypeFaceProximaLight);

        // -----------------------------------------------------------------------------------------
        // Set a listener for change on Card Number Field
        mCardNumber.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag ends up decided by brand detection on the digits with spaces removed. A
                // number that matches no CardType pattern leaves it false, whatever its length.
                mChkCardNumber = (mCardNumber.getText().toString().length() >= 6) ? true : false;
                mChkCardNumber = (CardType.detect(mCardNumber.getText().toString().replace(" ", "")).toString().equals("UNKNOWN")) ? false : true;
                // Every field watcher repeats this four-flag test, so an edit in any field can
                // switch the button's look.
                if(mChkCardNumber && mChkVerifyCode && mChkHolderName && mChkValidity) {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a listener for change on Card Validity Field
        mValidity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Under five characters the date is incomplete and fails at once, without any
                // parsing.
                int length = mValidity.getText().toString().length();
                if(length <  5) {
                    mChkValidity = false;
                } else {
                    // Worked example: "07/27" becomes "0727", giving month 7 and year 2027. The
                    // date passes when the year is from the current year to twenty years ahead,
                    // the month is 1–12, and it is not an earlier month of the current year. So if
                    // the current year were 2027 and the current month 9, "07/27" would fail.
                    String strValidity = mValidity.getText().toString().replace("/", "");
                    int intMonth = Integer.parseInt(strValidity.substring(0,2));
                    int intYear = Integer.parseInt(strValidity.substring(2,4)) + 2000;
                    Calendar calDefault = Calendar.getInstance();
                    int currentYear = calDefault.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based
                    int currentMonth = calDefault.get(Calendar.MONTH) + 1;
                    if (intYear < currentYear || intYear > currentYear + 20 || intMonth < 1 || intMonth > 12) {
                        mChkValidity = false;
                    } else {
                        mChkValidity = ((intYear == currentYear) && (intMonth < currentMonth)) ? false : true;
                    }
                }

                if(mChkCardNumber && mChkVerifyCode && mChkHolderName && mChkValidity) {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a listener for change on Verification Code Field
        mVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is tested: "12" fails, while "123" and "1234" pass.
                mChkVerifyCode = (mVerifyCode.getText().toString().length() >= 3) ? true : false;
                if(mChkCardNumber && mChkVerifyCode && mChkHolderName && mChkValidity) {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a listener for change on Holder Name Field
        mHolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String holderName = mHolderName.getText().toString();
                if(holderName.length() == 0) {
                    mChkHolderName = false;
                } else if (!holderName.matches("[a-zA-ZÀ-ú ]+")) {
                    mChkHolderName = false;
                } else {
                    // At least two space-separated parts are needed. "Ana Lima" splits into 2 and
                    // passes. "Ana " splits into just ["Ana"], because split drops trailing empty
                    // strings, so it fails.
                    mChkHolderName = (mHolderName.getText().toString().split(" ").length < 2) ? false : true;
                }
                if(mChkCardNumber && mChkVerifyCode && mChkHolderName && mChkValidity) {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a listener for change on Card Number Field
        mCardNumber.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This second card number watcher runs after the first one on each edit and
                // overwrites mChkCardNumber. Its test rejects only the exact text "0000 0000 0000
                // 0000", and the button style left on screen after an edit comes from this pass.
                mChkCardNumber = (!mCardNumber.getText().toString().equals("0000 0000 0000 0000")) ? true : false;
                if(mChkCardNumber && mChkVerifyCode && mChkHolderName && mChkValidity) {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnCardNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnCardNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a focus listener on Card Number Field
        mCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Errors are raised only when focus leaves the field; nothing here clears an error
                // that was set earlier.
                if (!hasFocus) {
                    // The length counts the whole text, spaces included, while brand detection
                    // below strips spaces before matching.
                    if (mCardNumber.getText().toString().length() < 6) {
                        mCardNumber.setError("Número inválido");
                    } else if(CardType.detect(mCardNumber.getText().toString().replace(" ", "")).toString().equals("UNKNOWN")) {
                        mCardNumber.setError("Não trabalhamos com esta bandeira");
                    }
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a focus listener on Card Validity Field
        mValidity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Applies the same date rules as the validity watcher, but reports a message
                    // instead of setting a flag.
                    if (mValidity.getText().toString().length() < 5) {
                        mValidity.setError("Data inválida");
                    } else {
                        String strValidity = mValidity.getText().toString().replace("/", "");
                        int intMonth = Integer.parseInt(strValidity.substring(0,2));
                        int intYear = Integer.parseInt(strValidity.substring(2,4)) + 2000;
                        Calendar calDefault = Calendar.getInstance();
                        int currentYear = calDefault.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based
                        int currentMonth = calDefault.get(Calendar.MONTH) + 1;
                        if (intYear < currentYear || intYear > currentYear + 20 || intMonth < 1 || intMonth > 12) {
                            mValidity.setError("Data inválida");
                        } else if((intYear == currentYear) && (intMonth < currentMonth)) {
                            mValidity.setError("Data inválida");
                        }
                    }
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a focus listener on Verification Code Field
        mVerifyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only a code shorter than three characters is reported.
                    if (mVerifyCode.getText().toString().length() < 3) {
                        mVerifyCode.setError("Mínimo de 3 dígitos");
                    }
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Set a focus listener on Holder Name Field
        mHolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Applies the same three name rules as the watcher, checked in the same order,
                // each with its own message.
                if (!hasFocus) {
                    String holderName = mHolderName.getText().toString();
                    if(holderName.length() == 0) {
                        mHolderName.setError("Nome está em branco...");
                    } else if (!holderName.matches("[a-zA-ZÀ-ú ]+")) {
                        mHolderName.setError("Nome permite apenas caracteres...");
                    } else if (mHolderName.getText().toString().split(" ").length < 2) {
                        mHolderName.setError("cInsira nome e sobrenome...");
                    }
                }
            }
        });

        mBtnCardNext.setTypeface(mTypeFaceProximaLight);
        mBtnCardNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify if the card holder name matches the account name
                SharedPreferences prefsVerify = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
                String nameVerify = prefsVerify.getString("complete_name", "");
                namePoints = Utils.cardOwner(nameVerify, mHolderName.getText().toString());

                String holderName = mHolderName.getText().toString();
                if(namePoints < 52) {
                    Toast.makeText(getActivity(), "Cartão deve ser to titular da conta", Toast.LENGTH_LONG).show();
                } else if(holderName.length() == 0) {
                    mHolderName.requestFocus();
                    mHolderName.setError("Nome está em branco...");
                } else if (!holderName.matches("[a-zA-ZÀ-ú ]+")) {
                    mHolderName.requestFocus();
                    mHolderName.setError("Nome permite apenas caracteres...");
                } else if (mHolderName.getText().toString().split(" ").length < 2) {
                    mHolderName.requestFocus();
                    mHolderName.setError("Insira nome e sobrenome como no cartão...");
                } else  if (!mChkValidity) {
                    mValidity.requestFocus();
                    mValidity.setError("Data inválida");
                } else if (mVerifyCode.getText().toString().length() < 3) {
                    mVerifyCode.requestFocus();
                    mVerifyCode.setError("Mínimo de 3 dígitos");
                } else if (mCardNumber.getText().toString().length() < 6) {
                    mCardNumber.requestFocus();
                    mCardNumber.setError("Numero inválido");
                } else if(CardType.detect(mCardNumber.getText().toString().replace(" ", "")).toString().equals("UNKNOWN")) {
                    mCardNumber.setError("Não trabalhamos com esta bandeira");
                }
                else {
                    // Passing every check leads straight to createCardToken.
                    Log.e(TAG, "Shared Preferences Stored...");

                    // Create the card token
                    createCardToken();
                }
            }
        });

        // Get card data from shared preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        String numberCreditCard = prefs.getString("ccard_number", "");
        String validityCreditCard = prefs.getString("ccard_validity", "");
        String codeCreditCard = prefs.getString("ccard_code", "");
        String holderNameCreditCard = prefs.getString("ccard_holder_name", "");

        mCardNumber.setText(numberCreditCard);
        mValidity.setText(validityCreditCard);
        mVerifyCode.setText(codeCreditCard);
        mHolderName.setText(holderNameCreditCard);
        return view;
    }

    // Get result from the card scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan result carries the card number used below; other request codes are left to the
        // superclass only.
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            String resultDisplayStr;
            // A cancelled scan, or one with no result extra, leaves the fields untouched.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

                // Setting the text fires both card number watchers, so the flags and the button
                // style follow the scanned number. Expiry, CVV length and postal code are only
                // appended to resultDisplayStr and are not copied into fields.
                scannedCardNumber = "" + scanResult.getFormattedCardNumber();
                mCardNumber.setText(scannedCardNumber);

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Data de Validade: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV tem " + scanResult.cvv.length() + " dígitos.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "CEP: " + scanResult.postalCode + "\n";
                }

            }
        }
    }

    /**
     * Passes the URI to the attached listener if one is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * If the system says a rationale should be shown, a confirmation dialog appears under
     * FRAGMENT_DIALOG first. Otherwise the permission is requested at once with
     * REQUEST_NETWORK_STATE.
     */
    private void requestNetworkAccessPermission() {
        if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
            new Selfie1Fragment.ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_NETWORK_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Anything other than exactly one granted result shows ErrorDialog, whose OK button
        // finishes the host activity. Results for other request codes go to the superclass.
        if (requestCode == REQUEST_NETWORK_STATE) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance(getString(R.string.request_net_permission))
                        .show(getChildFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        /**
         * Arguments key holding the message text shown by the dialog.
         */
        private static final String ARG_MESSAGE = "message";

        /**
         * Stores the message in the new dialog's arguments under ARG_MESSAGE. The type built and
         * returned is Selfie1Fragment.ErrorDialog.
         */
        public static Selfie1Fragment.ErrorDialog newInstance(String message) {
            Selfie1Fragment.ErrorDialog dialog = new Selfie1Fragment.ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured before the builder runs so that the OK listener finishes this same
            // activity.
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }

    /**
     * Builds a SUBMIT_TRANSACTION request for an AUTHORIZATION of 10 BRL in one installment and
     * sends it with Ion. It calls createCardToken only when the top-level code is SUCCESS and the
     * transaction state is APPROVED.
     */
    private void cardAuthorizationCheck() {
        // The progress dialog can't be cancelled by Back or by touching outside, so it stays until
        // the response callback dismisses it.
        progress = new ProgressDialog(
                getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Validando cartão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Get shared preferences value
        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        String uid = prefs.getString("uid", "");
        String cpf = prefs.getString("cpf", "");
        // Strips the punctuation from the CPF, so "123.456.789-09" becomes "12345678909".
        cpf = cpf.replace(".", "");
        cpf = cpf.replace("-", "");

        // Reference code built from uid and current time
        String paymentId = uid + "-" + Long.toString(System.currentTimeMillis() / 1000L);

        JSONObject jsonMainObject = new JSONObject();
        try {
            jsonMainObject.put("language", "pt");
            jsonMainObject.put("command", "SUBMIT_TRANSACTION");

            JSONObject jsonMerchant = new JSONObject();
            jsonMerchant.put("apiKey", "YOUR_PAYU_API_KEY");
            jsonMerchant.put("apiLogin", "YOUR_PAYU_API_LOGIN");
            jsonMainObject.put("merchant", jsonMerchant);

            JSONObject jsonMainTransaction = new JSONObject();

            // The signature is the MD5 of key, merchant id, reference, amount and currency joined
            // by "~". It writes the amount as "10.00", while TX_VALUE below sends "10".
            String strSignature = Utils.md5(String.format("YOUR_PAYU_API_KEY" + "~" + "YOUR_PAYU_MERCHANT_ID" + "~" + paymentId + "~10.00~BRL"));

            JSONObject jsonOrderTransaction = new JSONObject();
            jsonOrderTransaction.put("accountId", "YOUR_PAYU_ACCOUNT_ID");
            jsonOrderTransaction.put("referenceCode", paymentId);
            jsonOrderTransaction.put("description", "Pré-Autorização Cadastro");
            jsonOrderTransaction.put("language", "pt");
            jsonOrderTransaction.put("signature", strSignature);

            JSONObject jsonOrderTransactionValue = new JSONObject();
            JSONObject jsonOrderTransactionValues = new JSONObject();
            jsonOrderTransactionValues.put("value", "10");
            jsonOrderTransactionValues.put("currency", "BRL");

            jsonOrderTransactionValue.put("TX_VALUE", jsonOrderTransactionValues);

            jsonOrderTransaction.put("additionalValues", jsonOrderTransactionValue);

            // Get name and email
            String fullName = prefs.getString("complete_name", "");
            String email    = prefs.getString("email", "");
            String phone    = prefs.getString("mobile", "");
            // Removes parentheses and dashes only, so "(11)98765-4321" becomes "11987654321";
            // spaces are kept.
            phone = phone.replace("(", "");
            phone = phone.replace(")", "");
            phone = phone.replace("-", "");

            JSONObject jsonOrderTransactionBuyer = new JSONObject();
            jsonOrderTransactionBuyer.put("fullName", fullName);
            jsonOrderTransactionBuyer.put("emailAddress", email);
            jsonOrderTransactionBuyer.put("contactPhone", phone);
            jsonOrderTransactionBuyer.put("dniNumber", cpf);

            // Get values from shared preferences
            String deliveryAddress1   = prefs.getString("address1", "");
            String deliveryAddress2   = prefs.getString("number", "");
            String deliveryAddressCity = prefs.getString("city", "");
            String deliveryAddressState = prefs.getString("state", "");
            String deliveryAddressZip = prefs.getString("zipcode", "");
            // Drops the dash from the postal code, so "01234-567" becomes "01234567".
            deliveryAddressZip = deliveryAddressZip.replace("-", "");

            // This one address object is reused as the buyer's shipping address, the order's
            // shipping address and the payer's billing address.
            JSONObject jsonShippingAddress = new JSONObject();
            jsonShippingAddress.put("street1", deliveryAddress1);
            jsonShippingAddress.put("street2", deliveryAddress2);
            jsonShippingAddress.put("city", deliveryAddressCity);
            jsonShippingAddress.put("state", deliveryAddressState);
            jsonShippingAddress.put("country","BR");
            jsonShippingAddress.put("postalCode", deliveryAddressZip);
            jsonShippingAddress.put("phone", phone);

            jsonOrderTransactionBuyer.put("shippingAddress", jsonShippingAddress);

            // Order
            jsonOrderTransaction.put("buyer", jsonOrderTransactionBuyer);
            jsonOrderTransaction.put("shippingAddress", jsonShippingAddress);

            jsonMainTransaction.put("order", jsonOrderTransaction);

            JSONObject jsonMainTransactionPayer = new JSONObject();
            jsonMainTransactionPayer.put("fullName", fullName);
            jsonMainTransactionPayer.put("emailAddress", email);
            jsonMainTransactionPayer.put("contactPhone", phone);
            jsonMainTransactionPayer.put("dniNumber", cpf);
            jsonMainTransactionPayer.put("billingAddress", jsonShippingAddress);

            jsonMainTransaction.put("payer", jsonMainTransactionPayer);

            // Format date
            String validCardString = "20" + mValidity.getText().toString().substring(3,5) + "/" + mValidity.getText().toString().substring(0,2);
            JSONObject jsonMainTransactionCreditCard = new JSONObject();
            jsonMainTransactionCreditCard.put("number", mCardNumber.getText().toString().replace(" ", ""));
            jsonMainTransactionCreditCard.put("securityCode", mVerifyCode.getText().toString());
            jsonMainTransactionCreditCard.put("expirationDate", validCardString);
            jsonMainTransactionCreditCard.put("name", mHolderName.getText().toString());

            jsonMainTransaction.put("creditCard", jsonMainTransactionCreditCard);

            JSONObject jsonMainTransactionExtraParameters = new JSONObject();
            jsonMainTransactionExtraParameters.put("INSTALLMENTS_NUMBER", "1");

            jsonMainTransaction.put("extraParameters", jsonMainTransactionExtraParameters);

            jsonMainTransaction.put("type", "AUTHORIZATION");

            // paymentMethod is the enum constant's name, such as "VISA"; a number that matches no
            // pattern sends "UNKNOWN".
            jsonMainTransaction.put("paymentMethod", CardType.detect(mCardNumber.getText().toString().replace(" ", "")).name());
            jsonMainTransaction.put("paymentCountry", "BR");

            jsonMainObject.put("transaction", jsonMainTransaction);

            // The test flag is sent as the string "false", not as a JSON boolean.
            jsonMainObject.put("test", "false");
        } catch (JSONException e) {
            // A JSONException is only printed, and whatever part of the object was built is still
            // sent below.
            e.printStackTrace();
        }


        Gson gson = new Gson();
        // convert org.json object to Gson JsonObject
        JsonObject requestBody = gson.fromJson(jsonMainObject.toString(), JsonObject.class);


        Ion.with(getActivity())
                .load("https://api.payulatam.com/payments-api/4.0/service.cgi")
                .setHeader("Content-Type", "application/json")
                .setHeader("Accept", "application/json")
                .setJsonObjectBody(requestBody)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissed on every outcome. When the request fails, result is null and
                        // the else branch shows the generic toast.
                        progress.dismiss();

                        if(result != null && result.get("code").getAsString().equals("SUCCESS")) {
                            JsonObject line = result.getAsJsonObject("transactionResponse");
                            // Only an APPROVED state goes on to tokenization; any other state
                            // shows the service's responseCode as a toast.
                            if(line.get("state").getAsString().equals("APPROVED")) {
                                // Make a call to create Token
                                createCardToken();
                            } else {
                                Toast.makeText(getActivity(), line.get("responseCode").getAsString(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Não foi possível validar seu cartão", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Builds a CREATE_TOKEN request from the form fields and preferences and posts it through
     * requestQueue. On success it saves the returned token id to Firebase and then opens
     * TutSignatureFragment.
     */
    private void createCardToken() {
        progress = new ProgressDialog(
                getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Salvando cartão...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Declared final so the response listener can record this exact request body when the
        // service reports an error.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language", "pt");
            jsonObject.put("command", "CREATE_TOKEN");

            JSONObject jsonMerchant = new JSONObject();
            jsonMerchant.put("apiKey", "YOUR_PAYU_API_KEY");
            jsonMerchant.put("apiLogin", "YOUR_PAYU_API_LOGIN");
            jsonObject.put("merchant", jsonMerchant);

            JSONObject jsonCreditCardToken = new JSONObject();
            SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
            String uid = prefs.getString("uid", "");
            String cpf = prefs.getString("cpf", "");
            cpf = cpf.replace(".", "");
            cpf = cpf.replace("-", "");

            // payerId is the uid from preferences, and identificationNumber is the CPF with dots
            // and dashes removed.
            jsonCreditCardToken.put("payerId", uid);
            jsonCreditCardToken.put("name", mHolderName.getText().toString());
            jsonCreditCardToken.put("identificationNumber", cpf);
            jsonCreditCardToken.put("paymentMethod", CardType.detect(mCardNumber.getText().toString().replace(" ", "")).name());
            jsonCreditCardToken.put("number", mCardNumber.getText().toString().replace(" ", ""));

            // Format date
            String validCardString = "20" + mValidity.getText().toString().substring(3,5) + "/" + mValidity.getText().toString().substring(0,2);
            jsonCreditCardToken.put("expirationDate", validCardString);

            jsonObject.put("creditCardToken", jsonCreditCardToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://api.payulatam.com/payments-api/4.0/service.cgi", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismiss dialog
                progress.dismiss();

                try {
                    // If "code" is missing, a JSONException is thrown and printed, and the screen
                    // stays as it is with the dialog already dismissed.
                    String strMessage = response.getString("code");

                    if(strMessage.equals("SUCCESS")) {
                        // Cc Correctly Saved
                        new SharedPrefStore();
                        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
                        prefs.edit();

                        // Get uid
                        String uid = prefs.getString("uid", "");
                        // The token id is read from the nested creditCardToken object of the
                        // response.
                        String token = response.getJSONObject("creditCardToken").getString("creditCardTokenId");

                        // Firebase reference for the user's card
                        String strUserCcard = "root/userCCard/" + uid;

                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(strUserCcard);
                        UserCcard ccard = new UserCcard();
                        ccard.setToken(token);
                        myRef.setValue(ccard).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Navigation happens only after the Firebase write reports
                                // success; a failure shows a toast and stays on this screen.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(getActivity(), "Não foi possível salvar seu cartão", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Fragment fragment = new TutSignatureFragment();
                                // commitAllowingStateLoss lets the replacement go through even
                                // after the activity has saved its state. Adding it to the back
                                // stack means Back returns to this form.
                                getActivity().getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
                            }
                        });
                    } else {

                        // The service's "error" text is shown as a toast and also recorded through
                        // Utils.saveErrorFirebase under "requestToken", together with the request
                        // body.
                        Toast.makeText(getActivity(), response.getString("error"), Toast.LENGTH_SHORT).show();
                        Utils.saveErrorFirebase(getActivity(), "requestToken", jsonObject.toString(), response.getString("error"));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the dialog is dismissed and a generic toast is shown;
                // the request is not retried.
                progress.dismiss();
                Toast.makeText(getActivity(), "Não foi possível salvar seu cartão", Toast.LENGTH_LONG).show();
            }
        }){
            // JSON request headers
            @Override
            public Map<String, String> getHeaders() {
                // Sends and accepts JSON for the request body built above.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // The request runs in the background, and Volley delivers the listeners above on the main
        // thread.
        requestQueue.add(jsObjRequest);
    }

    /**
     * Patterns are tried in declaration order. UNKNOWN has no pattern, so it is only returned when
     * nothing else matches.
     */
    public enum CardType   {
        UNKNOWN,
        VISA("^4[0-9]{12}(?:[0-9]{3})?$"),
        MASTERCARD("^5[1-5][0-9]{14}$"),
        AMEX("^3[47][0-9]{13}$"),
        DINERS("^3(?:0[0-5]|[68][0-9])[0-9]{11}$"),
        /**
         * An ELO match is one of the listed prefixes followed by one or more digits of any length.
         */
        ELO("^(636368|438935|504175|451416|636297|5067|4576|4011)\\d+$");

        private Pattern pattern = null;
        private CardType(){}
        private CardType(String pattern) {
            this.pattern = Pattern.compile(pattern);
        }

        /**
         * Example: "4011" followed by 12 digits (16 in total) matches VISA first, so ELO is never
         * tried for it. "5067" followed by digits fails MASTERCARD, because 50 is outside 51–55,
         * and falls through to ELO. "37" followed by 13 digits gives AMEX.
         */
        public static CardType detect(String cardNumber) {
            for (CardType cardType : CardType.values()) {
                if (null == cardType.pattern) continue;
                if (cardType.pattern.matcher(cardNumber).matches())
                    return cardType;
            }
            return UNKNOWN;
        }
    }

    /**
     * Meant to be shown as a child of a fragment. OK asks for the permission again through that
     * parent fragment with REQUEST_NETWORK_STATE, so the result arrives in the parent's
     * onRequestPermissionsResult. Cancel finishes the parent's activity.
     */
    public static class ConfirmationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_net_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCompat.requestPermissions(parent, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_NETWORK_STATE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The parent may already be detached and have no activity, so
                                    // the finish call only happens when one is present.
                                    Activity activity = parent.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }
    }
}
