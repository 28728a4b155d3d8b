/*
 * Looks up the card's child views once per holder and exposes them as public fields for the
 * adapter to fill during binding. Eight of those views send their taps to this holder, which
 * passes the adapter position and the tapped view to the listener it was built with. The police
 * verification flag is applied once here, so each holder keeps the value it was created with.
 */
package com.pelbeza.activities.inmates;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;

public class InmateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Per holder: the listener passed to this holder's constructor.
     */
    private InmateAdapter.OnInmateClickListener clickListener;

    public CardView cardView;
    public TextView nameText;
    public TextView numberText;
    public TextView checkInDateText;
    public TextView checkedInToText;
    public TextView incompleteBadge;
    public ImageView policeVerificationButton;
    public ImageView joiningFormButton;
    public ImageView paymentsButton;
    public ImageView noticeButton;
    public ImageView checkoutButton;
    public ImageView deleteButton;
    public LinearLayout opsContainer;
    public LinearLayout deleteButtonContainer;

    /**
     * The listener is stored as given; the adapter passes whatever listener it held when this
     * holder was created.
     */
    public InmateViewHolder(View itemView, InmateAdapter.OnInmateClickListener listener, boolean policeVerificationEnabled) {
        super(itemView);

        clickListener = listener;

        // Each id has to exist in the inflated card layout with the matching widget type, or the
        // cast or a later setter fails.
        cardView = (CardView) itemView.findViewById(R.id.inmate_card_view);
        nameText = (TextView) itemView.findViewById(R.id.inmate_card_inmate_nameText);
        numberText = (TextView) itemView.findViewById(R.id.inmate_card_inmate_numberText);
        checkInDateText = (TextView) itemView.findViewById(R.id.inmate_card_inmate_checkinDateText);
        checkedInToText = (TextView) itemView.findViewById(R.id.inmate_card_inmate_checkedInToText);
        incompleteBadge = (TextView) itemView.findViewById(R.id.incomplete_badge);
        policeVerificationButton = (ImageView) itemView.findViewById(R.id.inmate_card_police_verification_form_button);
        joiningFormButton = (ImageView) itemView.findViewById(R.id.inmate_card_joining_form_button);
        paymentsButton = (ImageView) itemView.findViewById(R.id.inmate_card_payments_button);
        noticeButton = (ImageView) itemView.findViewById(R.id.inmate_card_notice_button);
        checkoutButton = (ImageView) itemView.findViewById(R.id.inmate_card_checkout_button);
        deleteButton = (ImageView) itemView.findViewById(R.id.inmate_card_delete_button);
        opsContainer = (LinearLayout) itemView.findViewById(R.id.inmate_ops_container);
        deleteButtonContainer = (LinearLayout) itemView.findViewById(R.id.inmate_delete_button_container);

        // All eight views share this holder as listener; onClick tells them apart only through the
        // view it receives.
        policeVerificationButton.setOnClickListener(this);
        joiningFormButton.setOnClickListener(this);
        paymentsButton.setOnClickListener(this);
        noticeButton.setOnClickListener(this);
        checkoutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        numberText.setOnClickListener(this);
        cardView.setOnClickListener(this);
        // INVISIBLE keeps the button's space in the layout, so the other buttons stay where they
        // are, and an invisible view gets no taps.
        if(!policeVerificationEnabled)
            policeVerificationButton.setVisibility(View.INVISIBLE);
    }

    /**
     * RecyclerView returns NO_POSITION (-1) from getAdapterPosition while the holder is being
     * removed or an update is pending; the view's tag still holds the bound model then.
     */
    @Override
    public void onClick(View view) {
        // Passes the adapter position and the tapped view, whose tag the adapter sets to the bound
        // model.
        clickListener.onInmateClick(getAdapterPosition(), view);
    }

}
