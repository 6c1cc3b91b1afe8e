/*
 * Runs OtherAppsActivity under Robolectric, reads its action bar title, clicks the first list row
 * and inspects the intent the activity then starts.
 */
package com.obvotra.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.valrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The other apps screen: its title in the action bar, and a row opens that app's store page. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsActivityTest {

    @Test
    public void opensWithItsTitleAndARowOpensItsStorePage() {
        // setup() takes the activity through create, start and resume, so its list and action bar
        // exist before they are read.
        OtherAppsActivity activity = Robolectric.buildActivity(OtherAppsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.try_our_apps), activity.getActionBar().getTitle().toString());
        ListView list = activity.findViewById(R.id.ListView);
        shadowOf(list).performItemClick(0);
        // Only the scheme and path prefix are checked, so any package id in the first row passes.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }
}
