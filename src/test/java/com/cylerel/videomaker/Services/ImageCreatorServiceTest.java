/*
 * Runs the frame-rendering service on the test thread with photos it generates, and checks the
 * frame lists it leaves in App. A run makes thirty frames for each pair of neighbouring photos. A
 * progress listener sees 100% and can stop the run through App.stopImageCreation. Every transition
 * theme draws its own middle picture. Frames are compared as whole files read into ISO-8859-1
 * strings, so equal bytes give equal map keys.
 */
package com.cylerel.videomaker.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.ProgressListener;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.theme.TransitionTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCreatorServiceTest {
    /**
     * Read by the progress listener: while set, the listener raises the stop flag once progress
     * reaches 50.
     */
    private static boolean stopHalfWay;

    /** Selects count photos, each of two coloured halves, so every move shows on them. */
    public static void selectPhotos(int count) throws Exception {
        App app = App.getInstance();
        app.resetState();
        App.stopImageCreation = false;
        for (int i = 0; i < count; i++) {
            // Hues step 80 degrees per photo, and each right half is shifted 40 degrees and
            // darkened, so neighbouring photos and the two halves of one photo all differ.
            Bitmap photo = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{i * 80, 1, 1}));
            Paint paint = new Paint();
            paint.setColor(Color.HSVToColor(new float[]{i * 80 + 40, 1, 0.5f}));
            new Canvas(photo).drawRect(32, 0, 64, 36, paint);
            File file = new File(Environment.getExternalStorageDirectory(), "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ImageItem item = new ImageItem();
            item.imagePath = file.getPath();
            app.addSelectedImage(item);
        }
    }

    /** Runs the service's work on this thread, as its worker would. */
    public static void render(Intent intent) {
        // Calling onHandleIntent directly keeps the work on this thread, so every frame exists
        // when render returns.
        Robolectric.buildService(ImageCreatorService.class, intent).create().get().onHandleIntent(intent);
    }

    private static String frame(int index) throws Exception {
        return new String(Files.readAllBytes(Paths.get(App.getInstance().frameImages.get(index))), StandardCharsets.ISO_8859_1);
    }

    private static void render(TransitionTheme theme) {
        // Only frameImages is cleared here; the counts below show the service replaces videoImages
        // itself (90 becomes 45, not 135).
        App.getInstance().frameImages.clear();
        render(new Intent().putExtra("selected_theme", theme.name()));
    }

    @Test
    public void thirtyFramesPerPairAndStopOnTheFlag() throws Exception {
        selectPhotos(4);
        App app = App.getInstance();
        final float[] last = {0};
        app.setOnProgressListener(new ProgressListener() {
            public void onFirstPhaseProgress(float progress) {
                last[0] = progress;
                App.stopImageCreation = App.stopImageCreation || stopHalfWay && progress >= 50;
            }

            public void onSecondPhaseProgress(float progress) {
            }

            public void onVideoCreated(String path) {
            }
        });
        render(TransitionTheme.FADE);
        // Four photos make three neighbouring pairs: 3 × 30 = 90 frames.
        assertEquals(90, app.frameImages.size());
        assertEquals(app.frameImages, app.videoImages);
        assertTrue(new File(app.frameImages.get(89)).length() > 0);
        assertEquals(100, last[0], 0.01);
        assertTrue(ImageCreatorService.isImageComplete && ImageCreatorService.isCompleted);

        stopHalfWay = true;
        render(TransitionTheme.PUSH);
        assertEquals(45, app.frameImages.size());
        assertEquals(45, app.videoImages.size());
        stopHalfWay = false;
        // The listener only ORs into App.stopImageCreation, so the flag is still set and this run
        // leaves both lists empty; it is cleared afterwards for the other tests.
        render(TransitionTheme.PUSH);
        assertEquals(0, app.frameImages.size() + app.videoImages.size());
        App.stopImageCreation = false;
    }

    @Test
    public void eachThemeDrawsItsOwnMoveAndShufflePicksAmongThem() throws Exception {
        selectPhotos(3);
        // The mid frame of each pair, drawn by each theme but Shuffle.
        Map<String, TransitionTheme> firstPair = new HashMap<>();
        Map<String, TransitionTheme> secondPair = new HashMap<>();
        // Three photos give 60 frames; frame 20 lies inside the first pair's 30 and frame 50
        // inside the second's. Six keys per map mean no two themes draw the same middle picture.
        for (TransitionTheme theme : TransitionTheme.values()) {
            if (theme != TransitionTheme.SHUFFLE) {
                render(theme);
                firstPair.put(frame(20), theme);
                secondPair.put(frame(50), theme);
            }
        }
        assertEquals(6, firstPair.size());
        assertEquals(6, secondPair.size());
        // Frames 5 and 20 of the last theme differ, so the move advances across a pair.
        assertNotEquals(frame(5), frame(20));

        Set<TransitionTheme> picked = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Every Shuffle run must reuse some theme's exact picture for each pair, and over
            // eight picks at least two themes must appear.
            render(TransitionTheme.SHUFFLE);
            assertTrue(firstPair.containsKey(frame(20)) && secondPair.containsKey(frame(50)));
            picked.add(firstPair.get(frame(20)));
            picked.add(secondPair.get(frame(50)));
        }
        assertTrue(picked.size() > 1);
    }
}
