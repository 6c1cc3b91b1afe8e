/*
 * Exercises CustomDialog through HintDialog.showHint and CustomDialogs.create, clicking its
 * buttons directly and using ShadowDialog to tell whether a new dialog was shown. The hint test
 * depends on order: a send click closes the hint without suppressing it, while a remind click
 * stops later calls with the same key from showing anything.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomDialogTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void hintShowsUntilDontShowAgain() {
        HintDialog.showHint(activity, "hint_paint", "Paint", "Draw over the area", "");
        CustomDialog first = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // only the buttons that were given a listener show
        assertEquals(View.GONE, first.noThanksButton.getVisibility());

        // Closing with this button does not suppress the hint, so the next call with the same key
        // shows a fresh dialog.
        first.sendButton.performClick();
        assertFalse(first.isShowing());
        HintDialog.showHint(activity, "hint_paint", "Paint", "Draw over the area", "");
        CustomDialog second = (CustomDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);

        // After this click a call with the same key shows nothing new, so the latest dialog is
        // still the second one.
        second.remindButton.performClick();
        HintDialog.showHint(activity, "hint_paint", "Paint", "Draw over the area", "");
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void goDialogRunsItsActionOnlyOnOk() {
        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals.
        final int[] runs = {0};
        CustomDialog dialog = CustomDialogs.create(activity, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        dialog.show();
        // Dismisses without running the action; the same dialog object is then shown again for the
        // OK check.
        dialog.remindButton.performClick();
        assertEquals(0, runs[0]);
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.sendButton.performClick();
        assertEquals(1, runs[0]);
        assertFalse(dialog.isShowing());
    }
}
