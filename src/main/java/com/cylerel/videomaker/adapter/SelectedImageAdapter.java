/*
 * Shows the images in the App singleton's selected list in a RecyclerView, loading each thumbnail
 * with Glide and giving each row a remove button. The adapter keeps no list of its own:
 * getItemCount, getItemViewType and getImage read app.getSelectedImages() on each call, so rows
 * reflect whatever App holds at bind time. A remove tap goes through RemoveClickListener. It
 * adjusts app.selectedIndex, removes the image from App, notifies the optional removeListener, and
 * then rebinds every row. When the activity was opened from preview (activity.fromPreview), remove
 * buttons are hidden once three or fewer images remain.
 */
package com.cylerel.videomaker.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.videomaker.Activities.ImageSelectionActivity;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.SelectedImageViewHolder> {
    public boolean allowAdd = false;
    ImageSelectionActivity activity;
    private App app;
    private RequestManager imageLoader;
    private LayoutInflater inflater;
    private ItemClickListener<Object> removeListener;

    public class SelectedImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        private ImageView removeButton;
        private View clickableView;
        View root;

        public SelectedImageViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            thumb = itemView.findViewById(R.id.ivThumb);
            this.removeButton = itemView.findViewById(R.id.ivRemove);
            this.clickableView = itemView.findViewById(R.id.clickableView);
        }
    }

    public SelectedImageAdapter(ImageSelectionActivity activity) {
        this.activity = activity;
        app = App.getInstance();
        inflater = LayoutInflater.from(activity);
        imageLoader = Glide.with(activity);
    }

    /**
     * True only when opened from preview and at most 3 images remain: with 3 images the remove
     * buttons are hidden, with 4 they show.
     */
    private boolean isMinimumReached() {
        return app.getSelectedImages().size() <= 3 && activity.fromPreview;
    }

    /**
     * An index at or past the end yields a fresh ImageItem instead of throwing, so binding against
     * a list that just shrank still gets an object.
     */
    public ImageItem getImage(int pos) {
        ArrayList<ImageItem> images = app.getSelectedImages();
        if (images.size() <= pos) {
            return new ImageItem();
        }
        return images.get(pos);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBindViewHolder(SelectedImageViewHolder holder, int position) {
        // Type 1 rows keep their space in the layout but are made invisible, and get no thumbnail
        // or listener.
        if (getItemViewType(position) == 1) {
            holder.root.setVisibility(View.INVISIBLE);
            return;
        }
        holder.root.setVisibility(View.VISIBLE);
        ImageItem imageItem = getImage(position);
        imageLoader.load(imageItem.imagePath).into(holder.thumb);
        if (isMinimumReached()) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        // The listener captures this bind's position. It stays correct only because each removal
        // calls notifyDataSetChanged, which rebinds every row with its new position.
        holder.removeButton.setOnClickListener(new RemoveClickListener(imageItem, position));
    }

    @Override
    public SelectedImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 inflates grid_selected_item; any other value inflates linear_select_item.
        View view = getItemViewType(i) == 1 ? inflater.inflate(R.layout.grid_selected_item, viewGroup, false)
                : inflater.inflate(R.layout.linear_select_item, viewGroup, false);
        return new SelectedImageViewHolder(view);
    }

    public void setRemoveListener(ItemClickListener<Object> removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public int getItemCount() {
        ArrayList<ImageItem> selectedImages = app.getSelectedImages();
        if (allowAdd) {
            return selectedImages.size();
        }
        return selectedImages.size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        int i = 0;
        // With allowAdd set, every row is type 0. Otherwise, positions past the end of the
        // selected list are type 1.
        if (allowAdd) {
            return 0;
        }
        if (position >= app.getSelectedImages().size()) {
            i = 1;
        }
        return i;
    }

    class RemoveClickListener implements View.OnClickListener {
        private final ImageItem image;
        private final int position;

        RemoveClickListener(ImageItem image, int position) {
            this.image = image;
            this.position = position;
        }

        @Override
        @SuppressLint("WrongConstant")
        public void onClick(View view) {
            if (activity.fromPreview) {
                // Runs before the removal: selectedIndex is capped at the row just before the
                // removed one, and never goes below 0. Example: with selectedIndex 5, removing
                // position 2 gives min(5, 1) = 1, and removing position 0 gives 0.
                app.selectedIndex = Math.min(app.selectedIndex, Math.max(0, this.position - 1));
            }
            app.removeSelectedImage(this.position);
            if (removeListener != null) {
                removeListener.onItemClick(view, this.image);
            }
            // Checked after the removal, so going from 4 images to 3 shows the toast just as the
            // buttons become hidden.
            if (isMinimumReached()) {
                Toast.makeText(SelectedImageAdapter.this.activity, "At least 3 images require \nif you want to remove this images than add more images.", Toast.LENGTH_LONG).show();
            }
            notifyDataSetChanged();
        }
    }
}
