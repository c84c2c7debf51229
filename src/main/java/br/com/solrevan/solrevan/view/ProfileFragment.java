/*
 * Runs the profile step of a sign-up flow: the user enters a full name, e-mail, cellphone and CPF,
 * and the entries are validated as they are typed. Four boolean flags, shared by the text
 * watchers, focus listeners and the Next button, record whether each field currently passes. The
 * button turns blue only while all four pass. When Next is pressed with all four valid, the values
 * are saved to the "myPrefs" shared preferences and posted as JSON to an SMS endpoint. A
 * successful reply hands the returned code and the submitted data to SMS1Fragment. Saved values
 * are loaded back into the fields each time the view is created.
 */
package br.com.solrevan.solrevan.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.presenter.CNP;
import br.com.solrevan.solrevan.presenter.MaskType;
import br.com.solrevan.solrevan.presenter.MaskUtil;
import br.com.solrevan.solrevan.presenter.SharedPrefStore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.vicmikhailau.maskededittext.MaskedEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that owns the profile form. Its validation state lives in the mChk* flags and is
 * changed only by the listeners set up in onCreateView.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = "PwdFragment";
    private OnFragmentInteractionListener mListener;

    private String mParam1;
    private String mParam2;

    /**
     * Created fresh on each submission in checkCpf and dismissed by both the success and the error
     * callback, so it never stays on screen after the request finishes.
     */
    private ProgressDialog progress;
    /**
     * Created in onCreateView, so it exists before the Next button can call checkCpf.
     */
    private RequestQueue requestQueue;

    private View view;

    private TextView mCompleteName;
    private TextView mEmail;
    private TextView mCellular;
    private TextView mCpf;

    private EditText mETxtCompleteName;
    private EditText mETxtEmail;
    private MaskedEditText mETxtCellular;
    private EditText mETxtCpf;

    private Button mBtnProfileNext;

    private Typeface mTypeFace;
    private Typeface mTypeFaceProximaRegular;
    private Typeface mTypeFaceProximaLight;

    /**
     * Each flag is written only by its own field's text watcher. The Next button styling and the
     * submission gate in onClick require all four to be true.
     */
    private boolean mChkName;
    private boolean mChkEmail;
    private boolean mChkCellular;
    private boolean mChkCPF;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Locks the screen to portrait and hides the status and navigation bars while this form is
        // shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // A new Volley queue is built each time the view is created, not once per fragment.
        requestQueue = Volley.newRequestQueue(getActivity());

        TextView profile = (TextView) view.findViewById(R.id.profileTextView);
        TextView photo = (TextView) view.findViewById(R.id.photoTextView);
        TextView cnh = (TextView) view.findViewById(R.id.cnhTextView);
        TextView credit = (TextView) view.findViewById(R.id.creditTextView);
        mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/untitled_font_5.ttf");
        profile.setTypeface(mTypeFace);
        photo.setTypeface(mTypeFace);
        cnh.setTypeface(mTypeFace);
        credit.setTypeface(mTypeFace);

        mCompleteName = (TextView) view.findViewById(R.id.complete_name);
        mEmail = (TextView) view.findViewById(R.id.email);
        mCellular = (TextView) view.findViewById(R.id.cellular);
        mCpf = (TextView) view.findViewById(R.id.cpf);

        mETxtCompleteName = (EditText) view.findViewById(R.id.etxt_complete_name);
        mETxtEmail = (EditText) view.findViewById(R.id.etxt_email);
        mETxtCellular = (MaskedEditText) view.findViewById(R.id.etxt_cellular);
        mETxtCpf = (EditText) view.findViewById(R.id.etxt_cpf);

        // The CPF mask watcher is added before the validation watcher further down. Watchers run
        // in the order they were added, and the validator strips non-digits anyway.
        mETxtCpf.addTextChangedListener(MaskUtil.insert(mETxtCpf, MaskType.CPF));

        mBtnProfileNext = (Button) view.findViewById(R.id.btn_profile_next);

        mTypeFaceProximaRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_regular.otf");
        mTypeFaceProximaLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova_light.otf");

        mCompleteName.setTypeface(mTypeFaceProximaLight);
        mEmail.setTypeface(mTypeFaceProximaLight);
        mCellular.setTypeface(mTypeFaceProximaLight);
        mCpf.setTypeface(mTypeFaceProximaLight);
        mETxtCompleteName.setTypeface(mTypeFaceProximaLight);
        mETxtEmail.setTypeface(mTypeFaceProximaLight);
        mETxtCellular.setTypeface(mTypeFaceProximaLight);
        mETxtCpf.setTypeface(mTypeFaceProximaLight);
        mBtnProfileNext.setTypeface(mTypeFaceProximaLight);

        // Recomputes mChkName on every edit, then restyles the Next button from all four flags.
        mETxtCompleteName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String name = mETxtCompleteName.getText().toString();
                mChkName = isValidName(name);
                // The name must also split into at least two words. "Ana Souza" splits into 2
                // parts and passes. "Ana " splits into just ["Ana"], because split drops trailing
                // empty strings, so it fails.
                String nameTrim = mETxtCompleteName.getText().toString();
                String[] words = nameTrim.split(" ");
                int len = words.length;
                if (len < 2) {
                    mChkName = false;
                }
                // This styling block is repeated in every watcher, so whichever field changed
                // last, the button reflects the combined state of all four flags.
                if (mChkName && mChkEmail && mChkCellular && mChkCPF) {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        mETxtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String email = mETxtEmail.getText().toString();
                mChkEmail = isValidEmail(email);
                if (mChkName && mChkEmail && mChkCellular && mChkCPF) {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        mETxtCellular.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validates the unmasked text, so mask characters do not count toward the 10–11
                // digit length that isValidPhone checks.
                String cellularString = mETxtCellular.getUnMaskedText();
                mChkCellular = isValidPhone(cellularString);
                if (mChkName && mChkEmail && mChkCellular && mChkCPF) {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        mETxtCpf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes every non-digit, so a masked "123.456.789-09" is checked as
                // "12345678909".
                String cpfString = mETxtCpf.getText().toString().replaceAll("\\D+","");
                mChkCPF = CNP.isValidCPF(cpfString);
                if (mChkName && mChkEmail && mChkCellular && mChkCPF) {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_blue);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mBtnProfileNext.setBackgroundResource(R.drawable.btn_next_shape);
                    mBtnProfileNext.setTextColor(getResources().getColor(R.color.blueDark1));
                }
            }
        });

        // On losing focus, shows the first applicable name error. This check uses an explicit
        // letter range, not the Unicode letter class that isValidName uses.
        mETxtCompleteName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (!hasfocus) {
                    String name = mETxtCompleteName.getText().toString();
                    if (name.length() == 0) {
                        //Nome está em branco
                        mETxtCompleteName.setError("Nome está em branco...");
                    } else if (!name.matches("[a-zA-ZÀ-ú ]+")) {
                        //Nome permite apenas caracteres
                        mETxtCompleteName.setError("Nome permite apenas caracteres...");
                    } else {
                        String nameTrim = mETxtCompleteName.getText().toString();
                        String[] words = nameTrim.split(" ");
                        int len = words.length;
                        if (len < 2) {
                            mETxtCompleteName.setError("Preencha com nome e sobrenome");
                        }
                    }
                }
            }
        });

        // Reuses the flag the CPF watcher already computed instead of revalidating the text.
        mETxtCpf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!mChkCPF) {
                        mETxtCpf.setError("CPF Inválido...");
                    }
                }
            }
        });

        mETxtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!mChkEmail) {
                        mETxtEmail.setError("E-mail Inválido...");
                    }
                }
            }
        });

        mETxtCellular.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!mChkCellular) {
                        mETxtCellular.setError("Celular inválido...");
                    }
                }
            }
        });

        // Flags the first failing field, then separately submits only if all four flags are true.
        mBtnProfileNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String cellularString = mETxtCellular.getUnMaskedText();
                String name = mETxtCompleteName.getText().toString();
                String email = mETxtEmail.getText().toString();
                String cpfString = mETxtCpf.getText().toString();

                // The checks run in this order: name, CPF, e-mail, cellphone. Only the first
                // failing field gets focus and an error message.
                if (name.length() == 0) {
                    mETxtCompleteName.requestFocus();
                    mETxtCompleteName.setError("Nome está em branco...");
                } else if (!name.matches("[a-zA-ZÀ-ú ]+")) {
                    mETxtCompleteName.requestFocus();
                    mETxtCompleteName.setError("Nome permite apenas caracteres...");
                } else if (!mChkCPF) {
                    mETxtCpf.requestFocus();
                    mETxtCpf.setError("CPF Inválido...");
                } else if (!mChkEmail) {
                    mETxtEmail.requestFocus();
                    mETxtEmail.setError("E-mail Inválido...");
                } else if (!mChkCellular) {
                    mETxtCellular.requestFocus();
                    mETxtCellular.setError("Celular Inválido...");
                } else {
                    String nameTrim = mETxtCompleteName.getText().toString();
                    String[] words = nameTrim.split(" ");
                    int len = words.length;
                    if (len < 2) {
                        mETxtCompleteName.setError("Preencha com nome e sobrenome");
                        mETxtCompleteName.requestFocus();
                    }
                }

                // This gate relies only on the flags, independent of the error chain above. An
                // empty or one-word name already leaves mChkName false through its watcher.
                if (mChkName && mChkEmail && mChkCellular && mChkCPF) {
                    // Strips the CPF mask's dots and hyphen so the text parses as a number.
                    String doc = mETxtCpf.getText().toString().replace(".", "");
                    doc = doc.replace("-", "");

                    // Strips parentheses, hyphen and spaces. For example "(11) 98765-4321" becomes
                    // "11987654321", which parses to 11987654321.
                    String phone = mETxtCellular.getText().toString().replace("(", "");
                    phone = phone.replace(")", "");
                    phone = phone.replace("-", "");
                    phone = phone.replace(" ", "");

                    // Both parses expect digits only. The cellphone flag has already confirmed
                    // 10–11 unmasked characters.
                    Long cpf = Long.parseLong(doc);
                    Long phoneNumber = Long.parseLong(phone);
                    // checkCpf only enqueues the request. The preference writes below run right
                    // away, whatever the server later answers.
                    checkCpf(cpf, phoneNumber, email);

                    // Store name, emal, celular, cpf into shared pref
                    SharedPrefStore data = new SharedPrefStore();
                    SharedPreferences preferences;
                    SharedPreferences.Editor editor;
                    // Same preferences file and keys that onCreateView reads to prefill the form.
                    preferences = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    data.StorePair(preferences, editor, "mobile", cellularString);
                    data.StorePair(preferences, editor, "complete_name", name);
                    data.StorePair(preferences, editor, "email", email);
                    data.StorePair(preferences, editor, "cpf", cpfString.replace(".", "").replace("-", ""));
                }
            }
        });

        // Restores the last submitted values. These setText calls come after the watchers were
        // added, so they fire them, which recomputes every flag and the button style for the
        // restored data.
        SharedPreferences preferences = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String shrCompleteName = preferences.getString("complete_name", "");
        String shrEmail = preferences.getString("email", "");
        String shrCpf = preferences.getString("cpf", "");
        String shrCellular = preferences.getString("mobile", "");

        mETxtCellular.setText(shrCellular);
        mETxtCompleteName.setText(shrCompleteName);
        mETxtEmail.setText(shrEmail);
        mETxtCpf.setText(shrCpf);

        return view;
    }

    /**
     * Returns false for null; otherwise the whole input must match Android's e-mail address
     * pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Accepts only letters from any script, spaces, dots, apostrophes and hyphens. The +
     * quantifier makes an empty string fail.
     */
    public static final boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[\\p{L} .'-]+$");
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * Requires a length of 10 or 11 before applying Android's phone pattern. A 9-character input
     * returns false without running the matcher.
     */
    public static final boolean isValidPhone(String phone)
    {
        if (phone == null) {
            return false;
        }
        Boolean validation = false;
        if (phone.length() >= 10 && phone.length() <= 11) {
            validation = Patterns.PHONE.matcher(phone).matches();
        }
        return validation;
    }

    /**
     * Forwards the Uri to the host only when a listener is attached. A null listener makes this a
     * no-op.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so the fragment stops calling into an activity it is no
        // longer attached to.
        mListener = null;
    }

    /**
     * Callback contract for a host that wants to receive Uri events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows a blocking progress dialog, posts cpf, cellphone and email as JSON, and on success
     * moves to SMS1Fragment. The dialog cannot be cancelled by the user; only the response or
     * error callback closes it.
     */
    private void checkCpf(Long cpf, Long phone, String email) {
        progress = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        progress.setTitle("Cadastro");
        progress.setMessage("Validando seus dados...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        JSONObject jsonBody = new JSONObject();
        // If building the body throws, the stack trace is printed and the request is still sent
        // with the fields added so far.
        try {
            jsonBody.put("cpf", cpf);
            jsonBody.put("cellphone", phone);
            jsonBody.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POST with a JSON body. Volley delivers both callbacks on the main thread, so they can
        // touch views and show toasts directly.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST,"https://api.carshare.example/v3_api/user/sms",jsonBody,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    // The success field is read as a string and compared with "true". Any other
                    // value goes to the else branch, which shows the server's message.
                    if(response.getString("success").equals("true")){
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();

                        // The returned code travels with the submitted email, phone and cpf in the
                        // arguments bundle, so SMS1Fragment gets everything without reading
                        // preferences.
                        Long codeBack = response.getLong("code");
                        SMS1Fragment newSMSFragment = new SMS1Fragment();

                        Bundle b = new Bundle();
                        b.putLong("code", codeBack);
                        b.putString("email", email);
                        b.putLong("phone", phone);
                        b.putLong("cpf", cpf);
                        newSMSFragment.setArguments(b);

                        // Replaces the container's content and adds the change to the back stack,
                        // so Back returns to this form. commitAllowingStateLoss lets the commit
                        // proceed even if the activity has already saved its state.
                        getActivity().getFragmentManager().
                                beginTransaction().
                                replace(R.id.container, newSMSFragment).
                                addToBackStack(null).
                                commitAllowingStateLoss();
                    } else {
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A missing or malformed field only prints the stack trace. The dialog is
                    // already dismissed, and the user sees no message.
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // VolleyErrorHelper turns the error into the text shown in the short toast.
                String message = VolleyErrorHelper.getMessage(error, getActivity());
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        // The timeout is 300000 ms, or five minutes. retry rethrows the error, so the first
        // timeout or failure goes straight to the error listener with no retry.
        // getCurrentRetryCount only reports a value.
        objectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 300000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 60000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Enqueues the request. Sending and callbacks happen asynchronously, after checkCpf
        // returns.
        requestQueue.add(objectRequest);
    }
}
