/*
 * Backs the PG list with one card per PGInfo, showing its name, address, city, state and display
 * id. Each bound card is tagged with its PGInfo, and a tap on the card is forwarded to the single
 * listener together with the adapter position. The listener can then read the PGInfo back from the
 * clicked view.
 */
package com.pelbeza.activities.resources;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.PGInfo;

import java.util.List;

public class ManagePgAdapter extends RecyclerView.Adapter {

    /**
     * A raw list kept as passed in, not copied. Each element is cast to PGInfo at bind time, so an
     * element of any other type throws ClassCastException.
     */
    private List pgList;
    /**
     * Held per adapter instance, and the last setOnItemClickListener call on it wins. Holders call
     * it without a null check, so it must be set before a card can be tapped.
     */
    private OnItemClickListener clickListener;

    public ManagePgAdapter(List pgList) {
        this.pgList = pgList;
    }

    /**
     * pinText shows the display id. The tag goes on cardView, which is the view the holder listens
     * to, so the view passed to the listener carries this PGInfo.
     */
    public void bindPgToHolder(PgViewHolder holder, int pos) {

        ((PgViewHolder) holder).nameText.setText(((PGInfo) pgList.get(pos)).getName());
        ((PgViewHolder) holder).addressText.setText(((PGInfo) pgList.get(pos)).getAddress());
        ((PgViewHolder) holder).cityText.setText(((PGInfo) pgList.get(pos)).getCity());
        ((PgViewHolder) holder).stateText.setText(((PGInfo) pgList.get(pos)).getState());
        ((PgViewHolder) holder).pinText.setText(((PGInfo) pgList.get(pos)).getDisplayId());
        ((PgViewHolder) holder).cardView.setTag(pgList.get(pos));
    }

    @Override
    public PgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.manage_pg_card, parent, false);
        // The inflated root gets no click handler of its own; taps are handled by the card view
        // found inside it.
        view.setOnClickListener(null);
        PgViewHolder pgViewHolder = new PgViewHolder(view);
        return pgViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindPgToHolder((PgViewHolder) viewHolder, pos);
    }

    @Override
    public int getItemCount() {
        return pgList.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public class PgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cardView;
        private TextView nameText;
        private TextView addressText;
        private TextView cityText;
        private TextView stateText;
        private TextView pinText;

        public PgViewHolder(View view) {

            super(view);

            cardView = (CardView) view.findViewById(R.id.pg_card_view);
            nameText = (TextView) view.findViewById(R.id.pg_card_nameText);
            addressText = (TextView) view.findViewById(R.id.pg_card_addressText);
            cityText = (TextView) view.findViewById(R.id.pg_card_cityText);
            stateText = (TextView) view.findViewById(R.id.pg_card_stateText);
            pinText = (TextView) view.findViewById(R.id.pg_card_pinText);

            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an item is being
            // removed or rebound, so a listener that relies on the position has to allow for it.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }
}
