/*
 * Exercises ShowVideoActivity, which is opened with a "path" extra naming a video file. The main
 * test makes a real 2-second 64x64 clip in MediaUtils.outputDir and registers its duration with
 * the shadow metadata retriever. It then walks one activity instance through display, a share to a
 * missing app, a long press, a rename, going home and deletion. The second test shows that without
 * a path, sharing starts nothing.
 */
package com.cylerel.videomaker.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cylerel.stubs.MediaStoreProvider;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.simbaone.videomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoActivityTest {

    private static ShowVideoActivity open(File video) {
        return Robolectric.buildActivity(ShowVideoActivity.class,
                new Intent().putExtra("path", video.getAbsolutePath())).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call checks a separate
     * start of HomeActivity.
     */
    private static void goneHome(Application app) {
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsSharesRenamesDeletesAndGoesHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MyVideosTest.clearFileProviderCache();
        File video = new File(MediaUtils.outputDir, "video_2026_Jan_01_10_00_00.mp4");
        // Asserting the exit code makes a missing or failing ffmpeg stop the test here rather than
        // at a later file check.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=s=64x64:d=2",
                "-pix_fmt", "yuv420p", video.getPath()).start().waitFor());
        // Robolectric's retriever returns no metadata unless it is registered. The 2000 ms
        // registered here is shown as 00:02.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        ShowVideoActivity activity = open(video);
        // The title is the file name without its ".mp4" extension.
        assertEquals("video_2026_Jan_01_10_00_00", ((TextView) activity.findViewById(R.id.list_item_video_title)).getText().toString());
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.list_item_video_duration)).getText().toString());
        activity.findViewById(R.id.whatsapp).performClick();
        // The target package is not installed in the test environment, so the button only shows a
        // toast.
        assertEquals("Installed application first", ShadowToast.getTextOfLatestToast());
        // a long press is consumed: it asks to delete and does not also open the video
        assertTrue(activity.findViewById(R.id.list_item_video_clicker).performLongClick());
        // The delete dialog is dismissed without confirming, so the file is still there to rename.
        ShadowDialog.getLatestDialog().dismiss();

        ((Toolbar) activity.findViewById(R.id.list_item_video_toolbar)).getMenu().performIdentifierAction(R.id.action_rename, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.new_file_name)).setText("party");
        // Confirming moves the file to "party.mp4" in the same directory, removes the old path and
        // updates the title on screen.
        rename.findViewById(R.id.ok_button).performClick();
        File renamed = new File(MediaUtils.outputDir, "party.mp4");
        assertTrue(renamed.exists());
        assertFalse(video.exists());
        assertEquals("party", ((TextView) activity.findViewById(R.id.list_item_video_title)).getText().toString());

        // Done starts Home, yet this same instance is used below, because nothing destroys it
        // here.
        activity.findViewById(R.id.done).performClick();
        goneHome(app);

        // the same screen deletes the renamed file
        ((Toolbar) activity.findViewById(R.id.list_item_video_toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the delete confirmation posted before the file and the navigation are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(renamed.exists());
        goneHome(app);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAPathSharingDoesNothing() {
        // Built with no intent extras, so the activity has no video path.
        ShowVideoActivity activity = Robolectric.buildActivity(ShowVideoActivity.class).setup().get();
        activity.findViewById(R.id.more).performClick();
        ((Toolbar) activity.findViewById(R.id.list_item_video_toolbar)).getMenu().performIdentifierAction(R.id.action_share_native, 0);
        // Null means the share action started no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
