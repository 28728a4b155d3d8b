/*
 * Binds a list of rooms to cards whose bed row is rebuilt from scratch on every bind. Every room
 * is coloured by the one status fixed at construction and sized by the one sharing type shared by
 * all rooms. The rooms list is stored as given, so edits to it show only once the caller notifies
 * the adapter. A bed tap runs through onBedClick, which reads the holder's current position at tap
 * time and passes it to whichever listener was set last.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.BedAvailabilityStatus;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.BedRoomModel;

import java.util.List;

/**
 * One card per room, listing the room's beds of one availability status side by side. A room of
 * sharing type n splits its row into n slots, so a 3-sharing room with one listed bed fills a third
 * of the row. Each bed view carries its bed id (a Long) as its tag, and a tap goes to the bed
 * listener with the room's position and the bed view.
 */
public class BedRoomAdapter extends RecyclerView.Adapter<BedRoomAdapter.BedRoomViewHolder> {

    private final Context context;
    private final BedAvailabilityStatus status;
    private final int sharingType;
    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly, so it must not change
     * size without a matching notify call.
     */
    private final List<BedRoomModel> rooms;
    private OnBedClickListener bedClickListener;

    public BedRoomAdapter(Context context, BedAvailabilityStatus status, int sharingType, List<BedRoomModel> rooms) {
        this.context = context;
        this.status = status;
        this.sharingType = sharingType;
        this.rooms = rooms;
    }

    /**
     * Both setters write the same field, so whichever is called later wins.
     */
    public void setOnItemClickListener(OnBedClickListener listener) {
        this.bedClickListener = listener;
    }

    public void setOnBedClickListener(OnBedClickListener listener) {
        this.bedClickListener = listener;
    }

    @NonNull
    @Override
    public BedRoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bed_room_card, parent, false);
        return new BedRoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BedRoomViewHolder holder, int position) {
        BedRoomModel room = rooms.get(position);
        holder.roomNumberText.setText(context.getString(R.string.room_label, room.getRoomNumber()));
        holder.blockFloorText.setText(room.getBlockFloor());
        // Recycled holders still hold the previous room's beds.
        holder.bedsContainer.removeAllViews();
        List<BedListModel> beds = room.getBeds();
        // The sum is the larger of the sharing type and the bed count. With sharing 3 and one bed
        // it is 3, leaving two empty slots; four beds listed in a 3-sharing room raise it to 4, so
        // the row keeps room for each.
        holder.bedsContainer.setWeightSum(Math.max(sharingType, beds.size()));
        LayoutInflater inflater = LayoutInflater.from(context);
        for (BedListModel bed : beds) {
            TextView bedView = (TextView) inflater.inflate(R.layout.bed_item, holder.bedsContainer, false);
            bedView.setText(bed.getBedNumber());
            bedView.setBackgroundColor(ContextCompat.getColor(context, statusColor()));
            bedView.setTag(bed.getBedId());
            // The lambda keeps the holder, not the position, so a room that moves after binding
            // still reports its new place.
            bedView.setOnClickListener(v -> onBedClick(holder, v));
            holder.bedsContainer.addView(bedView);
        }
    }

    /**
     * Maps the adapter's single status to a colour resource; any status other than the three named
     * cases falls to the default available colour.
     */
    private int statusColor() {
        switch (status) {
            case OCCUPIED:
                return R.color.bedOccupied;
            case BOOKED:
                return R.color.bedBooked;
            case NOTICE:
                return R.color.bedNotice;
            default:
                return R.color.bedAvailable;
        }
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    private void onBedClick(BedRoomViewHolder holder, View bedView) {
        if (bedClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
            // detached or its update is pending, so the listener may get -1.
            bedClickListener.onBedClick(holder.getAdapterPosition(), bedView);
        }
    }

    public interface OnBedClickListener {
        void onBedClick(int position, View bedView);
    }

    static class BedRoomViewHolder extends RecyclerView.ViewHolder {
        final TextView roomNumberText;
        final TextView blockFloorText;
        final LinearLayout bedsContainer;

        BedRoomViewHolder(View itemView) {
            super(itemView);
            roomNumberText = itemView.findViewById(R.id.bed_room_number);
            blockFloorText = itemView.findViewById(R.id.bed_room_block_floor);
            bedsContainer = itemView.findViewById(R.id.bed_room_beds_container);
        }
    }
}
