/*
 * Runs NewsManager.loadNews against the local server that StandInRule provides and checks that a
 * news item appears in an AlertDialog with the expected message. Afterwards the "lastReadedNew"
 * preference must hold 1, and a second load with that value stored must show nothing.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NewsManagerTest {

    @Rule
    public final StandInRule server = new StandInRule();

    @Test
    public void showsEachNewsItemOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        StandInRule.pointAppAt(server.baseUrl());
        // AsyncTask work then runs on the calling thread, so the fetch ends inside loadNews and
        // idling the main looper delivers what it posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        new NewsManager().loadNews(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New effects every week", shadowOf(dialog).getMessage().toString());
        assertEquals(1, prefs.getInt("lastReadedNew", 0));

        // Clears the record of shown dialogs, so a null below proves the second load showed none
        // rather than finding the first dialog again.
        ShadowAlertDialog.reset();
        new NewsManager().loadNews(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
