/*
 * Robolectric tests of the saved-videos list and the player. Real MP4 files are made by running
 * the external ffmpeg program into MediaUtils.folder, so ffmpeg must be on the path, and each
 * file's modified time sets its place in the list. setUp reinstalls the MediaStoreProvider stub,
 * empties FileProvider's root cache and resets the static selection state in VideoListActivity,
 * PublishedVideoAdapter and PendingSelection, since those statics would otherwise leak from one
 * test into the next.
 */
package com.cylerel.videomaker.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.stubs.MediaStoreProvider;
import com.cylerel.videomaker.FolderGallery.view.MyVideoView;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.PendingSelection;
import com.cylerel.videomaker.adapter.PublishedVideoAdapter;
import com.simbaone.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        clearFileProviderCache();
        VideoListActivity.selectionMode = false;
        VideoListActivity.allSelected = false;
        PublishedVideoAdapter.selectedVideos = new HashMap<>();
        PendingSelection.path = null;
    }

    /**
     * FileProvider caches its roots, and each test has a new external storage folder.
     */
    static void clearFileProviderCache() throws Exception {
        // Reaches the private static sCache by reflection. If the field does not exist,
        // getDeclaredField throws and every test fails in setUp.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static File mp4(String name, long modified) throws Exception {
        File file = new File(MediaUtils.folder, name);
        // Makes a one-second, 32 by 32, single-colour clip in yuv420p; the test fails unless the
        // process exits with 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=s=32x32:d=1",
                "-pix_fmt", "yuv420p", file.getPath()).start().waitFor());
        // Files with a larger modified time are listed first.
        file.setLastModified(modified);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row of a list position, as shown. */
    private static View row(Activity activity, int position) {
        idle();
        // Throws if the position has no laid-out holder, for example after the list has shrunk.
        return ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum1)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String cell(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void listsNewestFirstSelectsDeletesPlaysAndGoesHome() throws Exception {
        // newer has the larger modified time, so it is row 0 and older is row 1.
        File older = mp4("older.mp4", 1_000_000_000L);
        File newer = mp4("newer.mp4", 2_000_000_000L);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        assertEquals("newer", cell(activity, 0, R.id.tvVideoTitle));
        assertEquals("older", cell(activity, 1, R.id.tvVideoTitle));
        // A one-second clip shows as 00:01.
        assertEquals("00:01", cell(activity, 0, R.id.tvVideoDuration));
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());

        View delete = activity.findViewById(R.id.video_list_remove_all);
        View selectAll = activity.findViewById(R.id.select_all_icon);
        // The first press of the delete icon enters selection mode with zero selected; it deletes
        // nothing.
        delete.performClick();
        assertEquals("0 Selected", text(activity, R.id.toolabr_title));
        row(activity, 0).performClick();
        assertEquals("1 Selected", text(activity, R.id.toolabr_title));
        row(activity, 0).performClick();
        assertEquals("0 Selected", text(activity, R.id.toolabr_title));
        // Select all works as a toggle: the first press selects both videos and the second clears
        // them.
        selectAll.performClick();
        assertEquals("2 Selected", text(activity, R.id.toolabr_title));
        selectAll.performClick();
        assertEquals("0 Selected", text(activity, R.id.toolabr_title));
        // Delete with nothing selected shows a toast and stays in selection mode.
        delete.performClick();
        assertEquals("Select video.", ShadowToast.getTextOfLatestToast());

        // Only row 1, the older file, is selected, so confirming deletes just that file and leaves
        // selection mode, and the title returns to My Videos.
        row(activity, 1).performClick();
        delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum1)).getAdapter().getItemCount());
        assertEquals("My Videos", text(activity, R.id.toolabr_title));

        // Outside selection mode, a tap plays the video and passes its path in EXTRA_TEXT.
        row(activity, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newer.getPath(), play.getStringExtra(Intent.EXTRA_TEXT));
        // Back starts HomeActivity.
        activity.findViewById(R.id.toolbar_back).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyViewPendingTitleSelectAllToggleAndDeleteOfExistingFilesOnly() throws Exception {
        // With no files present, the empty view shows.
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());

        // The video just made is listed once, titled from its path, with its own metadata.
        File clip = mp4("clip.mp4", 2_000_000_000L);
        File other = mp4("other.mp4", 1_000_000_000L);
        // Metadata is registered for the clip's URI, so its duration reads 3000 ms and shows as
        // 00:03 rather than the file's real one second.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The activity clears path after reading it, and the item count of 2 shows the clip is not
        // added a second time beside its own file entry.
        PendingSelection.path = clip.getPath();
        activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        assertNull(PendingSelection.path);
        assertEquals("clip", cell(activity, 0, R.id.tvVideoTitle));
        assertEquals("00:03", cell(activity, 0, R.id.tvVideoDuration));
        assertEquals("other", cell(activity, 1, R.id.tvVideoTitle));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum1)).getAdapter().getItemCount());

        View delete = activity.findViewById(R.id.video_list_remove_all);
        View selectAll = activity.findViewById(R.id.select_all_icon);
        delete.performClick();
        row(activity, 0).performClick();
        // With one video already selected, select all gives two; a second press clears everything,
        // not just the rows it added.
        selectAll.performClick();
        assertEquals("2 Selected", text(activity, R.id.toolabr_title));
        selectAll.performClick();
        assertEquals("0 Selected", text(activity, R.id.toolabr_title));
        // No keeps the files but still leaves selection mode.
        selectAll.performClick();
        delete.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(clip.exists() && other.exists());
        assertFalse(VideoListActivity.selectionMode);

        // This re-enters selection mode, selects both videos, then deletes other.mp4 from disk
        // without the list knowing. Confirming still deletes clip, and with no file left the empty
        // view shows.
        delete.performClick();
        selectAll.performClick();
        assertTrue(other.delete());
        delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void playsPausesSeeksSharesAndOpensMyVideos() throws Exception {
        File video = mp4("play.mp4", 1_000_000_000L);
        // Registers a 5000 ms duration for the path so the shadow player can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, video.getPath())).setup().get();
        MyVideoView videoView = activity.findViewById(R.id.videoView);
        // The device prepares the video for the view.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // The shadow view has no real player, so the test sets the duration and fires the prepared
        // listener by hand.
        shadowOf(videoView).setDuration(player.getDuration());
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        // 5000 ms shows as 00:05 and becomes the seek bar's max, so the bar counts in
        // milliseconds.
        assertEquals("00:05", text(activity, R.id.tvDuration));
        SeekBar seekBar = activity.findViewById(R.id.sbVideo);
        assertEquals(5000, seekBar.getMax());

        View icon = activity.findViewById(R.id.ivPlayPause);
        // After playback starts, the icon becomes invisible once 600 ms of main-looper time has
        // passed.
        icon.performClick();
        assertTrue(videoView.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // The seek takes effect only when tracking stops. After 200 ms the position is 3000 and
        // the elapsed label reads 00:03.
        seekBar.setProgress(3000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3000, videoView.getCurrentPosition());
        assertEquals("00:03", text(activity, R.id.tvDuration1));
        icon.performClick();
        assertFalse(videoView.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Without WhatsApp installed, sharing shows a toast.
        activity.findViewById(R.id.tvWhatsApp).performClick();
        assertEquals("Please Install Whatsapp", ShadowToast.getTextOfLatestToast());
        // My Videos opens the list with FLAG_ACTIVITY_CLEAR_TOP as the only flag.
        activity.findViewById(R.id.ivMyVideo).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());

        // The bar's progress counts as a percent of the whole seconds.
        assertEquals(62000, activity.computeSeekPosition(50, 125000));
        assertEquals(0, activity.computeSeekPosition(50, 999));
    }
}
