/*
 * One instance, stored in onCreate, carries the current project for every screen and service, so
 * getInstance returns null until the application has been created. addSelectedImage,
 * removeSelectedImage and replaceImage change the photo list and selectionCache together, so the
 * per-path counts match the list; changing selectedImages directly skips the counts. onCreate also
 * restores the seconds per photo from preferences and sets MediaUtils' folders, so those folders
 * stay null until then. resetState returns the project fields to their starting values but keeps
 * imageDuration and the progress listener.
 */
package com.cylerel.videomaker.Application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.cylerel.videomaker.Services.CreateVideoService;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.ProgressListener;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.models.MusicTrack;
import com.cylerel.videomaker.theme.TransitionTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the project being made: the chosen photos, theme, seconds per photo, music, frame overlay
 * and the rendered frame files. Screens and services share it through getInstance().
 */
public class App extends Application {
    /**
     * Every rendered frame and composed photo is this size.
     */
    public static final int VIDEO_WIDTH = 640;
    public static final int VIDEO_HEIGHT = 360;
    /**
     * Set to stop ImageCreatorService at its next frame.
     */
    public static volatile boolean stopImageCreation = false;
    public static boolean isImageListChanged = false;
    private static App instance;

    public final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    /**
     * Image path to the number of times that image is in the selection.
     */
    public final HashMap<String, Integer> selectionCache = new HashMap<>();
    /**
     * ImageCreatorService clears these two lists at the start of each run and then adds the same
     * frame path to both, in frame order.
     */
    public final ArrayList<String> frameImages = new ArrayList<>();
    public final ArrayList<String> videoImages = new ArrayList<>();
    public TransitionTheme selectedTheme = TransitionTheme.values()[0];
    public int selectedIndex = 0;
    /**
     * Both start at Integer.MAX_VALUE, and resetState puts them back there.
     */
    public int minPos = Integer.MAX_VALUE;
    public int restartIndex = Integer.MAX_VALUE;
    public boolean isEditMode = false;
    public boolean isEditing = false;
    public boolean musicSelected = false;
    private float imageDuration;
    private MusicTrack musicData;
    private int frameResId = -1;
    private ProgressListener progressListener;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The seconds per photo chosen in the preview are kept under "second".
        imageDuration = getSharedPreferences("service_validation", MODE_PRIVATE).getFloat("second", 1.5f);
        // All app folders sit under one Pic2Video folder on external storage; the temp folder's
        // leading dot keeps it hidden in most file listings.
        File root = new File(Environment.getExternalStorageDirectory(), "Pic2Video");
        MediaUtils.folder = new File(root, "Videos");
        MediaUtils.outputDir = MediaUtils.folder;
        MediaUtils.tempDir = new File(root, ".temp");
        MediaUtils.overlayFile = new File(MediaUtils.tempDir, "overlay.png");
        // mkdirs does nothing when the folders already exist, so this runs safely on every start.
        MediaUtils.folder.mkdirs();
        MediaUtils.tempDir.mkdirs();
    }

    /**
     * Goes through every running service the ActivityManager reports and compares full class
     * names, so a service counts only while it is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void addSelectedImage(ImageItem imageItem) {
        selectedImages.add(imageItem);
        countSelection(imageItem, 1);
    }

    /**
     * List.remove returns the item it took out, and that item's path is counted down; an index out
     * of range throws before any count changes.
     */
    public void removeSelectedImage(int index) {
        countSelection(selectedImages.remove(index), -1);
    }

    public void replaceImage(ImageItem imageItem, int position) {
        // List.set returns the item it replaced, so the old path is counted down before the new
        // one is counted up.
        countSelection(selectedImages.set(position, imageItem), -1);
        countSelection(imageItem, 1);
    }

    /**
     * Keeps per-path counts of at least 1. For example, a path added twice maps to 2, one removal
     * leaves 1, and a second removal drops the key rather than storing 0.
     */
    private void countSelection(ImageItem imageItem, int change) {
        Integer count = selectionCache.get(imageItem.imagePath);
        int newCount = (count == null ? 0 : count) + change;
        if (newCount > 0) {
            selectionCache.put(imageItem.imagePath, newCount);
        } else {
            selectionCache.remove(imageItem.imagePath);
        }
    }

    public void clearAllSelection() {
        selectedImages.clear();
        selectionCache.clear();
    }

    /**
     * Starts a fresh project.
     */
    public void resetState() {
        clearAllSelection();
        frameImages.clear();
        videoImages.clear();
        selectedTheme = TransitionTheme.values()[0];
        selectedIndex = 0;
        minPos = Integer.MAX_VALUE;
        restartIndex = Integer.MAX_VALUE;
        isEditMode = false;
        isEditing = false;
        musicSelected = false;
        musicData = null;
        frameResId = -1;
    }

    public String getSelectedTheme() {
        return selectedTheme.name();
    }

    public void setThemeName(String name) {
        // valueOf throws IllegalArgumentException for a name that is not a TransitionTheme
        // constant.
        selectedTheme = TransitionTheme.valueOf(name);
    }

    public float getImageDuration() {
        return imageDuration;
    }

    public void setImageDuration(float imageDuration) {
        this.imageDuration = imageDuration;
    }

    public MusicTrack getMusicData() {
        return musicData;
    }

    public void setMusicData(MusicTrack musicData) {
        this.musicData = musicData;
    }

    public int getFrameResId() {
        return frameResId;
    }

    public void setFrameResId(int frameResId) {
        this.frameResId = frameResId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setOnProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Stops the frame rendering and the video run.
     */
    public void cancelProcess() {
        // Only raises flags; the frame loop and the video run stop once they next read them.
        stopImageCreation = true;
        CreateVideoService.recording = false;
    }
}
