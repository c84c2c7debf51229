/*
 * Shows one level of help-center topics at a time, and loadTopics refills the shared topicList for
 * each level: sections on start, a section's articles when the adapter calls getArticles.
 * currentSection records the level, with null meaning sections. It sets the page title, the
 * section name passed to FaqTextActivity, and what Back does. Each load empties the list first and
 * fills it from a GET on the activity's Volley queue, showing a toast on a parse or network error.
 */
package br.com.solrevan.solrevan.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.Utils.VolleyErrorHelper;
import br.com.solrevan.solrevan.Utils.ZenDesk;
import br.com.solrevan.solrevan.model.ZendeskTopic;
import br.com.solrevan.solrevan.presenter.ZendeskTopicAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Help center: lists the sections, then a section's articles (ZendeskTopicAdapter); an article
 * opens in FaqTextActivity. The chat button starts the support chat with the "tags" extra the
 * caller passed.
 */
public class ZendeskHelpActivity extends AppCompatActivity {

    /**
     * Base of every request URL; section and article paths are appended to it.
     */
    private static final String HELP_CENTER = "https://empresa.zendesk.com/api/v2/help_center/pt-br/";

    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced,
     * and each change is followed by notifyDataSetChanged.
     */
    private List<ZendeskTopic> topicList = new ArrayList<>();
    private ZendeskTopicAdapter adapter;
    private RequestQueue requestQueue;
    private ZendeskTopic currentSection;
    private TextView pageTitle;
    /**
     * Sent with every chat started from this screen.
     */
    private String[] tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zendesk_help);

        Bundle extras = getIntent().getExtras();
        tags = extras != null && extras.getStringArray("tags") != null ? extras.getStringArray("tags") : new String[]{"Menu"};

        TextView btnBack = (TextView) findViewById(R.id.tv_back);
        btnBack.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fonte_solrevan.ttf"));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going through onBackPressed makes the arrow and the system Back both move up one
                // level.
                onBackPressed();
            }
        });
        pageTitle = (TextView) findViewById(R.id.page_title);

        RecyclerView topicView = (RecyclerView) findViewById(R.id.topic_list);
        adapter = new ZendeskTopicAdapter(this, topicList);
        topicView.setLayoutManager(new LinearLayoutManager(this));
        topicView.setAdapter(adapter);

        Button chatButton = (Button) findViewById(R.id.btn_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZenDesk.startChat(getApplicationContext(), tags);
            }
        });

        // The queue must exist before getSections(), whose load adds the first request to it.
        requestQueue = Volley.newRequestQueue(this);
        getSections();
    }

    private void getSections() {
        // A null currentSection marks the top level, which makes Back finish the activity and
        // gives an opened article the section name "Ajuda".
        currentSection = null;
        pageTitle.setText("Ajuda");
        // Sections are read from the "sections" array, with "name" as the title.
        loadTopics(HELP_CENTER + "sections.json", "sections", "name", "section");
    }

    /**
     * Called by the adapter when a section is tapped.
     */
    public void getArticles(ZendeskTopic section) {
        currentSection = section;
        pageTitle.setText(section.getTopicTitle());
        // Articles come from the "articles" array, titled by "title"; for section id 42 the URL
        // ends in sections/42/articles.json.
        loadTopics(HELP_CENTER + "sections/" + section.getId() + "/articles.json", "articles", "title", "article");
    }

    /**
     * Called by the adapter when an article is tapped.
     */
    public void startTextActivity(ZendeskTopic article) {
        Intent intent = new Intent(this, FaqTextActivity.class);
        intent.putExtra("article", article);
        // An article opened from the top level gets "Ajuda" as its section name.
        intent.putExtra("section", currentSection != null ? currentSection.getTopicTitle() : "Ajuda");
        startActivity(intent);
    }

    private void loadTopics(String url, final String listKey, final String titleKey, final String type) {
        // Emptying the list at once keeps the previous level off screen while the new request is
        // in flight.
        topicList.clear();
        adapter.notifyDataSetChanged();
        // The null body makes this a plain GET; Volley delivers the response on the main thread,
        // so the listener can change topicList and the adapter directly.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray items = response.getJSONArray(listKey);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        ZendeskTopic topic = new ZendeskTopic();
                        topic.setId(item.getString("id"));
                        topic.setTopicTitle(item.getString(titleKey));
                        // Sections have no "body", so their text is empty; articles keep their
                        // body for FaqTextActivity.
                        topic.setText(item.optString("body", ""));
                        topic.setType(type);
                        topicList.add(topic);
                    }
                } catch (JSONException e) {
                    Toast.makeText(ZendeskHelpActivity.this, "Não foi possível carregar a ajuda", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the list stays empty, since it was cleared before the
                // request.
                Toast.makeText(ZendeskHelpActivity.this, VolleyErrorHelper.getMessage(error, ZendeskHelpActivity.this), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * From a section's articles Back returns to the sections.
     */
    @Override
    public void onBackPressed() {
        // With a section open, Back reloads the sections instead of leaving, and a second Back
        // then finishes the activity.
        if (currentSection != null) {
            getSections();
        } else {
            finish();
        }
    }
}
