/*
 * Starts FbChooseAlbum with an album list in its "albums" extra and checks the rows it builds. It
 * then calls onActivityResult directly to see what the activity does with a result from the photo
 * step.
 */
package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FbChooseAlbumTest {

    @Test
    public void listsTheAlbumsAndKeepsTheEntryOfABrokenOne() {
        // The second album has only an id, yet it still gets a row.
        Intent start = new Intent().putExtra("albums", "{\"data\":["
                + "{\"id\":\"1\",\"name\":\"Holidays\",\"cover_photo\":\"7\"},{\"id\":\"2\"}]}");
        FbChooseAlbum activity = Robolectric.buildActivity(FbChooseAlbum.class, start).setup().get();

        ListView list = activity.findViewById(R.id.ListView01);
        assertEquals(2, list.getAdapter().getCount());
        // The row's second child is the TextView that holds the album name.
        TextView name = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1);
        assertEquals("Holidays", name.getText().toString());

        // back from the photo grid without a photo: nothing is returned and the list stays
        activity.onActivityResult(12, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // The chosenPhoto path of an OK result is passed on unchanged in this activity's own
        // result intent.
        activity.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", "/c/f.jpg"));
        assertEquals("/c/f.jpg", shadowOf(activity).getResultIntent().getStringExtra("chosenPhoto"));
    }
}
