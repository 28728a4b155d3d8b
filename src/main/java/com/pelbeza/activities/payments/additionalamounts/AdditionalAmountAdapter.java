/*
 * Shows AdditionalAmount records in a RecyclerView whose order is kept by a SortedList. The list's
 * callback sorts with the comparator passed to the constructor and turns each insert, remove, move
 * and change into the matching adapter notification. Callers supply data through replaceItems or
 * addItems, and onBindViewHolder reads the item at each position to fill the card's name, mobile
 * and payment month. The click listener must be set before holders are created for them to receive
 * it.
 */
package com.pelbeza.activities.payments.additionalamounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import model.AdditionalAmount;

import com.pelbeza.R;

import java.util.Comparator;
import java.util.List;

public class AdditionalAmountAdapter extends RecyclerView.Adapter<AmountViewHolder> {

    /**
     * Held per adapter instance, so the listener lives no longer than the adapter. It is read in
     * onCreateViewHolder, so holders created before the listener is set keep the earlier value.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Kept sorted at all times, so the positions its callback reports are adapter positions and
     * every notify call matches the list's current order.
     */
    private final SortedList<AdditionalAmount> sortedList;
    private final LayoutInflater inflater;
    private boolean sortAscending;
    /**
     * Raw Comparator read by the SortedList callback. It is assigned after the list is built,
     * which works because compare only runs once items are added.
     */
    private final Comparator comparator;

    public AdditionalAmountAdapter(Context context, Comparator comparator, boolean sortAscending) {
        sortedList = new SortedList<>(AdditionalAmount.class, new SortedList.Callback<AdditionalAmount>() {
            @Override
            public int compare(AdditionalAmount o1, AdditionalAmount o2) {
                return AdditionalAmountAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(AdditionalAmount oldItem, AdditionalAmount newItem) {
                return oldItem.equals(newItem);
            }

            // Two items count as the same only when they are the same reference, so an equal but
            // distinct instance is treated as a different row.
            @Override
            public boolean areItemsTheSame(AdditionalAmount item1, AdditionalAmount item2) {
                return item1 == item2;
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
        inflater = LayoutInflater.from(context);
        this.comparator = comparator;
        this.sortAscending = sortAscending;
    }

    @Override
    public void onBindViewHolder(@NonNull AmountViewHolder viewHolder, int position) {

            viewHolder.inmateName.setText(sortedList.get(position).getName());
            viewHolder.inmateNumber.setText(sortedList.get(position).getMobile());
            viewHolder.paymentMonth.setText(sortedList.get(position).getPaymentMonth());
            // The tag carries the bound model, so code that later reads the button's tag gets the
            // item shown in this row without looking up a position.
            viewHolder.amountsButton.setTag(sortedList.get(position));

    }

    @NonNull
    @Override
    public AmountViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // create a new view holder
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View payment = inflater.inflate(R.layout.additional_amount_card, viewGroup, false);
        payment.setOnClickListener(null);
        return new AmountViewHolder(payment,itemClickListener);
    }

    /**
     * Replaces the contents in one batch, so RecyclerView receives the combined notifications
     * once, at endBatchedUpdates. Removal runs from the end so that deleting index i leaves the
     * lower, unvisited indices in place. Example: with current A, B, C and new B, D, C and A are
     * removed and B stays. Then addAll keeps B when the same reference is passed and inserts D in
     * comparator order.
     */
    public void replaceItems(List items) {
        sortedList.beginBatchedUpdates();
        // drop the current items that are missing from the new list, then merge the new list in
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            final AdditionalAmount model = (AdditionalAmount) sortedList.get(i);
            // contains relies on AdditionalAmount's equals, while the SortedList matches items by
            // reference.
            if (!items.contains(model)) {
                sortedList.remove(model);
            }
        }
        sortedList.addAll(items);
        sortedList.endBatchedUpdates();
    }


    /**
     * Merges the given items without removing any and without an explicit batch.
     */
    public void addItems(List items) {
        sortedList.addAll(items);
    }

    public void setItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    public interface OnItemClickListener
    {
        void onItemClick(int position, View v);
    }

}
