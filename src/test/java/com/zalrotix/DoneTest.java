/*
 * Runs the result screen Done end to end. An online effect fetched from the rule's server is put
 * into OptionsBox with a 320×240 photo, and Done renders it at full size on the server. Each menu
 * job is then clicked in turn: save to the gallery, share, order, wallpaper, a sibling app, reuse
 * in Main, related effects, and the Instagram crop-and-send path. waitFor pumps the main looper
 * between short sleeps because rendering and some jobs finish on other threads. The second test
 * checks that ZalroTixEffect.fromJson refuses an offline cv_ver of 999, given as a string or as a
 * number, and accepts "1".
 */
package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.obvotra.components.dialogs.RelatedEffectsDialog;
import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.utils.SendOrderToPrint;
import com.valrotro.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.zentevan.ipvm.CropActivity;
import standin.RenderRoutes;
import standin.StandInRule;

/** Done renders an online effect at full size on the render server, then runs its menu jobs on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DoneTest.WallpaperShadow.class)
public class DoneTest {

    @Rule
    public final StandInRule server = new StandInRule();

    /**
     * Robolectric's own WallpaperManager shadow names a class of SDK 36 and can't load on SDK 35;
     * this one keeps the bitmap that the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static so the test can read it after the activity has set it; it holds the last bitmap
         * passed to setBitmap.
         */
        static android.graphics.Bitmap wallpaper;

        @Implementation
        protected void setBitmap(android.graphics.Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s. On timeout it returns quietly, so the assertion that
     * follows reports the failure.
     */
    private static void waitFor(BooleanSupplier ready) throws InterruptedException {
        for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void rendersThenSavesSharesOrdersAndRunsTheOtherMenuJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = server.baseUrl();
        // Runs before anything is fetched, so the effect, render and upload requests all go to
        // this server.
        StandInRule.pointAppAt(url);
        // Saving to the gallery checks this permission at runtime.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On a device the gallery folder lies in external storage; Robolectric keeps them apart.
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(gallery.getParentFile().toPath());
        OptionsBox options = OptionsBox.getInstance(app);
        options.loadPreferences(app);
        // The effect is the first data entry of the server's get_effect answer for id 102.
        options.setEffect(ZalroTixEffect.fromJson(app, new JSONObject(HttpUtils.get(url + "/json/get_effect/102"))
                .getJSONArray("data").getJSONObject(0), true));
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        options.setPhotoPath(photo.getAbsolutePath());

        // offline_effect false sends the render to the server. Watermark is on, which the
        // Instagram copy relies on later.
        Intent intent = new Intent(app, Done.class).putExtra("effid", "102").putExtra("offline_effect", false)
                .putExtra("watermark", true);
        Done done = Robolectric.buildActivity(Done.class, intent).setup().get();
        waitFor(() -> done.findViewById(R.id.big_finished_image).isShown());
        // RenderRoutes.lastProcess holds the parameters of the last render request, and hd must be
        // "true" there.
        assertEquals("true", RenderRoutes.lastProcess.get("hd"));
        // Save and Share sit on the bar, and Share lists the other jobs
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) done.findViewById(R.id.action_bar)).getMenu();
        assertTrue(((android.support.v7.view.menu.MenuItemImpl) menu.findItem(R.id.save)).requestsActionButton());
        assertTrue(menu.findItem(R.id.menu_share).getSubMenu().findItem(R.id.related_effects).isVisible());

        shadowOf(done).clickMenuItem(R.id.save);
        // The saved file must lie in the gallery folder and have the same byte length as the input
        // photo.
        assertTrue(done.getImagePath(), done.getImagePath().startsWith(gallery.getAbsolutePath()));
        assertEquals(photo.length(), new File(done.getImagePath()).length());

        shadowOf(done).clickMenuItem(R.id.share_more);
        Intent chooser = shadowOf(done).getNextStartedActivity();
        // The chooser wraps the send intent, and its stream must come from the app's file provider
        // authority.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.valrotro.fileprovider", stream.getScheme() + "://" + stream.getAuthority());

        shadowOf(done).clickMenuItem(R.id.order);
        Intent order = shadowOf(done).getNextStartedActivity();
        assertEquals(SendOrderToPrint.class.getName(), order.getComponent().getClassName());
        // The order screen receives the server's /tmp/ copy of the result, not a local path.
        assertTrue(order.getStringExtra("selected_work").startsWith(url + "/tmp/"));

        shadowOf(done).clickMenuItem(R.id.menu_wallpaper);
        assertEquals(done.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        // The wallpaper is the result at the photo's width, 320.
        assertEquals(320, WallpaperShadow.wallpaper.getWidth());

        // a sibling app that is not installed is offered for install
        shadowOf(done).clickMenuItem(R.id.merge_collage);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(done.getString(R.string.app_not_installed), shadowOf(install).getTitle().toString());

        // "Use in other effect" hands the image to this app's own Main
        shadowOf(done).clickMenuItem(R.id.add_effect);
        Intent reuse = shadowOf(done).getNextStartedActivity();
        // The reuse intent is resolved by the package manager and must land on this app's Main.
        assertEquals(Main.class.getName(), done.getPackageManager().resolveActivity(reuse, 0).activityInfo.name);

        shadowOf(done).clickMenuItem(R.id.related_effects);
        // Related effects opens a dialog of its own type.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RelatedEffectsDialog);

        // Instagram: a 1:1 crop of the result, watermarked, then sent
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The package must be installed for the share to go on to the crop instead of an install
        // offer.
        shadowOf(done.getPackageManager()).installPackage(instagram);
        shadowOf(done).clickMenuItem(R.id.share_instagram);
        ShadowActivity.IntentForResult crop = shadowOf(done).getNextStartedActivityForResult();
        // aspectX 1 asks for a square crop.
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        // Cleared so that the next started activity read later is the Instagram send, not the
        // crop.
        shadowOf(done).clearNextStartedActivities();
        // The crop screen is built from the same intent Done started it with.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();
        // The crop result is handed back to Done by hand, because the two separately built
        // activities are not linked.
        shadowOf(done).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The send follows watermarking off the main thread, so the test waits for a started
        // intent.
        waitFor(() -> shadowOf(done).peekNextStartedActivity() != null);

        Intent sent = shadowOf(done).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        File square = new File(shadowOf(cropper).getResultIntent().getData().getPath());
        // The sent stream names the cropped file.
        assertEquals(square.getName(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        BufferedImage shared = ImageIO.read(square);
        // The shared image is square, as aspectX 1 asked.
        assertEquals(shared.getWidth(), shared.getHeight());
    }

    @Test
    public void anEffectNeedingANewerOpenCvIsRefusedWhenCvVerEndsItsOfflineData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cv_ver is the last key of offline, and %s takes either a quoted or a bare value.
        String effect = "{\"effid\":\"102\",\"offline\":{\"lua_ver\":\"1\",\"cv_ver\":%s}}";
        // 999 given as a string is refused, and fromJson returns null.
        assertNull(ZalroTixEffect.fromJson(app, new JSONObject(String.format(effect, "\"999\"")), true));
        // The same value as a number is refused too.
        assertNull(ZalroTixEffect.fromJson(app, new JSONObject(String.format(effect, "999")), true));
        // "1" is accepted, so the refusal depends only on cv_ver.
        assertNotNull(ZalroTixEffect.fromJson(app, new JSONObject(String.format(effect, "\"1\"")), true));
    }
}
