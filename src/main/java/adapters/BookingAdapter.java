/*
 * Shows bookings in a SortedList wired to this adapter, so adding or replacing items sends the
 * insert, move and change notices without further calls. Order comes only from the comparator
 * given at construction. Rows are matched by booking id, and since content is compared by
 * identity, a re-fetched object with the same id always counts as changed and is rebound. Binding
 * fills the card and tags its buttons with the id; each holder wires its four click targets once,
 * when created, and clicks reach the listener through onActionClick.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelbeza.R;
import com.pelbeza.model.BookingModel;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Booking cards kept in the order of the comparator the list screen passes in. The edit, delete and
 * check-in buttons carry the booking id (a Long) as their tag; the card itself is clickable too.
 * Every click goes to the one action listener with the row position and the clicked view.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingViewHolder> {

    private final Context context;
    private final Comparator<BookingModel> comparator;
    private final SortedList<BookingModel> bookings;
    private OnItemActionListener actionListener;

    public BookingAdapter(Context context, Comparator<BookingModel> comparator) {
        this.context = context;
        this.comparator = comparator;
        this.bookings = new SortedList<>(BookingModel.class, new SortedListAdapterCallback<BookingModel>(this) {
            @Override
            public int compare(BookingModel o1, BookingModel o2) {
                return BookingAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(BookingModel oldItem, BookingModel newItem) {
                // Identity, not equals: an updated copy of a booking with equal fields still
                // triggers a change and a rebind.
                return oldItem == newItem;
            }

            @Override
            public boolean areItemsTheSame(BookingModel item1, BookingModel item2) {
                // Id equality lets SortedList treat a new object for the same booking as an update
                // of the existing row rather than a new row; two null ids count as the same item.
                return Objects.equals(item1.getId(), item2.getId());
            }
        });
    }

    public void setItems(List<BookingModel> items) {
        // addAll merges into the current rows rather than clearing them; use updateItems to
        // replace.
        bookings.addAll(items);
    }

    /**
     * Replaces the shown rows with the given list, e.g. the result of a search.
     */
    public void updateItems(List<BookingModel> items) {
        // replaceAll removes rows absent from the new list and adds or updates the rest, sending
        // the matching notifications.
        bookings.replaceAll(items);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public BookingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_card, parent, false);
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookingViewHolder holder, int position) {
        BookingModel booking = bookings.get(position);
        holder.nameText.setText(booking.getName());
        holder.mobileText.setText(booking.getMobileNumber());
        holder.joiningDateText.setText(context.getString(R.string.joining_date_label, booking.getJoiningDate()));
        // Bookings made without a bed have no bed info; the line is then hidden.
        if (booking.getBedInfo() == null || booking.getBedInfo().isEmpty()) {
            holder.bedInfoText.setVisibility(View.GONE);
        } else {
            holder.bedInfoText.setVisibility(View.VISIBLE);
            holder.bedInfoText.setText(booking.getBedInfo());
        }
        Double amount = booking.getBookingAmount();
        // A null amount is shown as 0.0 instead of passing null into the format string.
        holder.amountText.setText(context.getString(R.string.booking_amount_label, amount == null ? 0d : amount));
        // All four tags hold the same id, so the listener can read it from whichever view was
        // clicked.
        holder.editButton.setTag(booking.getId());
        holder.deleteButton.setTag(booking.getId());
        holder.checkinButton.setTag(booking.getId());
        holder.cardView.setTag(booking.getId());
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    private void onActionClick(BookingViewHolder holder, View view) {
        if (actionListener != null) {
            // getAdapterPosition can return -1 (RecyclerView.NO_POSITION) during a pending layout,
            // and that value is passed on unchanged.
            actionListener.onItemAction(holder.getAdapterPosition(), view);
        }
    }

    /**
     * view is the clicked CardView or button; position is the row's place in the sorted order at
     * click time.
     */
    public interface OnItemActionListener {
        void onItemAction(int position, View view);
    }

    class BookingViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView nameText;
        final TextView mobileText;
        final TextView joiningDateText;
        final TextView bedInfoText;
        final TextView amountText;
        final View editButton;
        final View deleteButton;
        final View checkinButton;

        BookingViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.booking_card_view);
            nameText = itemView.findViewById(R.id.booking_card_name);
            mobileText = itemView.findViewById(R.id.booking_card_mobile);
            joiningDateText = itemView.findViewById(R.id.booking_card_joining_date);
            bedInfoText = itemView.findViewById(R.id.booking_card_bed_info);
            amountText = itemView.findViewById(R.id.booking_card_amount);
            editButton = itemView.findViewById(R.id.booking_card_editButton);
            deleteButton = itemView.findViewById(R.id.booking_card_deleteButton);
            checkinButton = itemView.findViewById(R.id.booking_card_checkinButton);
            // Listeners are set once per holder, not per bind; onActionClick reads the position
            // when clicked, so recycling needs no rewiring.
            cardView.setOnClickListener(v -> onActionClick(this, v));
            editButton.setOnClickListener(v -> onActionClick(this, v));
            deleteButton.setOnClickListener(v -> onActionClick(this, v));
            checkinButton.setOnClickListener(v -> onActionClick(this, v));
        }
    }
}
