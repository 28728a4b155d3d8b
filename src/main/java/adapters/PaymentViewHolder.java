/*
 * Caches the views of one payment row and forwards clicks on the card, on the receipt, collect and
 * details buttons, and, outside mobile mode, on the number text to one OnPaymentClickListener,
 * along with the holder's position. The mobileMode flag must match the layout the adapter
 * inflated, since it decides which views are looked up.
 */
package adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;

public class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Held per holder, so every holder calls the listener passed to its own constructor.
     */
    private PaymentAdapter.OnPaymentClickListener listener;
    /**
     * In mobile mode the first five fields stay null; bindPayment touches them only when
     * mobileMode is false.
     */
    public TextView nameText,
            numberText,
            checkInDateText,
            checkedInToText,
            monthlyRentText,
            amountText,
            paidOnText,
            towardsText,
            receiptButton,
            collectButton,
            detailsButton;
    public CheckBox selectCheckBox;
    public CardView cardView;

    public PaymentViewHolder(View itemView, PaymentAdapter.OnPaymentClickListener clickListener, boolean mobileMode) {
        super(itemView);
        listener = clickListener;

        if (!mobileMode) {

            nameText = itemView.findViewById(R.id.payments_card_inmate_nameText);
            numberText = itemView.findViewById(R.id.payments_card_inmate_numberText);
            checkInDateText = itemView.findViewById(R.id.payments_card_inmate_checkinDateText);
            checkedInToText = itemView.findViewById(R.id.payments_card_inmate_checkedInToText);
            monthlyRentText = itemView.findViewById(R.id.payments_card_inmate_monthlyRentText);
            numberText.setOnClickListener(this);
        }
        amountText = itemView.findViewById(R.id.payments_amount);
        paidOnText = itemView.findViewById(R.id.payments_paid_on);
        towardsText = itemView.findViewById(R.id.payments_towards);
        receiptButton = itemView.findViewById(R.id.payments_receipt);
        collectButton = itemView.findViewById(R.id.payments_collect);
        detailsButton = itemView.findViewById(R.id.payments_details);
        selectCheckBox = itemView.findViewById(R.id.payment_select_checkbox);
        cardView = itemView.findViewById(R.id.payment_card_view);
        // Every clickable view shares this holder's onClick, and the view passed on tells the
        // listener which one was tapped.
        cardView.setOnClickListener(this);
        receiptButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        detailsButton.setOnClickListener(this);
    }

    /**
     * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is detached or an
     * update is pending, so the listener has to allow for it.
     */
    @Override
    public void onClick(View v) {
        // The adapter position is passed on as the position.
        listener.onItemClick(getAdapterPosition(), v);
    }
}
