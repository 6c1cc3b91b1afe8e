package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppRaterTest {

    @Test
    public void promptsAfterTwentyLaunchesAndTenDaysUntilNoThanks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AppRater rater = new AppRater();
        for (int i = 0; i < 19; i++) {
            AppRater.incrementLaunchCount(activity);
        }
        rater.checkAndShow(activity, "ZalroTix", "com.zalrotix");
        assertNull(ShadowDialog.getLatestDialog());

        // 20 launches, but the first launch was just now
        AppRater.incrementLaunchCount(activity);
        assertEquals(20, AppRater.getLaunchCount(activity));
        rater.checkAndShow(activity, "ZalroTix", "com.zalrotix");
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000).commit();
        rater.checkAndShow(activity, "ZalroTix", "com.zalrotix");
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.noThanksButton.performClick();
        assertTrue(prefs.getBoolean("dont_show_again", false));
        rater.checkAndShow(activity, "ZalroTix", "com.zalrotix");
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
