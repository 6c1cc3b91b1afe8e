/*
 * Shows its drawable through three matrices. fit scales the image to sit whole and centred in the
 * view, zoom holds the user's pinch and pan in view coordinates, and shown is fit followed by zoom
 * and is passed to setImageMatrix. Touches come in through handleTouch, which drops an event
 * already seen; onTouch changes zoom. apply rebuilds shown and moves zoom back so the image never
 * leaves the view. updateFit recomputes fit whenever the drawable or the view size changes.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and, while movement is on, zooms it with
 * two fingers (up to MAX_ZOOM times the fitted size) and pans it with one.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix fit = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix shown = new Matrix();
    /**
     * When false, touches are still consumed but change nothing.
     */
    private boolean movement = true;
    private float lastX, lastY, lastSpacing;
    /**
     * -1 matches no real event, so the first event always passes handleTouch.
     */
    private long lastEventTime = -1;
    private int lastAction = -1;

    public TouchImageView(Context context) {
        super(context);
        initialize();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void initialize() {
        // The image matrix takes effect only with ScaleType.MATRIX; other scale types ignore it.
        setScaleType(ScaleType.MATRIX);
        updateFit();
    }

    /** Zooms or pans v by the event; a listener that forwards here and onTouchEvent act once. */
    public static void handleTouch(TouchImageView v, MotionEvent event) {
        // An outside OnTouchListener that forwards the event and onTouchEvent can both bring the
        // same event; both time and action must match for the second to be dropped.
        if (event.getEventTime() == v.lastEventTime && event.getAction() == v.lastAction) {
            return;
        }
        v.lastEventTime = event.getEventTime();
        v.lastAction = event.getAction();
        v.onTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(this, event);
        // Always true, so the view keeps receiving the rest of a gesture after ACTION_DOWN.
        return true;
    }

    private void onTouch(MotionEvent e) {
        if (!movement || getDrawable() == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Spacing is taken between pointers 0 and 1; the pinch scales relative to this
                // distance.
                lastSpacing = spacing(e);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // other is the finger that stays: a lifted index 0 gives 1, any other gives 0.
                // Panning resumes from that finger without a jump, and lastSpacing 0 stops
                // pinching until a new second finger comes down.
                int other = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(other);
                lastY = e.getY(other);
                lastSpacing = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2 && lastSpacing > 0) {
                    float s = spacing(e);
                    float current = getZoom();
                    // Example: zoom 2 and fingers going from 100 to 150 apart gives target 3,
                    // scaled by 1.5 about their midpoint; at zoom 4, spreading further gives a
                    // factor of 1, and zoom never drops below the fitted size.
                    float target = Math.max(1f, Math.min(MAX_ZOOM, current * s / lastSpacing));
                    zoom.postScale(target / current, target / current,
                            (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                    lastSpacing = s;
                } else if (e.getPointerCount() == 1) {
                    // One finger pans by its move since the last point.
                    zoom.postTranslate(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                apply();
                break;
        }
    }

    private static float spacing(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float getZoom() {
        float[] v = new float[9];
        zoom.getValues(v);
        // postScale is always uniform, so the X scale is the zoom factor; translations do not
        // affect it.
        return v[Matrix.MSCALE_X];
    }

    public void setMovement(boolean movement) {
        this.movement = movement;
    }

    public void resetZoom() {
        // An identity zoom shows just the fitted image.
        zoom.reset();
        apply();
    }

    /** Called once a new image is set from outside: fits it anew. */
    public void onImageLoaded() {
        updateFit();
    }

    /** {x, y, width, height} of the image as drawn in the view. */
    public int[] getImagePosition() {
        RectF r = imageRect();
        if (r == null) {
            return new int[]{0, 0, getWidth(), getHeight()};
        }
        return new int[]{Math.round(r.left), Math.round(r.top), Math.round(r.width()), Math.round(r.height())};
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only fit is redone; zoom stays as it is.
        updateFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFit();
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        // Drawables with no intrinsic size, such as a colour, can't be placed, so null stands for
        // no image.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Uses shown as apply last set it.
        shown.mapRect(r);
        return r;
    }

    private void updateFit() {
        if (zoom == null) {
            return; // called from the super constructor, before the fields exist
        }
        Drawable d = getDrawable();
        fit.reset();
        // Until both the view and the image have a size, fit stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            fit.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the image inside the view (centred where it is smaller) and shows fit then zoom. */
    private void apply() {
        // shown is fit followed by zoom, since postConcat applies zoom after fit.
        shown.set(fit);
        shown.postConcat(zoom);
        RectF r = imageRect();
        if (r != null) {
            float dx = bound(r.left, r.right, getWidth());
            float dy = bound(r.top, r.bottom, getHeight());
            // The correction goes into zoom too, so a pan past an edge is absorbed and the next
            // move starts from the bounded place.
            zoom.postTranslate(dx, dy);
            shown.postTranslate(dx, dy);
        }
        setImageMatrix(shown);
    }

    private static float bound(float start, float end, int size) {
        if (end - start <= size) {
            // Image smaller than the view: centre it. Example: view 1000, image from 100 to 700
            // needs start 200, so dx = 100.
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            // Image larger than the view with a gap before it: pull it back to 0. Example: view
            // 1000, image from 200 to 1700 gives dx = -200.
            return -start;
        }
        // A gap after the end pushes it forward to meet the edge; no gap gives 0.
        return end < size ? size - end : 0;
    }
}
