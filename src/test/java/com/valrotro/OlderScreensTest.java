/*
 * Starts each screen of the com.valrotro flow on its own, with the intent extras it reads, and
 * checks what it shows and which intent it starts next. ChooseMode leads to ChooseCat, ChooseCat
 * leads to MainLazyMenu with a category, and MainLazyMenuSplit leads to itself for the next step.
 * The qualifiers fix the screen at 600×800 dp, the width the grid's column count is derived from.
 * photo writes a real 800×600 JPEG so the screens have an image to decode, and start builds an
 * activity through its full setup.
 */
package com.valrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The older version's mode, category and grid screens, started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w600dp-h800dp")
public class OlderScreensTest {

    /**
     * Written with ImageIO because the test runs on the JVM. Each call rewrites the same path, so
     * repeated calls give the same string for comparisons.
     */
    private static String photo() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo.getPath();
    }

    /**
     * setup runs the activity through create, start and resume, so views and first dialogs exist
     * before the test reads them.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, extras).setup().get();
    }

    @Test
    public void modeShowsThePhotoAndItsHintAndSimpleOpensTheCategories() throws Exception {
        ChooseMode activity = start(ChooseMode.class, new Intent().putExtra("chosenPhoto", photo()));

        assertNotNull(((ImageView) activity.findViewById(R.id.chosen)).getDrawable());
        // The hint shows as a dialog on start; its title view holds the mode prompt.
        TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.title_dialog);
        assertEquals(activity.getString(R.string.choose_mode_of_operation), hint.getText().toString());
        // The simple button must pass the photo path on unchanged to ChooseCat.
        activity.findViewById(R.id.simple).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseCat.class.getName(), next.getComponent().getClassName());
        assertEquals(photo(), next.getStringExtra("chosenPhoto"));
    }

    @Test
    public void categoriesShowThePhotoAndACategoryOpensItsGrid() throws Exception {
        ChooseCat activity = start(ChooseCat.class, new Intent().putExtra("chosenPhoto", photo()));

        assertNotNull(((ImageView) activity.findViewById(R.id.chosen)).getDrawable());
        activity.findViewById(R.id.textures).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLazyMenu.class.getName(), next.getComponent().getClassName());
        // The textures button yields category 5 and passes its own label as extraParam.
        assertEquals(5, next.getIntExtra("chosenCat", -1));
        assertEquals(activity.getString(R.string.textures), next.getStringExtra("extraParam"));
        assertEquals(photo(), next.getStringExtra("chosenPhoto"));
    }

    @Test
    public void gridOfAnUploadedPhotoHasAColumnPer150PixelsAndNoUploadProgress() {
        // "/p.jpg" is never read as a file here. Prefix and root_url are given, the case the test
        // name calls an uploaded photo, so the progress view must stay gone.
        MainLazyMenu activity = start(MainLazyMenu.class, new Intent().putExtra("chosenPhoto", "/p.jpg")
                .putExtra("chosenCat", 1).putExtra("extraParam", "Colours").putExtra("prefix", "p1").putExtra("root_url", "r1"));

        // A 600 dp wide screen at one column per 150 gives 4.
        assertEquals(4, ((GridView) activity.findViewById(R.id.gridview)).getNumColumns());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void splitGridAsksForTheBackgroundAndItsFirstItemLeadsToTheFrontStep() {
        // With step false the screen is on the background step, so its prompt asks for the
        // background effect.
        MainLazyMenuSplit activity = start(MainLazyMenuSplit.class, new Intent().putExtra("chosenPhoto", "/p.jpg").putExtra("step", false));

        assertEquals(activity.getString(R.string.choose_bg_effect), ((TextView) activity.findViewById(R.id.text)).getText().toString());
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLazyMenuSplit.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("step", false));
        assertEquals("/p.jpg", next.getStringExtra("chosenPhoto"));
    }

    @Test
    public void uploadOfAFileThatIsNotAPictureEndsWithAnError() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: text decodes to no picture
        // A .jpg name with text content, so decoding yields no picture and the upload path reports
        // an error.
        File notAPhoto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        Files.write(notAPhoto.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        MainLazyMenu activity = start(MainLazyMenu.class, new Intent().putExtra("chosenPhoto", notAPhoto.getPath())
                .putExtra("chosenCat", 1).putExtra("extraParam", "Colours").putExtra("prefix", "").putExtra("root_url", ""));

        // The failure comes back from background work through the main looper; the loop polls for
        // the toast for at most 100 × 50 ms.
        for (int i = 0; i < 100 && !"Upload failed".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        // The progress view is hidden again after the failure.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
