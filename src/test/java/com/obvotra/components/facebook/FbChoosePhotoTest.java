package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.GridView;

import com.obvotra.components.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FbChoosePhotoTest {

    @Rule
    public final StandInRule server = new StandInRule();

    @Test
    public void downloadsTheTappedPhotoAndReturnsItsFile() throws Exception {
        String img = server.baseUrl() + "/cdn/images/modify_previews/md_";
        Intent start = new Intent().putExtra("chosenAlbum", "{\"data\":["
                + "{\"picture\":\"" + img + "1_s.jpg\",\"source\":\"" + img + "1_b.jpg\"},"
                + "{\"picture\":\"" + img + "2_s.jpg\",\"source\":\"" + img + "2_b.jpg\"}]}");
        FbChoosePhoto activity = Robolectric.buildActivity(FbChoosePhoto.class, start).setup().get();

        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        File photo = new File(shadowOf(activity).getResultIntent().getStringExtra("chosenPhoto"));
        assertTrue(photo.length() > 0);
        assertTrue(BitmapFactory.decodeFile(photo.getPath()) != null);
    }
}
