/*
 * Lists ZendeskTopic items in a RecyclerView and sends taps back to the hosting
 * ZendeskHelpActivity. Each row shows the topic title and an arrow drawn in a bundled font.
 * Tapping the row's clickable layout calls getArticles or startTextActivity on that activity,
 * depending on the topic's type.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.ZendeskTopic;
import br.com.solrevan.solrevan.view.ZendeskHelpActivity;

import java.util.List;

public class ZendeskTopicAdapter extends RecyclerView.Adapter<ZendeskTopicAdapter.MyViewHolder> {

    private Typeface mTypeFaceMenu;
    private Context context;
    private List<ZendeskTopic> topicList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTopicTitle;
        public LinearLayout line;
        public TextView txtArrow;

        public MyViewHolder(View view) {
            super(view);
            txtTopicTitle = (TextView) view.findViewById(R.id.text_topic_title);
            // line is the whole clickable area of the row, not just the title text.
            line = view.findViewById(R.id.layout_click);
            txtArrow = view.findViewById(R.id.text_arrow);
        }
    }

    /**
     * context must be a ZendeskHelpActivity: the click handler casts it, so any other Context
     * throws ClassCastException on the first tap.
     */
    public ZendeskTopicAdapter(Context context, List<ZendeskTopic> topicList) {
        this.context = context;
        this.topicList = topicList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faq_topic, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final ZendeskTopic topic = topicList.get(position);

        holder.txtTopicTitle.setText(topic.getTopicTitle());

        // The font is loaded from assets on each bind and kept in the shared field; the arrow text
        // depends on it to draw as a glyph.
        mTypeFaceMenu = Typeface.createFromAsset(context.getAssets(), "fonts/fonte_solrevan.ttf");
        holder.txtArrow.setTypeface(mTypeFaceMenu);

        /**
         * click event: a section opens its articles, anything else opens the article text
         **/
        holder.line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "section" goes to getArticles; any other value, including
                // "Section", goes to startTextActivity.
                if(topic.getType().equals("section")){
                    ((ZendeskHelpActivity) context).getArticles(topic);
                } else {
                    ((ZendeskHelpActivity) context).startTextActivity(topic);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }
}
