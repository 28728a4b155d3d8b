/*
 * Shows a mixed list of header strings, UserDto entries and StaffDto entries in one RecyclerView.
 * getItemViewType turns each element into a code (2 for a user, 3 for staff, 1 for anything else).
 * onCreateViewHolder uses that code to pick a person card or a header row, and onBindViewHolder
 * fills the holder by checking the element's runtime type again. Person cards tag their clickable
 * views with the bound DTO and pass clicks on them to the OnPersonClickListener with the adapter
 * position, so the listener can read the person back from the clicked View.
 */
package com.pelbeza.activities.resources.managepeople;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbeza.R;
import com.pelbeza.model.dto.StaffDto;
import com.pelbeza.model.dto.UserDetailsDto;
import com.pelbeza.model.dto.UserDto;

import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter {

    /**
     * Each PeopleAdapter keeps its own listener, and the latest setClickListener call applies to
     * it. It must be set before any card is clicked.
     */
    private OnPersonClickListener clickListener;

    /**
     * Elements may be of any type, but every element that is neither a UserDto nor a StaffDto gets
     * a header row and is cast to String when bound, so such entries must be Strings.
     */
    private final List items;
    /**
     * Used only to format the email, address, salary and role labels from string resources.
     */
    private final Context context;

    public PeopleAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void setClickListener(OnPersonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: the list ["Staff", staffDto, userDto] yields the codes 1, 3, 2, and the header
        // string gets code 1 because it matches neither instanceof test.
        Object item = items.get(position);

        if (item instanceof UserDto) {
            return 2;
        } else if (item instanceof StaffDto) {
            return 3;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes 2 and 3 share the same people_card layout, and the two kinds differ only in how
        // they are bound. Every other code, including any code not produced above, gets the
        // list_header layout.
        RecyclerView.ViewHolder rv = null;

        if (viewType == 2 || viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.people_card, parent, false);

            rv = new PersonViewHolder(view);
        } else {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);

            rv = new HeaderViewHolder(header);
        }
        return rv;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder type first and then on the element type, so a PersonViewHolder
        // bound to an element of another type is left unchanged.
        Object listItem = items.get(position);

        if (holder instanceof PersonViewHolder) {
            if (listItem instanceof UserDto) {
                // The bound UserDto becomes the tag of the card, name, manager link, permissions
                // and remove views, so a click handler can recover it from whichever view was
                // clicked. A user card always hides salary and shows and enables the manager link
                // and permissions views.
                UserDto user = (UserDto) listItem;
                // getUserDetails is dereferenced at once, so every UserDto in the list must carry
                // details.
                UserDetailsDto userDetails = user.getUserDetails();
                String email = userDetails.getEmail();
                String address = userDetails.getAddress();

                ((PersonViewHolder) holder).cardView.setTag(user);
                ((PersonViewHolder) holder).nameText.setTag(user);
                ((PersonViewHolder) holder).managerLinkText.setTag(user);
                ((PersonViewHolder) holder).permissionsText.setTag(user);
                ((PersonViewHolder) holder).removeText.setTag(user);
                ((PersonViewHolder) holder).nameText.setText(userDetails.getDisplayName());
                ((PersonViewHolder) holder).mobileText.setText(user.getMobile());

                // Visibility is set in both directions because holders are recycled. A card whose
                // email was hidden for one person would stay hidden for the next person without
                // the VISIBLE branch.
                if (isBlank(email)) {
                    ((PersonViewHolder) holder).emailText.setVisibility(View.GONE);
                } else {
                    ((PersonViewHolder) holder).emailText.setVisibility(View.VISIBLE);
                    ((PersonViewHolder) holder).emailText
                            .setText(context.getString(R.string.email_label, email));
                }

                // Same recycling rule as email: an empty or null address hides the line, and any
                // other value shows it through the address_label format.
                if (isBlank(address)) {
                    ((PersonViewHolder) holder).addressText.setVisibility(View.GONE);
                } else {
                    ((PersonViewHolder) holder).addressText.setVisibility(View.VISIBLE);
                    ((PersonViewHolder) holder).addressText
                            .setText(context.getString(R.string.address_label, address));
                }

                ((PersonViewHolder) holder).salaryText.setVisibility(View.GONE);
                ((PersonViewHolder) holder).roleText
                        .setText(context.getString(R.string.role_label, user.getRole()));
                ((PersonViewHolder) holder).managerLinkText.setVisibility(View.VISIBLE);
                ((PersonViewHolder) holder).permissionsText.setVisibility(View.VISIBLE);
                ((PersonViewHolder) holder).permissionsText.setEnabled(true);
            } else if (listItem instanceof StaffDto) {
                // Staff tags the card, permissions, name and remove views but not the manager
                // link, and it hides both the manager link and permissions views. As a result,
                // only the name and remove views are visible, clickable and tagged with the staff
                // entry.
                StaffDto staff = (StaffDto) listItem;
                String email = staff.getEmail();
                String address = staff.getAddress();
                // Boxed Double, so null means no salary. The salary line is shown only for a
                // non-null value, including 0.0.
                Double monthlySalary = staff.getMonthlySalary();

                ((PersonViewHolder) holder).cardView.setTag(staff);
                ((PersonViewHolder) holder).permissionsText.setTag(staff);
                ((PersonViewHolder) holder).nameText.setTag(staff);
                ((PersonViewHolder) holder).removeText.setTag(staff);
                ((PersonViewHolder) holder).nameText.setText(staff.getName());
                ((PersonViewHolder) holder).mobileText.setText(staff.getMobile());

                if (isBlank(email)) {
                    ((PersonViewHolder) holder).emailText.setVisibility(View.GONE);
                } else {
                    ((PersonViewHolder) holder).emailText.setVisibility(View.VISIBLE);
                    ((PersonViewHolder) holder).emailText
                            .setText(context.getString(R.string.email_label, email));
                }

                if (isBlank(address)) {
                    ((PersonViewHolder) holder).addressText.setVisibility(View.GONE);
                } else {
                    ((PersonViewHolder) holder).addressText.setVisibility(View.VISIBLE);
                    ((PersonViewHolder) holder).addressText
                            .setText(context.getString(R.string.address_label, address));
                }

                if (monthlySalary == null) {
                    ((PersonViewHolder) holder).salaryText.setVisibility(View.GONE);
                } else {
                    ((PersonViewHolder) holder).salaryText.setVisibility(View.VISIBLE);
                    ((PersonViewHolder) holder).salaryText
                            .setText(context.getString(R.string.salary_label, monthlySalary));
                }

                ((PersonViewHolder) holder).roleText
                        .setText(context.getString(R.string.role_label, staff.getRole()));
                ((PersonViewHolder) holder).managerLinkText.setVisibility(View.GONE);
                ((PersonViewHolder) holder).permissionsText.setVisibility(View.GONE);
            }
        } else if (holder instanceof PeopleAdapter.HeaderViewHolder) {
            ((PeopleAdapter.HeaderViewHolder) holder).titleText.setText((String) listItem);
        }
    }

    /**
     * Treats only null and "" as blank. A value of " " counts as present and is shown as a label.
     */
    private boolean isBlank(String sz) {
        return (sz == null || sz.isEmpty());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner (non-static) so that onClick can reach the enclosing adapter's clickListener.
     */
    public class PersonViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView nameText;
        private TextView mobileText;
        private TextView emailText;
        private TextView addressText;
        private TextView salaryText;
        private TextView roleText;
        private TextView permissionsText;
        private TextView managerLinkText;
        private TextView removeText;
        private CardView cardView;

        /**
         * Looks up each view once per holder. Listeners go on the name, manager link, permissions
         * and remove views. The card view itself gets a tag but no listener, so a tap on the card
         * background is not reported.
         */
        public PersonViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.people_card_view);
            nameText = view.findViewById(R.id.people_name);
            mobileText = view.findViewById(R.id.people_mobile);
            emailText = view.findViewById(R.id.people_email);
            addressText = view.findViewById(R.id.people_address);
            salaryText = view.findViewById(R.id.people_salary);
            roleText = view.findViewById(R.id.people_role);
            permissionsText = view.findViewById(R.id.manager_permissions);
            managerLinkText = view.findViewById(R.id.link_manager);
            removeText = view.findViewById(R.id.people_remove);
            nameText.setOnClickListener(this);
            managerLinkText.setOnClickListener(this);
            permissionsText.setOnClickListener(this);
            removeText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the clicked View so the listener can tell which action it was from the view
            // id and read the DTO from its tag. getAdapterPosition can be RecyclerView.NO_POSITION
            // while the item is being removed or changed.
            clickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    /**
     * Static because a header needs no adapter state. It only shows the string element in its
     * title view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;

        public HeaderViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
        }
    }

    /**
     * Receives the position in the adapter's list and the clicked view, whose tag holds the bound
     * UserDto or StaffDto.
     */
    public interface OnPersonClickListener {

        public void onItemClick(int position, View v);
    }
}
