/*
 * Draws a stroked 270-degree arc whose start angle is advanced by a Runnable that reposts itself
 * every 16 ms while spinning is true. spin starts that loop only once, and stopSpinning clears the
 * flag and removes the pending post, so the two calls can be made in any order.
 */
package com.zalbezo.gp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Busy spinner: a three-quarter arc that turns while spin() is in effect.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;
    private boolean spinning;

    /**
     * Each run moves the arc, asks for a redraw and, while spinning, schedules the next step. This
     * makes one self-sustaining loop per spin.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Example: from 354 the angle becomes 366 % 360 = 6, so it stays in 0..359. A full
            // turn takes 30 steps, about 480 ms.
            angle = (angle + 12) % 360;
            invalidate();
            if (spinning) {
                postDelayed(this, 16);
            }
        }
    };

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp converted to pixels for the screen's density.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1E88E5);
    }

    public void spin() {
        // The guard keeps a second spin from posting the Runnable twice, which would run two loops
        // and double the speed.
        if (!spinning) {
            spinning = true;
            post(step);
        }
    }

    public void stopSpinning() {
        spinning = false;
        // Removing the queued step stops the loop at once rather than after one more step. The arc
        // stays drawn at its last angle.
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke width keeps the round-capped stroke inside the view's
        // edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
    }
}
