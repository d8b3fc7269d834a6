/*
 * Checks App's image selection bookkeeping, MediaUtils formatting and temp cleanup, and
 * BitmapUtils drawing. selectionCache counts how many times each path appears in the selected list
 * and must follow every add, remove and replace, while resetState returns everything to defaults.
 * Native graphics mode gives real pixel values for the bitmap checks.
 */
package com.cylerel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.BitmapUtils;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.theme.TransitionTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStateTest {

    /**
     * Builds an item with only its path set, which is all the selection cache keys on.
     */
    private static ImageItem image(String path) {
        ImageItem item = new ImageItem();
        item.imagePath = path;
        return item;
    }

    @Test
    public void selectionKeepsCountsThroughAddRemoveReplaceAndClear() {
        App app = App.getInstance();
        app.addSelectedImage(image("/a.jpg"));
        app.addSelectedImage(image("/b.jpg"));
        // Duplicates stay in the list, and the cache counts the path twice.
        app.addSelectedImage(image("/a.jpg"));
        assertEquals(2, (int) app.selectionCache.get("/a.jpg"));

        // Removing index 0 drops the first "/a.jpg", shifts "/b.jpg" to the front and lowers the
        // count for "/a.jpg" to 1.
        app.removeSelectedImage(0);
        assertEquals("/b.jpg", app.getSelectedImages().get(0).imagePath);
        assertEquals(1, (int) app.selectionCache.get("/a.jpg"));

        // Replacing removes the old path's entry entirely once its count reaches zero, and counts
        // the new path once.
        app.replaceImage(image("/c.jpg"), 0);
        assertEquals("/c.jpg", app.getSelectedImages().get(0).imagePath);
        assertFalse(app.selectionCache.containsKey("/b.jpg"));
        assertEquals(1, (int) app.selectionCache.get("/c.jpg"));

        app.setThemeName(TransitionTheme.FENCE.name());
        app.setFrameResId(7);
        // resetState empties the list and cache and restores SHUFFLE, frame id -1 and no music,
        // undoing the FENCE and 7 set just above.
        app.resetState();
        assertTrue(app.getSelectedImages().isEmpty());
        assertTrue(app.selectionCache.isEmpty());
        assertEquals(TransitionTheme.SHUFFLE.name(), app.getSelectedTheme());
        assertEquals(-1, app.getFrameResId());
        assertNull(app.getMusicData());
    }

    @Test
    public void formatDurationAndTempFolderClearing() throws Exception {
        // Seconds are truncated, so 999 ms gives "00:00". Minutes do not roll into hours, so
        // 3661000 ms gives "61:01".
        assertEquals("00:00", MediaUtils.formatDuration(999));
        assertEquals("01:23", MediaUtils.formatDuration(83000));
        assertEquals("61:01", MediaUtils.formatDuration(3661000));

        File sub = new File(MediaUtils.tempDir, "frames");
        sub.mkdirs();
        assertTrue(new File(sub, "f.jpg").createNewFile());
        // Nested files and folders are removed, but tempDir itself stays as an empty directory.
        MediaUtils.clearTempFiles();
        assertTrue(MediaUtils.tempDir.isDirectory());
        assertEquals(0, MediaUtils.tempDir.list().length);
    }

    @Test
    public void composeFitsThePhotoWholeAndCentredOnACoveringBackground() {
        Bitmap photo = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Resizing to the video size covers the whole frame with the photo, so a corner pixel is
        // red.
        Bitmap background = BitmapUtils.resize(photo, App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
        assertEquals(App.VIDEO_WIDTH, background.getWidth());
        assertEquals(Color.RED, background.getPixel(5, 5));

        // Repainting the background blue makes photo pixels and background pixels distinguishable
        // in the composed result.
        background.eraseColor(Color.BLUE);
        Bitmap result = BitmapUtils.compose(photo, background, App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
        assertEquals(App.VIDEO_WIDTH, result.getWidth());
        assertEquals(App.VIDEO_HEIGHT, result.getHeight());
        // 100x200 fitted into 640x360 is 180x360, from x = 230 to 410.
        assertEquals(Color.RED, result.getPixel(320, 5));
        assertEquals(Color.RED, result.getPixel(235, 355));
        assertEquals(Color.BLUE, result.getPixel(225, 180));
        assertEquals(Color.BLUE, result.getPixel(415, 180));
    }
}
