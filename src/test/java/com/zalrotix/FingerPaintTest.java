/*
 * Robolectric tests that open FingerPaint on a blank photo, draw strokes with synthetic touch
 * events, press the Go menu item and check the mask that MaskManager holds at the index Go
 * returns. painterIntent, stroke and go are shared by all three tests. Each test must let the main
 * looper idle after start-up before stroking, and must call go last, because go reads the result
 * intent set by the save. The two native-graphics tests read the saved mask back and count painted
 * pixels in its right half, after a pause or a full leave-and-return cycle.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The mask painter: a stroke on the photo, then Go, saves the mask and returns its index. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FingerPaintTest {

    /** The painter on a new photo, as the preview starts it. */
    private static Intent painterIntent() throws Exception {
        // Every call writes to the same cache path, so each test overwrites the photo left by the
        // one before.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A new TYPE_INT_RGB image is all black; only a decodable JPEG file is needed, not its
        // content.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The third test copies this intent and replaces the -1 index with a saved one to reopen
        // that mask.
        return new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class)
                .putExtra("chosenPhoto", photo.getAbsolutePath()).putExtra("index", -1).putExtra("finish", true);
    }

    @Test
    public void aPaintedMaskIsSavedAndItsIndexReturned() throws Exception {
        // setup() runs create, start and resume; visible() attaches the window so the views get
        // laid out and receive touches.
        FingerPaint activity = Robolectric.buildActivity(FingerPaint.class, painterIntent()).setup().visible().get();
        // Runs work posted during start-up, such as layout, before any touch is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Child 1 of the container is taken as the painting view, so this depends on the layout's
        // child order.
        View paint = ((ViewGroup) activity.findViewById(R.id.get_user_fingerpaint)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t, and eventTime steps by 10 ms, forming one gesture
        // from (40,40) to (120,90).
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 90, 0));
        int index = go(activity);

        // Only the file's size is checked here, not which pixels were painted.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(MaskManager.getInstance(activity).getMaskFile(index).length() > 0);
    }

    /**
     * Draws one horizontal stroke at half the view's height; before layout getHeight() is 0, which
     * is why callers idle the looper first.
     */
    private static void stroke(FingerPaint activity, int fromX, int toX) {
        View paint = ((ViewGroup) activity.findViewById(R.id.get_user_fingerpaint)).getChildAt(1);
        int y = paint.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * The save must finish inside the menu click, because the result intent is read right after
     * it; a missing extra yields -1.
     */
    private static int go(FingerPaint activity) {
        shadowOf(activity).clickMenuItem(R.id.fingerpaint_go);
        return shadowOf(activity).getResultIntent().getIntExtra("index", -1);
    }

    /** A pause alone, as when another window takes the focus, keeps the strokes that Go then saves. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokesSurviveAPauseAlone() throws Exception {
        ActivityController<FingerPaint> painter = Robolectric.buildActivity(FingerPaint.class, painterIntent()).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(painter.get(), 220, 280);
        // Pause and resume without stop, as when a window covers the screen without hiding it.
        painter.pause().resume();
        // Advancing the looper clock by two seconds lets any delayed posts from the pause and
        // resume run before Go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(paintedInRightHalf(ImageIO.read(MaskManager.getInstance(painter.get()).getMaskFile(go(painter.get())))) > 0);
    }

    /**
     * Counts pixels with non-zero alpha in the columns from width/2 onward; for a 320-wide mask
     * that is columns 160 to 319. The unsigned shift keeps only the alpha byte, with no sign
     * extension.
     */
    private static int paintedInRightHalf(BufferedImage mask) {
        int painted = 0;
        for (int x = mask.getWidth() / 2; x < mask.getWidth(); x++)
            for (int y = 0; y < mask.getHeight(); y++)
                if ((mask.getRGB(x, y) >>> 24) != 0) painted++;
        return painted;
    }

    /** Strokes added to a saved mask are still there after leaving the app and coming back, and Go saves them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokesOnASavedMaskSurviveLeavingAndComingBack() throws Exception {
        // Both activities use this intent, so the second opens the same photo.
        Intent intent = painterIntent();
        FingerPaint first = Robolectric.buildActivity(FingerPaint.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(first, 40, 100);
        // The first stroke is on the left and is saved, so any paint the final check finds on the
        // right comes from the second stroke.
        int saved = go(first);

        ActivityController<FingerPaint> again = Robolectric.buildActivity(FingerPaint.class,
                new Intent(intent).putExtra("index", saved)).setup().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        stroke(again.get(), 220, 280);
        // A full leave and return: pause, stop, restart, start, resume.
        again.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The first activity's context is used for the lookup, but the index comes from the second
        // activity's Go.
        assertTrue(paintedInRightHalf(ImageIO.read(MaskManager.getInstance(first).getMaskFile(go(again.get())))) > 0);
    }
}
