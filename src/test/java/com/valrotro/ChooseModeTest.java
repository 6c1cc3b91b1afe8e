package com.valrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The mode screen shows the photo and the mode hint; Simple opens the category screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h700dp")
public class ChooseModeTest {

    @Test
    public void showsThePhotoAndSimpleOpensTheCategories() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent intent = new Intent().putExtra("chosenPhoto", photo.getPath());
        ChooseMode activity = Robolectric.buildActivity(ChooseMode.class, intent).setup().get();

        assertNotNull(((ImageView) activity.findViewById(R.id.chosen)).getDrawable());
        TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.title_dialog);
        assertEquals(activity.getString(R.string.choose_mode_of_operation), hint.getText().toString());
        activity.findViewById(R.id.simple).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseCat.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getPath(), next.getStringExtra("chosenPhoto"));
    }
}
