/*
 * Shows PaymentListDto rows in a RecyclerView from a SortedList ordered by the given comparator,
 * whose callback turns each insert, removal, move and change into the matching adapter
 * notification. onCreateViewHolder inflates a layout chosen by mobileMode and builds a
 * PaymentViewHolder with the listener current at that moment. bindPayment then fills it from the
 * item at that position and sets button visibility from the mode flags and the payment's status.
 * setPayments replaces the contents in one batch, addPayments only merges, and in selection mode
 * checkbox changes update each payment's selected flag and selectedItems.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.pelbeza.R;
import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.dto.PaymentListDto;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter {

    /**
     * Belongs to this adapter. Holders read it only when they are created, so a
     * listener set later reaches them only after the next holder is built.
     */
    private OnPaymentClickListener listener;

    private final Context context;
    /**
     * Raw Comparator used by the SortedList's compare; it receives PaymentListDto pairs and must
     * handle that type.
     */
    private final Comparator comparator;
    private final boolean mobileMode;
    private final boolean collectMode;
    private final boolean receiptMode;
    /**
     * True only when both collectMode and receiptMode are set; bindPayment then chooses collect or
     * receipt per payment status.
     */
    private final boolean bothModes;
    /**
     * Effective only with receiptMode, and read at bind time, so rows already on screen keep their
     * old checkbox state until rebound.
     */
    private boolean selectionMode;
    /**
     * Payments whose checkbox is checked; add and remove rely on PaymentListDto's equals and
     * hashCode. getSelectedItems returns this same set, not a copy.
     */
    private final HashSet selectedItems = new HashSet<PaymentListDto>();

    /**
     * Between beginBatchedUpdates and endBatchedUpdates, SortedList holds and merges these notify
     * calls before dispatching them.
     */
    private final SortedList sortedList = new SortedList<>(PaymentListDto.class, new SortedList.Callback() {
        @Override
        public void onInserted(int position, int count) {
            PaymentAdapter.this.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            PaymentAdapter.this.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            PaymentAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public int compare(Object o, Object t1) {
            return compareItems((PaymentListDto) o, (PaymentListDto) t1);
        }

        // Items are the same payment when equals (paymentId) matches, so a reloaded payment
        // replaces its row; its contents count as unchanged only for the same instance.
        @Override
        public boolean areContentsTheSame(Object o, Object t1) {
            return sameInstance((PaymentListDto) o, (PaymentListDto) t1);
        }

        @Override
        public boolean areItemsTheSame(Object o, Object t1) {
            return sameContents((PaymentListDto) o, (PaymentListDto) t1);
        }

        @Override
        public void onChanged(int position, int count) {
            PaymentAdapter.this.notifyItemRangeChanged(position, count);
        }

        public boolean sameContents(PaymentListDto o, PaymentListDto o2) {
            return o.equals(o2);
        }

        public boolean sameInstance(PaymentListDto o, PaymentListDto o2) {
            return o == o2;
        }

        public int compareItems(PaymentListDto o, PaymentListDto o2) {
            return comparator.compare(o, o2);
        }
    });

    public PaymentAdapter(Context context, Comparator comparator,
                          boolean mobileMode,
                          boolean collectMode,
                          boolean receiptMode) {
        this.context = context;
        this.comparator = comparator;
        this.mobileMode = mobileMode;
        this.collectMode = collectMode;
        this.receiptMode = receiptMode;
        this.bothModes = collectMode && receiptMode;
    }

    /**
     * Keeps the payment's selected flag and selectedItems in step, so a rebound row (which reads
     * isSelected) and the set from getSelectedItems agree.
     */
    private void onSelectionChanged(PaymentListDto payment, CompoundButton buttonView, boolean isChecked) {
        payment.setSelected(isChecked);
        if(isChecked)
            selectedItems.add(payment);
        else
            selectedItems.remove(payment);
    }
    public void bindPayment(PaymentViewHolder holder, int position) {
        PaymentListDto payment = (PaymentListDto) sortedList.get(position);
        if (!mobileMode) {
            holder.nameText.setText(payment.getInmateName());
            holder.numberText.setText(payment.getMobile());
            holder.checkInDateText.setText(payment.getCheckInDate());
            holder.checkedInToText.setText(payment.getBedInfo());
            holder.monthlyRentText.setText(context.getString(R.string.rent_label, payment.getRent()));
            holder.numberText.setTag(payment);
        }

        // A paid payment shows the amount paid; any other status shows the amount due.
        if (payment.getStatus() == PaymentStatus.PAID) {
            holder.amountText.setText(String.valueOf(payment.getAmountPaid()));
        } else {
            holder.amountText.setText(String.valueOf(payment.getAmountDue()));
        }

        holder.towardsText.setText(payment.getDescription());
        // Tags let click handling recover data from the clicked view: numberText and collectButton
        // carry the whole payment, receiptButton and detailsButton only its payment id.
        holder.receiptButton.setTag(payment.getPaymentId());
        holder.collectButton.setTag(payment);
        holder.detailsButton.setTag(payment.getPaymentId());

        if(selectionMode) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked; otherwise setting a recycled checkbox
            // to this payment's state would fire the listener of the payment it showed before and
            // change that payment's selection.
            holder.selectCheckBox.setOnCheckedChangeListener(null);
            holder.selectCheckBox.setChecked(payment.isSelected());
            holder.selectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectionChanged(payment, buttonView, isChecked));
            holder.collectButton.setVisibility(View.GONE);
        }

        // Runs after the selection block, so in bothModes an unpaid payment shows the collect
        // button again. Example: status PAID gives details and receipt visible and collect gone;
        // any other status gives details and collect visible and receipt gone.
        if (bothModes) {
            final PaymentStatus status = payment.getStatus();
            holder.detailsButton.setVisibility(View.VISIBLE);

            if (PaymentStatus.PAID == status) {
                holder.collectButton.setVisibility(View.GONE);
                holder.receiptButton.setVisibility(View.VISIBLE);
            } else {
                holder.collectButton.setVisibility(View.VISIBLE);
                holder.receiptButton.setVisibility(View.GONE);
            }
        } else if (collectMode) {
            holder.detailsButton.setVisibility(View.VISIBLE);
            holder.receiptButton.setVisibility(View.VISIBLE);
            holder.collectButton.setVisibility(View.GONE);
        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView;
        // mobileMode picks the layout and is also passed to the holder, which looks up the
        // non-mobile fields only when it is false, so the two must agree.
        if (mobileMode) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payment_card_for_mobile, parent, false);
        } else {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payment_card_no_mobile, parent, false);
        }

        TextView receiptView = rowView.findViewById(R.id.payments_receipt);
        TextView collectView = rowView.findViewById(R.id.payments_collect);

        // Starting visibility only; bindPayment may change it for each payment.
        if (collectMode) {
            receiptView.setVisibility(View.GONE);
            collectView.setVisibility(View.GONE);
        } else {
            receiptView.setVisibility(View.GONE);
            collectView.setVisibility(View.VISIBLE);
        }
        rowView.setOnClickListener(null);
        return new PaymentViewHolder(rowView, listener, mobileMode);
    }

    /**
     * Example: the list holds A, B, C and payments is B, D. The downward walk removes C, then A;
     * addAll updates B and inserts D in sorted place, and endBatchedUpdates sends the merged
     * notifications.
     */
    public void setPayments(List payments) {

        sortedList.beginBatchedUpdates();

        // Payments no longer in the given list (by equals) are removed. The walk runs downward, so
        // changes at index i leave the lower, unvisited indices intact.
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            final PaymentListDto payment = (PaymentListDto) sortedList.get(i);

            // contains uses equals, so a payment is kept when the new list has an equal one, even
            // as another instance; this scans payments once per row.
            if (!payments.contains(payment)) {
                sortedList.remove(payment);
            }
        }

        sortedList.addAll(payments);
        sortedList.endBatchedUpdates();

    }

    /**
     * Merges without removing anything and without an outer batch; a payment equal to one already
     * listed replaces it instead of being added twice.
     */
    public void addPayments(List payments) {
        sortedList.addAll(payments);
    }

    public HashSet getSelectedItems() {
        return selectedItems;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Selection mode turns on only if the adapter was built with receiptMode; no notify call
        // is made here, so the caller must refresh the rows.
        this.selectionMode = receiptMode && selectionMode;
    }

    public void setItemClickListener(OnPaymentClickListener clickListener) {
        listener = clickListener;
    }

    public interface OnPaymentClickListener {
        void onItemClick(int position, View v);
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPayment((PaymentViewHolder) holder, position);
    }
}
