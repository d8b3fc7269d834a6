/*
 * Public fields only, with no accessors or checks, so any code may set them.
 */
package com.cylerel.videomaker.models;

/**
 * An audio file used as the video's music; trackDuration is in milliseconds.
 */
public class MusicTrack {
    public String trackPath;
    public String trackName;
    public long trackDuration;
}
