/*
 * Checks two bars built on the same views. UndoBar hands its token back when the button is clicked
 * and then hides. ClipBoardBarController hides on its own after a given delay and passes the token
 * to onUndo when undone. The main looper's clock is advanced with idleFor so that delayed hides
 * and fades run on demand.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UndoBarTest {

    /**
     * Fields are built per test instance, so each test gets fresh views and an empty token list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout bar = new LinearLayout(activity);
    private final Button button = new Button(activity);
    private final TextView message = new TextView(activity);
    private final List<Parcelable> tokens = new ArrayList<>();

    {
        // attached to a window, as in the app, so that its fades run
        bar.addView(message);
        bar.addView(button);
        activity.setContentView(bar);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void undoHandsBackTheTokenAndHides() {
        UndoBar undoBar = new UndoBar(bar, button, message, new UndoBar.Listener() {
            @Override
            public void onTokenReceived(Parcelable token) {
                tokens.add(token);
            }
        });
        // A new bar starts hidden, before any show call.
        assertEquals(View.GONE, bar.getVisibility());
        Bundle token = new Bundle();
        undoBar.show(true, "Photo removed", token);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Photo removed", message.getText().toString());

        button.performClick();
        // After the click, 1000 ms of looper time lets the hide finish; the token received must be
        // the very object passed to show.
        idleFor(1000);
        assertEquals(1, tokens.size());
        assertSame(token, tokens.get(0));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void hidesItselfAfterItsDelayWithoutUndo() {
        final List<Parcelable> undone = new ArrayList<>();
        ClipBoardBarController controller = new ClipBoardBarController(bar, button, message,
                new ClipBoardBarController.ClipBoardBarListener() {
                    @Override
                    public void onUndo(Parcelable token) {
                        undone.add(token);
                    }
                });
        // The hide delay is 3000 ms here: the bar is still visible at 2900 ms and gone by 3900 ms,
        // and timing out never calls onUndo.
        controller.show(false, "Copied", new Bundle(), 3000);
        idleFor(2900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idleFor(1000);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(undone.isEmpty());

        // the listener that answers under onUndo gets the token too
        Bundle token = new Bundle();
        controller.showUndoBar(true, "Again", token);
        // No idling follows this click, so onUndo must be called during the click itself.
        button.performClick();
        assertSame(token, undone.get(0));
    }
}
