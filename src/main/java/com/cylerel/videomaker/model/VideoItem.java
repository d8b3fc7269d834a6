/*
 * A plain holder of a video's path, title and duration. PublishedVideoAdapter reads these through
 * the getters, formats the duration with MediaUtils.formatDuration and plays the video by its
 * path. dateTaken has no accessor.
 */
package com.cylerel.videomaker.model;

/**
 * A video of the app's folder.
 */
public class VideoItem {
    public String path;
    public String title;
    public long duration;
    public long dateTaken;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
