/*
 * Static folder fields, set by App.onCreate and null before it, plus small helpers for durations,
 * deleting files, copying a video to the public Movies folder and saving the theme.
 */
package com.cylerel.videomaker.Utils;

import android.content.Context;
import android.os.Environment;

import com.cylerel.videomaker.Application.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The app's folders and file helpers. App.onCreate sets the folders under external storage.
 */
public class MediaUtils {
    /**
     * The app's video folder; made videos are written here.
     */
    public static File folder;
    public static File outputDir;
    /**
     * Working files: rendered frames, the music copy and the ffmpeg lists.
     */
    public static File tempDir;
    public static File overlayFile;

    public static String getFFmpegPath(Context context) {
        // The path points into the app's native library directory, where the installed .so files
        // live.
        return new File(context.getApplicationInfo().nativeLibraryDir, "libffmpeg.so").getAbsolutePath();
    }

    /**
     * Milliseconds as minutes and seconds: 83000 gives "01:23".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        deleteChildren(file);
        // Children are deleted first, so a folder is empty when its own delete runs; delete
        // results are not checked.
        file.delete();
    }

    /**
     * Empties the temp folder, keeping the folder itself.
     */
    public static void clearTempFiles() {
        deleteChildren(tempDir);
    }

    private static void deleteChildren(File dir) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    /**
     * Copies the video into the device's public Movies folder.
     */
    public static void copyToGallery(String path) throws IOException {
        File source = new File(path);
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        gallery.mkdirs();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(gallery, source.getName()))) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies 8 KB at a time until read returns -1 at the end of the file.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Keeps the theme name in the app's preferences.
     */
    public static void saveTheme(String theme) {
        // Uses the same preferences file in which App keeps the seconds per photo.
        App.getInstance().getSharedPreferences("service_validation", Context.MODE_PRIVATE)
                .edit().putString("theme", theme).apply();
    }
}
