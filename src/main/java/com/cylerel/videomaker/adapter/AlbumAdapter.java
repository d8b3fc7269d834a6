/*
 * Queries MediaStore once in the constructor, groups the image rows by bucket id into albums, and
 * shows one row per album. The chosen album is published through the static chosenImages, which
 * ImageAdapter reads for both its count and its rows. A tap replaces that list, redraws every row
 * so that only the new one is highlighted, and hands the list to the click listener so the photo
 * grid can refresh.
 */
package com.cylerel.videomaker.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.cylerel.videomaker.Activities.ImageSelectionActivity;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the device's photo albums (MediaStore buckets), each with its newest photo as cover and
 * its photo count. The first album is chosen at start; a tap chooses another.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * The photos of the chosen album, newest first. ImageAdapter shows them.
     */
    static ArrayList<ImageItem> chosenImages = new ArrayList<>();
    /**
     * Albums are kept in the order their first row appears. Because rows arrive newest first, the
     * album with the newest photo comes first, and element 0 of each list is that album's newest
     * photo.
     */
    private final ArrayList<ArrayList<ImageItem>> albums = new ArrayList<>();
    /**
     * Adapter position of the highlighted album; it starts at 0 to match the chosenImages set in
     * the constructor.
     */
    private int selected = 0;
    private LayoutInflater inflater;
    private RequestManager imageLoader;
    private ItemClickListener<Object> clickListener;

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView nameText;

        public AlbumViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.ivAlbumCover);
            nameText = (TextView) view.findViewById(R.id.tvAlbumName);
        }
    }

    public AlbumAdapter(ImageSelectionActivity activity) {
        inflater = LayoutInflater.from(activity);
        imageLoader = Glide.with(activity);
        HashMap<String, ArrayList<ImageItem>> byBucket = new HashMap<>();
        // Columns are read by index below: 0 is the bucket id, 1 the bucket name and 2 the file
        // path. Sorting by DATE_TAKEN descending puts each album's photos newest first.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // A null cursor leaves no albums.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The map finds an existing album in constant time, while the albums list keeps
                // the display order. Both hold the same list object, so adding to it updates both.
                ArrayList<ImageItem> album = byBucket.get(cursor.getString(0));
                if (album == null) {
                    album = new ArrayList<>();
                    byBucket.put(cursor.getString(0), album);
                    albums.add(album);
                }
                ImageItem item = new ImageItem();
                item.imageAlbum = cursor.getString(1);
                item.imagePath = cursor.getString(2);
                album.add(item);
            }
            cursor.close();
        }
        // With no photos, chosenImages becomes a fresh empty list. Otherwise it is the very list
        // of album 0, not a copy.
        chosenImages = albums.isEmpty() ? new ArrayList<ImageItem>() : albums.get(0);
    }

    public void setOnItemClickListener(ItemClickListener<Object> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        ArrayList<ImageItem> album = albums.get(position);
        // An album is created only when a row for it is read, so element 0 always exists. It is
        // the newest photo and supplies both the cover and the album name.
        imageLoader.load(album.get(0).imagePath).into(holder.cover);
        holder.nameText.setText(album.get(0).imageAlbum + " (" + album.size() + ")");
        // For example, with three albums and selected set to 1, row 1 is light grey and rows 0 and
        // 2 are transparent.
        holder.itemView.setBackgroundColor(position == selected ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the holder's current position rather than the position it was bound at,
                // which may be stale.
                selected = holder.getAdapterPosition();
                chosenImages = albums.get(selected);
                // A full refresh is needed because both the old and the new selected rows change
                // background.
                notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onItemClick(view, chosenImages);
                }
            }
        });
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AlbumViewHolder(inflater.inflate(R.layout.album_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
