/*
 * RecyclerView adapter that binds each Notification in the given list to one item_notification
 * row, copying its title, message and time into the row's three TextViews. The field keeps the
 * caller's list reference, so the caller must notify the adapter after changing that list.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Notification;

import java.util.List;

/**
 * Lists the user's notifications: title, message and when it was sent.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private List<Notification> notificationList;

    private Context context;

    /**
     * Looks up the three TextViews once per inflated row, so rebinding a recycled row only sets
     * text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtMessage, txtTime;

        public MyViewHolder(View view) {
            super(view);

            txtTitle = (TextView) view.findViewById(R.id.text_notification_title);
            txtMessage = (TextView) view.findViewById(R.id.text_notification_message);
            txtTime = (TextView) view.findViewById(R.id.text_notification_time);
        }
    }

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params while leaving
        // RecyclerView to attach the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // RecyclerView passes positions in 0..getItemCount()-1, so this indexes straight into the
        // shared list.
        Notification notification = notificationList.get(position);

        holder.txtTitle.setText(notification.getTitle());
        holder.txtMessage.setText(notification.getMessage());
        holder.txtTime.setText(notification.getTime());
    }

    @Override
    public int getItemCount() {
        // Reads the list size on every call, so added or removed notifications show only after a
        // notify call.
        return notificationList.size();
    }
}
