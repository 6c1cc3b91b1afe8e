/*
 * Runs OnlineProcessor directly, outside any activity, against the StandInRule server, and records
 * which callback it ends with. A seven-byte photo and effect id 12 are stored in the shared
 * OptionsBox. A successful render must download a file with exactly the photo's bytes, and
 * RenderRoutes.lastProcess must show effid 12 and hd false. With the server stopped the error
 * callback must fire, and with a missing photo the not-found callback.
 */
package com.zalrotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.utils.Listeners;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.RenderRoutes;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnlineProcessorTest {

    /**
     * Each callback appends one word, and tests compare the whole list, so an extra or repeated
     * callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final byte[] photoBytes = {1, 2, 3, 4, 5, 6, 7};
    @Rule
    public final StandInRule server = new StandInRule();
    private Context context;
    /**
     * The shared OptionsBox instance; setUp overwrites its photo path and effect id before each
     * test.
     */
    private OptionsBox options;
    /**
     * Set when the processor hands the downloaded file to the cache target; null until then.
     */
    private File result;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandInRule.pointAppAt(server.baseUrl());
        File photo = new File(context.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), photoBytes);
        options = OptionsBox.getInstance(context);
        options.setPhotoPath(photo.getAbsolutePath());
        options.effectId = "12";
    }

    /** Runs the processor as EffectTaskManagerSP does, on a thread, until a callback reports. */
    private void render() throws Exception {
        ProgressListener progress = new ProgressListener() {
            public void onFinished() { events.add("done"); }
            public void onProgress(float p, boolean sent) { }
            public void setMaxProgress(int r) { }
        };
        Listeners.CacheTarget target = new Listeners.CacheTarget() {
            public void setImageUrl(String url) { }
            public void setCachePath(String path) { }
            public void setCacheFileName(String name) { }
            public String getCachePath() { return context.getCacheDir().getAbsolutePath(); }
            public String getCacheFileName() { return "result.jpg"; }
            public void setSavedTemp(boolean saved) { }
            // Only this method records anything; the other target methods are accepted and
            // ignored.
            public void setImageFile(File file) { result = file; }
        };
        // The first lambda reports error, the second notFound, and withErrorHandler adds noServer,
        // which the expected lists never contain.
        Thread thread = new Thread(new OnlineProcessor(context, options, "ZalroTix", progress, target,
                () -> events.add("error"), () -> events.add("notFound"))
                .withErrorHandler(() -> events.add("noServer")));
        thread.start();
        // join returns once the processor's run ends, but callbacks may still wait on the main
        // looper, so the loop idles it up to 500 times, 10 ms apart (about five seconds), and
        // stops at the first event.
        thread.join();
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void rendersOnTheServerAndDownloadsTheResult() throws Exception {
        render();
        assertEquals("[done]", events.toString());
        assertArrayEquals(photoBytes, Files.readAllBytes(result.toPath()));
        assertEquals("12", RenderRoutes.lastProcess.get("effid"));
        assertEquals("false", RenderRoutes.lastProcess.get("hd"));
    }

    @Test
    public void noConnectionReportsTheErrorAndAMissingPhotoNotFound() throws Exception {
        // The server stays stopped for both runs, so the second one shows that a missing photo is
        // reported as notFound rather than as error.
        server.stop();
        render();
        assertEquals("[error]", events.toString());
        // Cleared between runs so that the second assertion sees only the second run's callbacks.
        events.clear();
        options.setPhotoPath(new File(context.getCacheDir(), "gone.jpg").getAbsolutePath());
        render();
        assertEquals("[notFound]", events.toString());
    }
}
