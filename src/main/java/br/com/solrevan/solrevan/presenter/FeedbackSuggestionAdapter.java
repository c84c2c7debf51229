/*
 * Shows feedback suggestions as tappable text chips that switch between a selected and an
 * unselected look. Each bind paints the chip from the model's selected flag. The click listener
 * flips that flag on the list entry and reports the change to the hosting EndActivity, so the
 * Context given to the constructor must be that activity or the cast fails on the first tap.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.FeedbackSuggestion;
import br.com.solrevan.solrevan.view.EndActivity;

import java.util.List;

public class FeedbackSuggestionAdapter extends RecyclerView.Adapter<FeedbackSuggestionAdapter.MyViewHolder> {

    /**
     * The caller's list is stored as given, so selection flags set on tap are written into the
     * caller's own FeedbackSuggestion objects.
     */
    private List<FeedbackSuggestion> feedbackList;

    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView feedbackText;

        public MyViewHolder(View view) {
            super(view);

            feedbackText = (TextView) view.findViewById(R.id.text_feedback_suggestion);
        }
    }


    public FeedbackSuggestionAdapter(Context context, List<FeedbackSuggestion> feedbackList) {
        this.feedbackList = feedbackList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback_suggestion, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Background and text colour are both set on every bind because recycled holders still
        // show the look of the previous item.
        final FeedbackSuggestion suggestion = feedbackList.get(position);
        holder.feedbackText.setText(suggestion.getText());
        holder.feedbackText.setBackgroundResource(suggestion.isSelected() ? R.drawable.square_text_shape_full : R.drawable.square_text_shape);
        holder.feedbackText.setTextColor(context.getResources().getColor(suggestion.isSelected() ? R.color.solrevanGrayBG : R.color.blueDark2));

        // The listener captures the suggestion and position from this bind.
        holder.feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting restores the outline shape and dark blue text and passes the
                // suggestion's id to removeSelection. Selecting fills the shape, switches to gray
                // text and passes the adapter position to addSelection.
                if (suggestion.isSelected()) {
                    holder.feedbackText.setBackgroundResource(R.drawable.square_text_shape);
                    holder.feedbackText.setTextColor(context.getResources().getColor(R.color.blueDark2));
                    feedbackList.get(position).setSelected(false);
                    ((EndActivity)context).removeSelection(suggestion.getId());
                }else{
                    holder.feedbackText.setBackgroundResource(R.drawable.square_text_shape_full);
                    holder.feedbackText.setTextColor(context.getResources().getColor(R.color.solrevanGrayBG));
                    feedbackList.get(position).setSelected(true);
                    ((EndActivity)context).addSelection(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }
}
