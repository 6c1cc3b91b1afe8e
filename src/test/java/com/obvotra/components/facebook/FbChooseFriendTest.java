/*
 * Starts FbChooseFriend with a friend list in its "friends" extra and checks the rows it builds.
 * It then checks that an OK result from the next step finishes the activity and passes the chosen
 * photo path on.
 */
package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
public class FbChooseFriendTest {

    @Test
    public void listsTheFriendsAndReturnsThePhotoChosenFurtherOn() {
        Intent start = new Intent().putExtra("friends",
                "{\"data\":[{\"id\":\"11\",\"name\":\"Ann\"},{\"id\":\"12\",\"name\":\"Bob\"}]}");
        FbChooseFriend activity = Robolectric.buildActivity(FbChooseFriend.class, start).setup().get();

        ListView list = activity.findViewById(R.id.ListView01);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second friend, and its second child holds the name.
        TextView name = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(1);
        assertEquals("Bob", name.getText().toString());

        // The request code and photo path go straight to onActivityResult, without starting the
        // next activity.
        activity.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", "/cache/p.jpg"));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("/cache/p.jpg", result.getStringExtra("chosenPhoto"));
        // getIntExtra falls back to 0, so this also fails when the activity sets no "whereFrom"
        // extra.
        assertEquals(2, result.getIntExtra("whereFrom", 0));
    }
}
