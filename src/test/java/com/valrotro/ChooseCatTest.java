package com.valrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The category screen shows the photo; a category button opens its grid with the photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h700dp")
public class ChooseCatTest {

    @Test
    public void showsThePhotoAndACategoryOpensItsGrid() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent intent = new Intent().putExtra("chosenPhoto", photo.getPath());
        ChooseCat activity = Robolectric.buildActivity(ChooseCat.class, intent).setup().get();

        assertNotNull(((ImageView) activity.findViewById(R.id.chosen)).getDrawable());
        activity.findViewById(R.id.textures).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLazyMenu.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("chosenCat", -1));
        assertEquals(activity.getString(R.string.textures), next.getStringExtra("extraParam"));
        assertEquals(photo.getPath(), next.getStringExtra("chosenPhoto"));
    }
}
