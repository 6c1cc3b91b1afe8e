/*
 * Checks the banner fallback of AdManager. showAmazonBanner puts an Amazon AdLayout into the
 * container at once. After the main looper runs the failed Amazon load, a Google AdView has
 * replaced it, so the container still holds exactly one child.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdManagerTest {

    @Test
    public void anAmazonBannerThatFailsGivesWayToAGoogleBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);

        AdManager.showAmazonBanner(activity, null, container, "ad-id");
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdLayout);

        // The failure arrives through posted main-thread work, so the swap shows only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }
}
