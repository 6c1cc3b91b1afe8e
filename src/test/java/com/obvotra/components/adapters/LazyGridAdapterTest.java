/*
 * Checks that LazyGridAdapter appends server pages in order, counting finished page loads through
 * the Runnable it is given. It also checks when the adapter marks the end of the list. The rule's
 * server supplies category 2, whose five effects fill two pages.
 */
package com.obvotra.components.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalrotix.MainLazyFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LazyGridAdapterTest {

    @Rule
    public final StandInRule server = new StandInRule();
    /**
     * A one-element array so the anonymous Runnable can increment it; a local int could not be
     * changed from inside it.
     */
    private final int[] pagesShown = {0};

    /** Asks for the next page, as the grid does when scrolled to its end, and waits for it. */
    private void scrollToEnd(LazyGridAdapter adapter) throws InterruptedException {
        int before = pagesShown[0];
        adapter.loadNextPage();
        // Polls at most 200 times 20 ms, about four seconds, idling the main looper each round so
        // the adapter's posted results get applied. It stops once the page callback has run again
        // or the end flag is set. It never fails by itself, leaving that to the assertions that
        // follow.
        for (int i = 0; i < 200 && pagesShown[0] == before && !adapter.isEndReached(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appendsPagesInOrderUntilAnEmptyPage() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // category 2 of the stand-in catalogue: effects 101..105, three to a page
        LazyGridAdapter adapter = new LazyGridAdapter(activity, new MainLazyFragment(), 100, 0L,
                server.baseUrl() + "/json/modif/", "?cat=2", new Runnable() {
                    @Override
                    public void run() {
                        pagesShown[0]++;
                    }
                }, null, false, false, false);

        scrollToEnd(adapter);
        // The first page holds three items, effects 101 to 103; the second adds 104 and 105 for a
        // total of 5.
        assertEquals(3, adapter.getCount());
        scrollToEnd(adapter);
        assertEquals(5, adapter.getCount());
        assertEquals(101, adapter.getItemAt(0).effectId);
        assertEquals(105, adapter.getItemAt(4).effectId);

        scrollToEnd(adapter); // page 3 is empty: page 2 was the last
        // The empty page alone leaves the end flag false; the flag reads true only after one more
        // loadNextPage, and the count stays at 5.
        assertFalse(adapter.isEndReached());
        adapter.loadNextPage();
        assertTrue(adapter.isEndReached());
        assertEquals(5, adapter.getCount());
    }
}
