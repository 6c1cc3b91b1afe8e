/*
 * Robolectric tests that start the crop screen with a photo Uri and aspect extras, press its
 * button and read the result it sets. One test writes a 400 by 300 JPEG to the cache and expects a
 * 300 by 300 image file back along with the caller's extra. The other points at a missing file and
 * expects a cancelled result and a finishing activity.
 */
package io.zentevan.ipvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropActivityTest {

    @Test
    public void okReturnsTheCentredSquareWithTheCallersExtras() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // With aspect 1:1, the largest square that fits in 400 by 300 is 300 by 300, which the
            // asserts below expect.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .setData(Uri.fromFile(photo)).putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("goToNextActivity", true);
        // setup runs create, start and resume, so the image is already loaded before the click.
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();

        // Walks the view tree by position: the first child of the content view, then its second
        // child, then that child's second child is pressed as OK, so a change to the layout moves
        // the target.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("goToNextActivity", false));
        // The result's data is read as a file path, so the crop has to be written to a local file.
        Bitmap cropped = BitmapFactory.decodeFile(result.getData().getPath());
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
    }

    @Test
    public void anUnreadableImageCancels() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .setData(Uri.fromFile(new File("/nonexistent/photo.jpg")));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Loading fails during setup, so the cancelled result is set without any click.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
