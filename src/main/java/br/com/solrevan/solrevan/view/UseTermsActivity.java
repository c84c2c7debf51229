/*
 * Shows the terms of use in a WebView. onCreate styles the back label, gets a database handle and
 * attaches a listener to root/useTerms. Each snapshot that exists is read as a UseTerms object,
 * and its URL is loaded into the page through a MyWebViewClient. onDestroy detaches the listener,
 * so the page stops reacting to database changes once the screen is gone.
 */
package br.com.solrevan.solrevan.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.MyWebViewClient;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.UseTerms;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UseTermsActivity extends AppCompatActivity {

    private Typeface mTypeFaceMenu;
    /**
     * Static, so every instance of this class shares it; each onCreate assigns it again.
     */
    private static FirebaseDatabase database;
    private DatabaseReference mfbUseTerms;
    private ValueEventListener useTermsListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_terms);
        mTypeFaceMenu = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");
        TextView txtBack = (TextView) findViewById(R.id.tv_back);
        txtBack.setTypeface(mTypeFaceMenu);

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        database = Utils.getDatabase();
        // mfbUseTerms must be set before getTerms attaches to it. onDestroy also relies on it
        // being non-null.
        mfbUseTerms =  database.getReference("root/useTerms");
        getTerms();
    }

    private void getTerms(){
        // This is a persistent value listener, not a single read. Every change to root/useTerms
        // fires again and reloads the page, until onDestroy removes the listener.
        useTermsListener = mfbUseTerms.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node loads nothing and shows no message.
                if(dataSnapshot.exists()){
                    UseTerms useTerms = dataSnapshot.getValue(UseTerms.class);
                    WebView myWebView = (WebView) findViewById(R.id.web_view);
                    // A new client is set on every change before the load, so each reload goes
                    // through it.
                    myWebView.setWebViewClient(new MyWebViewClient(UseTermsActivity.this));
                    myWebView.loadUrl(useTerms.getUrl());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a cancelled listen, such as a read the database refuses, shows this toast.
                Toast.makeText(UseTermsActivity.this, "Não foi possível carregar os termos de uso. Tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // useTermsListener is always set, because getTerms runs unconditionally in onCreate.
        mfbUseTerms.removeEventListener(useTermsListener);
    }

}
