/*
 * Keeps inmate list models sorted by a caller-supplied comparator and binds each one to a card
 * holder. The SortedList callback turns every insert, removal, move and change into the matching
 * RecyclerView notification, so setInmates and addInmates never call notify themselves. setInmates
 * replaces the contents in one batch by dropping entries missing from the new list and then
 * merging it in. Binding shows one of two card states, chosen by whether the check-in date is
 * null, and tags each tappable view with its model so the holder's click path can read it back.
 */
package com.pelbeza.activities.inmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.pelbeza.R;
import com.pelbeza.model.InmateListModel;

import java.util.Comparator;
import java.util.List;

public class InmateAdapter extends RecyclerView.Adapter<InmateViewHolder> {

    /**
     * Only handed to holders as they are created, so it should be set before the first
     * layout.
     */
    private OnInmateClickListener clickListener;
    private final Context context;
    /**
     * Positions in this list are the adapter positions, ordered by the comparator.
     */
    private final SortedList<InmateListModel> differ;
    private final Comparator<InmateListModel> comparator;
    private final boolean policeVerificationEnabled;

    public InmateAdapter(Context context, Comparator<InmateListModel> comparator, boolean policeVerificationEnabled) {
        // SortedList uses compare for ordering, areItemsTheSame to decide whether an incoming
        // entry is one already held, and areContentsTheSame to decide whether that entry's row
        // needs onChanged.
        this.differ = new SortedList<>(InmateListModel.class, new SortedList.Callback<InmateListModel>() {
            @Override
            public void onRemoved(int position, int count) {
                InmateAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                InmateAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onInserted(int position, int count) {
                InmateAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public int compare(InmateListModel o1, InmateListModel o2) {
                // Reads the comparator field, which is assigned only after this list is built;
                // that works because compare runs only once items are added, after the constructor
                // has finished.
                return InmateAdapter.this.comparator.compare(o1,o2);
            }

            @Override
            public void onChanged(int position, int count) {
                InmateAdapter.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(InmateListModel oldItem, InmateListModel newItem) {
                // Uses the model's equals; when it returns true no change notification is sent and
                // the row is not rebound.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(InmateListModel item1, InmateListModel item2) {
                // Identity, not equals: a new instance with the same content counts as a different
                // item.
                return item1 == item2;
            }
        });
        this.context = context;
        this.comparator = comparator;
        this.policeVerificationEnabled = policeVerificationEnabled;
    }

    /**
     * Membership uses the model's equals. The loop runs from the end so that each removal only
     * shifts entries already visited: with three entries, removing index 2 leaves indices 0 and 1
     * unchanged. The batch merges all removals and inserts into as few notifications as possible.
     */
    public void setInmates(List<InmateListModel> inmates) {
        differ.beginBatchedUpdates();
        int itemCount = differ.size();
        for (int i = itemCount - 1; i >= 0; i--) {
            final InmateListModel high = differ.get(i);
            if (!inmates.contains(high)) {
                differ.remove(high);
            }
        }
        differ.addAll(inmates);
        differ.endBatchedUpdates();
    }

    /**
     * Merges into the current contents without removing anything.
     */
    public void addInmates(List<InmateListModel> inmates) {
        differ.addAll(inmates);
    }

    public void setClickListener(OnInmateClickListener listenerRef) {
        clickListener = listenerRef;
    }

    @Override
    public void onBindViewHolder(com.pelbeza.activities.inmates.InmateViewHolder viewHolder, int position) {
        bindInmate(viewHolder, position);
    }

    @Override
    public com.pelbeza.activities.inmates.InmateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inmateCard = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inmate_card, parent, false);
        // Clears any listener on the card root; taps are handled by the child views the holder
        // wires up.
        inmateCard.setOnClickListener(null);
        com.pelbeza.activities.inmates.InmateViewHolder viewHolder = new com.pelbeza.activities.inmates.InmateViewHolder(inmateCard, clickListener, policeVerificationEnabled);
        return viewHolder;
    }

    /**
     * A null check-in date marks an incomplete record: the operations row and date are hidden, and
     * the delete button and badge are shown. Both branches set all four views because holders are
     * recycled, and a holder last bound to the other state would otherwise keep its visibility.
     */
    public void bindInmate(com.pelbeza.activities.inmates.InmateViewHolder viewHolder, int position) {
        String checkInDate = differ.get(position).getCheckInDate();
        boolean isDateNull = (checkInDate == null);

        if (isDateNull) {
            viewHolder.opsContainer.setVisibility(View.GONE);
            viewHolder.deleteButtonContainer.setVisibility(View.VISIBLE);
            viewHolder.incompleteBadge.setVisibility(View.VISIBLE);
            viewHolder.checkInDateText.setVisibility(View.GONE);
        } else {
            viewHolder.opsContainer.setVisibility(View.VISIBLE);
            viewHolder.deleteButtonContainer.setVisibility(View.GONE);
            viewHolder.incompleteBadge.setVisibility(View.GONE);
            viewHolder.checkInDateText.setVisibility(View.VISIBLE);
        }

        viewHolder.nameText.setText(differ.get(position).getName());
        viewHolder.numberText.setText(differ.get(position).getMobile());
        // When the date is null the text view is GONE in any case.
        viewHolder.checkInDateText.setText(checkInDate);
        viewHolder.checkedInToText.setText(differ.get(position).getBedInfo());
        // The model itself becomes the tag, so a click handler can fetch the tapped inmate with
        // getTag() rather than by position.
        viewHolder.policeVerificationButton.setTag(differ.get(position));
        viewHolder.joiningFormButton.setTag(differ.get(position));
        viewHolder.paymentsButton.setTag(differ.get(position));
        viewHolder.noticeButton.setTag(differ.get(position));
        viewHolder.checkoutButton.setTag(differ.get(position));
        viewHolder.deleteButton.setTag(differ.get(position));
        viewHolder.numberText.setTag(differ.get(position));
        viewHolder.cardView.setTag(differ.get(position));
    }

    @Override
    public int getItemCount() {
        return differ.size();
    }

    /**
     * Receives the holder's adapter position and the tapped child view.
     */
    public interface OnInmateClickListener {
        void onInmateClick(int position, View v);
    }
}
