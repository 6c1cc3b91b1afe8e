package com.obvotra.components.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.valrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseManagerTest {

    public static class CheckedActivity extends LicensedActivity {
        int licensed;

        @Override
        public void onLicensed() {
            licensed++;
        }
    }

    /** Runs what the licence checker posted and returns the dialog it led to. */
    private static AlertDialog answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void refusedLicenceOffersExitOrRetryAndNeverUnlocks() {
        CheckedActivity activity = Robolectric.buildActivity(CheckedActivity.class).setup().get();
        LicenseManager.check(activity, true);

        AlertDialog dialog = answer();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.license_check_error), shadowOf(dialog).getMessage());

        // Retry checks again, and the refusal comes back
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog again = answer();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertFalse(activity.isFinishing());

        // Exit closes the screen
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.licensed);
    }

    @Test
    public void noCheckMeansLicensedAtOnce() {
        CheckedActivity activity = Robolectric.buildActivity(CheckedActivity.class).setup().get();
        LicenseManager.check(activity, false);
        assertEquals(1, activity.licensed);
    }
}
