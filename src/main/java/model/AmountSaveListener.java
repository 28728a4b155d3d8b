package model;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapters.PayableItem;
import com.pelbeza.activities.payments.additionalamounts.AdditionalAmountsActivity;

/**
 * Click listener for a row's save button that passes the captured views and item on to
 * AdditionalAmountsActivity.
 */
public final class AmountSaveListener implements View.OnClickListener {
    /**
     * All fields are fixed at construction, so every click acts on these same views and item.
     */
    public final AdditionalAmountsActivity activity;
    public final EditText amountEdit;
    public final EditText amountPaidEdit;
    public final PayableItem item;
    public final RelativeLayout editableFieldsContainer;
    public final ImageView editButton;
    public final RelativeLayout displayFieldsContainer;
    public final TextView amountPayableHead;
    public final TextView amount;

    public AmountSaveListener(AdditionalAmountsActivity activity,
                              EditText amountEdit,
                              EditText amountPaidEdit,
                              PayableItem item,
                              RelativeLayout editableFieldsContainer,
                              ImageView editButton,
                              RelativeLayout displayFieldsContainer,
                              TextView amountPayableHead,
                              TextView amount) {
        this.activity = activity;
        this.amountEdit = amountEdit;
        this.amountPaidEdit = amountPaidEdit;
        this.item = item;
        this.editableFieldsContainer = editableFieldsContainer;
        this.editButton = editButton;
        this.displayFieldsContainer = displayFieldsContainer;
        this.amountPayableHead = amountPayableHead;
        this.amount = amount;
    }

    @Override
    public final void onClick(View v) {
        // The arguments go in field order, with the clicked view last. The activity's helper names
        // its fifth parameter displayFieldsContainer and its seventh editableFieldsContainer; its
        // saveAmountEdit swaps them back, so the row ends up showing the display fields again.
        AdditionalAmountsActivity.saveEditFromActivity(activity,
                amountEdit,
                amountPaidEdit,
                item,
                editableFieldsContainer,
                editButton,
                displayFieldsContainer,
                amountPayableHead,
                amount,
                v);
    }
}
