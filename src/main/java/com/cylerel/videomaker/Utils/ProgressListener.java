/*
 * Callbacks that report the progress of each of two phases as a float, and the path of the
 * finished video.
 */
package com.cylerel.videomaker.Utils;

/**
 * Progress of making a video: the first phase renders the frames, the second encodes them.
 */
public interface ProgressListener {
    void onFirstPhaseProgress(float progress);

    void onSecondPhaseProgress(float progress);

    void onVideoCreated(String videoPath);
}
