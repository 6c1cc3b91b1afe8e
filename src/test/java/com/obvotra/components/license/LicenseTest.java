/*
 * Drives a Licenser screen through a license check that the test environment refuses, and checks
 * the error dialog, its retry and exit buttons, and that enableActivity is never reached. Screen
 * records whether enableActivity ran. The test hands Screen to the License singleton as its
 * activity. Each button click is followed by idling the main looper, so the dialog's posted work
 * runs before the next assertion.
 */
package com.obvotra.components.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obvotra.components.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseTest {

    /**
     * Counts as enabled only if the check calls back enableActivity; on the refusal path the flag
     * must stay false.
     */
    public static class Screen extends Licenser {
        boolean enabled;

        @Override
        public void enableActivity() {
            enabled = true;
        }
    }

    @Test
    public void aRefusedCheckShowsExitOrRetryAndNeverEnablesTheScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        License license = License.getInstance();
        // Set before check_license, so the check reports to this screen.
        license.activity = screen;

        license.check_license();
        // Dialogs appear through posted main-thread work, so the looper is drained before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.license_check_error), shadowOf(dialog).getMessage().toString());
        assertTrue(license.started_checking());
        assertFalse(screen.enabled);

        // Neutral is the retry. It must raise a fresh dialog, not reuse the old one, and it still
        // must not enable the screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertFalse(screen.enabled);

        // Positive is the exit; after it the activity is finishing.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
