package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.utils.SendOrderToPrint;
import com.valrotro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.RenderRoutes;
import standin.StandInServer;

/** Done renders an online effect at full size on the render server, then saves, shares and orders it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DoneTest {

    private final StandInServer server = startServer();

    private static StandInServer startServer() {
        try {
            return new StandInServer().start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rendersThenSavesToTheGallerySharesAContentUriAndOrdersAPrint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = server.baseUrl();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("lb_server_pref", url).putString("lb2_server_pref", url).putString("go_server_pref", url).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On a device the gallery folder lies in external storage; Robolectric keeps them apart.
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(gallery.getParentFile().toPath());
        OptionsBox options = OptionsBox.getInstance(app);
        options.loadPreferences(app);
        options.setEffect(ZalroTixEffect.fromJson(app, new JSONObject(HttpUtils.get(url + "/json/get_effect/102"))
                .getJSONArray("data").getJSONObject(0), true));
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        options.setPhotoPath(photo.getAbsolutePath());

        Intent intent = new Intent(app, Done.class).putExtra("offline_effect", false).putExtra("watermark", false);
        Done done = Robolectric.buildActivity(Done.class, intent).setup().get();
        for (int i = 0; i < 500 && !new File(done.getImagePath()).isFile(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("true", RenderRoutes.lastProcess.get("hd"));

        shadowOf(done).clickMenuItem(R.id.save);
        assertTrue(done.getImagePath(), done.getImagePath().startsWith(gallery.getAbsolutePath()));
        assertEquals(photo.length(), new File(done.getImagePath()).length());

        shadowOf(done).clickMenuItem(R.id.share_more);
        Intent chooser = shadowOf(done).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.valrotro.fileprovider", stream.getScheme() + "://" + stream.getAuthority());

        shadowOf(done).clickMenuItem(R.id.order);
        Intent order = shadowOf(done).getNextStartedActivity();
        assertEquals(SendOrderToPrint.class.getName(), order.getComponent().getClassName());
        assertTrue(order.getStringExtra("selected_work").startsWith(url + "/tmp/"));
    }
}
