/*
 * Draws progress as two arcs with the same stroke on a shared bounding square: a full light-grey
 * circle, then a coloured arc from the top. setProgress clamps the value and invalidates, and
 * onDraw recomputes the bounds from the current size on each draw.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a grey rim with an arc over the part done (progress from 0 to 1).
 */
public class ProgressWheel extends View {

    private float progress;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 4dp stroke in pixels, shared by rim and bar.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(0xFF1E88E5);
    }

    public float getProgress() {
        return progress;
    }

    /** Values outside 0..1 are clamped. */
    public void setProgress(float progress) {
        // Example: 1.5 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = rimPaint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke keeps the line inside the view; the circle sits in the
        // top-left square whose side is min(width, height).
        bounds.set(half, half, side - half, side - half);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; progress 0.25 sweeps 90
        // degrees, up to 3 o'clock.
        canvas.drawArc(bounds, -90, 360 * progress, false, barPaint);
    }
}
