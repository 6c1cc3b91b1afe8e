/*
 * Runs device registration end to end against the rule's server. Starting the Firebase instance-ID
 * service with a token event makes NotificationRegistrar register on a background thread. The test
 * then checks the stored registration id, the app-in-device id and the server's own record. Next,
 * notifications are switched off in the default preferences and register is called again, which
 * clears the stored registration id. Both halves poll with sleeps because the registering work
 * runs off the test thread.
 */
package com.obvotra.components.notifications;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.utils.AppConfig;
import com.zalrotix.ZalroTixFirebaseInstanceIDService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import standin.StandInRule;

/** Device registration with the notification server (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class NotificationRegistrarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StandInRule server = new StandInRule();

    @Before
    public void startServer() throws Exception {
        // Must run before the service starts, so the registration requests reach this server.
        StandInRule.pointAppAt(server.baseUrl());
    }

    @Test
    public void newTokenRegistersTheDeviceAndAStartWithNotificationsOffUnregistersIt() throws Exception {
        // startCommand with the instance-ID event intent is what triggers the registration here.
        Robolectric.buildService(ZalroTixFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // the registering thread marks the confirmation, then releases the shared context last
        java.lang.reflect.Field shared = NotificationRegistrar.class.getDeclaredField("appContext");
        // The private static appContext is read by reflection. The loop waits until it is null and
        // the confirmation preference reads "yes", for at most 200 × 50 ms = 10 s.
        shared.setAccessible(true);
        for (int i = 0; i < 200 && (shared.get(null) != null
                || !"yes".equals(NotificationRegistrar.getPreferences(app).getString("IS_REGISTERED_CONFIRMATED", "no"))); i++) {
            Thread.sleep(50);
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, NotificationRegistrar.getRegistrationId(app));
        assertEquals("1", NotificationRegistrar.getAppInDeviceId(app));
        // The device key is the SDK version padded to two digits, an underscore and the device id;
        // for example, version 9 and id "abc" give "09_abc".
        String device = String.format(Locale.US, "%02d", AppConfig.sdkVersion) + "_" + NotificationRegistrar.getDeviceId(app);
        // Asks the server itself whether it recorded this token for this device.
        assertEquals("{\"found\":true}", HttpUtils.get(server.baseUrl() + "/devices/is_registered/" + token + "/" + device));

        // switched off, the next start drops the stored registration
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_enabled", false).commit();
        NotificationRegistrar.register(app);
        // Unregistering is asynchronous too, so the stored id is polled until it is empty, for at
        // most 10 s.
        for (int i = 0; i < 200 && !NotificationRegistrar.getRegistrationId(app).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("", NotificationRegistrar.getRegistrationId(app));
    }
}
