/*
 * Shows wallet transactions as cards in a RecyclerView, kept in the order set by a comparator the
 * caller supplies. Rows live in a SortedList whose callback turns each insert, removal, move and
 * change into the matching adapter notification, so callers only hand over data through
 * setTransactions. onBindViewHolder reads the row at a position from that list, and
 * bindTransaction fills the cached views of a TransactionViewHolder, styling credits green and
 * every other type red.
 */
package com.pelbeza.activities.wallet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.pelbeza.R;
import com.pelbeza.model.dto.WalletTransactionDto;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import enums.TransactionType;

import static app.support.FormatUtils.formatCurrencyWithDigits;
import static app.support.FormatUtils.formatDate;
import static app.support.FormatUtils.parseDate;

public class WalletTransactionAdapter extends RecyclerView.Adapter<WalletTransactionAdapter.TransactionViewHolder> {

    private static Date startOfToday = parseDate(formatDate(new Date().getTime()));

    /**
     * Owns both the rows and their order; each change reports back through the callback below,
     * which keeps RecyclerView's positions in step with the data.
     */
    private final SortedList<WalletTransactionDto> transactions;
    private final Context context;
    /**
     * Raw Comparator, so it is applied to WalletTransactionDto values unchecked; it alone decides
     * row order.
     */
    private final Comparator comparator;

    public WalletTransactionAdapter(Context context, Comparator comparator) {

        // compare reads the comparator field, which is only assigned after this list is built;
        // that works because the list compares nothing until items are added, after the
        // constructor has returned.
        transactions = new SortedList<WalletTransactionDto>(WalletTransactionDto.class, new SortedList.Callback<WalletTransactionDto>() {

            @Override
            public final void onInserted(int first, int second) {
                WalletTransactionAdapter.this.notifyItemRangeInserted(first, second);
            }

            @Override
            public final void onRemoved(int first, int second) {
                WalletTransactionAdapter.this.notifyItemRangeRemoved(first, second);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                WalletTransactionAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public int compare(WalletTransactionDto walletTransactionDto1, WalletTransactionDto walletTransactionDto2) {
                return orderOf(walletTransactionDto1, walletTransactionDto2);
            }

            @Override
            public boolean areContentsTheSame(WalletTransactionDto walletTransactionDto1, WalletTransactionDto walletTransactionDto2) {
                return contentsEqual(walletTransactionDto1, walletTransactionDto2);
            }

            @Override
            public boolean areItemsTheSame(WalletTransactionDto walletTransactionDto1, WalletTransactionDto walletTransactionDto2) {
                return identical(walletTransactionDto1, walletTransactionDto2);
            }

            @Override
            public final void onChanged(int first, int second) {
                WalletTransactionAdapter.this.notifyItemRangeChanged(first, second);
            }

            // Decides whether a replaced row gets an onChanged redraw; it relies on
            // WalletTransactionDto.equals, so it detects only the differences that method
            // compares.
            public boolean contentsEqual(WalletTransactionDto first, WalletTransactionDto second) {
                return first.equals(second);
            }

            // Identity is reference equality, so addAll merges an incoming object into an existing
            // row only when it is the very same instance; an equal but separate copy is kept as
            // another row.
            public boolean identical(WalletTransactionDto first, WalletTransactionDto second) {
                return first == second;
            }

            public int orderOf(WalletTransactionDto first, WalletTransactionDto second) {
                return comparator.compare(first, second);
            }
        });

        this.context = context;
        this.comparator = comparator;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Inflating with the parent but attachToRoot false gives the card the parent's layout
        // params while leaving it to RecyclerView to add the view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.wallet_transaction_card, viewGroup, false);

        // The row keeps no click listener; the holder's onClick is not registered here, so tapping
        // a row does not reach it.
        view.setOnClickListener(null);

        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder customer, int position) {
        bindTransaction(customer, position);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Adds to the rows already held rather than replacing them; each new item is slotted in by the
     * comparator and the list fires the insert notifications itself. Passing the same instances
     * again updates those rows instead of duplicating them.
     */
    public void setTransactions(List<WalletTransactionDto> transactionsList) {
        transactions.addAll(transactionsList);
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView openingBalanceView;
        private TextView descriptionView;
        private TextView amountView;
        private TextView closingBalanceView;
        private TextView dateView;
        private TextView typeView;
        private CardView walletCard;

        /**
         * Looks each child view up once, when the holder is created, so repeated binds during
         * scrolling reuse the references.
         */
        public TransactionViewHolder(View view) {
            super(view);

            walletCard = view.findViewById(R.id.walletTransactionCard);

            openingBalanceView = view.findViewById(R.id.openingBalance);
            descriptionView = view.findViewById(R.id.description);
            typeView = view.findViewById(R.id.transactionType);
            amountView = view.findViewById(R.id.amount);
            closingBalanceView = view.findViewById(R.id.closingBalance);
            dateView = view.findViewById(R.id.date);

        }

        @Override
        public void onClick(View v) {
            getAdapterPosition();
            // no transaction listener is ever attached, so a click cannot be handled
            throw new NullPointerException();
        }
    }

    /**
     * Every styled property is set in both branches below because holders are recycled: a holder
     * last used for a credit must lose its green text and icon when it is bound to a debit.
     */
    private void bindTransaction(TransactionViewHolder holder, int position) {
        final WalletTransactionDto transaction = transactions.get(position);
        holder.descriptionView.setText(transaction.getDescription());
        // Balances are shown with two decimals. A null balance throws here.
        holder.openingBalanceView.setText(formatCurrencyWithDigits(transaction.getOpeningBalance(), 2));
        holder.amountView.setText(formatCurrencyWithDigits(transaction.getAmount(), 2));
        holder.closingBalanceView.setText(formatCurrencyWithDigits(transaction.getClosingBalance(), 2));
        // Passed straight to the view, without the formatting helper used for the amounts.
        holder.dateView.setText(transaction.getCreatedOn());

        String transactionType = transaction.getType();



        // Calling equals on the constant keeps a null type from throwing; only the exact name
        // CREDIT counts as a credit, so DEBIT, any other string or null all take the red branch.
        if (TransactionType.CREDIT.name().equals(transactionType)) {
            holder.typeView.setText(context.getString(R.string.credited));
            holder.typeView.setTextColor(Color.parseColor("#00DF00"));
            holder.amountView.setTextColor(Color.parseColor("#00DF00"));
            holder.amountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_round_call_received_green, 0, 0, 0);
            // Padding is in pixels, 20 here and 10 in the debit branch, so the gap between icon
            // and amount depends on the type and is not scaled for screen density.
            holder.amountView.setCompoundDrawablePadding(20);
        } else {
            holder.typeView.setText(context.getString(R.string.debited));
            holder.typeView.setTextColor(Color.parseColor("#FF0000"));
            holder.amountView.setTextColor(Color.parseColor("#FF0000"));
            holder.amountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_round_call_made_red, 0, 0, 0);
            holder.amountView.setCompoundDrawablePadding(10);
        }

    }

    public interface TransactionListener {

    }

}
