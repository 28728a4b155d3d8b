/*
 * Shows a list of flat records as cards in a RecyclerView and passes taps on a card's number,
 * activate/deactivate button and remove button to one listener. bindFlat fills each card and
 * stores the bound FlatModel as the tag on the three tappable views. The view holder then reports
 * the adapter position and the tapped view, so the listener reads the flat back with
 * view.getTag(). onClick calls the listener directly, so setFlatActionListener must be called
 * before any card can be tapped.
 */
package com.pelbeza.activities.resources.manageflats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.FlatModel;

import java.util.List;

public class FlatsAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List flats;
    /**
     * Held by each FlatsAdapter instance, and the last one set applies to all of its cards.
     */
    private FlatActionListener listener;

    public FlatsAdapter(List flats, Context context) {
        this.context = context;
        this.flats = flats;
    }

    /**
     * The number view, toggle button and remove button all get the same FlatModel tag, and the
     * click handler reads that tag back. The room count is formatted through the room_count_label
     * string resource.
     */
    public void bindFlat(FlatViewHolder viewHolder, int position) {
        viewHolder.flatNumberText.setText(((FlatModel) this.flats.get(position)).getFlatNumber());
        viewHolder.roomCountText.setText(context.getString(R.string.room_count_label, ((FlatModel) this.flats.get(position)).getRoomCount()));
        viewHolder.flatNumberText.setTag(this.flats.get(position));
        // Putting the literal first means a null active value selects the Activate label, the same
        // as any value other than "Y".
        if ("Y".equals(((FlatModel) this.flats.get(position)).getActive())) {
            viewHolder.deactivateButton.setText(R.string.deactivate);
            viewHolder.deactivateButton.setTag(this.flats.get(position));
        } else {
            viewHolder.deactivateButton.setText(R.string.activate);
            viewHolder.deactivateButton.setTag(this.flats.get(position));
        }

        viewHolder.removeButton.setTag(this.flats.get(position));
    }

    @Override
    public FlatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself; attaching it here
        // would add the view twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_flats_card, parent, false);
        view.setOnClickListener(null);
        FlatViewHolder viewHolder = new FlatViewHolder(view);
        return viewHolder;
    }

    public void setFlatActionListener(FlatActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.flats.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindFlat((FlatViewHolder) holder, position);
    }

    /**
     * Each holder registers itself as the click listener of its three tappable views, and the
     * whole card gets no listener.
     */
    public class FlatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView flatNumberText;
        private TextView roomCountText;
        private TextView deactivateButton;
        private TextView removeButton;

        public FlatViewHolder(View itemView) {
            super(itemView);
            this.flatNumberText = itemView.findViewById(R.id.flatNumber);
            this.roomCountText = itemView.findViewById(R.id.roomCount);
            this.deactivateButton = itemView.findViewById(R.id.deactivateButton);
            this.removeButton = itemView.findViewById(R.id.removeButton);
            this.flatNumberText.setOnClickListener(this);
            this.deactivateButton.setOnClickListener(this);
            this.removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is looked up at click time, not captured at bind time, so it follows
            // later changes to the list.
            FlatsAdapter.this.listener.onItemAction(this.getAdapterPosition(), view);
        }
    }

    public interface FlatActionListener {

        void onItemAction(int position, View view);
    }
}
