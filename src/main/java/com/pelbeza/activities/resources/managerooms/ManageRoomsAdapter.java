/*
 * Shows a list of rooms as cards in a RecyclerView and passes taps on a card back to one listener.
 * Each card shows the room number, the bed count, the inmate count, and an activate or deactivate
 * label chosen from the room's active flag. Each card's four text views carry the bound room as
 * their tag. Their clicks go through the view holder to the listener set by setListener, with the
 * adapter position and the clicked view, so the caller can tell which action was chosen.
 */
package com.pelbeza.activities.resources.managerooms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.RoomModel;

import java.util.List;

public class ManageRoomsAdapter extends RecyclerView.Adapter<ManageRoomsAdapter.RoomViewHolder> {

	/**
	 * This field belongs to each adapter, so calling setListener replaces the listener for this
	 * instance only. It must be set before any card is clicked, because onClick calls it without a null
	 * check.
	 */
	private OnItemActionListener listener;
	private final Context context;
	/**
	 * The list is a raw type and every element is cast to RoomModel when bound, so an element of
	 * another type fails with ClassCastException only when its row is displayed.
	 */
	private final List rooms;

	public ManageRoomsAdapter(List rooms, Context context) {
		super();
		this.context = context;
		this.rooms = rooms;
	}

	@Override
	public void onBindViewHolder(RoomViewHolder holder, int position) {
		holder.roomNumberView.setText(((RoomModel) rooms.get(position)).getRoomNumber());
		holder.sharingView.setText(context.getString(R.string.sharing_label, ((RoomModel) rooms.get(position))
				.getBedCount()));
		holder.occupancyView.setText(context.getString(R.string.active_inmates, ((RoomModel) rooms.get(position))
				.getInmateCount()));
		// Tagging each clickable view with its room lets the listener get the room from the
		// clicked view alone, without looking up the position again.
		holder.roomNumberView.setTag(rooms.get(position));
		holder.sharingView.setTag(rooms.get(position));
		// A value of "Y" in any letter case counts as active and offers deactivate; any other
		// value, null included, offers activate because equalsIgnoreCase returns false for null.
		if ("Y".equalsIgnoreCase(((RoomModel) rooms.get(position)).getActive())) {
			holder.toggleView.setText(context.getString(R.string.deactivate));
		}
		else {
			holder.toggleView.setText(context.getString(R.string.activate));
		}
		holder.toggleView.setTag(rooms.get(position));
		holder.removeView.setTag(rooms.get(position));
	}

	@Override
	public int getItemCount() {
		return rooms.size();
	}

	@Override
	public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.manage_rooms_card, parent, false);
		// Clearing the card's own click listener leaves the four text views wired in the holder as
		// the only parts of the card that react to taps.
		view.setOnClickListener(null);
		return new RoomViewHolder(view);
	}

	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}

	public class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView roomNumberView;
		private TextView sharingView;
		private TextView occupancyView;
		private TextView toggleView;
		private TextView removeView;

		public RoomViewHolder(View itemView) {
			super(itemView);
			roomNumberView = (TextView) itemView.findViewById(R.id.manage_rooms_roomNumber);
			sharingView = (TextView) itemView.findViewById(R.id.manage_rooms_sharing_type);
			occupancyView = (TextView) itemView.findViewById(R.id.manage_rooms_occupancy);
			toggleView = (TextView) itemView.findViewById(R.id.deactivateButton);
			removeView = (TextView) itemView.findViewById(R.id.removeButton);
			roomNumberView.setOnClickListener(this);
			sharingView.setOnClickListener(this);
			toggleView.setOnClickListener(this);
			removeView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an item is removed
			// but not yet laid out, and that value reaches the listener unchanged.
			listener.onItemAction(getAdapterPosition(), v);
		}
	}

	public interface OnItemActionListener {

		void onItemAction(int position, View view);
	}
}
