package com.valrotro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A category's grid, for a photo already uploaded: a column per 150 pixels and no upload progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w600dp-h800dp")
public class MainLazyMenuTest {

    @Test
    public void showsTheGridWithoutUploadingAgain() {
        Intent intent = new Intent().putExtra("chosenPhoto", "/photo.jpg").putExtra("chosenCat", 1)
                .putExtra("extraParam", "Colours").putExtra("prefix", "p1").putExtra("root_url", "r1");
        MainLazyMenu activity = Robolectric.buildActivity(MainLazyMenu.class, intent).setup().get();

        assertEquals(4, ((GridView) activity.findViewById(R.id.gridview)).getNumColumns());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
