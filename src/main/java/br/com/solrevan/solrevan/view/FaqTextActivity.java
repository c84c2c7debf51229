/*
 * Shows one help-center article and collects feedback on it. onCreate reads the article and
 * section name from the launching intent's extras, then fills in the title, the HTML-rendered body
 * and the page header. It also wires the buttons: back closes the screen, chat opens a ZenDesk
 * chat tagged with values from the "myPrefs" preferences, and email opens a mail chooser. The two
 * rating buttons restyle themselves and pass "up" or "down" to voteArticle, which reports the vote
 * as an analytics event. A Volley request queue is created at the end of onCreate and stopped in
 * onDestroy.
 */
package br.com.solrevan.solrevan.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.Utils;
import br.com.solrevan.solrevan.Utils.ZenDesk;
import br.com.solrevan.solrevan.model.ZendeskTopic;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class FaqTextActivity extends AppCompatActivity {

    private ProgressDialog progress;
    private ZendeskTopic article;
    private RequestQueue requestQueue;
    private String sectionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_text);

        // The intent must carry extras with a serialized "article" (a ZendeskTopic) and a
        // "section" string; getExtras returns null when no extras were put, and the article is
        // dereferenced right below.
        Bundle bundle = getIntent().getExtras();
        article = (ZendeskTopic) bundle.getSerializable("article");
        sectionName = bundle.getString("section");

        TextView title = (TextView) findViewById(R.id.text_title);
        TextView body = (TextView) findViewById(R.id.text_body);
        TextView pageTitle = (TextView) findViewById(R.id.page_title);

        title.setText(article.getTopicTitle());
        // Html.fromHtml turns the article's HTML markup into styled text, so tags show as
        // formatting rather than as raw text.
        body.setText(Html.fromHtml(article.getText()));
        pageTitle.setText(sectionName);

        TextView btnBack = (TextView)findViewById(R.id.tv_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        TextView btnNoOk = (TextView) findViewById(R.id.btn_not_ok);
        TextView btnOk = (TextView) findViewById(R.id.btn_ok);

        // The font is loaded from the app's assets and applied to the two rating labels and the
        // back label; createFromAsset throws if the asset path does not exist.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf");

        btnNoOk.setTypeface(font);
        btnOk.setTypeface(font);
        btnBack.setTypeface(font);

        Button chatButton = (Button)findViewById(R.id.btn_chat);
        Button emailButton = (Button)findViewById(R.id.btn_email);

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Preferences are read at click time rather than in onCreate, so the chat tags
                // reflect the latest stored status, booking count and sign-up step; missing keys
                // fall back to empty strings, or to "0" for the count.
                SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                String solrevanStatus = prefs.getString("solrevanStatus","");
                String ridesCounter = prefs.getString("ridesCounter","0");
                String singUpStep = prefs.getString("singUpStep","");

                // For example, status "A", count "3" and step "2" give the tags Menu, A, Qtd
                // Reservas - 3 and Current Step - 2.
                String[] tags = {"Menu", solrevanStatus, "Qtd Reservas - " + ridesCounter, "Current Step - " + singUpStep};

                ZenDesk.startChat(getApplicationContext(), tags);
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle
                // e-mail; only the recipient is filled in, with no subject or body.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contato@empresa.example"}); //recipient

                // When no app can take the intent, startActivity throws ActivityNotFoundException
                // and a short toast is shown instead of a crash.
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "Nenhum aplicativo de E-mail instalado.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen button turns blue with white text and the other is reset to the
                // outline style with gray text, so only the last choice looks selected; each click
                // still logs a new vote, so tapping twice sends two events.
                btnOk.setBackgroundResource(R.drawable.btn_blue);
                btnOk.setTextColor(getResources().getColor(R.color.white));
                btnNoOk.setBackgroundResource(R.drawable.btn_login_shape);
                btnNoOk.setTextColor(getResources().getColor(R.color.solrevanLightGray));

                voteArticle("up");
            }
        });

        btnNoOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnNoOk.setBackgroundResource(R.drawable.btn_blue);
                btnNoOk.setTextColor(getResources().getColor(R.color.white));
                btnOk.setBackgroundResource(R.drawable.btn_login_shape);
                btnOk.setTextColor(getResources().getColor(R.color.solrevanLightGray));

                // Mirror of the OK handler with the roles swapped, logging a "down" vote.
                voteArticle("down");
            }
        });

        // Created last in onCreate; onDestroy stops it and relies on this line having run.
        this.requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    /**
     * Builds an analytics bundle with the article id, title and vote, and sends the same event
     * name and data to both the Facebook and Firebase loggers in Utils. When Globals.USER is null,
     * the user id and e-mail are sent as "undefined" so both keys are always present.
     */
    private void voteArticle(String vote) {
        String strUid = "undefined";
        String strEmail = "undefined";
        if (Globals.USER != null) {
            strUid = Globals.USER.uId;
            strEmail = Globals.USER.email;
        }

        Bundle data = new Bundle();
        data.putString("ARTICLE_ID", article.getId());
        data.putString("ARTICLE_NAME", article.getTopicTitle());
        data.putString("THUMBS", vote);
        data.putString("PUSHID", strUid);
        data.putString("EMAIL", strEmail);
        Utils.facebookLog(this, "ZENDESK_ARTICLE_VOTED", data);
        Utils.firebaseEvent(this, "ZENDESK_ARTICLE_VOTED", data);
    }
}
