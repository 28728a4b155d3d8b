/*
 * Binds a list of expenses to RecyclerView cards that show the type, date, recurrence, amount and
 * optional comments. It also loads each expense's receipt image from the server, sending the
 * stored authorization header. The receipt area is revealed when the image loads and hidden when
 * loading fails. Taps on the card, the type, the delete buttons and the receipt all go to one
 * listener with the holder's position and the tapped view, and the tags on the views let the
 * listener tell which expense was hit.
 */
package app.expense;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelbeza.R;
import com.pelbeza.model.dto.ExpenseDto;

import java.util.List;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import app.support.PrefsHelper;
import app.support.UiHelper;

public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseViewHolder> {
    private final Context context;
    /**
     * Kept as the passed reference; the item count and every bind read it directly.
     */
    private final List<ExpenseDto> expenses;
    /**
     * Each adapter instance keeps its own listener. The latest
     * setOnExpenseClickListener call on this adapter applies to its holders.
     */
    private OnExpenseClickListener clickListener;

    public ExpenseAdapter(Context context, List<ExpenseDto> data) {
        this.context = context;
        this.expenses = data;
    }

    public void bindExpense(final ExpenseViewHolder holder, int position) {
        // The card carries the whole ExpenseDto, while the type text and both delete buttons carry
        // only its id, so the click listener can read either one from the tapped view.
        holder.cardView.setTag(expenses.get(position));
        holder.expenseTypeText.setText(expenses.get(position).getExpenseType());
        holder.expenseDateText.setText(expenses.get(position).getDate());
        holder.recurrenceText.setText(expenses.get(position).getRecurrence());
        // getAmount must not return null here, since toString is called on its result.
        holder.amountText.setText(expenses.get(position).getAmount().toString());

        String comments = expenses.get(position).getComments();
        // Comments that are null or empty hide the view with GONE, so the card leaves no gap.
        if (comments != null && !comments.isEmpty()) {
            holder.commentsText.setVisibility(View.VISIBLE);
            holder.commentsText.setText(comments);
        } else {
            holder.commentsText.setVisibility(View.GONE);
        }
        holder.deleteButton.setTag(expenses.get(position).getId());
        holder.expenseTypeText.setTag(expenses.get(position).getId());
        holder.deletePhotoButton.setTag(expenses.get(position).getId());
        // Builds the receipt URL from the expense id, fills in {pgId}, and resolves the result
        // through PrefsHelper before loading.
        String uri = UiHelper.replacePgId(context, "https://backend.example/rest/{pgId}/expense/" + expenses.get(position).getId() + "/document");
        // Glide sends these headers with the image request, so the document endpoint receives the
        // Authorization value and a product marker.
        GlideUrl secureUrl = new GlideUrl(PrefsHelper.resolveUrl(context, uri), new LazyHeaders.Builder().addHeader("Authorization", PrefsHelper.getAuthorization(context)).addHeader("product", "android").build());

        final ExpenseViewHolder viewHolder = holder;
        // Loads the image at half the source size and bypasses both the disk and memory caches, so
        // every bind fetches the image again.
        Glide.with(context)
                .asBitmap()
                .load(secureUrl)
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean firstResource) {
                        // A failed load hides the receipt area, so expenses without a document
                        // show no empty frame; returning false lets Glide carry on with its normal
                        // failure handling.
                        holder.receiptContainer.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                        // Returning false here hands the bitmap on to the target below rather than
                        // consuming it.
                        return handleBitmap((Bitmap) resource, model, target, dataSource, firstResource);
                    }

                    public boolean handleBitmap(Bitmap resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                        return false;
                    }
                })
                .into(new BitmapImageViewTarget(holder.receiptImage) {
                    // The receipt area becomes visible once a bitmap arrives; until then it keeps
                    // whatever visibility the recycled holder last had.
                    @Override
                    public void onResourceReady(Bitmap resource, Transition transition) {
                        super.onResourceReady(resource, transition);
                        viewHolder.receiptImage.setImageBitmap(resource);
                        viewHolder.receiptContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    @NonNull
    @Override
    public ExpenseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.expense_card, parent, false);
        return new ExpenseViewHolder(view);
    }

    /**
     * Replaces any earlier listener. Holders read the field at click time, so a listener set after
     * binding still takes effect.
     */
    public void setOnExpenseClickListener(OnExpenseClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return expenses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ExpenseViewHolder holder, int position) {
        bindExpense(holder, position);
    }

    public interface OnExpenseClickListener {
        void onExpenseClick(int position, View v);
    }

    /**
     * An inner class, so that its click handler can reach the adapter's listener.
     */
    public class ExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cardView;
        private TextView expenseTypeText;
        private TextView expenseDateText;
        private TextView recurrenceText;
        private TextView amountText;
        private TextView commentsText;
        private TextView deleteButton;
        private ImageView receiptImage;
        private FloatingActionButton deletePhotoButton;
        private RelativeLayout receiptContainer;

        public ExpenseViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.expense_card_view);
            expenseTypeText = (TextView) view.findViewById(R.id.expense_type);
            expenseDateText = (TextView) view.findViewById(R.id.expense_date);
            recurrenceText = (TextView) view.findViewById(R.id.expense_recurrence);
            amountText = (TextView) view.findViewById(R.id.expense_amount);
            commentsText = (TextView) view.findViewById(R.id.expense_comments);
            deleteButton = (TextView) view.findViewById(R.id.expense_card_deleteButton);
            receiptContainer = (RelativeLayout) view.findViewById(R.id.receiptContainer);
            deletePhotoButton = (FloatingActionButton) view.findViewById(R.id.deletePhotoButton);
            receiptImage = (ImageView) view.findViewById(R.id.receiptImageView);

            // All five views route to the same onClick, which tells them apart only through the
            // view it passes on.
            deleteButton.setOnClickListener(this);
            cardView.setOnClickListener(this);
            expenseTypeText.setOnClickListener(this);
            receiptImage.setOnClickListener(this);
            deletePhotoButton.setOnClickListener(this);
        }

        /**
         * getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no current
         * position, so the listener should check for it.
         */
        @Override
        public void onClick(View v) {
            // Throws NullPointerException if no listener has been set on this adapter.
            clickListener.onExpenseClick(getAdapterPosition(), v);
        }
    }
}
