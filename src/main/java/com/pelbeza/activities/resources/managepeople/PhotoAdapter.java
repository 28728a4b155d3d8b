/*
 * Shows one thumbnail per staff document in a RecyclerView. Each element of documents is a
 * document name. bindThumbnail builds that document's image address from pgId, staffId and the
 * name, loads it with a gallery placeholder, tags the container with the full address and tags the
 * delete button with the bare name. Clicks on either view go to the OnPhotoClickListener with the
 * position and the clicked view, so the listener tells the two actions apart by view id and reads
 * the matching tag.
 */
package com.pelbeza.activities.resources.managepeople;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelbeza.R;

import java.util.List;

import app.support.ImageLoader;

public class PhotoAdapter extends RecyclerView.Adapter {

    /**
     * Each PhotoAdapter keeps its own, set by its setClickListener. It must be set before any
     * click.
     */
    private OnPhotoClickListener clickListener;

    private final Context context;
    /**
     * Each element is cast to String when bound, so the list must contain only document names.
     */
    private final List documents;
    private final String pgId;
    private final String staffId;

    public PhotoAdapter(Context context, List documents, String pgId, String staffId) {
        this.documents = documents;
        this.context = context;
        this.pgId = pgId;
        this.staffId = staffId;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_thumbnail, parent, false);

        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PhotoViewHolder instances.
        bindThumbnail((PhotoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        public View thumbnailContainer;
        public ImageView thumbnailImage;
        public FloatingActionButton deleteButton;

        public PhotoViewHolder(View view) {
            super(view);
            thumbnailContainer = view.findViewById(R.id.thumbnailContainer);
            thumbnailImage = view.findViewById(R.id.thumbnail);
            deleteButton = view.findViewById(R.id.deletePhotoButton);
            deleteButton.setOnClickListener(this);
            thumbnailContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Inner class, so it reaches the adapter's clickListener. Both the delete button and
            // the thumbnail container route here.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public interface OnPhotoClickListener {

        public void onItemClick(int position, View v);
    }

    public void bindThumbnail(PhotoViewHolder holder, int position) {
        String staffDocument = (String) documents.get(position);
        // The same pgId and staffId go into every address, so one adapter serves exactly one staff
        // member. For example, the name "a.jpg" ends the address with "/document/a.jpg".
        String documentUrl = "https://api.example/rest/" + pgId + "/staff/" + staffId + "/document/" + staffDocument;

        holder.thumbnailContainer.setTag(documentUrl);
        ImageLoader.loadImageWithPlaceholder(context, documentUrl,
                holder.thumbnailImage, R.drawable.ic_gallery);
        // The delete button gets only the name, while the container gets the full address used for
        // preview.
        holder.deleteButton.setTag(staffDocument);
    }

    public void setClickListener(OnPhotoClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
