package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.net.HttpUtils;
import com.valrotro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.RenderRoutes;
import standin.StandInServer;

/** An effect opened in PreviewActivity with a photo the test made, rendered offline or online. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewActivityTest {

    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        context = RuntimeEnvironment.getApplication();
        String url = server.baseUrl();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
                .putString("lb_server_pref", url).putString("lb2_server_pref", url)
                .putString("cdn_server_pref", url).putString("go_server_pref", url).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the effect as Main does: its JSON from the catalogue, then the photo, then the screen. */
    private PreviewActivity open(String effid) throws Exception {
        return open(effid, false);
    }

    private PreviewActivity open(String effid, boolean offline) throws Exception {
        JSONObject json = new JSONObject(HttpUtils.get(server.baseUrl() + "/json/get_effect/" + effid))
                .getJSONArray("data").getJSONObject(0);
        OptionsBox options = OptionsBox.getInstance(context);
        options.loadPreferences(context);
        options.setEffect(ZalroTixEffect.fromJson(context, json, true));
        File photo = new File(context.getCacheDir(), "photo" + effid + ".jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        options.setPhotoPath(photo.getAbsolutePath());
        if (offline)
            server.stop();
        return Robolectric.buildActivity(PreviewActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsPreview(PreviewActivity activity) {
        return ((ImageView) activity.findViewById(R.id.preview_image)).getDrawable() != null;
    }

    private static File[] results(Context context) {
        File[] files = new File(context.getFilesDir(), "results").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void anOfflineEffectRendersThePhotoThroughTheEngine() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PreviewActivity activity = open("101");
        waitFor(() -> results(context).length > 0 && showsPreview(activity));
        assertTrue(showsPreview(activity));
        assertTrue(results(context).length > 0);
    }

    @Test
    public void anOnlineEffectRendersOnTheRenderServer() throws Exception {
        PreviewActivity activity = open("102");
        waitFor(() -> !RenderRoutes.lastProcess.isEmpty() && EffectTaskManagerSP.onlineImageUrl != null && showsPreview(activity));
        assertEquals("102", RenderRoutes.lastProcess.get("effid"));
        assertTrue(showsPreview(activity));
    }

    @Test
    public void noConnectionShowsTheNoInternetDialog() throws Exception {
        open("102", true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.no_internet), message.getText().toString());
    }
}
