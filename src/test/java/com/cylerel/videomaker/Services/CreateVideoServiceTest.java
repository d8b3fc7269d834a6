/*
 * Drives the video-building service end to end with the real ffmpeg and ffprobe programs. setUp
 * fills the shared App singleton with three solid-colour photos spread over 60 frame paths and a 2
 * s sine song. make() runs the service on the test thread and finds its single dated output, and
 * probe and centre read that file's streams, length and middle pixels back. State lives in App and
 * in static flags of ImageCreatorService, so every test starts from resetState. Each video is
 * deleted before the next make(), because make() demands exactly one output file.
 */
package com.cylerel.videomaker.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylerel.videomaker.Activities.ImageEditActivity;
import com.cylerel.videomaker.Activities.ProgressActivity;
import com.cylerel.videomaker.Activities.ShowVideoActivity;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.models.MusicTrack;
import com.simbaone.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateVideoServiceTest {
    private App app;
    private File song;

    /**
     * Stderr is discarded and stdout is read to the end before waitFor, so neither pipe can fill
     * and stall the child. ISO-8859-1 maps each byte to one char, which lets centre recover the
     * raw pixel bytes unchanged. A non-zero exit fails the test.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        assertEquals(0, p.waitFor());
        return out;
    }

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        app.resetState();
        app.setImageDuration(1.5f);
        // Marks the frames as already rendered, so the service does not wait for
        // ImageCreatorService; progressPhasesAndCancel clears it to exercise that wait.
        ImageCreatorService.isImageComplete = true;
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            app.addSelectedImage(new ImageItem());
            Bitmap bitmap = Bitmap.createBitmap(App.VIDEO_WIDTH, App.VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File frame = new File(MediaUtils.tempDir, "frame" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(frame)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each photo is selected once, but its JPEG path goes into videoImages 20 times: 60
            // paths, 20 red then 20 green then 20 blue, so the first decoded frame is always red.
            for (int j = 0; j < 20; j++) {
                app.videoImages.add(frame.getAbsolutePath());
            }
        }
        song = new File(MediaUtils.tempDir.getParentFile(), "song.mp3");
        // The file really lasts 2 s, while music() declares any length, so the loop count can be
        // checked for lengths the file does not have.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", "-ac", "2", song.getPath());
    }

    private void music(long declaredMs) {
        MusicTrack track = new MusicTrack();
        track.trackPath = song.getAbsolutePath();
        track.trackDuration = declaredMs;
        app.setMusicData(track);
    }

    /** Runs the service once; returns the one video it made, checking its name. */
    private File make() throws Exception {
        // The encode has finished when onHandleIntent returns; idling the main looper then runs
        // what the service posted, such as starting the next screen.
        Robolectric.buildService(CreateVideoService.class).create().get().onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        File[] made = MediaUtils.outputDir.listFiles((dir, name) -> name.startsWith("video_"));
        assertEquals(1, made.length);
        String name = made[0].getName();
        assertTrue(name, name.matches("video_\\d{4}_[A-Z][a-z]{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp4"));
        // Characters 6 to 26 drop the six-letter video_ prefix and keep the 20-character stamp
        // before .mp4; English month names fit [A-Z][a-z]{2}, and the stamp must lie within a
        // minute of now.
        long at = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).parse(name.substring(6, 26)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - at) < 60000);
        return made[0];
    }

    /** Stream types, then the length to a tenth of a second. */
    private static String probe(File video) throws Exception {
        // Each stream gives one codec_type line, and the duration is on the last line; only that
        // line is rounded, with Locale.US so the mark is a dot, giving for example
        // video,audio,3.5.
        String[] lines = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "csv=p=0", video.getPath()).trim().split("\n");
        lines[lines.length - 1] = String.format(Locale.US, "%.1f", Double.parseDouble(lines[lines.length - 1]));
        return String.join(",", lines);
    }

    /**
     * Only the first frame is decoded, and crop takes a 2×2 block from its middle by default; it
     * comes out as 12 RGB bytes, so index 0 is red and index 2 blue of the first pixel.
     */
    private static byte[] centre(File video) throws Exception {
        return run("ffmpeg", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-vf", "crop=2:2",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes("ISO-8859-1");
    }

    private List<String> audioList() throws Exception {
        return Files.readAllLines(new File(MediaUtils.tempDir, "audio.txt").toPath());
    }

    @Test
    public void saveMakesTheVideoAndOpensItsScreen() throws Exception {
        music(2000);
        Robolectric.buildActivity(ProgressActivity.class).setup();
        File video = make();
        assertEquals("video,audio,3.5", probe(video));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), next.getStringExtra("path"));
    }

    @Test
    public void commandBranchesAndAudioLoopCount() throws Exception {
        // music and frame: 3.5 s (3 photos x 1.5 s - 1), the frame laid over the centre
        music(2000);
        app.setFrameResId(R.drawable.icon);
        File video = make();
        assertEquals("video,audio,3.5", probe(video));
        assertTrue(MediaUtils.overlayFile.exists());
        byte[] rgb = centre(video);
        // The first frame is the red photo, so a centre led by blue with little red shows the
        // frame image drawn over the middle.
        assertTrue((rgb[2] & 0xff) > 150 && (rgb[0] & 0xff) < 100);
        // 3.5 s over a 2 s track: ceil(3500 / 2000) + 1 entries
        assertEquals(3, audioList().size());
        video.delete();

        // A 500 ms track needs ceil(3500 / 500) + 1 = 8 entries; the video keeps its 3.5 s, and
        // its centre reads red again, so nothing covers the photo there.
        music(500);
        video = make();
        assertEquals("video,audio,3.5", probe(video));
        assertEquals(8, audioList().size());
        assertTrue((centre(video)[0] & 0xff) > 200);
        video.delete();

        // a song of unknown length is listed once instead of without end
        music(0);
        make().delete();
        assertEquals(1, audioList().size());

        // no music: the frames alone, 60 frames at 20 per second
        app.setMusicData(null);
        assertEquals("video,3.0", probe(make()));
    }

    @Test
    public void aFailedEncodeIsNotReported() throws Exception {
        Robolectric.buildActivity(ProgressActivity.class).setup();
        // A frame path that does not exist makes the encode fail; the service must then neither
        // open the video screen nor post a notification.
        app.videoImages.set(0, new File(MediaUtils.tempDir, "missing.jpg").getAbsolutePath());
        Robolectric.buildService(CreateVideoService.class).create().get().onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void progressPhasesAndCancel() throws Exception {
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.tvProgress);
        // First-phase progress fills a quarter of the bar and second-phase progress fills the
        // other three quarters: 40 × 0.25 = 10.00%, then 25 + 40 × 0.75 = 55.00%. The looper is
        // advanced 500 ms before each read.
        activity.onFirstPhaseProgress(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("10.00%", text.getText().toString());
        activity.onSecondPhaseProgress(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("55.00%", text.getText().toString());

        // a run waiting for its frames stops on Cancel and reports nothing
        ImageCreatorService.isImageComplete = false;
        App.stopImageCreation = false;
        CreateVideoService service = Robolectric.buildService(CreateVideoService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent()));
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        worker.start();
        // Polls until the service has registered one more receiver, so the cancel below arrives
        // while it is waiting.
        while (shadowOf(app).getRegisteredReceivers().size() == receivers) {
            Thread.sleep(10);
        }
        activity.findViewById(R.id.cancel_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(30000);
        assertFalse(worker.isAlive());
        // The stop flag is polled for up to a second (100 × 10 ms) after the worker ends.
        for (int i = 0; i < 100 && !App.stopImageCreation; i++) {
            Thread.sleep(10);
        }
        assertTrue(App.stopImageCreation);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling broadcasts action.MAIN and returns to ImageEditActivity, and no further
        // screen, such as the video screen, is started.
        assertEquals("action.MAIN", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(ImageEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
