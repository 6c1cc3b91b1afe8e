/*
 * Checks TouchImageView's fit, pinch zoom, reset and panning by dispatching built touch events and
 * reading getImagePosition as left, top, width and height. A 100×50 bitmap in a 200×200 view is
 * fitted to the width, giving 200×100 at top 50. ev builds multi-pointer events with rising event
 * times. pinch doubles the finger distance around x 100, so the image grows to 400×200 spanning
 * -100 to 300.
 */
package com.obvotra.components.views;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchImageViewTest {

    private TouchImageView view;
    /**
     * Event time, advanced by one for each event so the events arrive in order.
     */
    private long time;

    @Before
    public void setUp() {
        view = new TouchImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.layout(0, 0, 200, 200);
    }

    private MotionEvent ev(int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer; each pointer's id is its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time 0, no meta or button state, precision 1 on both axes, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(0, ++time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers around the centre (100,100), moving from 50 px apart to 100 px apart. */
    private void pinch() {
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 75, 100));
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | second, 75, 100, 125, 100));
        // The finger distance grows from 50 (75 to 125) to 100 (50 to 150), a factor of 2, while
        // the midpoint stays at x 100.
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 50, 100, 150, 100));
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | second, 50, 100, 150, 100));
    }

    @Test
    public void fitsPinchZoomsAndResetRestores() {
        assertArrayEquals(new int[]{0, 50, 200, 100}, view.getImagePosition());
        pinch();
        // twice as large around the pinch centre; vertically it fills the view exactly
        assertArrayEquals(new int[]{-100, 0, 400, 200}, view.getImagePosition());
        view.resetZoom();
        assertArrayEquals(new int[]{0, 50, 200, 100}, view.getImagePosition());
    }

    @Test
    public void dragPansOnceWithinBoundsAndMovementOffFreezes() {
        // After the pinch the image sits at left -100 and is 400 wide.
        pinch();
        // a listener that forwards to handleTouch, as PreviewActivity's does, moves it only once
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TouchImageView.handleTouch((TouchImageView) v, event);
                return false;
            }
        });
        // The remaining finger, last at x 50, moves to 80. That is +30, so left goes from -100 to
        // -70, applied once rather than twice.
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 80, 100));
        assertArrayEquals(new int[]{-70, 0, 400, 200}, view.getImagePosition());
        // the image edge stops at the view edge
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 300, 100));
        assertArrayEquals(new int[]{0, 0, 400, 200}, view.getImagePosition());

        // With movement off, a fresh down and a 90 px drag leave the position unchanged.
        view.setMovement(false);
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, 100));
        assertArrayEquals(new int[]{0, 0, 400, 200}, view.getImagePosition());
    }
}
