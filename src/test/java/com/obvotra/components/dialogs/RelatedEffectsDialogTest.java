/*
 * Opens a RelatedEffectsDialog for effect "101", waits for its grid to fill from the server that
 * StandInRule provides, checks which effect ids it lists, and follows a tap to the intent it
 * starts. The load runs off the main thread here, so the test polls: it sleeps, idles the main
 * looper to run posted results, and stops once the adapter is non-empty.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.utils.Utils;
import com.zalrotix.Main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RelatedEffectsDialogTest {

    @Rule
    public final StandInRule server = new StandInRule();

    /**
     * Depth-first search in child order; returns the first GridView found, or null when the tree
     * holds none.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView) {
            return (GridView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheEffectsTheServerRelatesToTheEffect() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInRule.pointAppAt(server.baseUrl());

        RelatedEffectsDialog dialog = new RelatedEffectsDialog(activity, "101", "zalrotix");
        dialog.show();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        // At most 100 rounds of 50 ms, about five seconds in all; if the grid is still empty by
        // then, the id check below fails.
        for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(dialog.isShowing());
        // the stand-in relates the other effects of 101's category
        Set<Integer> ids = new HashSet<>();
        // Collected into a set, so the check ignores the grid's order and any duplicates.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((BaseEffect) grid.getAdapter().getItem(i)).effectId);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(102, 103, 104, 105)), ids);

        // a tapped one opens in this app, through its own link that Main takes
        shadowOf(grid).performItemClick(0);
        // The click starts an activity from this activity; the next started intent must carry the
        // link that Utils.buildEffectUrl builds for the tapped effect's id.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Utils.buildEffectUrl("zalrotix", "" + ((BaseEffect) grid.getAdapter().getItem(0)).effectId), open.getDataString());
        // Resolving the intent through the package manager shows that the manifest routes that
        // link to Main.
        assertEquals(Main.class.getName(), activity.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}
