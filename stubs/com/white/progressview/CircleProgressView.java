// Stand-in for CircleProgressView (com.white.progressview): a ring in the normal colour, an arc in
// the reach colour for the progress, and the percentage in the middle.
package com.white.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a full ring in the normal colour, then overlays an arc in the reach colour that starts at
 * twelve o'clock and sweeps progress/100 of 360 degrees (25 gives 90). The percentage text is
 * drawn in the reach colour as well.
 */
public class CircleProgressView extends View {

    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reachPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(Color.LTGRAY);
        reachPaint.setStyle(Paint.Style.STROKE);
        reachPaint.setColor(Color.BLUE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setReachBarColor(int color) {
        reachPaint.setColor(color);
        invalidate();
    }

    public void setNormalBarColor(int color) {
        normalPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        normalPaint.setStrokeWidth(stroke);
        reachPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 5);
        textPaint.setColor(reachPaint.getColor());
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(bounds, 0, 360, false, normalPaint);
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, reachPaint);
        canvas.drawText(progress + "%", bounds.centerX(),
                bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
