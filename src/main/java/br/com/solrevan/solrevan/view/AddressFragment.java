/*
 * Collects the user's address on a portrait form, pre-filled from zip-code lookup JSON passed in
 * the "jsonData" argument, and saves it when Next is pressed. onCreateView parses the JSON into
 * Address and Current. updateDisplay copies the result into the fields and keeps city and state in
 * fields that the Next handler reads later. Without the argument those fields stay empty, and the
 * handler falls back to the combined city/state text. Next requires zip, street, number, district
 * and city/state, writes them to the "myPrefs" SharedPreferences, stores a UserAddress in Firebase
 * under root/userAddress/<uid> and replaces this fragment with TutSelfieFragment.
 */
package br.com.solrevan.solrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Address;
import br.com.solrevan.solrevan.model.Current;
import br.com.solrevan.solrevan.model.UserAddress;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddressFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the
     * network-state permission request.
     */
    private static final int REQUEST_NETWORK_STATE = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "AddressFragment";
    private Address mAddress;
    /**
     * City and state as separate values, filled only by updateDisplay. The Next handler saves them
     * to prefs and Firebase, and falls back to the city/state field when they are still empty.
     */
    private String city = "";
    private String state = "";
    private EditText tvAddressZipCode;
    private EditText mTV_Street;
    private EditText mTV_CityState;
    private EditText mTV_District;
    private TextView mBtnAddressNext;
    private TextView mNumber;
    private TextView mStreet;
    private TextView mDistrict;
    private TextView mComplement;
    private TextView mCityState;
    private EditText mETxt_Number;
    private EditText mETxt_Complement;
    private TextView mZipCode;
    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    private Button mBtnSearchZipcode;
    private View view;

    private String viaCepUrl;
    private int mZipcodeNumber = 11088200;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public AddressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AddressFragment.
     */
    public static AddressFragment newInstance() {
        AddressFragment fragment = new AddressFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Locks the host activity to portrait, so the request affects the whole activity and not
        // just this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_address, container, false);

        TextView tvProfile = view.findViewById(R.id.profileTextView);
        TextView tvPhoto = view.findViewById(R.id.photoTextView);
        TextView tvCnh = view.findViewById(R.id.cnhTextView);
        TextView tvCredit = view.findViewById(R.id.creditTextView);

        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_5.ttf");
        tvProfile.setTypeface(mTypeFace);
        tvPhoto.setTypeface(mTypeFace);
        tvCnh.setTypeface(mTypeFace);
        tvCredit.setTypeface(mTypeFace);

        mZipCode = view.findViewById(R.id.zipcode);
        mStreet = view.findViewById(R.id.street);
        mNumber = view.findViewById(R.id.number);
        mComplement = view.findViewById(R.id.complement);
        mDistrict = view.findViewById(R.id.district);
        mCityState = view.findViewById(R.id.city_state);
        tvAddressZipCode = view.findViewById(R.id.tv_address_zipcode);
        mTV_Street = view.findViewById(R.id.tv_street);
        mETxt_Number = view.findViewById(R.id.etxt_number);
        mETxt_Complement = view.findViewById(R.id.etxt_complement);
        mTV_District = view.findViewById(R.id.tv_district);
        mTV_CityState = view.findViewById(R.id.tv_city_state);
        mBtnAddressNext = view.findViewById(R.id.btn_address_next);

        // This reads "myPrefs", the file the next button saves number and complement to, so they
        // are restored below.
        SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        prefs.getString("zipcode", "0");

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        mZipCode.setTypeface(mTypeFaceProximaLight);
        mStreet.setTypeface(mTypeFaceProximaLight);
        mNumber.setTypeface(mTypeFaceProximaLight);
        mComplement.setTypeface(mTypeFaceProximaLight);
        mDistrict.setTypeface(mTypeFaceProximaLight);
        mCityState.setTypeface(mTypeFaceProximaLight);
        tvAddressZipCode.setTypeface(mTypeFaceProximaLight);
        mTV_Street.setTypeface(mTypeFaceProximaLight);
        mETxt_Number.setTypeface(mTypeFaceProximaLight);
        mETxt_Complement.setTypeface(mTypeFaceProximaLight);
        mTV_District.setTypeface(mTypeFaceProximaLight);
        mTV_CityState.setTypeface(mTypeFaceProximaLight);
        mBtnAddressNext.setTypeface(mTypeFaceProximaLight);

        // Each field is left empty when nothing has been saved yet.
        String number = prefs.getString("number", "");
        String complement = prefs.getString("complement", "");
        mETxt_Complement.setText(complement);
        mETxt_Number.setText(number);

        if (getArguments() != null) {
            // Removes every newline-followed-by-space pair before parsing, so "{\n \"cep\""
            // becomes "{\"cep\"".
            String currentJson = getArguments().getString("jsonData").replace("\n ", "");
            try {
                mAddress = parseZipcodeDetails(currentJson);
                // This code already runs on the main thread, so runOnUiThread runs updateDisplay
                // immediately, before the watchers below are registered.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplay();
                    }
                });

            } catch (JSONException e) {
                // On a parse failure mAddress stays null and the form is left for manual entry;
                // only the stack trace is printed.
                e.printStackTrace();
            }
        } else {
            // Without arguments there is no lookup data, so the user is asked to type the full
            // address.
            Toast.makeText(getActivity(),
                    "Não foi possível buscar seu CEP, por favor entre os dados completos do seu endereço", Toast.LENGTH_SHORT).show();
        }

        // Fires when the city/state text is edited, but the button's look depends only on the
        // number field. The button is blue with white text once the number has at least one
        // character, and the outlined shape with dark blue text when the number is empty.
        mTV_CityState.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (mETxt_Number.getText().toString().length() > 0) {
                    mBtnAddressNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnAddressNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnAddressNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnAddressNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        mBtnAddressNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Complement is the only optional field. Every other field must not equal the
                // empty string, so a field holding only spaces counts as filled.
                if (!tvAddressZipCode.getText().toString().equals("") && !mTV_Street.getText().toString().equals("")
                        && !mETxt_Number.getText().toString().equals("") && !mTV_District.getText().toString().equals("")
                        && !mTV_District.getText().toString().equals("") && !mTV_CityState.getText().toString().equals("")) {

                    SharedPrefStore store = new SharedPrefStore();
                    SharedPreferences sharedPref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Saves every field to "myPrefs", including the raw combined city/state text.
                    // City and state are stored as they stand before the fallback below, so they
                    // are saved empty when no lookup ran.
                    store.StorePair(sharedPref, editor, "zipcode", tvAddressZipCode.getText().toString());
                    store.StorePair(sharedPref, editor, "address1", mTV_Street.getText().toString());
                    store.StorePair(sharedPref, editor, "number", mETxt_Number.getText().toString());
                    store.StorePair(sharedPref, editor, "complement", mETxt_Complement.getText().toString());
                    store.StorePair(sharedPref, editor, "district", mTV_District.getText().toString());
                    store.StorePair(sharedPref, editor, "city_state", mTV_CityState.getText().toString());
                    store.StorePair(sharedPref, editor, "city", city);
                    store.StorePair(sharedPref, editor, "state", state);

                    // The uid stored in the same prefs file selects this user's Firebase node.
                    String uid = sharedPref.getString("uid", "");

                    DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("root/userAddress/" + uid);

                    // Without lookup data, the whole city/state text becomes the state, and the
                    // field keeps that value for later clicks. For example, typing "Santos - SP"
                    // with nothing looked up gives state "Santos - SP". Since city is still empty,
                    // the check below also sets city to "Santos - SP".
                    if (state.equals("")) {
                        state = mTV_CityState.getText().toString();
                    }

                    UserAddress userAddress = new UserAddress();
                    userAddress.setZipcode(tvAddressZipCode.getText().toString());
                    userAddress.setStreet(mTV_Street.getText().toString());
                    userAddress.setNumber(mETxt_Number.getText().toString());
                    userAddress.setComplement(mETxt_Complement.getText().toString());
                    userAddress.setDistrict(mTV_District.getText().toString());
                    userAddress.setState(state);
                    userAddress.setCity(city);

                    if (city.equals("")) {
                        userAddress.setCity(mTV_CityState.getText().toString());
                    }

                    if (state.equals("")) {
                        userAddress.setState(mTV_CityState.getText().toString());
                    }

                    // Replaces whatever is stored at that node with this object. The call does not
                    // wait for the write to finish, so the navigation below goes ahead at once.
                    myRef.setValue(userAddress);

                    TutSelfieFragment fragment = new TutSelfieFragment();
                    android.app.FragmentTransaction fragmentTransaction = getActivity().
                            getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, fragment);
                    // Adding to the back stack lets Back return to this form.
                    fragmentTransaction.addToBackStack(null);
                    // Lets the switch go through even after the activity has saved its state,
                    // though the change can then be lost when that state is restored.
                    fragmentTransaction.commitAllowingStateLoss();

                } else {
                    // Shown when any required field is empty; nothing is saved or sent in that
                    // case.
                    Toast.makeText(getActivity(), "Preencha os campos Ombrigatórios", Toast.LENGTH_SHORT).show();

                }

            }
        });

        return view;
    }

    /**
     * Wraps the Current parsed from the JSON in a new Address, and any JSONException propagates to
     * onCreateView.
     */
    private Address parseZipcodeDetails(String jsonString) throws JSONException {

        Address zipcode = new Address();
        zipcode.setmCurrent(getCurrentDetails(jsonString));

        return zipcode;

    }

    /**
     * Copies the parsed lookup into the form and shows city and state as "city - state", for
     * example "Santos - SP". It keeps city and state apart in fields for the Next handler. It then
     * attaches a watcher to the number field that uses the same recoloring rule, so the button
     * updates while the number is typed; this watcher exists only when lookup data was parsed.
     */
    private void updateDisplay() {

        Current current = mAddress.getmCurrent();

        tvAddressZipCode.setText(current.getmZipcode() + "");
        mTV_Street.setText(current.getmStreet() + "");
        mTV_District.setText(current.getmDistrict() + "");
        mTV_CityState.setText(current.getmCity() + " - " + current.getmState());
        city = current.getmCity();
        state = current.getmState();

        mETxt_Number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (mETxt_Number.getText().toString().length() > 0) {
                    mBtnAddressNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnAddressNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnAddressNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnAddressNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

    }

    /**
     * Builds a Current from the zip-code JSON and throws JSONException when the text is not a
     * valid JSON object. The "erro" read is wrapped so that its exception, raised when that key is
     * absent, is ignored. The finally block then reads cep, logradouro, complemento, bairro,
     * localidade and uf in every case, and if any of them is missing, a JSONException goes out to
     * the caller.
     */
    private Current getCurrentDetails(String jsonString) throws JSONException {

        JSONObject zipcode = new JSONObject(jsonString);

        Current current = new Current();

        try {
            zipcode.getString("erro");
        } catch (Exception e) {
        } finally {
            current.setmZipcode(zipcode.getString("cep"));
            current.setmStreet(zipcode.getString("logradouro"));
            current.setmComplement(zipcode.getString("complemento"));
            current.setmDistrict(zipcode.getString("bairro"));
            current.setmCity(zipcode.getString("localidade"));
            current.setmState(zipcode.getString("uf"));
        }

        return current;
    }

    /**
     * Forwards the uri only while a listener is set; onDetach clears it, so a detached fragment
     * does not call back into its old activity.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the network-state request is handled here. Any reply other than exactly one granted
        // result opens ErrorDialog, whose OK button closes the activity, and other request codes
        // go to the superclass.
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
         * Argument key under which newInstance stores the message and from which onCreateDialog
         * reads it back.
         */
        private static final String ARG_MESSAGE = "message";

        public static Selfie1Fragment.ErrorDialog newInstance(String message) {
            Selfie1Fragment.ErrorDialog dialog = new Selfie1Fragment.ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured as final so the OK listener can finish the same activity that showed the
            // dialog.
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create();
        }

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

    @Override
    public void onResume() {
        super.onResume();

        //
        // Opening keyboard after the UI is shown
        //
        mETxt_Number.post(new Runnable() {
            @Override
            public void run() {
                // Posting the runnable puts the focus and keyboard request off until the field is
                // attached and laid out. Requesting focus first makes the number field the target
                // of the keyboard.
                mETxt_Number.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mETxt_Number, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
