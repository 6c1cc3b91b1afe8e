/*
 * Drives a ColorPickerDialog with synthetic touches on its root content view. It checks that a
 * colour chosen on the wheel reaches the listener only when an OK press both starts and ends on
 * the OK area, and that the dialog then closes. The touch helper builds one MotionEvent per call,
 * so each gesture here is a separate down and up pair sent straight to the view.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorPickerDialogTest {

    /**
     * Down time and event time are both the current uptime, and meta state is 0, so no modifier
     * keys are involved.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void returnsTheColourPickedOnlyWhenOkIsReleased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> picked = new ArrayList<>();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                picked.add(color);
            }
        }, Color.RED);
        dialog.show();
        View wheel = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Measured with unspecified specs so the view reports its own preferred width; half of
        // that width is used as the wheel centre for both x and y.
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = wheel.getMeasuredWidth() / 2;

        // the centre of the saturation/value square: half saturation, half value of red's hue
        touch(wheel, MotionEvent.ACTION_DOWN, size, size);
        // Choosing a colour alone must neither call the listener nor dismiss the dialog.
        touch(wheel, MotionEvent.ACTION_UP, size, size);
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isShowing());

        // pressing the OK box below the wheel and releasing off it delivers nothing
        float okY = size + size * 1.35f;
        // OK is aimed at size * 1.35 below the centre; for a measured width of 400, size is 200
        // and okY is 470.
        touch(wheel, MotionEvent.ACTION_DOWN, size, okY);
        touch(wheel, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(picked.isEmpty());

        // The same press released on the OK area delivers exactly one colour, the one chosen
        // earlier, and dismisses the dialog.
        touch(wheel, MotionEvent.ACTION_DOWN, size, okY);
        touch(wheel, MotionEvent.ACTION_UP, size, okY);
        assertEquals(1, picked.size());
        // Integer division sets the expected saturation and value to floor(size / 2) / size: 0.5
        // for size 200, and about 0.4975 for size 201.
        float half = (size / 2) / (float) size;
        assertEquals(Color.HSVToColor(new float[]{0f, half, half}), (int) picked.get(0));
        assertFalse(dialog.isShowing());
    }
}
