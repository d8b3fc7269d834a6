/*
 * A plain mutable holder. imagePath keys App's count cache, and savedPath stays null until
 * setSavedPath is called.
 */
package com.cylerel.videomaker.model;

/**
 * A photo of the device: its path and album, and the composed copy once saved.
 */
public class ImageItem {
    public String imagePath;
    public String imageAlbum;
    public String savedPath;

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }
}
