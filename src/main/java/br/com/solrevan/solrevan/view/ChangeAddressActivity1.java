/*
 * Asks for a new postal code (CEP) and checks it against the ViaCEP web service before moving on
 * to the address form. A text watcher keeps mChkZipcode in step with the typed length and restyles
 * the next button. On click, the code is saved to the "myPrefs" preferences and isValidZipcode
 * sends an asynchronous OkHttp request. Its callback runs on an OkHttp worker thread and hops to
 * the UI thread for every view change. A body without the error marker is handed as raw JSON to
 * ChangeAddressActivity2, and this activity then finishes.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Address;
import br.com.solrevan.solrevan.presenter.MaskType;
import br.com.solrevan.solrevan.presenter.MaskUtil;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChangeAddressActivity1 extends AppCompatActivity {

    private EditText etZipCode;
    private TextView mZipCodeLable;
    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;
    /**
     * Rebuilt on every lookup from the code exactly as typed, mask characters included.
     */
    private String viaCepUrl;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private ZipcodeFragment.OnFragmentInteractionListener mListener;

    private Button mBtnZipCode1Next;
    private Address mAddress;
    private Typeface mTypeFaceMenu;
    /**
     * Written only by the text watcher below; the next button reads it to decide between a lookup
     * and an error toast.
     */
    private boolean mChkZipcode = false;
    private String mParam1;
    private String mParam2;
    private View view;

    public ChangeAddressActivity1() {
        // Required empty public constructor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_address_1);

        mTypeFaceMenu = Typeface.createFromAsset(this.getAssets(), "fonts/fonte_solrevan.ttf");

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setTypeface(mTypeFaceMenu);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvDone = (TextView) findViewById(R.id.tv_done);
        tvDone.setTypeface(mTypeFaceMenu);
        tvDone.setVisibility(View.INVISIBLE);


        mTypeFace = Typeface.createFromAsset(this.getAssets(), "fonts/untitled_font_5.ttf");
        mZipCodeLable = (TextView) findViewById(R.id.zipcode);
        etZipCode = (EditText) findViewById(R.id.tv_zip_code1);
        // The mask watcher is added first, and the completeness watcher below is added after it.
        etZipCode.addTextChangedListener(MaskUtil.insert(etZipCode, MaskType.CEP));

        mBtnZipCode1Next = (Button) findViewById(R.id.btn_zipcode1_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(this.getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(this.getAssets(), "fonts/proximanova_light.otf");
        mZipCodeLable.setTypeface(mTypeFaceProximaLight);
        etZipCode.setTypeface(mTypeFaceProximaLight);
        mBtnZipCode1Next.setTypeface(mTypeFaceProximaLight);


        etZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A length of nine or more marks the code as complete. The button turns blue with
                // white text, and the flag lets a click start the lookup; anything shorter
                // restores the idle look and clears the flag.
                if (etZipCode.getText().toString().length() >= 9) {
                    mBtnZipCode1Next.setBackgroundResource(R.drawable.btn_blue);
                    mBtnZipCode1Next.setTextColor(getResources().getColor(R.color.white));
                    mChkZipcode = true;
                } else {
                    mBtnZipCode1Next.setBackgroundResource(R.drawable.btn_next_shape);

                    mBtnZipCode1Next.setTextColor(getResources().getColor(R.color.blueDark1));

                    mChkZipcode = false;
                }
            }
        });


        mBtnZipCode1Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mChkZipcode) {
                    // The lookup only enqueues a request and returns at once, so the code is
                    // stored below before the service has answered.
                    isValidZipcode(etZipCode.getText().toString());
                    SharedPrefStore prefData = new SharedPrefStore();
                    // "myPrefs" is the same preferences file that ChangeAddressActivity2 writes
                    // the full address into.
                    SharedPreferences myPreference = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = myPreference.edit();
                    prefData.StorePair(myPreference, editor, "zipcode", etZipCode.getText().toString());

                } else {
                    Toast.makeText(getApplicationContext(), "CEP Inválido", Toast.LENGTH_SHORT).show();
                    etZipCode.requestFocus();
                }
            }
        });
    }

    /**
     * Builds the ViaCEP URL, gives the button its idle look while the request runs, and then
     * enqueues the request only when a network is connected. The callback decides between showing
     * an error and opening the next screen.
     */
    private void isValidZipcode(String zipcode) {
        viaCepUrl = "https://viacep.com.br/ws/" + zipcode + "/json/";
        mBtnZipCode1Next.setBackgroundResource(R.drawable.btn_next_shape);
        mBtnZipCode1Next.setTextColor(getResources().getColor(R.color.blueDark1));

        // With no connected network no request is made, and the button keeps the idle look set
        // just above.
        if (isNetworkAvailable()) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(viaCepUrl)
                    .build();

            Call call = client.newCall(request);
            // enqueue returns at once; both callback methods run on an OkHttp worker thread, which
            // is why every view change below goes through runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                        }

                    });

                    // A network or transport failure shows the generic error dialog, and the
                    // button is not restyled on this path.
                    alertUserAboutError();
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });


                    try {
                        // The body can be read only once, so it is read before the status is
                        // checked. The same string is then scanned for the error marker and passed
                        // on.
                        String jsonData = response.body().string();
                        if (response.isSuccessful()) {

                            // ViaCEP answers an unknown code with HTTP 200 and a body carrying an
                            // "erro" field, so success alone does not mean the code exists. The
                            // field's quoted key is looked for, not the bare word, which a street,
                            // district or city name may contain.
                            if (jsonData.indexOf("\"erro\":") > 0) {
                                // Leaves the user on this screen with an inline error on the field
                                // so another code can be typed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        etZipCode.requestFocus();
                                        etZipCode.setError("CEP Inválido...");

                                    }

                                });
                            } else {
                                // Passes the raw JSON to the address form to parse, and finishes
                                // this activity so that going back from the form skips the lookup
                                // step.
                                Intent intent = new Intent(ChangeAddressActivity1.this, ChangeAddressActivity2.class);
                                intent.putExtra("jsonData", jsonData);
                                startActivity(intent);
                                finish();

                            }

                        } else {
                            // A non-2xx status shows the same dialog as a transport failure.
                            alertUserAboutError();
                        }
                    } catch (IOException e) {

                    }

                    // Runs after every response, whether the code was accepted, rejected or the
                    // request failed with a status, and gives the button back its active look.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtnZipCode1Next.setBackgroundResource(R.drawable.btn_blue);
                            mBtnZipCode1Next.setTextColor(getResources().getColor(R.color.white));
                        }
                    });

                }
            });
        }
    }

    /**
     * Called from OkHttp worker threads as well as the UI thread; the dialog is shown on the UI
     * thread.
     */
    private void alertUserAboutError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.show(getFragmentManager(), "error_dialog");
            }
        });
    }

    /**
     * getActiveNetworkInfo yields null when there is no default network, so both a null result and
     * a network that is not connected count as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        boolean isAvailable = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }
}
