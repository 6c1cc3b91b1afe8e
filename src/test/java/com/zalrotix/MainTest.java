package com.zalrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.adapters.LazyGridAdapter;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.utils.AppConfig;
import com.valrotro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The start (Splash to Main) and the jobs of Main's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private StandInServer server;
    private Main main;

    @Before
    public void startApp() throws Exception {
        server = new StandInServer().start();
        // server lookups kept by an earlier test in this JVM
        AppConfig.apiLookupKey = "get_api";
        AppConfig.cdnLookupKey = "get_cdn";
        AppConfig.searchLookupKey = "get_search";
        AppConfig.assetsLookupKey = "get_assets";
        AppConfig.communityLookupKey = "get_community";
        AppConfig.lbLookupKey = "get_lb";
        android.content.SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String type : StartApp.SERVER_TYPES) {
            prefs.putString(type + "_server_pref", server.baseUrl());
        }
        prefs.commit();

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, next).setup().visible().get();
        settle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the loads on other threads finish and the main looper run what they post. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The titles in the current grid. */
    private List<String> grid() {
        LazyGridAdapter adapter = (LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItemAt(i).title);
        }
        return titles;
    }

    private void openGroup(int id) throws InterruptedException {
        main.selectItem(main.indexOfCategory(id), 0);
        settle();
    }

    private void cardAction(BaseEffect effect, int row) throws InterruptedException {
        Dialog card = main.createCardDialog(effect);
        card.show();
        ListView rows = (ListView) card.findViewById(R.id.card_list);
        shadowOf(rows).performItemClick(row);
        settle();
    }

    @Test
    public void startReachesMainWithTheHomeRowsFromTheServer() {
        assertTrue(content() instanceof HomeFragment);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getLong("launch_count", 0));
        List<String> shown = texts(content().getView(), new ArrayList<String>());
        // the featured pager, the Free row and the Premium row
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Gold Frame", "Free", "Cold Blue", "Premium", "Sepia")));
    }

    /** The licence dialogs shown so far. */
    private List<android.app.AlertDialog> licenceDialogs() {
        List<android.app.AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && main.getString(R.string.license_check_error)
                    .equals(shadowOf((android.app.AlertDialog) d).getMessage().toString())) {
                found.add((android.app.AlertDialog) d);
            }
        }
        return found;
    }

    @Test
    public void licenceDialogShowsAtStartAndRetryChecksAgain() throws Exception {
        List<android.app.AlertDialog> shown = licenceDialogs();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).isShowing());
        shown.get(0).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        shown = licenceDialogs();
        assertEquals(2, shown.size());
        assertTrue(!shown.get(0).isShowing() && shown.get(1).isShowing());
    }

    @Test
    public void categoryGridShowsItsEffectsAndTheNextPage() throws Exception {
        openGroup(2);
        assertEquals("[Warm Film, Cold Blue, Sepia, Noir, Vivid]", grid().toString());
    }

    @Test
    public void searchShowsOnlyMatchesAndAnEmptySearchTheEmptyState() throws Exception {
        main.search("noir");
        settle();
        assertEquals("[Noir]", grid().toString());

        main.search("nothing like this");
        settle();
        assertEquals(0, grid().size());
        View empty = content().getView().findViewById(R.id.favorites_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(texts(empty, new ArrayList<String>()).contains(main.getString(R.string.search_empty_title)));
    }

    @Test
    public void favouriteShowsInTheFavouritesGridAndRestoreBringsItBack() throws Exception {
        openGroup(13);
        BaseEffect oil = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        cardAction(oil, 3);
        openGroup(-1);
        assertEquals("[Oil Paint]", grid().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        content().onOptionsItemSelected(new RoboMenuItem(R.id.save_favs));
        settle();
        cardAction(oil, 3);
        openGroup(-1);
        assertEquals(0, grid().size());

        content().onOptionsItemSelected(new RoboMenuItem(R.id.restore_favs));
        settle();
        openGroup(-1);
        assertEquals("[Oil Paint]", grid().toString());
    }

    @Test
    public void relatedEffectsOfACardComeFromTheServer() throws Exception {
        openGroup(2);
        BaseEffect warm = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        cardAction(warm, 2);
        Dialog related = ShadowDialog.getLatestDialog();
        assertTrue(related.isShowing());
        List<String> shown = texts(related.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Cold Blue"));
        assertTrue(shown.toString(), !shown.contains("Oil Paint"));
    }
}
