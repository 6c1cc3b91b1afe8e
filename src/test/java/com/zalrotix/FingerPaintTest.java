/*
 * Checks the mask painter end to end under Robolectric. A black 320 by 240 JPEG is written to the
 * cache folder and handed to FingerPaint through the intent. One stroke is dispatched as touch
 * events on the painting view, and the Go menu item is clicked. The activity must then end with
 * RESULT_OK and an index extra under which MaskManager holds a non-empty mask file.
 */
package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvotra.components.utils.MaskManager;
import com.valrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The mask painter: a stroke on the photo, then Go, saves the mask and returns its index. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FingerPaintTest {

    @Test
    public void aPaintedMaskIsSavedAndItsIndexReturned() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class)
                .putExtra("chosenPhoto", photo.getAbsolutePath()).putExtra("index", -1).putExtra("finish", true);
        FingerPaint activity = Robolectric.buildActivity(FingerPaint.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The painting surface is found by position, as the second child of the
        // get_user_fingerpaint group, so a layout that reorders those children breaks the test.
        View paint = ((ViewGroup) activity.findViewById(R.id.get_user_fingerpaint)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, so they form one gesture: down at (40,40), a
        // move to (120,90) ten milliseconds later, and the up there.
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 90, 0));
        shadowOf(activity).clickMenuItem(R.id.fingerpaint_go);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int index = shadowOf(activity).getResultIntent().getIntExtra("index", -1);
        assertTrue(MaskManager.getInstance(activity).getMaskFile(index).length() > 0);
    }
}
