/*
 * Robolectric tests that give the messaging service a data-message intent, run one start command
 * and check the notification it posts. The deliver helper packs alternating keys and values into
 * extras and starts the service. It then follows the notification's content PendingIntent back to
 * the intent inside it, so each test asserts on what a tap would open. A null from deliver means
 * no notification was posted, and the test with notifications turned off relies on that.
 */
package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages delivered to the app's messaging service as the push service delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ZalroTixFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers a data message; returns the intent its notification opens, or null if none shows. */
    private Intent deliver(String... data) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(ZalroTixFirebaseMessagingService.class, push).create().startCommand(0, 1);
        ShadowNotificationManager shadow = shadowOf(manager);
        if (shadow.size() == 0) {
            return null;
        }
        // Only id 1 is read, so a notification posted under another id leaves n null and the next
        // line throws.
        Notification n = shadow.getNotification(1);
        // The notification must name a channel that the manager knows, since on API 26 and later a
        // notification without one is not shown.
        assertNotNull("shown in a channel", manager.getNotificationChannel(n.getChannelId()));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void effectMessageOpensMainWithThatEffect() {
        Intent open = deliver("type", "effid", "message", "A new effect", "effid", "42");
        assertEquals(Main.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // Only the end of the data string is fixed, so any scheme before "://" passes.
        assertTrue(Utils.isViewAction(open) && open.getDataString().endsWith("://effid=42"));
    }

    @Test
    public void urlMessageOpensTheUrl() {
        Intent open = deliver("type", "url", "message", "Read this", "url", "http://example.com/news");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/news", open.getDataString());
    }

    @Test
    public void nothingShowsWithNotificationsTurnedOff() {
        // commit writes synchronously, so the switch is already off when deliver starts the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_enabled", false).commit();
        assertEquals(null, deliver("type", "open", "message", "Hello"));
    }

    @Test
    public void urlMessageWithoutAUrlOpensMainAndJobWithoutAPrefixStillShows() {
        Intent open = deliver("type", "url", "message", "Read this");
        assertEquals(Main.class.getName(), open.getComponent().getClassName());

        // A second delivery in the same test, and deliver again reads id 1, so this checks
        // whichever notification now sits under that id.
        Intent job = deliver("type", "job", "message", "Your photo is ready", "url", "http://example.com/job");
        assertEquals(Main.class.getName(), job.getComponent().getClassName());
        assertEquals("http://example.com/job", job.getStringExtra("url"));
        assertNull(job.getStringExtra("prefix"));
    }
}
