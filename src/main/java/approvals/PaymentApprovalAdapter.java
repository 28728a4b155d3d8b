/*
 * Shows pending payments from a SortedList that notifies this adapter, ordered by the comparator
 * given at construction. Rows are matched by object identity and their contents by equals.
 * replaceItems first removes every shown payment that no longer equals one in the new list, then
 * adds the new list, all within one batch. Only the approve button is clickable, and it reports
 * the holder's binding position.
 */
package approvals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelbeza.R;
import com.pelbeza.model.dto.PaymentApprovalDto;

import java.util.Comparator;
import java.util.List;

import app.support.FormatUtils;

/**
 * Payments waiting for approval, kept in a SortedList so rows follow the comparator passed in.
 * The approve button carries the payment id (a Long) as its tag.
 */
public class PaymentApprovalAdapter extends RecyclerView.Adapter<PaymentApprovalAdapter.ApprovalViewHolder> {

    private final SortedList<PaymentApprovalDto> items;
    /**
     * Built from the constructor's context and reused for every card.
     */
    private final LayoutInflater inflater;
    private final Comparator<PaymentApprovalDto> comparator;
    private OnItemClickListener clickListener;

    public PaymentApprovalAdapter(Context context, Comparator<PaymentApprovalDto> comparator) {
        this.comparator = comparator;
        this.inflater = LayoutInflater.from(context);
        this.items = new SortedList<>(PaymentApprovalDto.class, new SortedListAdapterCallback<PaymentApprovalDto>(this) {
            @Override
            public int compare(PaymentApprovalDto o1, PaymentApprovalDto o2) {
                return PaymentApprovalAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(PaymentApprovalDto oldItem, PaymentApprovalDto newItem) {
                // equals decides whether a row's contents changed and must be rebound.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(PaymentApprovalDto item1, PaymentApprovalDto item2) {
                // Items match only when they are the same object; a distinct object with the same
                // values is a separate item.
                return item1 == item2;
            }
        });
    }

    public void setItems(List<PaymentApprovalDto> payments) {
        // Merges into the current rows without removing any.
        items.addAll(payments);
    }

    /**
     * Drops the rows missing from the new list, then merges it in, as one batch.
     */
    public void replaceItems(List<PaymentApprovalDto> payments) {
        // Batching gathers the removals and additions so the RecyclerView gets combined
        // notifications once endBatchedUpdates runs.
        items.beginBatchedUpdates();
        // Walks from the end so that removing a row does not shift the indexes still to be
        // visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            PaymentApprovalDto payment = items.get(i);
            // contains uses equals, so a shown payment stays when an equal one is in the new list.
            if (!payments.contains(payment)) {
                items.remove(payment);
            }
        }
        items.addAll(payments);
        items.endBatchedUpdates();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public ApprovalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View card = inflater.inflate(R.layout.payment_approval_card, parent, false);
        return new ApprovalViewHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull ApprovalViewHolder holder, int position) {
        PaymentApprovalDto payment = items.get(position);
        holder.nameText.setText(payment.getName());
        holder.amountText.setText(FormatUtils.formatCurrency(payment.getAmount()));
        holder.paymentDateText.setText(payment.getPaymentDate());
        holder.monthText.setText(payment.getMonth());
        // A missing payment type shows as empty text rather than calling type() on null.
        holder.paymentTypeText.setText(payment.getPaymentType() == null ? "" : payment.getPaymentType().type());
        holder.bankText.setText(payment.getBank());
        holder.referenceText.setText(payment.getReferenceNumber());
        // The tag holds the payment id, letting the listener act without reading items by
        // position.
        holder.approveButton.setTag(payment.getPaymentId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    class ApprovalViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView amountText;
        final TextView paymentDateText;
        final TextView monthText;
        final TextView paymentTypeText;
        final TextView bankText;
        final TextView referenceText;
        final Button approveButton;

        ApprovalViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.payment_approval_name);
            amountText = itemView.findViewById(R.id.payment_approval_amount);
            paymentDateText = itemView.findViewById(R.id.payment_approval_date);
            monthText = itemView.findViewById(R.id.payment_approval_month);
            paymentTypeText = itemView.findViewById(R.id.payment_approval_type);
            bankText = itemView.findViewById(R.id.payment_approval_bank);
            referenceText = itemView.findViewById(R.id.payment_approval_reference);
            approveButton = itemView.findViewById(R.id.payment_approval_button);
            // Attached once per holder; getBindingAdapterPosition gives the position in this
            // adapter when clicked, or -1 (RecyclerView.NO_POSITION) if the row is no longer
            // bound.
            approveButton.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.onItemClick(getBindingAdapterPosition(), view);
                }
            });
        }
    }
}
