/*
 * Binds the list of VideoItem that VideoListActivity passes in; the activity calls refresh after
 * changing it. The selection lives in the static selectedVideos map, keyed by adapter position, so
 * it outlives the adapter and the owner must clear it. The static VideoListActivity.selectionMode
 * decides, for every row, whether the checkbox shows and what a tap does. Each change to the
 * selection calls back activity.onSelectionChanged.
 */
package com.cylerel.videomaker.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cylerel.videomaker.Activities.VideoListActivity;
import com.cylerel.videomaker.Activities.VideoPlayActivity;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.model.VideoItem;
import com.simbaone.videomaker.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row a made video. In selection mode a tap toggles the row in selectedVideos (list position
 * to item); otherwise it plays the video.
 */
public class PublishedVideoAdapter extends RecyclerView.Adapter<PublishedVideoAdapter.VideoViewHolder> {
    /**
     * Keys are positions, not paths, so they stay correct only while the list order is unchanged.
     * The values let the owner reach each file without indexing the list.
     */
    public static HashMap<Integer, VideoItem> selectedVideos = new HashMap<>();
    private VideoListActivity activity;
    /**
     * The caller's own list object is held, so changes the caller makes there show after refresh.
     */
    private ArrayList<VideoItem> videos;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public interface VideoListChangeListener {
        void onListChanged();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView title;
        TextView duration;
        CheckBox checkBox;

        public VideoViewHolder(View view) {
            super(view);
            this.thumb = (ImageView) view.findViewById(R.id.ivVideoThumb);
            this.title = (TextView) view.findViewById(R.id.tvVideoTitle);
            this.duration = (TextView) view.findViewById(R.id.tvVideoDuration);
            this.checkBox = (CheckBox) view.findViewById(R.id.cbVideoSelect);
        }
    }

    public PublishedVideoAdapter(VideoListActivity activity, ArrayList<VideoItem> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    public void refresh() {
        // Redraws every row. This is needed after the list or selectionMode changes, because
        // checkbox visibility depends on the mode.
        notifyDataSetChanged();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new VideoViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_published_video, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, final int i) {
        final VideoItem video = videos.get(i);
        // Glide is given the video's path and draws a frame of the video as the thumbnail.
        Glide.with(activity).load(video.getPath()).into(holder.thumb);
        holder.title.setText(video.getTitle());
        holder.duration.setText(MediaUtils.formatDuration(video.getDuration()));
        holder.checkBox.setVisibility(VideoListActivity.selectionMode ? View.VISIBLE : View.GONE);
        // The checked state is set on every bind; otherwise a recycled holder would keep another
        // row's tick.
        holder.checkBox.setChecked(selectedVideos.containsKey(i));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoListActivity.selectionMode) {
                    // Works as a toggle: tapping row 0 twice adds and then removes key 0, leaving
                    // the map as it was.
                    if (selectedVideos.containsKey(i)) {
                        selectedVideos.remove(i);
                    } else {
                        selectedVideos.put(i, video);
                    }
                    notifyItemChanged(i);
                    activity.onSelectionChanged();
                    // Returning here keeps a tap in selection mode from also playing the video.
                    return;
                }
                Intent intent = new Intent(activity, VideoPlayActivity.class);
                // The path travels in EXTRA_TEXT, the extra that VideoPlayActivity receives from
                // this adapter.
                intent.putExtra(Intent.EXTRA_TEXT, video.getPath());
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
