/*
 * Shows one more row than there are overlays, with row 0 clearing the overlay. A tap passes the
 * drawable id, or -1 for none, to PreviewActivity.setFrameImage.
 */
package com.cylerel.videomaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.videomaker.Activities.PreviewActivity;
import com.simbaone.videomaker.R;

/**
 * Lists "None" and the frame overlays; a tap puts the overlay over the preview. Every content
 * type currently offers the same overlays.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    /**
     * The order here sets each overlay's place: frames[k] shows at position k + 1 and is labelled
     * Frame k + 1.
     */
    private static final int[] frames = {R.drawable.frame_gold, R.drawable.frame_blue, R.drawable.frame_pink};
    private PreviewActivity previewActivity;
    private LayoutInflater inflater;

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView nameText;

        public FrameViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.ivFrameThumb);
            nameText = (TextView) view.findViewById(R.id.tvFrameName);
        }
    }

    public FrameAdapter(PreviewActivity previewActivity, String contentType) {
        this.previewActivity = previewActivity;
        this.inflater = LayoutInflater.from(previewActivity);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        // Position 0 is "None"; the overlays follow.
        final int res = position == 0 ? -1 : frames[position - 1];
        if (res == -1) {
            // The drawable is cleared because a recycled holder may still show an overlay
            // thumbnail.
            holder.thumb.setImageDrawable(null);
            holder.nameText.setText("None");
        } else {
            holder.thumb.setImageResource(res);
            holder.nameText.setText("Frame " + position);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // res is final, so each listener captures its own row's value. For example, a tap
                // on position 2 passes frame_blue and a tap on position 0 passes -1.
                previewActivity.setFrameImage(res);
            }
        });
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FrameViewHolder(inflater.inflate(R.layout.frame_items, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // The extra row is the None row.
        return frames.length + 1;
    }
}
