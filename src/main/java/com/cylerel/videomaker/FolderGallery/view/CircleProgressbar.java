/*
 * Draws a round-capped, stroked arc that starts at the top and sweeps in proportion to the
 * progress. It sits inside the largest square centred in the view.
 */
package com.cylerel.videomaker.FolderGallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arc from the top, clockwise, for the progress (0-100).
 */
public class CircleProgressbar extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x33, 0x66, 0xCC));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 20;
        arcPaint.setStrokeWidth(stroke);
        // Each side is inset by half the stroke so the stroke stays inside the view. Example, a
        // 200x100 view: size 100, stroke 5, left 52.5, top 2.5, box 95 wide.
        float left = (getWidth() - size + stroke) / 2;
        float top = (getHeight() - size + stroke) / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        // The sweep is 3.6 degrees per point: progress 25 gives 90 degrees, from the top to three
        // o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, arcPaint);
    }
}
