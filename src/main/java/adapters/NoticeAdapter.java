/*
 * Shows vacating notices from a SortedList whose callback notifies this adapter, ordered by the
 * comparator passed in and matched by notice id. Because the views are tagged with the model
 * object itself, a click handler can act on the notice without looking it up. Click listeners are
 * wired once per holder, and every click goes through onViewClick, which reads the holder's
 * position when tapped.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelbeza.R;
import com.pelbeza.model.NoticeListModel;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Vacating-notice cards kept in the order of the comparator the list screen passes in. The card,
 * its edit button and its delete button carry the NoticeListModel as their tag, and every click
 * goes to the one item listener with the row position and the clicked view.
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {

    private final Context context;
    private final Comparator<NoticeListModel> comparator;
    private final SortedList<NoticeListModel> notices;
    /**
     * Null until set; clicks are then ignored.
     */
    private OnItemClickListener itemClickListener;

    public NoticeAdapter(Context context, Comparator<NoticeListModel> comparator) {
        this.context = context;
        this.comparator = comparator;
        this.notices = new SortedList<>(NoticeListModel.class, new SortedListAdapterCallback<NoticeListModel>(this) {
            @Override
            public int compare(NoticeListModel o1, NoticeListModel o2) {
                return NoticeAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(NoticeListModel oldItem, NoticeListModel newItem) {
                // equals decides whether a bound row is redrawn; with equal contents the row keeps
                // its current views.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(NoticeListModel item1, NoticeListModel item2) {
                // Same id, or both null, means the same row, so a fresh object for an existing
                // notice updates it in place.
                return Objects.equals(item1.getId(), item2.getId());
            }
        });
    }

    public void setItems(List<NoticeListModel> items) {
        // Adds to the current rows; existing rows stay.
        notices.addAll(items);
    }

    /**
     * Replaces the shown rows with the given list, e.g. the result of a search.
     */
    public void replaceItems(List<NoticeListModel> items) {
        // Removes rows not in items and inserts or updates the rest.
        notices.replaceAll(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_card, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NoticeViewHolder holder, int position) {
        NoticeListModel notice = notices.get(position);
        holder.nameText.setText(notice.getInmateName());
        holder.bedInfoText.setText(notice.getBedInfo());
        // Dates go into labelled format strings from resources; bed info and reason are shown as
        // given.
        holder.checkoutDateText.setText(context.getString(R.string.checkout_date_label, notice.getCheckoutDate()));
        holder.reasonText.setText(notice.getReason());
        holder.createdOnText.setText(context.getString(R.string.created_on_label, notice.getCreatedOn()));
        // Rebinding resets all three tags, so a recycled holder never carries the previous notice.
        holder.cardView.setTag(notice);
        holder.editButton.setTag(notice);
        holder.deleteButton.setTag(notice);
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    private void onViewClick(NoticeViewHolder holder, View view) {
        if (itemClickListener != null) {
            // The position is read at click time and may be -1 (RecyclerView.NO_POSITION) while
            // the row is being removed.
            itemClickListener.onItemClick(holder.getAdapterPosition(), view);
        }
    }

    /**
     * view is the card, the edit button or the delete button; each carries the notice as its tag.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView nameText;
        final TextView bedInfoText;
        final TextView checkoutDateText;
        final TextView reasonText;
        final TextView createdOnText;
        final View editButton;
        final View deleteButton;

        NoticeViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.notice_card_view);
            nameText = itemView.findViewById(R.id.notice_card_name);
            bedInfoText = itemView.findViewById(R.id.notice_card_bed_info);
            checkoutDateText = itemView.findViewById(R.id.notice_card_checkout_date);
            reasonText = itemView.findViewById(R.id.notice_card_reason);
            createdOnText = itemView.findViewById(R.id.notice_card_created_on);
            editButton = itemView.findViewById(R.id.notice_card_editButton);
            deleteButton = itemView.findViewById(R.id.notice_card_deleteButton);
            // All three views share one handler, which passes on the clicked view so the listener
            // can tell the actions apart.
            cardView.setOnClickListener(v -> onViewClick(this, v));
            editButton.setOnClickListener(v -> onViewClick(this, v));
            deleteButton.setOnClickListener(v -> onViewClick(this, v));
        }
    }
}
