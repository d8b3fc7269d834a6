/*
 * Walks the app from its splash screen in one driver loop. Each started intent is launched:
 * activities are set up and their texts printed, services are created and started, and intents
 * without a component are only printed. Then the next started activity or service is taken, and
 * when none is waiting the next tap is performed. Media durations come from ffprobe through
 * durationOf, which feeds both MediaPlayer's info provider and the metadata retriever.
 */
package com.cylerel.videomaker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylerel.stubs.MediaStoreProvider;
import com.cylerel.videomaker.Activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Starts the app in its host, playing the system's part: the user grants storage, the device
 * holds the pictures of -Dpictures=DIR, the screens and services the app starts are started in
 * turn and each screen's visible texts are printed. -Dtaps=id,id taps views by id name, one each
 * time nothing more starts; id#n taps the n-th item of that list, and wait waits (up to 2 min)
 * for the running services to start the next screen.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Matched against the whole path, ignoring case.
     */
    private static final String MEDIA = "(?i).*\\.(mp3|m4a|aac|wav|ogg|mp4|3gp|mkv|webm)";
    /**
     * Keyed by path plus file size, so a file rewritten at a new size is probed again while
     * unchanged files are not.
     */
    private final Map<String, Integer> durations = new HashMap<>();
    private Application app;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // When -Dpictures is absent or names no folder, listFiles gives null and nothing is
        // copied.
        File[] pictures = new File(System.getProperty("pictures", "-")).listFiles(File::isFile);
        for (File f : pictures == null ? new File[0] : pictures) {
            Files.copy(f.toPath(), new File(camera, f.getName()).toPath());
        }
        // Every MediaPlayer source reports its ffprobe duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationOf(ds), 0));
        ArrayDeque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        // Splitting an empty property yields one empty string; removing it leaves no taps.
        taps.remove("");

        ActivityController<? extends Activity> shown = null;
        Intent next = new Intent(app, SplashActivity.class);
        int serviceId = 0;
        while (next != null) {
            if (next.getComponent() == null) {
                System.out.println("-- intent " + next.getAction() + " " + next.getData());
            } else {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                // Refreshes the retriever's durations for all media files before each start, so
                // files written since the last start are included.
                durationOf(null);
                if (Service.class.isAssignableFrom(cls)) {
                    System.out.println("-- service " + cls.getSimpleName());
                    // Each service gets a new start id, counting up from 1.
                    Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, ++serviceId);
                } else {
                    if (shown != null) {
                        // The previous screen is paused and stopped but not destroyed, as when
                        // another activity covers it.
                        shown.pause().stop();
                    }
                    shown = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup();
                    // Runs work posted during setup before the texts are read.
                    shadowOf(Looper.getMainLooper()).idle();
                    List<String> texts = new ArrayList<>();
                    collect(shown.get().getWindow().getDecorView(), texts);
                    System.out.println("== " + cls.getSimpleName() + " " + texts);
                }
            }
            next = nextStarted();
            while (next == null && !taps.isEmpty()) {
                String name = taps.poll();
                if (name.equals("wait")) {
                    // Up to 600 polls of 200 ms, the two minutes named above; a wait that ends
                    // with nothing started moves on to the next tap.
                    for (int i = 0; i < 600 && next == null; i++) {
                        Thread.sleep(200);
                        next = nextStarted();
                    }
                    continue;
                }
                String[] idAndChild = name.split("#");
                // The id name is looked up in the app's own package; a name with no view on this
                // screen is only reported.
                View v = shown.get().findViewById(app.getResources().getIdentifier(idAndChild[0], "id", app.getPackageName()));
                if (v != null && idAndChild.length > 1) {
                    // With #n the view is taken as a ViewGroup, and n picks its child at that
                    // index, counting from 0.
                    v = ((ViewGroup) v).getChildAt(Integer.parseInt(idAndChild[1]));
                }
                System.out.println("-- tap " + name + (v == null ? " (not on this screen)" : ""));
                if (v != null) {
                    v.performClick();
                }
                next = nextStarted();
            }
        }
    }

    private Intent nextStarted() {
        // Idles the main looper first so clicks and callbacks have posted their intents; a started
        // activity is taken before any started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null ? next : shadowOf(app).getNextStartedService();
    }

    private static void collect(View v, List<String> texts) {
        // isShown also needs every ancestor visible, so texts inside hidden groups are skipped;
        // texts are gathered depth-first in child order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && v.isShown() && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The duration in ms (ffprobe) of the media file on the storage that ds names; tells the
     * metadata retriever the duration of every such file (ds null: only that). */
    private int durationOf(DataSource ds) {
        int found = 0;
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().matches(MEDIA))::iterator) {
                String path = f.toString(), key = path + ":" + Files.size(f);
                if (!durations.containsKey(key)) {
                    Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                            "-of", "csv=p=0", path).start();
                    String out = new String(p.getInputStream().readAllBytes()).trim();
                    // A failed ffprobe or empty output records 0; otherwise seconds become whole
                    // milliseconds, truncated, so 2.0415 gives 2041.
                    durations.put(key, p.waitFor() != 0 || out.isEmpty() ? 0 : (int) (Double.parseDouble(out) * 1000));
                }
                String ms = String.valueOf(durations.get(key));
                DataSource byUri = DataSource.toDataSource(app, Uri.fromFile(f.toFile()));
                // Both the path and the file Uri are registered, so lookups by either form find
                // the duration.
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
                ShadowMediaMetadataRetriever.addMetadata(byUri, MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
                // ds is compared with both forms; a file that matches neither returns 0.
                if (byUri.equals(ds) || DataSource.toDataSource(path).equals(ds)) {
                    found = Integer.parseInt(ms);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return found;
    }
}
