/*
 * Draws a ring arc whose length follows a progress fraction and eases each change with a short
 * animation. setProgress starts a ValueAnimator from the current value to the target. Each frame
 * stores the new value and invalidates, and draw turns the stored fraction into the arc's sweep.
 */
package com.evtavio.androidaudiomobplugin;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

public class CircularProgressBarDrawable extends Drawable {
    private final Paint paint;
    /**
     * Fraction of the full circle, expected from 0 to 1; at 1 the arc closes into a full ring.
     */
    private float progress = 0f;
    private ValueAnimator progressAnimator;

    public CircularProgressBarDrawable() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(5);
        this.paint.setColor(Color.parseColor("#FF5100"));
    }

    private void animateProgress(float targetProgress) {
        // Cancelling the running animator stops two animations from writing progress at once, and
        // the new one starts from wherever the old one stopped.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        progressAnimator = ValueAnimator.ofFloat(this.progress, targetProgress);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new DecelerateInterpolator());

        progressAnimator.addUpdateListener(animation -> {
            this.progress = (float) animation.getAnimatedValue();
            invalidateSelf();
        });

        progressAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: progress 0.75 gives a 270 degree sweep. The arc starts at -90, the top, and the
        // negative sweep runs counterclockwise. The 3 pixel inset keeps the 5 pixel stroke inside
        // the bounds.
        float sweepAngle = 360 * progress;

        canvas.drawArc(
                bounds.left + 3,
                bounds.top + 3,
                bounds.right - 3,
                bounds.bottom - 3,
                -90,
                -sweepAngle,
                false,
                paint
        );
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setProgress(float progress) {
        this.animateProgress(progress);
        invalidateSelf();
    }
}
