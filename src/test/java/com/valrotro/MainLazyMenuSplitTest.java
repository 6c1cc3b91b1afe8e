package com.valrotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The split grid's first step asks for the background effect; its first item leads to the second step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainLazyMenuSplitTest {

    @Test
    public void theBackgroundStepLeadsToTheFrontStep() {
        Intent intent = new Intent().putExtra("chosenPhoto", "/photo.jpg").putExtra("step", false);
        MainLazyMenuSplit activity = Robolectric.buildActivity(MainLazyMenuSplit.class, intent).setup().get();

        assertEquals(activity.getString(R.string.choose_bg_effect), ((TextView) activity.findViewById(R.id.text)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLazyMenuSplit.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("step", false));
        assertEquals("/photo.jpg", next.getStringExtra("chosenPhoto"));
    }
}
