/*
 * Starts FbChoosePhoto with an album whose entries carry "picture" and "source" URLs and taps one
 * of its grid cells. The first test waits for the photo to download from the local server and
 * checks the file named in the result. The second feeds sources that can't be fetched or decoded
 * and checks that the activity finishes cancelled with no result intent.
 */
package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.GridView;

import com.obvotra.components.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FbChoosePhotoTest {

    @Rule
    public final StandInRule server = new StandInRule();

    @Test
    public void downloadsTheTappedPhotoAndReturnsItsFile() throws Exception {
        // Prefix for image URLs served by the local server; each entry below appends its own file
        // name.
        String img = server.baseUrl() + "/cdn/images/modify_previews/md_";
        Intent start = new Intent().putExtra("chosenAlbum", "{\"data\":["
                + "{\"picture\":\"" + img + "1_s.jpg\",\"source\":\"" + img + "1_b.jpg\"},"
                + "{\"picture\":\"" + img + "2_s.jpg\",\"source\":\"" + img + "2_b.jpg\"}]}");
        FbChoosePhoto activity = Robolectric.buildActivity(FbChoosePhoto.class, start).setup().get();

        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());

        // Null view, position 1 and id 1, so the second photo is tapped.
        grid.performItemClick(null, 1, 1);
        // The download runs on a background thread, so this polls for up to about five seconds,
        // idling the main looper to run what it posts.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        File photo = new File(shadowOf(activity).getResultIntent().getStringExtra("chosenPhoto"));
        assertTrue(photo.length() > 0);
        // The file must decode to a bitmap, not just be non-empty.
        assertTrue(BitmapFactory.decodeFile(photo.getPath()) != null);
    }

    @Test
    public void aPhotoThatCantBeHadOrDecodedFinishesCancelledWithNoFile() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a page is no picture
        server.route("/page", ex -> ex.send(200, "text/html", "<html></html>"));
        // One source is empty and the other is served as HTML, so neither yields a picture.
        for (String source : new String[] {"", server.baseUrl() + "/page"}) {
            Intent start = new Intent().putExtra("chosenAlbum",
                    "{\"data\":[{\"picture\":\"\",\"source\":\"" + source + "\"}]}");
            FbChoosePhoto activity = Robolectric.buildActivity(FbChoosePhoto.class, start).setup().get();

            ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
            // The download task runs on the serial executor: once this marker runs, its result is posted.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // Waits at most ten seconds for the marker, so a stuck download fails the test rather
            // than hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();

            // Each assertion carries the source as its message, so a failure names the input that
            // caused it.
            assertTrue(source, activity.isFinishing());
            assertEquals(source, Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertNull(source, shadowOf(activity).getResultIntent());
        }
    }
}
