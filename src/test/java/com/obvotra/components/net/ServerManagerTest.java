/*
 * Checks how ServerManager.ensureCdnServer finds the CDN address through two load balancers stored
 * in the default shared preferences. Each test writes both balancer addresses, calls
 * ensureCdnServer, and reads the outcome from the static AppConfig fields and the cdn_server_pref
 * preference. setUp and tearDown reset those statics because they outlive a test. The rule's
 * server answers /main/get_cdn_server with one entry whose url ends in "/cdn/", while a "/broken"
 * balancer gets no server JSON.
 */
package com.obvotra.components.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerManagerTest {

    @Rule
    public final StandInRule server = new StandInRule();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // the load balancer's answer for the cdn, with a trailing slash that is dropped
        server.route("/main/get_cdn_server", ex -> ex.json("{\"data\":[{\"url\":\"" + server.baseUrl() + "/cdn/\"}]}"));
        context = RuntimeEnvironment.getApplication();
        // "get_cdn" is the value that stays in place when no CDN is found, as
        // noServerWhenBothLoadBalancersFail expects.
        AppConfig.cdnLookupKey = "get_cdn";
        AppConfig.lbServerFailed = false;
        AppConfig.lb1ServerFailed = false;
    }

    @After
    public void tearDown() {
        AppConfig.cdnLookupKey = "get_cdn";
        AppConfig.lbServerFailed = false;
    }

    /**
     * commit writes synchronously, so both addresses are in place before ensureCdnServer reads
     * them on the same thread.
     */
    private void setLoadBalancers(String lb1, String lb2) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lb_server_pref", lb1).putString("lb2_server_pref", lb2).commit();
    }

    @Test
    public void cdnServerComesFromTheLoadBalancer() {
        // The second address is port 1 on localhost, where nothing is expected to answer, so the
        // result must come from the first balancer.
        setLoadBalancers(server.baseUrl(), "http://127.0.0.1:1");
        assertTrue(ServerManager.ensureCdnServer(context));
        // The trailing slash is gone: base + "/cdn/" becomes base + "/cdn", both in the lookup key
        // and in the stored preference.
        assertEquals(server.baseUrl() + "/cdn", AppConfig.cdnLookupKey);
        assertEquals(server.baseUrl() + "/cdn", ServerManager.getPreferenceServer(context, "cdn_server_pref"));
        assertFalse(AppConfig.lbServerFailed);
    }

    @Test
    public void badAnswerOfTheFirstLoadBalancerFallsBackToTheSecond() {
        // the first balancer answers a page that is no server JSON
        setLoadBalancers(server.baseUrl() + "/broken", server.baseUrl());
        assertTrue(ServerManager.ensureCdnServer(context));
        assertEquals(server.baseUrl() + "/cdn", AppConfig.cdnLookupKey);
        // The fallback is recorded in lbServerFailed, while ensureCdnServer still reports success.
        assertTrue(AppConfig.lbServerFailed);
    }

    @Test
    public void noServerWhenBothLoadBalancersFail() {
        setLoadBalancers(server.baseUrl() + "/broken", server.baseUrl() + "/broken");
        // With no usable answer, the key keeps its setUp value and no cdn preference is written.
        assertFalse(ServerManager.ensureCdnServer(context));
        assertEquals("get_cdn", AppConfig.cdnLookupKey);
        assertEquals(null, ServerManager.getPreferenceServer(context, "cdn_server_pref"));
    }
}
