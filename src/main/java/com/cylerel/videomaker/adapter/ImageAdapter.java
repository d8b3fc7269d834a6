/*
 * Takes both its size and its rows from AlbumAdapter.chosenImages, so the grid shows whatever list
 * that static field points to, and the owner must refresh this adapter after the album changes.
 * Badge counts come from App.selectionCache, keyed by path. Taps go through App.addSelectedImage,
 * and the tapped cell is then redrawn from that cache.
 */
package com.cylerel.videomaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.cylerel.videomaker.Activities.ImageSelectionActivity;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

/**
 * Shows the photos of the album chosen in AlbumAdapter, each with a badge telling how often it is
 * in the selection. A tap adds the photo to the selection once more.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private App app;
    private LayoutInflater inflater;
    private RequestManager imageLoader;
    private ItemClickListener<Object> clickListener;

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView countText;

        public ImageViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.ivImage);
            countText = (TextView) view.findViewById(R.id.tvSelectedCount);
        }
    }

    public ImageAdapter(ImageSelectionActivity activity) {
        app = App.getInstance();
        inflater = LayoutInflater.from(activity);
        imageLoader = Glide.with(activity);
    }

    public void setOnItemClickListener(ItemClickListener<Object> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        ImageItem image = AlbumAdapter.chosenImages.get(position);
        imageLoader.load(image.imagePath).into(holder.image);
        // A missing key and a count of 0 both hide the badge, so a photo removed down to zero
        // picks shows no badge.
        Integer count = app.selectionCache.get(image.imagePath);
        if (count != null && count > 0) {
            holder.countText.setText(String.valueOf(count));
            holder.countText.setVisibility(View.VISIBLE);
        } else {
            // GONE is set explicitly because a recycled holder may still carry a visible badge
            // from another photo.
            holder.countText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each pick is an item of its own, so a photo chosen twice keeps two saved paths.
                ImageItem picked = AlbumAdapter.chosenImages.get(holder.getAdapterPosition());
                ImageItem item = new ImageItem();
                item.imagePath = picked.imagePath;
                item.imageAlbum = picked.imageAlbum;
                app.addSelectedImage(item);
                // Redraws only this cell so its badge shows the new count, for example 2 after a
                // second tap on the same photo.
                notifyItemChanged(holder.getAdapterPosition());
                if (clickListener != null) {
                    // The listener receives the new item, whose savedPath is still null, not the
                    // album's item.
                    clickListener.onItemClick(view, item);
                }
            }
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ImageViewHolder(inflater.inflate(R.layout.image_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return AlbumAdapter.chosenImages.size();
    }
}
