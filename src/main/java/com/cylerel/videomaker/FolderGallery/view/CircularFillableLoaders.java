/*
 * Clips to a circle centred in the view and fills below a sine-edged line whose height follows the
 * progress. A light grey ring is drawn over the fill afterwards, outside the clip. setWaveColor
 * and setProgress both redraw.
 */
package com.cylerel.videomaker.FolderGallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled from the bottom up to the progress (0-100), its surface a wave in the wave colour.
 */
public class CircularFillableLoaders extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path wave = new Path();
    private float progress;

    public CircularFillableLoaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.BLUE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The radius is 2 px less than half the smaller side, so the 3 px ring is not cut off at
        // the view's edges.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - 2;
        borderPaint.setStrokeWidth(3);
        circle.reset();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        // The wave shape below extends past the circle's sides and bottom, and this clip trims it
        // to the circle; restore() lifts the clip before the ring is drawn.
        canvas.clipPath(circle);
        // Maps progress to a height: 0 gives the circle's bottom (cy + r), 50 the centre, and 100
        // the top (cy - r).
        float level = cy + r - 2 * r * progress / 100;
        // The surface is flat when empty or full, so no wave crest pokes past the top or shows at
        // the bottom.
        float amplitude = progress > 0 && progress < 100 ? r / 12 : 0;
        wave.reset();
        wave.moveTo(cx - r, level);
        // Samples every 4 px; the sine completes one full period across the diameter.
        for (float x = cx - r; x <= cx + r; x += 4) {
            wave.lineTo(x, level + amplitude * (float) Math.sin((x - cx + r) / r * 2 * Math.PI));
        }
        // Runs down to the circle's bottom edge and back, closing the region under the wave.
        wave.lineTo(cx + r, cy + r);
        wave.lineTo(cx - r, cy + r);
        wave.close();
        canvas.drawPath(wave, wavePaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, r, borderPaint);
    }
}
