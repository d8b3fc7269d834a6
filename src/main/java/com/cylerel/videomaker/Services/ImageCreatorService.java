/*
 * Runs on the IntentService worker thread. It reads the shared App's photo list, writes each frame
 * as a JPEG into MediaUtils.tempDir and appends its path to both of App's frame lists. Progress
 * goes to App's listener after every frame. App.stopImageCreation is checked before each photo and
 * each frame, so a stop leaves the frames written so far. Both completion flags are raised at the
 * end of every run, including a stopped one.
 */
package com.cylerel.videomaker.Services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.BitmapUtils;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.ProgressListener;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.theme.TransitionTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Renders the preview and video frames: 30 per pair of neighbouring photos, carrying the first
 * photo into the next with the theme named by the "selected_theme" extra.
 */
public class ImageCreatorService extends IntentService {
    public static volatile boolean isImageComplete;
    public static volatile boolean isCompleted;
    private static final int FRAMES_PER_PAIR = 30;
    private final Random random = new Random();

    public ImageCreatorService() {
        super(ImageCreatorService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isImageComplete = false;
        isCompleted = false;
        App app = App.getInstance();
        // Frames an earlier run added after the preview cleared the list are dropped too.
        app.frameImages.clear();
        app.videoImages.clear();
        TransitionTheme theme = TransitionTheme.valueOf(intent.getStringExtra("selected_theme"));
        // Works on a copy, so changes to the selection during the run do not affect this loop.
        ArrayList<ImageItem> images = new ArrayList<>(app.getSelectedImages());
        // A stamp per run keeps file names apart from frames of earlier runs still cached.
        long run = System.nanoTime();
        // Example: 4 photos give 3 pairs, so 90 frames. A single photo gives 0 and the pair loop
        // never runs; an empty selection throws at get(0).
        int total = (images.size() - 1) * FRAMES_PER_PAIR;
        int done = 0;

        // One frame bitmap is drawn over and compressed for every frame.
        Bitmap frame = Bitmap.createBitmap(App.VIDEO_WIDTH, App.VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Bitmap first = loadPhoto(images.get(0));
        for (int i = 1; i < images.size() && !App.stopImageCreation; i++) {
            Bitmap next = loadPhoto(images.get(i));
            TransitionTheme transition = theme;
            if (transition == TransitionTheme.SHUFFLE) {
                // Shuffle picks a theme per pair, at random from every constant except
                // values()[0].
                transition = TransitionTheme.values()[1 + random.nextInt(TransitionTheme.values().length - 1)];
            }
            for (int f = 0; f < FRAMES_PER_PAIR && !App.stopImageCreation; f++) {
                // The first photo holds still for 10 frames, then the transition takes the other 20.
                drawTransition(canvas, transition, first, next, Math.max(0, f - 10) / 19f);
                File file = new File(MediaUtils.tempDir, "frame_" + run + "_" + done + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                app.frameImages.add(file.getAbsolutePath());
                app.videoImages.add(file.getAbsolutePath());
                done++;
                ProgressListener listener = app.getProgressListener();
                if (listener != null) {
                    // Example: with 90 frames in all, the 45th frame reports 50.
                    listener.onFirstPhaseProgress(done * 100f / total);
                }
            }
            // The second photo becomes the next pair's first, so each photo is decoded only once.
            first = next;
        }
        isImageComplete = true;
        isCompleted = true;
    }

    /**
     * A photo composed to the video size: the saved composition when the editor made one.
     */
    private Bitmap loadPhoto(ImageItem item) {
        // A saved composition is decoded as is, without being fitted again.
        if (item.savedPath != null) {
            return BitmapUtils.decode(item.savedPath);
        }
        Bitmap photo = BitmapUtils.decode(item.imagePath);
        // The photo fitted whole goes over a copy of itself scaled to cover the frame.
        return BitmapUtils.compose(photo, BitmapUtils.resize(photo, App.VIDEO_WIDTH, App.VIDEO_HEIGHT),
                App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
    }

    /**
     * Draws one frame of the move from a to b; p runs from 0 (all a) to 1 (all b).
     */
    private static void drawTransition(Canvas canvas, TransitionTheme theme, Bitmap a, Bitmap b, float p) {
        int w = App.VIDEO_WIDTH;
        int h = App.VIDEO_HEIGHT;
        // How many pixels of b have come in from the right; the sliding themes use it.
        int x = Math.round(w * p);
        // a is drawn first on every frame, so themes without a case here show only a.
        canvas.drawBitmap(a, 0, 0, null);
        switch (theme) {
            case FADE: {
                Paint paint = new Paint();
                paint.setAlpha(Math.round(255 * p));
                canvas.drawBitmap(b, 0, 0, paint);
            }
            break;
            case CIRCLE_IN_OUT: {
                Path circle = new Path();
                // At p = 1 the radius is half the diagonal, about 367 px for 640x360, so the
                // circle reaches the corners.
                circle.addCircle(w / 2f, h / 2f, p * (float) Math.hypot(w, h) / 2, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(circle);
                canvas.drawBitmap(b, 0, 0, null);
                canvas.restore();
            }
            break;
            case DRAWER:
                canvas.drawBitmap(b, w - x, 0, null);
                break;
            case PUSH:
                canvas.drawBitmap(a, -x, 0, null);
                canvas.drawBitmap(b, w - x, 0, null);
                break;
            case FENCE: {
                // Eight bars, each uncovering its part of b from its left edge.
                int bar = w / 8;
                for (int left = 0; left < w; left += bar) {
                    Rect r = new Rect(left, 0, left + Math.round(bar * p), h);
                    canvas.drawBitmap(b, r, r, null);
                }
            }
            break;
            case SLICE: {
                // Six horizontal slices of b sliding in from alternate sides.
                int slice = h / 6;
                for (int k = 0; k * slice < h; k++) {
                    Rect src = new Rect(0, k * slice, w, (k + 1) * slice);
                    Rect dst = new Rect(src);
                    // Even slices start a full width to the left and odd ones a full width to the
                    // right; both meet at 0 when p = 1.
                    dst.offset(k % 2 == 0 ? x - w : w - x, 0);
                    canvas.drawBitmap(b, src, dst, null);
                }
            }
            break;
        }
    }
}
