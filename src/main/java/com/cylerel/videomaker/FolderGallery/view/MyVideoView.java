/*
 * Calls its listener right after the VideoView's own start and pause.
 */
package com.cylerel.videomaker.FolderGallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts (hide the controls) and pauses (show
 * them).
 */
public class MyVideoView extends VideoView {
    /**
     * Null until set; each callback is skipped while it is null.
     */
    private OnPlayPauseListener listener;

    public interface OnPlayPauseListener {
        void hideControls();

        void showControls();
    }

    public MyVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // The listener is told after super.start() returns, whether or not playback has actually
        // begun.
        super.start();
        if (listener != null) {
            listener.hideControls();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.showControls();
        }
    }
}
