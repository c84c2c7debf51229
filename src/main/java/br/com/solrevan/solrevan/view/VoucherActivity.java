/*
 * Lets the signed-in user redeem a promotional code and lists the vouchers already stored for that
 * user. A database listener on the user's voucher node keeps voucherList, and through the adapter
 * the RecyclerView, in step with the server. The code field arms the validate button once it holds
 * three characters. A tap then hides the keyboard, shows a blocking dialog, fetches a fresh
 * Firebase ID token and posts the code with that token to an HTTP endpoint. The callback that ends
 * this chain dismisses the dialog, and the result is shown as a toast.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.model.Voucher;
import br.com.solrevan.solrevan.presenter.VoucherAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherActivity extends AppCompatActivity {

    private Typeface mTypeFaceMenu;
    /**
     * A new dialog is created on each accepted tap. It is dismissed by the token-failure branch or
     * by either Volley callback, so every path after show() must reach one of those.
     */
    private ProgressDialog progress;
    /**
     * One Volley queue per activity instance, created in onCreate and used by checkVoucher.
     */
    private RequestQueue requestQueue;

    /**
     * The text watcher recolours this button to show whether a tap will be accepted.
     */
    private Button btnValidity;
    /**
     * mChkVoucher is set by the text watcher; the click handler sends the code only when it is set.
     */
    private boolean mChkVoucher = false;
    private EditText eTxtVoucher;
    private VoucherAdapter adapter;

    /**
     * This same list object is handed to the adapter, and getVouchers clears and refills it in
     * place. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<Voucher> voucherList = new ArrayList<>();
    private RecyclerView voucherView;

    /**
     * Static, so shared by all instances of this activity; each onCreate assigns it again.
     */
    private static FirebaseDatabase database;
    private DatabaseReference mfbVoucher;
    /**
     * Stays null when no uid is stored, because getVouchers returns before attaching. onDestroy
     * checks for this.
     */
    private ValueEventListener voucherListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        database = FirebaseDatabase.getInstance();
        Utils.facebookLogNoPar(this, "VOUCHER");
        Utils.firebaseEvent(this, "VOUCHER", null);
        // Must exist before any tap, since checkVoucher adds its request to this queue.
        requestQueue = Volley.newRequestQueue(this);

        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        TextView txtBack = (TextView) findViewById(R.id.tv_back);

        txtBack.setTypeface(mTypeFaceMenu);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        eTxtVoucher = (EditText) findViewById(R.id.text_voucher);
        btnValidity = (Button) findViewById(R.id.button_validate);
        voucherView = (RecyclerView) findViewById(R.id.list_voucher);
        // The adapter is built before getVouchers runs, because the listener's callback calls
        // adapter.notifyDataSetChanged.
        adapter = new VoucherAdapter(VoucherActivity.this, voucherList);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        voucherView.setLayoutManager(llm);
        voucherView.setItemAnimator(new DefaultItemAnimator());
        voucherView.setAdapter(adapter);
        getVouchers();

        eTxtVoucher.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int before) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Three or more characters switch the button to its active look. For example, "AB"
                // stays inactive and "ABC" turns active; an inactive button refuses the click.
                if (eTxtVoucher.getText().toString().length() > 2) {
                    btnValidity.setBackgroundResource(R.drawable.btn_blue);
                    btnValidity.setTextColor(getResources().getColor(R.color.white));
                    mChkVoucher = true;
                } else {
                    btnValidity.setBackgroundResource(R.drawable.btn_next_shape);
                    btnValidity.setTextColor(getResources().getColor(R.color.blueDark1));
                    mChkVoucher = false;
                }
            }
        });

        btnValidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field or a code of one or two characters is rejected.
                if (!mChkVoucher) {
                    Toast.makeText(VoucherActivity.this, "Digite o código promocional", Toast.LENGTH_SHORT).show();
                    eTxtVoucher.requestFocus();
                } else {
                    InputMethodManager imm;
                    // getCurrentFocus returns null when no view has focus; in that case the
                    // keyboard step is skipped.
                    View view = VoucherActivity.this.getCurrentFocus();
                    if (view != null) {
                        imm = (InputMethodManager) VoucherActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // setCancelable(false) and setCanceledOnTouchOutside(false) keep the dialog up
                    // through back presses and outside taps, so only the callbacks below close it.
                    progress = new ProgressDialog(VoucherActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    progress.setTitle("Voucher");
                    progress.setMessage("Validando seu Voucher...");
                    progress.setCancelable(false);
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();

                    FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
                    // Passing true to getIdToken forces a fresh token instead of a cached one, so
                    // the tap waits on a network round trip before anything is sent.
                    mFirebaseAuth.getCurrentUser()
                            .getIdToken(true)
                            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        String idToken = task.getResult().getToken();
                                        // The code is read from the field again when the token
                                        // arrives, not at tap time.
                                        checkVoucher(eTxtVoucher.getText().toString(), idToken);
                                    } else {
                                        // No request is sent on this path, so the dialog has to be
                                        // closed here.
                                        progress.dismiss();
                                        Toast.makeText(VoucherActivity.this, "Não foi possível autenticar o usuário, tente novamente", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Watches root/userVouchers/<uid> until onDestroy. With no stored uid the path would end in
     * "/", which points at the parent node, so nothing is watched.
     */
    private void getVouchers() {
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // The stored Firebase uid picks the voucher node; checkVoucher uses a different stored id,
        // idMysql, for the server call.
        String userId = settings.getString("uid", "");
        // With no stored uid nothing is attached, and the list stays empty.
        if (userId.isEmpty()) return;
        // For example, uid "abc" watches root/userVouchers/abc, and each child of that node
        // becomes one Voucher.
        mfbVoucher = database.getReference("root/userVouchers/" + userId);
        voucherListener = mfbVoucher.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is cleared on every change, so it mirrors the node. If the node is
                // removed, the list is emptied and the adapter is notified as well.
                voucherList.clear();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapShot : dataSnapshot.getChildren()) {
                        // Each child is mapped onto Voucher and appended in the order getChildren
                        // yields them.
                        Voucher voucher = snapShot.getValue(Voucher.class);
                        voucherList.add(voucher);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early return in getVouchers, where mfbVoucher is never
        // assigned.
        if (voucherListener != null)
            mfbVoucher.removeEventListener(voucherListener);
    }

    /**
     * Posts the code with the stored idMysql as {"userId", "code"} JSON, and sends authToken as a
     * bearer header. Both callbacks dismiss progress, so this must only run after the click
     * handler has shown the dialog.
     */
    private void checkVoucher(String voucher, final String authToken) {
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // A missing idMysql falls back to "" and is still sent.
        String userId = settings.getString("idMysql", "");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", userId);
            jsonObj.put("code", voucher);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Volley runs the request off the main thread and delivers either listener back on it, so
        // the toasts and dismiss calls below run on the UI thread.
        String url = "https://functions.example/v3_api/voucher/addVoucherUser";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so a malformed body still closes
                        // it.
                        progress.dismiss();
                        try {
                            // Either value of valid shows the server's message. If valid or
                            // message is absent, org.json throws JSONException, which is printed
                            // and no toast appears.
                            if (response.getBoolean("valid")) {
                                Toast.makeText(VoucherActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(VoucherActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        // VolleyErrorHelper turns the failure into the text shown, for the longer
                        // toast duration.
                        String message = VolleyErrorHelper.getMessage(error, VoucherActivity.this);
                        Toast.makeText(VoucherActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // The token from getIdToken is sent as "Bearer <token>" on each request.
                headers.put("Authorization", "Bearer " + authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Adding the request to the queue is what starts it.
        requestQueue.add(jsonObjectRequest);
    }
}
