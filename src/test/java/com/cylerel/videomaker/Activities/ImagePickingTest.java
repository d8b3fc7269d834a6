/*
 * Robolectric tests of photo picking. A fixture writes four JPEGs into one DCIM album and
 * registers the MediaStoreProvider stub under the media authority, so ImageSelectionActivity's
 * query finds them. The tests drive the real screens through taps on RecyclerView holders and drag
 * callbacks, then check both the views and App's shared selection. App is a process-wide
 * singleton, so setUp resets the flags that would otherwise carry between tests, and the helpers
 * idle the main looper before reading holders so pending layouts have run.
 */
package com.cylerel.videomaker.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.stubs.MediaStoreProvider;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.PendingSelection;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickingTest {
    private App app;
    /**
     * setUp fills this with the four file paths in the order written, p0 to p3.
     */
    private final String[] paths = new String[4];

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        App.isImageListChanged = false;
        PendingSelection.hasPending = false;
        // Files go under the external storage root in a folder named Trip, which becomes the album
        // name the first test expects.
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        album.mkdirs();
        for (int i = 0; i < 4; i++) {
            // The photos are 100, 200, 300 and 400 wide by 200 high, each with its own fill, so
            // they are distinct files. arrangesAndSavesPhotos expects each of them, whatever its
            // shape, saved at 640 by 360.
            Bitmap bitmap = Bitmap.createBitmap(100 + 100 * i, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF203040 + 0x30 * i);
            File file = new File(album, "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths[i] = file.getPath();
        }
        // The provider is registered after the files exist, so the stub can list them when the
        // activity queries.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the adapter has laid out its rows. The result is null for a position that is
     * not on screen, which makes the callers throw.
     */
    private static RecyclerView.ViewHolder holder(Activity activity, int list, int position) {
        idle();
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
    }

    private static void tap(Activity activity, int position) {
        holder(activity, R.id.rvImageAlbum, position).itemView.performClick();
    }

    private static void remove(Activity activity, int position) {
        holder(activity, R.id.rvSelectedImagesList, position).itemView.findViewById(R.id.ivRemove).performClick();
    }

    /**
     * Adds photos straight to App without the UI, by index into paths; repeating an index adds a
     * duplicate.
     */
    private void select(int... photos) {
        for (int i : photos) {
            ImageItem item = new ImageItem();
            item.imagePath = paths[i];
            app.addSelectedImage(item);
        }
    }

    private ArrayList<String> selectedPaths() {
        ArrayList<String> list = new ArrayList<>();
        for (ImageItem item : app.getSelectedImages()) {
            list.add(item.imagePath);
        }
        return list;
    }

    /**
     * Builds a single-pointer event at x 5 and the given y. downTime and metaState are both 0, so
     * a DOWN, MOVE and UP sequence forms one gesture.
     */
    private static void touch(View view, int action, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, y, 0));
    }

    @Test
    public void picksPhotosOfTheAlbum() {
        ImageSelectionActivity activity = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        // The label is the album name followed by its photo count in parentheses.
        assertEquals("Trip (4)", ((TextView) holder(activity, R.id.rvAlbum, 0).itemView.findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rvImageAlbum)).getAdapter().getItemCount());
        // Newest first: the photo tapped first and twice is one of the album's.
        tap(activity, 0);
        tap(activity, 0);
        tap(activity, 1);
        // Three picks give three selected items, although only two photos are distinct: the count
        // is of items, not of photos.
        assertEquals("3", text(activity, R.id.tvImageCount));
        assertEquals("Next (3)", text(activity, R.id.toolbar_next));
        // The first photo's badge reads 2 because selectionCache counts each pick of its path.
        assertEquals("2", ((TextView) holder(activity, R.id.rvImageAlbum, 0).itemView.findViewById(R.id.tvSelectedCount)).getText().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvSelectedImagesList)).getAdapter().getItemCount());

        // Removing strip row 0 drops one pick of the photo tapped twice, so its badge falls to 1
        // and the total to 2.
        remove(activity, 0);
        assertEquals("Next (2)", text(activity, R.id.toolbar_next));
        assertEquals("1", ((TextView) holder(activity, R.id.rvImageAlbum, 0).itemView.findViewById(R.id.tvSelectedCount)).getText().toString());
        // With two items, Next refuses, shows the toast and starts nothing. The toast text is
        // matched exactly.
        activity.findViewById(R.id.toolbar_next).performClick();
        assertEquals("Please Select more then 2 Images for create video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Dragging the header up expands the pane (grid, content hidden); a tap collapses it.
        View header = activity.findViewById(R.id.settings_pane_header);
        // Moving from y 400 to y 0 is an upward drag of 400 pixels; afterwards the pane uses a
        // grid and hides the default panel.
        touch(header, MotionEvent.ACTION_DOWN, 400);
        touch(header, MotionEvent.ACTION_MOVE, 0);
        touch(header, MotionEvent.ACTION_UP, 0);
        RecyclerView strip = activity.findViewById(R.id.rvSelectedImagesList);
        assertTrue(strip.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.GONE, activity.findViewById(R.id.default_home_screen_panel).getVisibility());
        // A down and an up at the same point with no move in between count as a tap.
        touch(header, MotionEvent.ACTION_DOWN, 0);
        touch(header, MotionEvent.ACTION_UP, 0);
        assertFalse(strip.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.default_home_screen_panel).getVisibility());

        // A third pick reaches the minimum of three, so Next opens ImageEditActivity and finishes
        // the picker.
        tap(activity, 3);
        activity.findViewById(R.id.toolbar_next).performClick();
        assertEquals(ImageEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void arrangesAndSavesPhotos() throws Exception {
        // The edit screen reads the selection when it is created, so the photos are added before
        // it is built.
        select(0, 1, 2);
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvVideoAlbum);
        // Simulates dragging row 0 onto row 1 by calling the drag callback directly. The order
        // becomes p1, p0, p2, and the list is marked as changed.
        activity.dragCallback.onMoved(list, holder(activity, R.id.rvVideoAlbum, 0), 0, holder(activity, R.id.rvVideoAlbum, 1), 1, 0, 0);
        assertEquals(Arrays.asList(paths[1], paths[0], paths[2]), selectedPaths());
        assertTrue(App.isImageListChanged);

        activity.findViewById(R.id.tvNext).performClick();
        Intent next = null;
        // The save ends by starting PreviewActivity through work posted to the main looper, so the
        // test polls up to 300 times at 20 ms, about six seconds, idling the looper each time
        // until an activity start appears.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(20);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // Saved copies are named by their position with two digits, img00 to img02, in the new
        // order. Both App's items and the imageData extra carry those paths.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pic2Video/.temp1");
        for (int i = 0; i < 3; i++) {
            String saved = new File(folder, "img0" + i + ".jpg").getPath();
            assertEquals(saved, app.getSelectedImages().get(i).savedPath);
            assertEquals(saved, next.getStringArrayListExtra("imageData").get(i));
            Bitmap bitmap = BitmapFactory.decodeFile(saved);
            // Every saved image is 640 by 360, whatever the source size; the 100 by 200 photo is
            // no exception.
            assertEquals(640, bitmap.getWidth());
            assertEquals(360, bitmap.getHeight());
        }
    }

    @Test
    public void selectionRules() {
        // From the preview: removal stops at three photos, Next opens nothing, back keeps them.
        select(0, 1, 2, 3);
        // selectedIndex 5 lies past the end of the list. After the removal it is expected at 2,
        // the last valid index for three photos.
        app.selectedIndex = 5;
        ImageSelectionActivity activity = Robolectric.buildActivity(ImageSelectionActivity.class,
                new Intent().putExtra("extra_from_preview", true)).setup().get();
        // Starting from four photos in the preview flow, removing index 3 succeeds and leaves
        // three. At three, the remove icons hide and a toast explains the minimum.
        remove(activity, 3);
        assertEquals(3, app.getSelectedImages().size());
        assertEquals(2, app.selectedIndex);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("At least 3 images require"));
        assertEquals(View.GONE, holder(activity, R.id.rvSelectedImagesList, 0).itemView.findViewById(R.id.ivRemove).getVisibility());
        activity.findViewById(R.id.toolbar_next).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Back in the preview flow returns RESULT_OK and keeps the selection, unlike back in the
        // plain flow below.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, app.getSelectedImages().size());

        // Clear removes every photo, duplicates too.
        select(0);
        activity = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        activity.findViewById(R.id.btnClear).performClick();
        assertTrue(app.getSelectedImages().isEmpty());
        // selectionCache is emptied too, so no badge survives a clear.
        assertTrue(app.selectionCache.isEmpty());
        assertEquals("0", text(activity, R.id.tvImageCount));
        // Back empties the selection and goes home.
        select(1);
        activity.onBackPressed();
        assertTrue(app.getSelectedImages().isEmpty());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moveSkipsTheSlotPastTheEnd() {
        select(0, 1, 2);
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvVideoAlbum);
        RecyclerView.ViewHolder first = holder(activity, R.id.rvVideoAlbum, 0);
        // Moving to index 3, one past the last of three items, is ignored. The move back from 3 to
        // 0 is ignored as well, so the order stays as it was.
        activity.dragCallback.onMoved(list, first, 0, first, 3, 0, 0);
        activity.dragCallback.onMoved(list, first, 3, first, 0, 0, 0);
        assertEquals(Arrays.asList(paths[0], paths[1], paths[2]), selectedPaths());
        // minPos stays at Integer.MAX_VALUE and the changed flag stays false, so neither move
        // counts as a change.
        assertEquals(Integer.MAX_VALUE, app.minPos);
        assertFalse(App.isImageListChanged);
    }
}
