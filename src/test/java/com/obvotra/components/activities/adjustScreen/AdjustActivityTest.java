/*
 * Drives AdjustActivity under Robolectric. It toggles the control panel twice, then hands the
 * activity a result carrying a freshly written photo file. It checks that the photo becomes the
 * single selected image, placed in the frame layout. The photo must exist on disk before the
 * result arrives, because only its path travels in the intent.
 */
package com.obvotra.components.activities.adjustScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obvotra.components.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdjustActivityTest {

    @Test
    public void togglesItsPanelAndShowsThePhotoItIsHanded() throws Exception {
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class).setup().get();
        View panel = activity.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(panel.findViewById(R.id.zoom));

        // Each click flips the panel between VISIBLE and GONE, so two clicks restore the starting
        // state.
        activity.findViewById(R.id.toggle_panel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.toggle_panel).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        File photo = new File(activity.getCacheDir(), "adjust.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // An 80 by 60 ARGB bitmap compressed as JPEG at quality 90; the 80-pixel width written
        // here is the width later expected of the scaled bitmap.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result is handed straight to onActivityResult with request code 14 and the
        // chosenPhoto path extra, as if a picker had returned.
        activity.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", photo.getPath()));

        assertEquals(1, activity.drawables.size());
        assertSame(activity.selected_image, activity.drawables.get(0));
        assertEquals(80, activity.selected_image.bmp_scaled.getWidth());
        assertSame(activity.selected_image, ((android.view.ViewGroup) activity.findViewById(R.id.framelayout)).getChildAt(0));
    }
}
