/*
 * Displays a list of payment options as cards and sends taps on each card's select and delete
 * buttons to one listener. The activity builds the adapter from a list of PaymentOptionDto and
 * then registers an OptionClickListener. Each view holder passes both button clicks through that
 * listener, with the adapter position and the clicked view. bind tags both buttons with the
 * option's id, so the receiver can tell which option and which action were chosen. Null or empty
 * detail strings hide their rows, and the active option shows a selected label in place of its
 * select button.
 */
package com.pelbeza.activities.profile.paymentoptions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.dto.PaymentOptionDto;

import java.util.List;

public class PaymentOptionsAdapter extends RecyclerView.Adapter {
    /**
     * Elements are cast to PaymentOptionDto on every read. The constructor keeps the caller's list
     * reference as it is; bind reads it by index and getItemCount reads its size.
     */
    private final List items;
    /**
     * Used only to format the label strings in bind. The inflater in onCreateViewHolder takes its
     * context from the parent view group instead.
     */
    private final Context context;
    /**
     * Held per adapter instance. It must be set before the first button click, or onClick fails
     * on null.
     */
    private OptionClickListener clickListener;

    /**
     * Receives both button clicks. The view is the tapped button: its id tells select from delete,
     * and its tag holds the option id set in bind.
     */
    public interface OptionClickListener {
        void onOptionClick(int position, View view);
    }

    /**
     * A non-static inner class, so onClick can reach the adapter's clickListener field.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final TextView bankNameText;
        private final TextView paymentLinkText;
        private final TextView accNumberText;
        private final TextView typeText;
        private final TextView upiText;
        private final TextView ifscText;
        private final TextView branchText;
        private final TextView accHolderNameText;
        private final TextView selectedLabel;
        private final TextView selectButton;
        private final TextView deleteButton;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            bankNameText = itemView.findViewById(R.id.payment_option_bankNameText);
            accNumberText = itemView.findViewById(R.id.payment_option_accNumberText);
            upiText = itemView.findViewById(R.id.payment_option_upiText);
            typeText = itemView.findViewById(R.id.payment_option_typeText);
            ifscText = itemView.findViewById(R.id.payment_option_ifscText);
            branchText = itemView.findViewById(R.id.payment_option_branchText);
            accHolderNameText = itemView.findViewById(R.id.payment_option_accHolderNameText);
            paymentLinkText = itemView.findViewById(R.id.payment_option_paymentLinkText);
            selectedLabel = itemView.findViewById(R.id.selected_label);
            selectButton = itemView.findViewById(R.id.payment_option_select);
            deleteButton = itemView.findViewById(R.id.payment_option_delete);
            // The holder handles both buttons itself, so a single onClick forwards whichever view
            // was tapped and the listener has to branch on its id.
            selectButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an item is being
            // removed or a layout is pending. The value is passed on as it is.
            clickListener.onOptionClick(getAdapterPosition(), view);
        }
    }

    public PaymentOptionsAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int optionType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.payment_option_card, viewGroup,
                false);
        view.setOnClickListener(null);
        return new OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int index) {
        bind((OptionViewHolder) viewHolder, index);
    }

    public void bind(OptionViewHolder viewHolder, int index) {
        // The title starts as the bank name. For options that have a payment link, it is
        // overwritten with the type further down.
        viewHolder.bankNameText.setText((((PaymentOptionDto) items.get(index)).getBank()));
        String upiId = ((PaymentOptionDto) items.get(index)).getUpiId();
        String accNumber = ((PaymentOptionDto) items.get(index)).getAccountNumber();
        String ifsc = ((PaymentOptionDto) items.get(index)).getIfsc();
        String branch = ((PaymentOptionDto) items.get(index)).getBranch();
        String accHolderName = ((PaymentOptionDto) items.get(index)).getAccountHolderName();
        String paymentLink = ((PaymentOptionDto) items.get(index)).getPaymentLink();
        String type = ((PaymentOptionDto) items.get(index)).getType();

        // Every detail row follows the same rule: a null or empty value hides the row with GONE,
        // otherwise the value is formatted into its label string and the row is shown. Both
        // branches set visibility because holders are recycled, so a row hidden for one option
        // would otherwise stay hidden when the holder shows another.
        if (upiId == null || upiId.isEmpty()) {
            viewHolder.upiText.setVisibility(View.GONE);
        } else {
            viewHolder.upiText.setText(context.getString(R.string.upi_label, upiId));
            viewHolder.upiText.setVisibility(View.VISIBLE);
        }
        if (accNumber == null || accNumber.isEmpty()) {
            viewHolder.accNumberText.setVisibility(View.GONE);
        } else {
            viewHolder.accNumberText.setText(context.getString(R.string.account_number_label,
                    accNumber));
            viewHolder.accNumberText.setVisibility(View.VISIBLE);
        }
        if (ifsc == null || ifsc.isEmpty()) {
            viewHolder.ifscText.setVisibility(View.GONE);
        } else {
            viewHolder.ifscText.setText(context.getString(R.string.ifsc_label, ifsc));
            viewHolder.ifscText.setVisibility(View.VISIBLE);
        }
        if (branch == null || branch.isEmpty()) {
            viewHolder.branchText.setVisibility(View.GONE);
        } else {
            viewHolder.branchText.setText(context.getString(R.string.branch_label, branch));
            viewHolder.branchText.setVisibility(View.VISIBLE);
        }
        if (accHolderName == null || accHolderName.isEmpty()) {
            viewHolder.accHolderNameText.setVisibility(View.GONE);
        } else {
            viewHolder.accHolderNameText.setText(context.getString(R.string.account_holder_label,
                    accHolderName));
            viewHolder.accHolderNameText.setVisibility(View.VISIBLE);
        }
        if (paymentLink == null || paymentLink.isEmpty()) {
            viewHolder.paymentLinkText.setVisibility(View.GONE);
        } else {
            viewHolder.paymentLinkText.setVisibility(View.VISIBLE);
            viewHolder.paymentLinkText.setText(context.getString(R.string.payment_link_label,
                    paymentLink));
            // With a link present, the title shows the type instead of the bank. For example, a
            // link option with type "Link" shows "Link" as the title and again in the type row.
            viewHolder.bankNameText.setText(type);
        }
        viewHolder.typeText.setText(context.getString(R.string.type_label, type));

        // Both buttons carry the same option id; PaymentSettingsActivity reads the tag back as a
        // Long.
        viewHolder.selectButton.setTag(((PaymentOptionDto) items.get(index)).getId());
        viewHolder.deleteButton.setTag(((PaymentOptionDto) items.get(index)).getId());

        // Both branches set both views so a recycled holder never shows the select button and the
        // selected label together.
        if (((PaymentOptionDto) items.get(index)).isActive()) {
            viewHolder.selectButton.setVisibility(View.GONE);
            viewHolder.selectedLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectButton.setVisibility(View.VISIBLE);
            viewHolder.selectedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Has to be called before any button can be tapped; the activity calls it right after
     * setAdapter.
     */
    public void setOptionClickListener(OptionClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
