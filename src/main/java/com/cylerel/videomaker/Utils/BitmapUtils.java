/*
 * Decodes, scales and centres bitmaps onto new canvases of a set size. decode keeps memory low
 * before decoding; resize and compose choose a scale, and draw centres the bitmap at that scale.
 */
package com.cylerel.videomaker.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cylerel.videomaker.Application.App;

/**
 * Fits photos to the video size.
 */
public class BitmapUtils {

    /**
     * Decodes the file, sampled down while it stays at least the video size.
     */
    public static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read into outWidth and outHeight; no
        // pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: 4000x3000 gives sample sizes 2 and then 4 (1000x750), and stops because 500 <
        // 640. An unreadable file leaves the sizes at 0, so the sample size stays 1 and decodeFile
        // returns null.
        while (options.outWidth / (sampleSize * 2) >= App.VIDEO_WIDTH
                && options.outHeight / (sampleSize * 2) >= App.VIDEO_HEIGHT) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The background: the photo scaled to cover width x height, cut to it around its centre.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // The larger ratio makes it cover: 1000x750 into 640x360 scales by 0.64 to 640x480, with
        // 60 px cut off top and bottom.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return draw(null, bitmap, scale, width, height);
    }

    /**
     * The photo fitted whole and centred on the background, at width x height.
     */
    public static Bitmap compose(Bitmap bitmap, Bitmap background, int width, int height) {
        // The smaller ratio makes it fit: 1000x750 scales by 0.48 to 480x360, centred with 80 px
        // of background on each side.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return draw(background, bitmap, scale, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Stretches to exactly width x height, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap draw(Bitmap background, Bitmap bitmap, float scale, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // FILTER_BITMAP_FLAG gives smooth scaling; the background is stretched to fill the whole
        // area.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (background != null) {
            canvas.drawBitmap(background, null, new RectF(0, 0, width, height), paint);
        }
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), paint);
        return result;
    }
}
