/*
 * Shows one FAQ topic as a web page and records whether it helped. onCreate reads a serialized
 * FaqTopic from the intent extras and loads its file URL into a JavaScript-enabled WebView routed
 * through MyWebViewClient. Any download the page starts is handed to another app through an
 * ACTION_VIEW intent. The yes and no buttons each log an ANSWER_FAQ event with the topic title and
 * an answer of 1 or 0, then close the screen.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.MyWebViewClient;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.model.FaqTopic;

public class FaqTopicActivity extends AppCompatActivity {

    private FaqTopic topic;

    private String html = "NAO FOI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_topic);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/untitled_font_6.ttf");

        TextView btnBack = (TextView) findViewById(R.id.tv_back);
        btnBack.setTypeface(myFont);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The intent must carry a "topic" extra; its title is used again by both answer buttons.
        topic = (FaqTopic) bundle.getSerializable("topic");

        WebView myWebView = (WebView) findViewById(R.id.web_view);

        myWebView.setWebViewClient(new MyWebViewClient(this));

        // JavaScript is switched on before loadUrl so that scripts on the first page run.
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.loadUrl(topic.getUrlFile());

        // Instead of downloading inside the WebView, the download URL is passed to whatever app
        // handles ACTION_VIEW for it; if no app handles it, startActivity throws
        // ActivityNotFoundException.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        Button btnNo = (Button)findViewById(R.id.btn_no);
        Button btnYes = (Button)findViewById(R.id.btn_yes);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("TOPIC", topic.getTitle());
                params.putInt("ANSWER", 0);

                // The outcome goes to the Facebook logger with a value of 0.0 for no, matching the
                // ANSWER field, and to Firebase as a plain event with the same name and bundle.
                Utils.facebookLogSum(FaqTopicActivity.this, "ANSWER_FAQ", params, 0.0);
                Utils.firebaseEvent(FaqTopicActivity.this, "ANSWER_FAQ", params);

                finish();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("TOPIC", topic.getTitle());
                params.putInt("ANSWER", 1);

                // Same as the no handler, but with 1 in the bundle and 1.0 as the logged value.
                Utils.facebookLogSum(FaqTopicActivity.this, "ANSWER_FAQ", params, 1.0);
                Utils.firebaseEvent(FaqTopicActivity.this, "ANSWER_FAQ", params);

                finish();
            }
        });

    }
}
