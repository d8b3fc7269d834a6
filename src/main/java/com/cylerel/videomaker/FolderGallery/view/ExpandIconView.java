/*
 * Draws a three-point stroke whose middle point moves below or above its ends according to a
 * fraction. The fraction can be set at once or animated from its current value, and each animation
 * step redraws the view.
 */
package com.cylerel.videomaker.FolderGallery.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow that points down at fraction 0 and up at fraction 1, flat in between.
 */
public class ExpandIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // Starts pointing up, as over a collapsed pane.
    private float fraction = 1f;
    /**
     * Only the most recent animation is kept here, so a new call can cancel it.
     */
    private ValueAnimator animator;

    public ExpandIconView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setFraction(float fraction, boolean animate) {
        if (animator != null) {
            // Cancels a running animation so it cannot keep overwriting the fraction after a new
            // target is set.
            animator.cancel();
        }
        if (!animate) {
            this.fraction = fraction;
            invalidate();
            return;
        }
        // Starts from the current value, so a reversal partway through continues from where the
        // arrow is now.
        animator = ValueAnimator.ofFloat(this.fraction, fraction);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ExpandIconView.this.fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // How far the tip lies below the ends: h/6 at fraction 0, -h/6 at fraction 1.
        float drop = (1 - 2 * fraction) * h / 6;
        path.reset();
        // Example with h = 60: at fraction 0 drop is 10, so the ends sit at y 25 and the tip at 35
        // (pointing down); at 0.5 drop is 0 and the line is flat.
        path.moveTo(w / 4, h / 2 - drop / 2);
        path.lineTo(w / 2, h / 2 + drop / 2);
        path.lineTo(w * 3 / 4, h / 2 - drop / 2);
        canvas.drawPath(path, paint);
    }
}
