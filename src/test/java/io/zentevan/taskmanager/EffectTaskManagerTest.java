/*
 * Robolectric tests drive EffectTaskManager through an offline render and its resource download.
 * Each callback is captured as a text event by the Recorder listener into the shared events list.
 * Each test builds a manager from effect JSON via manager(), after setUp has pointed the CDN
 * preference at the rule's local server. Tests start work with addTask or downloadResources, block
 * in waitFor until a matching event appears, and then assert on the recorded sequence or on files
 * written to disk. Errors arrive as "error:N" strings, so a test can check which code was reported
 * and whether it came last.
 */
package io.zentevan.taskmanager;

import static io.zentevan.taskmanager.OfflineEffectTest.effectJson;
import static io.zentevan.taskmanager.OfflineEffectTest.param;
import static io.zentevan.taskmanager.OfflineEffectTest.parse;
import static io.zentevan.taskmanager.OfflineEffectTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.obvotra.components.net.ServerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import io.zentevan.ipvm.EffectListener;
import io.zentevan.ipvm.EffectsFile;
import standin.StandInRule;

/** The offline render: effect JSON → EffectTaskManager → PhotoTask → DownloadTask → EffectTask → Ipvm (engine stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EffectTaskManagerTest {

    /**
     * Serves the files the tests download; its baseUrl is saved as the CDN server preference so
     * resource and script URLs reach it.
     */
    @Rule
    public final StandInRule server = new StandInRule();
    private Activity activity;
    /**
     * CopyOnWriteArrayList lets the test thread stream over the list inside waitFor while
     * callbacks append, without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must run before any manager is built, so that downloads looked up under
        // "cdn_server_pref" go to the rule's server.
        ServerManager.savePreferenceServer(activity, "cdn_server_pref", server.baseUrl());
    }

    private EffectTaskManager manager(String json) {
        // The anonymous subclass reports preview as supported, turns prepareSource and
        // processOnline into no-ops and denies an online image, so only the offline render and
        // download paths run.
        EffectTaskManager m = new EffectTaskManager(activity, new Recorder(), "101", "Test", "", "", "all", "x86", false) {
            @Override
            public boolean isPreviewSupported() {
                return true;
            }

            @Override
            protected void prepareSource() {
            }

            @Override
            public boolean hasOnlineImage() {
                return false;
            }

            @Override
            public void processOnline(Context appContext) {
            }
        };
        // The config is set after construction; addTask and downloadResources read it, and the
        // resource test later uses its effectFolder.
        m.setEffectConfig(parse(activity, json));
        return m;
    }

    private String photo() throws Exception {
        File f = new File(activity.getCacheDir(), "photo.jpg");
        // A blank 700x525 RGB JPEG gives the pipeline a real decodable file, which the render test
        // later compares byte for byte.
        ImageIO.write(new BufferedImage(700, 525, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    private String resource(String url) {
        // Builds a one-entry JSON fragment naming a texture URL, for example
        // "tex":"<base>/cdn/resources/texture.png", to be spliced into the JSON by effectJson.
        return "\"tex\":\"" + url + "\"";
    }

    @Test
    public void offlineEffectRendersThePhotoIntoAResultFile() throws Exception {
        String tex = resource(server.baseUrl() + "/cdn/resources/texture.png");
        EffectTaskManager m = manager(effectJson("1", "1", tex, tex, param(1, "float", "Strength", "\"strength\":\"0.5\"")));
        String photo = photo();
        m.setSourceImagePath(photo);

        m.addTask();
        // Waiting for either outcome lets a failure show up as an assertion listing the events
        // rather than as a timeout.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("path:") || e.startsWith("error:")));

        // If there is no path event, the fallback "none: [...]" is cut by substring(5). It then
        // fails the pattern check, and the message shows every recorded event.
        String path = events.stream().filter(e -> e.startsWith("path:")).findFirst().orElse("none: " + events).substring(5);
        assertTrue(path, path.matches(".*/results/result\\d+\\.jpg"));
        // The result file must hold exactly the input photo's bytes.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aResourceThatCantBeDownloadedEndsInError4() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the texture download cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String tex = resource("http://127.0.0.1:" + port + "/cdn/resources/texture.png");
        EffectTaskManager m = manager(effectJson("1", "1", tex, tex, ""));
        m.setSourceImagePath(photo());

        m.addTask();
        waitFor(() -> events.contains("error:4"));

        // Error 4 must be the final event, so nothing such as a path may follow the failed
        // download.
        assertEquals("error:4", events.get(events.size() - 1));
    }

    @Test
    public void anEffectForANewerImageEngineIsRefusedWithError6() {
        // Per the expected error:6, the first effectJson argument of 233 marks the effect as
        // needing a newer image engine, and the manager refuses it before downloading.
        EffectTaskManager m = manager(effectJson("233", "1", "", "", ""));

        m.downloadResources();
        waitFor(() -> !events.isEmpty());

        assertEquals("[error:6]", events.toString());
    }

    @Test
    public void anEffectWithinTheShippedScriptVersionGetsItsResources() {
        String tex = resource(server.baseUrl() + "/cdn/resources/texture.png");
        EffectTaskManager m = manager(effectJson("1", "1", tex, "", ""));

        m.downloadResources();
        waitFor(() -> !events.isEmpty());

        assertEquals("[download:true]", events.toString());
        // The texture must land as a non-empty texture.png inside the config's effectFolder.
        assertTrue(new File(m.effectConfig.effectFolder, "texture.png").length() > 0);
    }

    @Test
    public void aNewerScriptVersionIsDownloadedFromTheCdnBeforeTheResources() {
        EffectTaskManager m = manager(effectJson("1", "3", "", "", ""));

        m.downloadResources();
        waitFor(() -> events.contains("download:true"));

        // Script version 3 is newer than the shipped one, so after the download EffectsFile
        // reports 3 as current.
        assertEquals(3, EffectsFile.getCurrentVersion(activity));
        assertEquals("[download:true]", events.toString());
    }

    @Test
    public void anEffectWithNoResourcesForTheChosenSizeReportsAFailedDownload() {
        String json = effectJson("1", "1", "", "", "");
        // Removing all four size-specific resource maps leaves none for the chosen size, which is
        // reported as download:false rather than as an error code.
        EffectTaskManager m = manager(json.replace("\"resources_ssd\":{},\"resources_sd\":{},\"resources_md\":{},\"resources_hd\":{},", ""));

        m.downloadResources();
        waitFor(() -> !events.isEmpty());

        assertEquals("[download:false]", events.toString());
    }

    @Test
    public void aBitmapResultThatArrivesAsTheScreenDetachesReachesNoListener() {
        EffectTaskManager m = manager(effectJson("1", "1", "", "", ""));

        m.onBitmapResult(0, null);
        m.detachContext();
        // Detaching before the main looper idles means the queued bitmap delivery finds no
        // listener, so no event is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[]", events.toString());
    }

    /**
     * Turns listener callbacks into strings in events; callbacks that record nothing are not
     * checked by any test.
     */
    private class Recorder implements EffectListener {
        public void onProgress(float progress) {
        }

        public void onDone(boolean error) {
        }

        public void onError(int error) {
            events.add("error:" + error);
        }

        public void onResult(Bitmap result) {
        }

        public void onCancelled() {
            events.add("started");
        }

        public void onStopped() {
        }

        public void onPath(String path) {
            events.add("path:" + path);
        }

        public void onDownloadStarted() {
        }

        public void onDownloadFinished(boolean ok) {
            events.add("download:" + ok);
        }

        public void onMaskMissing() {
        }
    }
}
