/*
 * Drives PreviewActivity under Robolectric with native graphics, against App singleton state that
 * persists across launches within a test. setUp selects three photos through the
 * ImageCreatorServiceTest helper, sets the theme to "DRAWER" and makes every media source report a
 * 5000 ms duration. launch builds the activity with type "birth" and then waits in settle until
 * the app's music track object is replaced, because the preview sets it from another thread. The
 * first test renders frames through the service the activity started, then checks playback, theme
 * re-rendering, the frame overlay, a saved duration and the back confirmation. The second test
 * feeds a generated song back through SongEditActivity.
 */
package com.cylerel.videomaker.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.stubs.MediaStoreProvider;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Services.ImageCreatorServiceTest;
import com.cylerel.videomaker.models.MusicTrack;
import com.simbaone.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        ImageCreatorServiceTest.selectPhotos(3);
        app = App.getInstance();
        app.setThemeName("DRAWER");
        // MediaInfo takes a duration and a preparation delay, so every player reports 5000 ms and
        // is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Waits for the preview's music thread to set a new track, then runs the posted work. */
    private void settle(MusicTrack old) throws Exception {
        // Compares by reference, so any new track object counts as a change. It gives up after 500
        // polls of 10 ms, about five seconds, and still idles below.
        for (int i = 0; i < 500 && app.getMusicData() == old; i++) {
            Thread.sleep(10);
        }
        // Advances the main looper clock by 500 ms so work the music thread posted back to the UI
        // actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private PreviewActivity launch() throws Exception {
        // Captured before building so settle can tell when the launch has installed its own track.
        MusicTrack old = app.getMusicData();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("type", "birth")).setup().get();
        settle(old);
        return activity;
    }

    /**
     * Creates a holder of view type 0 and binds it directly instead of relying on a layout pass,
     * so the click listener set during binding runs. This assumes the adapter ignores the view
     * type.
     */
    private static void tap(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    private String frame(int index) throws Exception {
        // Turns a rendered frame's bytes into a string so two renders of the same index can be
        // compared with equals.
        return Arrays.toString(Files.readAllBytes(Paths.get(app.frameImages.get(index))));
    }

    @Test
    public void previewPlaysFramesChangesThemeFrameAndDurationAndAsksOnBack() throws Exception {
        PreviewActivity activity = launch();
        // The activity only starts the image service; the helper renders that intent so the 60
        // frames exist.
        ImageCreatorServiceTest.render(shadowOf(app).getNextStartedService());
        assertEquals(60, app.frameImages.size());
        // One second of playback should advance the seek bar by about 13 ticks, which falls inside
        // the 6 to 14 window checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SeekBar seekBar = activity.findViewById(R.id.sbPlayTime);
        assertEquals(60, seekBar.getMax());
        // One tick per 75 ms: about 13 frames a second, not twice that.
        assertTrue(seekBar.getProgress() > 5 && seekBar.getProgress() < 15);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.tvEndTime)).getText().toString());

        // Frame 20 is kept so the re-render after the theme change can be shown to produce
        // different pixels.
        String before = frame(20);
        MusicTrack old = app.getMusicData();
        // Item 1 of the theme list is FADE. Picking it clears the frames, starts a new service and
        // replaces the music track, which is why settle runs.
        tap(activity.findViewById(R.id.rvThemes), 1);
        settle(old);
        assertTrue(app.frameImages.isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("FADE", service.getStringExtra("selected_theme"));
        // the new choice is the one saved
        for (int i = 0; i < 100 && !"FADE".equals(activity.getSharedPreferences("service_validation", 0).getString("theme", null)); i++) {
            // The preference write can land after the tap returns, so this polls for up to a
            // second before asserting.
            Thread.sleep(10);
        }
        assertEquals("FADE", activity.getSharedPreferences("service_validation", 0).getString("theme", null));
        ImageCreatorServiceTest.render(service);
        assertEquals(60, app.frameImages.size());
        assertFalse(before.equals(frame(20)));

        ImageView overlay = activity.findViewById(R.id.ivFrame);
        // Frame item 2 sets frame_blue and shows it over the preview. Item 0 resets the id to -1
        // and removes the drawable.
        tap(activity.findViewById(R.id.rvFrame), 2);
        assertEquals(R.drawable.frame_blue, app.getFrameResId());
        assertNotNull(overlay.getDrawable());
        tap(activity.findViewById(R.id.rvFrame), 0);
        assertEquals(-1, app.getFrameResId());
        assertNull(overlay.getDrawable());

        // Duration item 3 stores 2.5 under "second". A fresh launch reads it and shows a longer
        // end time, which proves the choice persists across activities.
        tap(activity.findViewById(R.id.rvDuration), 3);
        assertEquals(2.5f, activity.getSharedPreferences("service_validation", 0).getFloat("second", 0), 0);
        PreviewActivity next = launch();
        assertEquals("00:05", ((TextView) next.findViewById(R.id.tvEndTime)).getText().toString());

        // Back only opens a confirmation dialog. The positive button finishes, after the looper
        // runs what the click posted.
        next.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(next.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isFinishing());
    }

    @Test
    public void pickedSongBecomesTheMusic() throws Exception {
        // Registers the stub media provider under the "media" authority so the song list can find
        // the generated file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File song = new File(Environment.getExternalStorageDirectory(), "Music/tune.mp3");
        song.getParentFile().mkdirs();
        // ffmpeg writes a two-second sine tone; waitFor blocks until the file exists.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", song.getPath()).start().waitFor();
        PreviewActivity preview = launch();
        preview.findViewById(R.id.ibAddMusic).performClick();
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);

        // The song screen is built from the very intent the preview requested, standing in for the
        // system starting it.
        SongEditActivity songs = Robolectric.buildActivity(SongEditActivity.class, request.intent).setup().get();
        ListView list = songs.findViewById(R.id.lvSongs);
        assertEquals(1, list.getAdapter().getCount());
        // Picking row 0 sets the app's music to that file and returns RESULT_OK. The duration is
        // allowed 100 ms either side of 2000.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        assertTrue(songs.isFinishing());
        assertEquals(song.getPath(), app.getMusicData().trackPath);
        assertEquals(2000, app.getMusicData().trackDuration, 100);

        // Only delivering the result back to the preview sets musicSelected.
        shadowOf(preview).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(app.musicSelected);
    }
}
