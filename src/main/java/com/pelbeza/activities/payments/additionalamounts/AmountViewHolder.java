/*
 * Holds the views of one record row and forwards clicks on its amounts button to the adapter's
 * listener, together with the row's current adapter position. Only the amounts button gets this
 * click handler.
 */
package com.pelbeza.activities.payments.additionalamounts;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;

public class AmountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView inmateName;
    public TextView inmateNumber;
    public TextView paymentMonth;
    public TextView amountsButton;
    /**
     * The listener passed to this holder's constructor.
     */
    private final AdditionalAmountAdapter.OnItemClickListener listener;
    public CardView cardView;

    public AmountViewHolder(View itemView, AdditionalAmountAdapter.OnItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        inmateName = itemView.findViewById(R.id.additional_amount_inmate_name);
        inmateNumber = itemView.findViewById(R.id.additional_amount_inmate_number);
        paymentMonth = itemView.findViewById(R.id.additional_amount_month);
        amountsButton = itemView.findViewById(R.id.additional_amounts_button);
        cardView = itemView.findViewById(R.id.additional_amount_card_view);
        amountsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        // getBindingAdapterPosition can return RecyclerView.NO_POSITION while the item is being
        // removed; that value is passed to the listener unchanged.
        listener.onItemClick(getBindingAdapterPosition(), view);
    }
}
