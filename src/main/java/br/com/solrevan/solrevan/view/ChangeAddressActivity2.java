/*
 * Shows the address that ViaCEP returned for a postal code, lets the user add a number and a
 * complement, and saves the result. onCreate parses the JSON extra from ChangeAddressActivity1
 * through parseZipcodeDetails and getCurrentDetails into an Address, and updateDisplay fills the
 * form and remembers city and state. The confirm button appears only while a number is typed. On
 * click, every field goes to the "myPrefs" preferences and, when a uid is stored, to the user's
 * node in the Firebase Realtime Database.
 */
package br.com.solrevan.solrevan.view;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

public class ChangeAddressActivity2 extends AppCompatActivity {
    private static final int REQUEST_NETWORK_STATE = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "AddressFragment";
    private TextView mZipCode;
    private TextView mStreet;
    private TextView mNumber;
    private TextView mComplement;
    private TextView mDistrict;
    private TextView mCityState;
    private EditText mTV_Street;
    private EditText mETxt_Number;
    private EditText mETxt_Complement;
    private TextView mTV_District;
    private TextView mTV_CityState;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    private String viaCepUrl;

    private AddressFragment.OnFragmentInteractionListener mListener;

    private Button mBtnSearchZipcode;
    private Address mAddress;
    private Typeface mTypeFace;
    private String mParam1;
    private String mParam2;
    private View view;
    private TextView tvAddressZipCode;
    private int mZipcodeNumber = 11088200;
    private Typeface mTypeFaceMenu;
    private TextView btnConfirm;
    /**
     * Set from the parsed JSON in updateDisplay; they stay empty if parsing failed, and are saved
     * apart from the combined city-state text.
     */
    private String city = "";
    private String state = "";
    public ChangeAddressActivity2() {
        // Required empty public constructor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_address_2);

        mTypeFaceMenu = Typeface.createFromAsset(this.getAssets(), "fonts/fonte_solrevan.ttf");

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setTypeface(mTypeFaceMenu);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnConfirm = (TextView) findViewById(R.id.tv_done);
        btnConfirm.setTypeface(mTypeFaceMenu);
        btnConfirm.setVisibility(View.INVISIBLE);

        mTypeFace = Typeface.createFromAsset(this.getAssets(), "fonts/untitled_font_5.ttf");
        mZipCode = (TextView) findViewById(R.id.zipcode);
        mStreet = (TextView) findViewById(R.id.street);
        mNumber = (TextView) findViewById(R.id.number);
        mComplement = (TextView) findViewById(R.id.complement);
        mDistrict = (TextView) findViewById(R.id.district);
        mCityState = (TextView) findViewById(R.id.city_state);
        tvAddressZipCode = (TextView) findViewById(R.id.tv_address_zipcode);
        mTV_Street = (EditText) findViewById(R.id.tv_street);
        mETxt_Number = (EditText) findViewById(R.id.etxt_number);
        mETxt_Complement = (EditText) findViewById(R.id.etxt_complement);
        mTV_District = (TextView) findViewById(R.id.tv_district);
        mTV_CityState = (TextView) findViewById(R.id.tv_city_state);

        SharedPreferences myPreference = getPreferences(MODE_PRIVATE);
        String zipcode = myPreference.getString("zipcode", "0");

        mTypeFaceProximaRegular = Typeface.createFromAsset(this.getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(this.getAssets(), "fonts/proximanova_light.otf");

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

        // Raw ViaCEP response body put in by ChangeAddressActivity1 under the key "jsonData".
        String jsonData = getIntent().getExtras().getString("jsonData");

        try {
            // If the JSON cannot be parsed, mAddress stays null, updateDisplay is not called, and
            // the form keeps its layout defaults.
            mAddress = parseZipcodeDetails(jsonData);
            // onCreate already runs on the UI thread, so the runnable is only posted to that same
            // thread's queue.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateDisplay();
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Salva o endereço nas SharePreferences

                SharedPrefStore prefData = new SharedPrefStore();
                // The same "myPrefs" file that ChangeAddressActivity1 writes the code into; it is
                // also where the uid used below is read from.
                SharedPreferences myPreference = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPreference.edit();

                // The code shown on screen, as returned by ViaCEP, replaces the value that
                // ChangeAddressActivity1 stored as typed.
                prefData.StorePair(myPreference, editor, "zipcode", tvAddressZipCode.getText().toString());
                prefData.StorePair(myPreference, editor, "address1", mTV_Street.getText().toString());
                prefData.StorePair(myPreference, editor, "number", mETxt_Number.getText().toString());
                prefData.StorePair(myPreference, editor, "complement", mETxt_Complement.getText().toString());
                prefData.StorePair(myPreference, editor, "district", mTV_District.getText().toString());
                prefData.StorePair(myPreference, editor, "city_state", mTV_CityState.getText().toString());
                prefData.StorePair(myPreference, editor, "city", city);
                prefData.StorePair(myPreference, editor, "state", state);


                // Salva o endereço no FireBase
                String uid = myPreference.getString("uid", "");

                FirebaseDatabase database = FirebaseDatabase.getInstance();
                // With no stored uid the path would end in "root/userAddress/", the parent node of
                // every user's address, so nothing is written then.
                DatabaseReference myRef = database.getReference("root/userAddress/" + uid);

                // Built from the on-screen fields, except for city and state, which come from the
                // parsed JSON rather than from the joined city-state text.
                UserAddress userAddress = new UserAddress();

                userAddress.setZipcode(tvAddressZipCode.getText().toString());
                userAddress.setStreet(mTV_Street.getText().toString());
                userAddress.setNumber(mETxt_Number.getText().toString());
                userAddress.setComplement(mETxt_Complement.getText().toString());
                userAddress.setDistrict(mTV_District.getText().toString());
                userAddress.setState(state);
                userAddress.setCity(city);

                if (!uid.isEmpty()) {
                    myRef.setValue(userAddress);
                }

                // The confirmation toast and finish run whether or not the Firebase write was
                // made.
                Toast.makeText(ChangeAddressActivity2.this, "Endereço alterado", Toast.LENGTH_SHORT).show();

                finish();
            }
        });

    }

    /**
     * Wraps the parsed details in an Address, which updateDisplay reads back through getmCurrent.
     */
    private Address parseZipcodeDetails(String jsonData) throws JSONException {
        Address zipcode = new Address();
        zipcode.setmCurrent(getCurrentDetails(jsonData));

        return zipcode;
    }

    /**
     * Copies the parsed fields into the form, moves focus to the number field, and forces the soft
     * keyboard open. It also attaches the watcher that controls the confirm button. Appending ""
     * turns a null field into the text "null".
     */
    private void updateDisplay() {
        Current current = mAddress.getmCurrent();
        tvAddressZipCode.setText(current.getmZipcode() + "");
        mTV_Street.setText(current.getmStreet() + "");
        mTV_District.setText(current.getmDistrict() + "");
        // For example, city "Campinas" and state "SP" are shown as "Campinas - SP".
        mTV_CityState.setText(current.getmCity() + " - " + current.getmState());
        city = current.getmCity();
        state = current.getmState();
        mETxt_Number.requestFocus();


        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // The confirm button starts out invisible in onCreate and shows only while at least one
        // character is typed as the number.
        mETxt_Number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mETxt_Number.getText().toString().length() > 0) {
                    btnConfirm.setVisibility(View.VISIBLE);

                } else {
                    btnConfirm.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Parses the body and copies six keys into a Current. The "erro" lookup's value is never used,
     * and any error from it is swallowed. The finally block always runs, so each of the six keys
     * must be present: a missing key or invalid JSON throws JSONException, which ends up in
     * onCreate's catch.
     */
    private Current getCurrentDetails(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        Current zipcode = new Current();

        try {
            String jsonErro = jsonObject.getString("erro");

        } catch (Exception ex) {

        } finally {
            zipcode.setmZipcode(jsonObject.getString("cep"));
            zipcode.setmStreet(jsonObject.getString("logradouro"));
            zipcode.setmComplement(jsonObject.getString("complemento"));
            zipcode.setmDistrict(jsonObject.getString("bairro"));
            zipcode.setmCity(jsonObject.getString("localidade"));
            zipcode.setmState(jsonObject.getString("uf"));
        }
        return zipcode;
    }
}
