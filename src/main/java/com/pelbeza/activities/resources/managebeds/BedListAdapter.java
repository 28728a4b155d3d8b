/*
 * Binds a list of BedModel entries to cards that show a room-bed label, an occupancy status and
 * two buttons, and forwards the button clicks to one BedActionListener. Each holder handles clicks
 * for its activate/deactivate and remove buttons. bindBed tags both buttons with the bound
 * BedModel, so the listener can read the bed from the clicked view. setActionListener must be
 * called before any button is clicked.
 */
package com.pelbeza.activities.resources.managebeds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.BedModel;

import java.util.List;

public class BedListAdapter extends RecyclerView.Adapter {
    /**
     * Held per adapter instance, and the last setActionListener call applies to its list.
     */
    private BedActionListener actionListener;
    private final Context context;
    /**
     * Kept by reference from the caller; the activity replaces the whole adapter when the list
     * changes.
     */
    private final List<BedModel> beds;
    public BedListAdapter(List<BedModel> beds, Context context) {
        this.context = context;
        this.beds = beds;
    }

    /**
     * The status comes from two fields. An active flag of "Y" (in any case) with a nonzero
     * inmateId shows the occupant's name. "Y" with inmateId 0 shows active. Any other flag,
     * including null, shows inactive and turns the button into Activate.
     */
    public void bindBed(BedListAdapter.BedViewHolder holder, int position) {
        String active = beds.get(position).getActive();
        String bedNumber = context.getString(R.string.room_hyphen_bed, beds.get(position).getRoomNumber(), beds.get(position).getBedNumber());
        holder.bedNumberView.setText(bedNumber);

        if ("Y".equalsIgnoreCase(active)) {
            if (beds.get(position).getInmateId() != 0) {
                holder.statusView.setText(context.getString(R.string.occupied_bed_status, beds.get(position).getInmateName()));
            } else {
                holder.statusView.setText(R.string.active);
            }
            holder.deactivateButton.setText(R.string.deactivate);
            holder.deactivateButton.setTag(beds.get(position));
        } else {
            holder.statusView.setText(R.string.inactive);
            holder.deactivateButton.setText(R.string.activate);
            holder.deactivateButton.setTag(beds.get(position));
        }

        // The remove button is tagged in every branch, so an inactive bed can still be deleted.
        holder.removeButton.setTag(beds.get(position));
    }

    @Override
    public BedListAdapter.BedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_beds_card, parent, false);
        // Clears any listener on the card root, so only the two buttons report clicks.
        view.setOnClickListener(null);
        return new BedListAdapter.BedViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return beds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates BedViewHolder instances.
        bindBed((BedViewHolder) holder, position);
    }

    public void setActionListener(BedActionListener listener) {
        this.actionListener = listener;
    }

    public interface BedActionListener {
        void onAction(int action, View view);
    }

    public class BedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView bedNumberView, statusView;
        private TextView deactivateButton, removeButton;

        public BedViewHolder(View itemView) {
            super(itemView);
            bedNumberView = itemView.findViewById(R.id.manage_beds_bedNumber);
            statusView = itemView.findViewById(R.id.manage_beds_bedStatus);
            deactivateButton = itemView.findViewById(R.id.deactivateButton);
            removeButton = itemView.findViewById(R.id.removeButton);
            deactivateButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position as the int argument; the receiver tells
            // the buttons apart by the view's id and reads the bed from its tag.
            actionListener.onAction(getAdapterPosition(), view);
        }
    }
}
