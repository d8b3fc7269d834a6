/*
 * Reads App.getSelectedImages() on every call instead of holding a copy, so the rows always follow
 * the selection's current order. swapItems changes that list in place and tells RecyclerView about
 * the move. Numbers are 1-based positions, so they follow a photo's place rather than the photo
 * itself.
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
import com.cylerel.videomaker.Activities.ImageEditActivity;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

import java.util.ArrayList;

/**
 * Shows App's selected photos in their order, each numbered; dragging reorders them.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageListViewHolder> {
    private App app;
    private LayoutInflater inflater;
    private RequestManager imageLoader;

    public class ImageListViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView numberText;

        public ImageListViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.ivImage);
            numberText = (TextView) view.findViewById(R.id.tvNumber);
        }
    }

    public ImageListAdapter(ImageEditActivity activity) {
        app = App.getInstance();
        inflater = LayoutInflater.from(activity);
        imageLoader = Glide.with(activity);
    }

    /**
     * Moves the photo at from to the place to in the selection; the photos between shift by one,
     * so neighbours swap places.
     */
    public void swapItems(int from, int to) {
        ArrayList<ImageItem> images = app.getSelectedImages();
        // remove returns the moved item, which is then inserted at to. For example, order A, B, C
        // with from 0 and to 2 gives B, C, A. to must be a valid index after the removal, or add
        // throws.
        images.add(to, images.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public void onBindViewHolder(ImageListViewHolder holder, int position) {
        // Thumbnails load from the original imagePath, not from savedPath.
        imageLoader.load(app.getSelectedImages().get(position).imagePath).into(holder.image);
        holder.numberText.setText(String.valueOf(position + 1));
    }

    @Override
    public ImageListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ImageListViewHolder(inflater.inflate(R.layout.image_list_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return app.getSelectedImages().size();
    }
}
