/*
 * Checks XmlLoader's file cache. A loaded answer is reused until its file is older than the TTL
 * and then fetched again, and a stale copy is returned when the fetch fails. The counter route
 * numbers each request in its body, so the body and the requests count show which calls reached
 * the network. setUp deletes the cached copy for the url, so every test starts with a real fetch.
 */
package com.obvotra.components.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obvotra.components.cache.CacheManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlLoaderTest {

    /**
     * One minute; expire() backdates the file by twice this, so it is well past the TTL.
     */
    private static final long TTL = 60_000L;

    @Rule
    public final StandInRule server = new StandInRule();
    private final AtomicInteger requests = new AtomicInteger();
    private XmlLoader loader;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Each hit increments the counter: the first answer is {"n":1}, the second {"n":2}.
        server.route("/test/counter", ex -> ex.json("{\"n\":" + requests.incrementAndGet() + "}"));
        Context context = RuntimeEnvironment.getApplication();
        loader = new XmlLoader(context);
        url = server.baseUrl() + "/test/counter?app=zalrotix";
        loader.deleteCachedXml(url);
    }

    /** Makes the cached copy older than the TTL. */
    private void expire() {
        // Ages the file CacheManager keeps for this url; staleness is judged from its modification
        // time.
        File f = CacheManager.getInstance(RuntimeEnvironment.getApplication()).getCacheFile(url, null);
        f.setLastModified(System.currentTimeMillis() - 2 * TTL);
    }

    @Test
    public void cachedCopyIsUsedWithinItsTtlAndFetchedAgainAfterIt() {
        assertEquals("{\"n\":1}", loader.loadXml(url, TTL));
        assertEquals("{\"n\":1}", loader.loadXml(url, TTL));
        assertEquals(1, requests.get());
        expire();
        assertEquals("{\"n\":2}", loader.loadXml(url, TTL));
        assertEquals(2, requests.get());
    }

    @Test
    public void staleCopyIsKeptWhenTheNetworkFails() {
        assertEquals("{\"n\":1}", loader.loadXml(url, TTL));
        expire();
        // With the server stopped the refetch fails, and the expired copy, still {"n":1}, is
        // returned rather than nothing.
        server.stop();
        assertEquals("{\"n\":1}", loader.loadXml(url, TTL));
    }
}
