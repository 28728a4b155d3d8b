/*
 * Holds a fixed set of views and values and, on each click, hands all of them plus the clicked
 * view to the static CollectPaymentActivity.saveEditedAdditionalAmount. Nothing is read or changed
 * here. The listener only carries the twelve references captured at construction to the click, so
 * every click on the same listener acts on the same views and amount.
 */
package adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.payments.CollectPaymentActivity;
import com.pelbeza.model.AdditionalAmountModel;

/**
 * Click listener that passes the captured views and values on to CollectPaymentActivity
 */
public final class CollectClickListener implements View.OnClickListener {
    /**
     * All fields are final, so the bound views and values can't be swapped after construction;
     * acting on a different set needs a new listener.
     */
    public final CollectPaymentActivity activity;
    public final TextInputEditText amountInput;
    public final TextInputLayout amountLayout;
    public final TextInputEditText additionalInput;
    public final TextInputLayout additionalLayout;
    public final AdditionalAmountModel additionalAmount;
    public final RelativeLayout paymentLayout;
    public final ImageView icon;
    public final RelativeLayout container;
    public final TextView label;
    /**
     * Stored as a primitive copy, so a change to the caller's amount after this listener is built
     * doesn't reach the click.
     */
    public final double amount;
    public final TextView detailLabel;


    /**
     * Each argument is kept exactly as given, with no null checks here, and the parameter order
     * matches the order in which onClick forwards them.
     */
    public CollectClickListener(CollectPaymentActivity activity,
                         TextInputEditText amountInput,
                         TextInputLayout amountLayout,
                         TextInputEditText additionalInput,
                         TextInputLayout additionalLayout,
                         AdditionalAmountModel additionalAmount,
                         RelativeLayout paymentLayout,
                         ImageView icon,
                         RelativeLayout container,
                         TextView label,
                         double amount,
                         TextView detailLabel) {
        this.activity = activity;
        this.amountInput = amountInput;
        this.amountLayout = amountLayout;
        this.additionalInput = additionalInput;
        this.additionalLayout = additionalLayout;
        this.additionalAmount = additionalAmount;
        this.paymentLayout = paymentLayout;
        this.icon = icon;
        this.container = container;
        this.label = label;
        this.amount = amount;
        this.detailLabel = detailLabel;
    }

    @Override
    public final void onClick(View v) {
        // Arguments go out in constructor order with the clicked view last; several share a type
        // (two TextInputEditText, two TextInputLayout, two RelativeLayout, two TextView), so a
        // swapped position would still compile but act on the wrong view.
        CollectPaymentActivity.saveEditedAdditionalAmount(activity,
                amountInput,
                amountLayout,
                additionalInput,
                additionalLayout,
                additionalAmount,
                paymentLayout,
                icon,
                container,
                label,
                amount,
                detailLabel,
                v);
    }
}
