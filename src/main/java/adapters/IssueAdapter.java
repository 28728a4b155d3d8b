/*
 * Shows issues from a SortedList whose callback notifies this adapter, so setIssues and
 * updateIssues refresh the view on their own. Rows are ordered by the comparator given at
 * construction and matched by issue id. A row is treated as changed only when equals says the
 * contents differ. Only the card is clickable; its listener is attached once per holder and
 * reports the position current at click time.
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
import com.pelbeza.model.dto.IssueDto;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Issue cards kept in the order of the comparator the list screen passes in. Each card carries its
 * issue id (a Long) as its tag, and a tap goes to the issue listener with the row position and the
 * card.
 */
public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.IssueViewHolder> {

    private final Context context;
    private final Comparator<IssueDto> comparator;
    private final SortedList<IssueDto> issues;
    private OnIssueClickListener issueClickListener;

    public IssueAdapter(Context context, Comparator<IssueDto> comparator) {
        this.context = context;
        this.comparator = comparator;
        this.issues = new SortedList<>(IssueDto.class, new SortedListAdapterCallback<IssueDto>(this) {
            @Override
            public int compare(IssueDto o1, IssueDto o2) {
                return IssueAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(IssueDto oldItem, IssueDto newItem) {
                // Uses IssueDto.equals, so an unchanged copy of an issue is not rebound; if equals
                // is not overridden this falls back to identity.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(IssueDto item1, IssueDto item2) {
                // Two issues with the same id, including both null, are one row; a new object for
                // that id updates the row in place.
                return Objects.equals(item1.getId(), item2.getId());
            }
        });
    }

    public void setIssues(List<IssueDto> items) {
        // Merges into the current rows instead of clearing them.
        issues.addAll(items);
    }

    /**
     * Replaces the shown rows with the given list, e.g. the result of a search.
     */
    public void updateIssues(List<IssueDto> items) {
        // Rows missing from items are removed and the rest inserted or updated, each with its own
        // notification.
        issues.replaceAll(items);
    }

    public void setOnIssueClickListener(OnIssueClickListener listener) {
        this.issueClickListener = listener;
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_card, parent, false);
        return new IssueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        IssueDto issue = issues.get(position);
        holder.titleText.setText(issue.getTitle());
        holder.typeText.setText(issue.getType());
        holder.statusText.setText(issue.getStatus());
        holder.createdByText.setText(context.getString(R.string.created_by_label, issue.getCreatedBy()));
        holder.createdOnText.setText(context.getString(R.string.created_on_label, issue.getCreatedOn()));
        // Only the card gets the id tag, since it is the only view with a click listener.
        holder.cardView.setTag(issue.getId());
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    private void onCardClick(IssueViewHolder holder, View view) {
        if (issueClickListener != null) {
            // The position can be -1 (RecyclerView.NO_POSITION) if the row is being removed or its
            // update is still pending.
            issueClickListener.onIssueClick(holder.getAdapterPosition(), view);
        }
    }

    /**
     * view is always the issue's CardView, whose tag holds the id.
     */
    public interface OnIssueClickListener {
        void onIssueClick(int position, View view);
    }

    class IssueViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView titleText;
        final TextView typeText;
        final TextView statusText;
        final TextView createdByText;
        final TextView createdOnText;

        IssueViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.issue_card_view);
            titleText = itemView.findViewById(R.id.issue_card_title);
            typeText = itemView.findViewById(R.id.issue_card_type);
            statusText = itemView.findViewById(R.id.issue_card_status);
            createdByText = itemView.findViewById(R.id.issue_card_created_by);
            createdOnText = itemView.findViewById(R.id.issue_card_created_on);
            // Set once here instead of in onBindViewHolder, so rebinding a recycled holder adds no
            // listeners.
            cardView.setOnClickListener(v -> onCardClick(this, v));
        }
    }
}
