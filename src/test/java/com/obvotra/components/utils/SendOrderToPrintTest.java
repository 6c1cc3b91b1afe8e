/*
 * Checks SendOrderToPrint, which uploads a saved work to the server and then opens the order page
 * in a browser. orderAWork writes a small JPEG to the cache and starts the activity with the work
 * path, effect id and upload flag. It then pumps the main looper until the screen finishes. The
 * tests read the started browser intent, or check that nothing started after a failed upload.
 * StandInRule.pointAppAt must run before orderAWork so the upload and order URLs use the rule's
 * server.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendOrderToPrintTest {

    @Rule
    public final StandInRule server = new StandInRule();

    /** Starts an order for a small saved work, with upload on, and waits up to 5 s for the screen to finish. */
    private static SendOrderToPrint orderAWork() throws Exception {
        File work = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.jpg");
        FileOutputStream out = new FileOutputStream(work);
        // A real JPEG, so the upload carries image bytes; 20×20 keeps it small.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent start = new Intent().putExtra("selected_work", work.getPath())
                .putExtra("effid", "7").putExtra("upload", true);
        SendOrderToPrint activity = Robolectric.buildActivity(SendOrderToPrint.class, start).setup().get();
        // The upload runs off the main thread and reports back through the looper, so the loop
        // sleeps and idles in turn, up to 100 × 50 ms.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void uploadsTheWorkThenOpensTheOrderPageForTheServerCopy() throws Exception {
        StandInRule.pointAppAt(server.baseUrl());
        SendOrderToPrint activity = orderAWork();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getData().toString();
        // The order page gets the uploaded copy's URL under /tmp/ as its url parameter, e.g. base
        // + "/order/new?url=" + base + "/tmp/0_p…_0.jpg&app=…&platform=android&effid=7".
        assertTrue(url, url.startsWith(server.baseUrl() + "/order/new?url=" + server.baseUrl() + "/tmp/0_p"));
        assertTrue(url, url.contains("_0.jpg&app=") && url.contains("&platform=android&effid=7"));
    }

    @Test
    public void aFailedUploadClosesTheProgressAndTheScreen() throws Exception {
        StandInRule.pointAppAt(server.baseUrl());
        // Overrides the upload route to answer 500, the failing case.
        server.route("/main/upload", ex -> ex.send(500, "text/plain", "error"));
        SendOrderToPrint activity = orderAWork();

        assertTrue(activity.isFinishing());
        // The progress dialog must be dismissed, not left behind the finishing screen, and no
        // browser intent may follow.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
