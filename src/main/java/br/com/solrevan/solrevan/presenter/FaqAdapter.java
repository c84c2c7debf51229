/*
 * Lists FAQ topics as RecyclerView rows, each showing a topic title and an arrow drawn with a
 * custom asset font. Tapping a row opens FaqTopicActivity with the chosen FaqTopic passed as the
 * "topic" extra.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.FaqTopic;
import br.com.solrevan.solrevan.view.FaqTopicActivity;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.MyViewHolder> {


    private Typeface mTypeFaceMenu;
    private Context context;
    /**
     * Shared by reference with the caller, so the row count and bound titles follow its current
     * contents.
     */
    private List<FaqTopic> faqList;


    public FaqAdapter(Context context, List<FaqTopic> faqList){
        this.context = context;
        this.faqList = faqList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtArrow;
        public RelativeLayout btnSelect;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.text_title);
            txtArrow = (TextView) itemView.findViewById(R.id.text_arrow);
            btnSelect = (RelativeLayout) itemView.findViewById(R.id.btn_select);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faq, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Final so the click listener opens the topic bound here; a rebind of a recycled row
        // installs a new listener for its new topic.
        final FaqTopic faqTopic = faqList.get(position);
        holder.txtTitle.setText(faqTopic.getTitle());

        // The arrow glyph comes from this font, which is loaded from assets on each bind.
        mTypeFaceMenu = Typeface.createFromAsset(context.getAssets(),"fonts/fonte_solrevan.ttf");
        holder.txtArrow.setTypeface(mTypeFaceMenu);
        holder.btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, FaqTopicActivity.class);
                // The topic is passed under the "topic" key, which FaqTopicActivity must use to
                // read it; putExtra accepting it means FaqTopic is Serializable or Parcelable.
                newIntent.putExtra("topic", faqTopic);
                context.startActivity(newIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return faqList.size();
    }

}
