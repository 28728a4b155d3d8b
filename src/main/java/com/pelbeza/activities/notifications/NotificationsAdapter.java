/*
 * Binds a list of NotificationMessage objects to cards, each showing the text and a reformatted
 * date, and tags each card with the message id. The list is held by reference, so the activity
 * changes it directly and then notifies this adapter. Card clicks go through each view holder to
 * the one listener set with setOnItemClickListener, along with the holder's current position.
 */
package com.pelbeza.activities.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import model.NotificationMessage;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    /**
     * Elements are cast to NotificationMessage on bind; any other type throws ClassCastException.
     */
    private List items;
    /**
     * Each adapter keeps its own listener. It must be set before any card is
     * clicked, or onClick has no listener to call.
     */
    private OnItemClickListener listener;

    /**
     * OnItemClickListener interface.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View reference);
    }

    public NotificationsAdapter(List inputs) {
        this.items = inputs;
    }

    // bind the notification at the given position
    public void bindNotification(NotificationViewHolder holder, int sourcePosition) {
        holder.titleView.setText(((NotificationMessage) items.get(sourcePosition)).getText());
        // The date is stored as text and converted below.
        String timestamp = ((NotificationMessage) items.get(sourcePosition)).getDate();

        // format the date according to default locale
        String targetFormat = "dd-MM-yyyy HH:mm:ss";
        DateFormat outputFormat = new SimpleDateFormat(targetFormat, Locale.getDefault());
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // Input is parsed as year-month-day and printed as day-month-year with the same time.
            // If parsing fails, the raw string is shown unchanged.
            timestamp = outputFormat.format(inputFormat.parse(timestamp));
        } catch (Exception ex) {
            // keep the unformatted timestamp
        }
        // A trailing space is appended to the displayed date.
        holder.dateView.setText(timestamp + " ");
        // The message id is tagged on the card, not on the root view.
        holder.cardView.setTag(((NotificationMessage) items.get(sourcePosition)).getId());
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_card, parent, false);
        // Clicks are handled on the inner card view by the holder, not on the inflated root.
        v.setOnClickListener(null);
        NotificationViewHolder holder = new NotificationViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int sourcePosition) {
        bindNotification(holder, sourcePosition);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cardView;
        private TextView titleView;
        private TextView dateView;

        public NotificationViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.notification_card_view);
            titleView = (TextView) v.findViewById(R.id.notification_text);
            dateView = (TextView) v.findViewById(R.id.notification_date);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows removals. It can be NO_POSITION
            // (-1) while a removal is still pending layout, and it is passed on unchanged.
            listener.onItemClick(getBindingAdapterPosition(), view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
