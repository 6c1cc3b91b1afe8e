/*
 * Robolectric tests that start the app through Splash into Main, with every server lookup pointed
 * at a local HTTP server, then work Main's screens and check what they show and store. startApp
 * runs before each test and leaves the main activity in the main field. Tests change screens with
 * openGroup, open effect cards with cardAction, call options items on the current fragment, and
 * check grid titles, preferences, dialogs and started intents. settle alternates looper time with
 * real sleeps so that background loads can post their results back. Some tests change AppConfig
 * statics or server routes, and the expected titles come from the data the server serves.
 */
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

import com.amazon.device.messaging.ADM;
import com.obvotra.components.adapters.LazyGridAdapter;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.FavoriteUtils;
import com.valrotro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInRule;

/** The start (Splash to Main) and the jobs of Main's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Applied around every test; route replaces the server's answer for a path, and baseUrl is the
     * address the app is pointed at.
     */
    @Rule
    public final StandInRule server = new StandInRule();
    /**
     * Set by startApp; one test replaces it with a Main started from a changed intent.
     */
    private Main main;

    @Before
    public void startApp() throws Exception {
        // server lookups kept by an earlier test in this JVM
        AppConfig.apiLookupKey = "get_api";
        AppConfig.cdnLookupKey = "get_cdn";
        AppConfig.searchLookupKey = "get_search";
        AppConfig.assetsLookupKey = "get_assets";
        AppConfig.communityLookupKey = "get_community";
        AppConfig.lbLookupKey = "get_lb";
        // Runs before Splash is built, so the app's first requests already go to this test's
        // server.
        StandInRule.pointAppAt(server.baseUrl());

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        settle();
        // Takes the intent Splash started and checks it targets Main; the same intent, extras
        // included, then builds Main.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, next).setup().visible().get();
        settle();
    }

    /** Lets the loads on other threads finish and the main looper run what they post. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 100 ms looper time and 40 ms real sleep give 2.5 s of looper time in about
        // 1 s of wall time. The sleep lets other threads finish, and idleFor runs what they
        // posted.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    /**
     * Depth-first walk that adds the text of every visible TextView, buttons included. A view that
     * is not VISIBLE is skipped with all its children. The list passed in is filled and returned
     * so the call can be used inline.
     */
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

    /**
     * Looked up on every call, because opening a group replaces the fragment in main_content.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The titles in the current grid. */
    private List<String> grid() {
        // Reads titles from the adapter rather than the child views, so items scrolled off the
        // screen still count, in adapter order.
        LazyGridAdapter adapter = (LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItemAt(i).title);
        }
        return titles;
    }

    /**
     * Maps a category id to its drawer position and selects it. The tests use -1 for favourites,
     * -2 and -3 for the premium and free grids, -1001 for home, -1002 for community, -1003 for
     * other apps and -1004 for settings.
     */
    private void openGroup(int id) throws InterruptedException {
        main.selectItem(main.indexOfCategory(id), 0);
        settle();
    }

    /**
     * Opens an effect's card and taps one of its rows. The tests use row 0 to use the effect, 1 to
     * share it, 2 for related effects, 3 to add or remove a favourite, and 4 for a grid of further
     * effects.
     */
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
        // Robolectric starts each test with empty preferences, so the single start in startApp
        // gives a count of 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getLong("launch_count", 0));
        List<String> shown = texts(content().getView(), new ArrayList<String>());
        // the featured pager, the Free row and the Premium row
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Gold Frame", "Free", "Cold Blue", "Premium", "Sepia")));
    }

    /** The licence dialogs shown so far. */
    private List<android.app.AlertDialog> licenceDialogs() {
        // getShownDialogs also keeps dialogs that were dismissed, so this list grows with each
        // check and the test can see that the first dialog closed.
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
        // The neutral button retries, which dismisses the first dialog and shows a second after
        // the new check.
        shown.get(0).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        shown = licenceDialogs();
        assertEquals(2, shown.size());
        assertTrue(!shown.get(0).isShowing() && shown.get(1).isShowing());
        shown.get(1).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run, so the finish has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoryGridShowsItsEffectsAndTheNextPage() throws Exception {
        openGroup(2);
        assertEquals("[Warm Film, Cold Blue, Sepia, Noir, Vivid]", grid().toString());
    }

    @Test
    public void searchShowsOnlyMatchesAndAnEmptySearchTheEmptyState() throws Exception {
        // The lower-case query is expected to match the title "Noir".
        main.search("noir");
        settle();
        assertEquals("[Noir]", grid().toString());

        main.search("nothing like this");
        settle();
        assertEquals(0, grid().size());
        // The favourites' empty view is reused for an empty search, showing search_empty_title.
        View empty = content().getView().findViewById(R.id.favorites_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(texts(empty, new ArrayList<String>()).contains(main.getString(R.string.search_empty_title)));
    }

    @Test
    public void favouriteShowsInTheFavouritesGridAndRestoreBringsItBack() throws Exception {
        // The first effect of category 13 is Oil Paint, as the favourites grid shows below.
        openGroup(13);
        BaseEffect oil = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        cardAction(oil, 3);
        openGroup(-1);
        assertEquals("[Oil Paint]", grid().toString());
        // the favourite badge covers no letter of the name
        View cell = ((GridView) content().getView().findViewById(R.id.gridview_fml)).getChildAt(0);
        android.graphics.Rect badge = new android.graphics.Rect(), name = new android.graphics.Rect();
        assertTrue(cell.findViewById(R.id.corner_fav).getGlobalVisibleRect(badge) && cell.findViewById(R.id.effName).getGlobalVisibleRect(name));
        // The two rectangles go into the failure message, so a failure shows the overlap.
        assertTrue(badge + " " + name, !android.graphics.Rect.intersects(badge, name));
        // back home, the bar no longer reads "Favourites"
        openGroup(-1001);
        assertTrue(!texts(main.findViewById(R.id.action_bar), new ArrayList<String>()).contains(main.getString(R.string.favorites)));

        openGroup(-1);
        // The permission is granted before save_favs, so saving goes ahead without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        content().onOptionsItemSelected(new RoboMenuItem(R.id.save_favs));
        settle();
        // Row 3 on an effect that is already a favourite removes it, which is why the grid is
        // empty next.
        cardAction(oil, 3);
        openGroup(-1);
        assertEquals(0, grid().size());

        // Restore reads back what save_favs stored and shows the "restored" message in an alert.
        content().onOptionsItemSelected(new RoboMenuItem(R.id.restore_favs));
        settle();
        assertEquals(main.getString(R.string.restored), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        openGroup(-1);
        assertEquals("[Oil Paint]", grid().toString());
    }

    @Test
    public void relatedEffectsOfACardComeFromTheServer() throws Exception {
        openGroup(2);
        BaseEffect warm = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        cardAction(warm, 2);
        // The card itself was shown first, so the latest dialog is the related-effects one opened
        // by row 2.
        Dialog related = ShadowDialog.getLatestDialog();
        assertTrue(related.isShowing());
        List<String> shown = texts(related.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Cold Blue"));
        // Oil Paint's absence shows the list is the server's answer for Warm Film, not every
        // effect.
        assertTrue(shown.toString(), !shown.contains("Oil Paint"));
    }

    @Test
    public void freeAndPremiumGridsShowOnlyTheirEffects() throws Exception {
        openGroup(-3);
        // The free grid (-3) and the premium grid (-2) share no title.
        assertEquals("[Warm Film, Cold Blue, Noir, Oil Paint, Gold Frame, Cut Out]", grid().toString());
        openGroup(-2);
        assertEquals("[Sepia, Vivid, Pencil Sketch, Bokeh Lights]", grid().toString());
    }

    @Test
    public void theFreeGridShowsItsFirstPageWhenTheStoredNewsCountExceedsIt() throws Exception {
        // A stored news count of 10 is more than the six free effects; the grid must still list
        // all six.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("news_count", 10).commit();
        openGroup(-3);
        assertEquals("[Warm Film, Cold Blue, Noir, Oil Paint, Gold Frame, Cut Out]", grid().toString());
    }

    @Test
    public void pullToRefreshLoadsTheGridAgainFromTheServer() throws Exception {
        openGroup(2);
        // Replaced after the first load, so only a real reload can bring in the empty list.
        server.route("/json/modif/", ex -> ex.json("{\"data\":[]}"));
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) content()).onRefresh();
        // Two seconds of looper time run the refresh's delayed work, then settle waits for the
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        settle();
        assertEquals(0, grid().size());
    }

    @Test
    public void changeSizeStepsTheThumbnailSizeAndTheColumns() throws Exception {
        openGroup(2);
        content().onOptionsItemSelected(new RoboMenuItem(R.id.change_size));
        settle();
        // One step from the default size stores 160, and the grid's column width is 160 dp in
        // pixels.
        assertEquals(160, PreferenceManager.getDefaultSharedPreferences(main).getInt("thumbSize", 0));
        GridView gridView = (GridView) content().getView().findViewById(R.id.gridview_fml);
        assertEquals(com.obvotra.components.utils.Utils.dpToPixels(main, 160), gridView.getColumnWidth());
    }

    @Test
    public void aFavouriteWhoseEffectCantBeFetchedLeavesTheFavouritesEmpty() throws Exception {
        // Every effect fetch now fails with status 500, so adding a favourite cannot get the
        // effect.
        server.route("/json/get_effect/", ex -> ex.send(500, "text/plain", ""));
        openGroup(13);
        cardAction(((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0), 3);
        openGroup(-1);
        // Spaces are removed, so only the content of the stored JSON is compared, not its layout.
        assertEquals("{\"data\":[]}", FavoriteUtils.getFavoritesJson(main).replace(" ", ""));
        assertTrue(!org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.added)));
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.favorites_empty).getVisibility());
    }

    @Test
    public void aFavouriteRemovedWhileAnotherIsFetchedStaysRemoved() throws Exception {
        openGroup(13);
        BaseEffect oil = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        cardAction(oil, 3);
        openGroup(2);
        BaseEffect warm = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0);
        // Each effect's normal answer is fetched before the route is replaced, keyed by its id as
        // text, so the gated handler can replay it.
        java.util.Map<String, String> answers = new java.util.HashMap<>();
        for (BaseEffect effect : java.util.Arrays.asList(oil, warm)) {
            try (java.io.InputStream in = new java.net.URL(AppConfig.effectApiUrl + effect.effectId).openStream()) {
                answers.put(String.valueOf(effect.effectId), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // the effect's answer waits until the other favourite is removed
        java.util.concurrent.CountDownLatch removed = new java.util.concurrent.CountDownLatch(1);
        server.route("/json/get_effect/", ex -> {
            try {
                removed.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may throw only an IOException, not the checked
                // interrupt.
                throw new java.io.IOException(e);
            }
            // The id is the last path segment, so each request gets its own effect's stored
            // answer.
            ex.json(answers.get(ex.path.substring(ex.path.lastIndexOf('/') + 1)));
        });

        // Adding Warm Film starts a fetch that blocks on the latch; Oil Paint is removed while it
        // waits, then the latch opens. Only Warm Film may remain, so the late fetch must not bring
        // Oil Paint back.
        cardAction(warm, 3);
        cardAction(oil, 3);
        removed.countDown();
        settle();
        openGroup(-1);
        assertEquals("[Warm Film]", grid().toString());
    }

    @Test
    public void clearFavouritesEmptiesTheFavouritesGrid() throws Exception {
        openGroup(13);
        cardAction(((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(0), 3);
        openGroup(-1);
        // Clearing asks first; the positive button confirms.
        content().onOptionsItemSelected(new RoboMenuItem(R.id.clear_favs));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(View.GONE, content().getView().findViewById(R.id.gridview_fml).getVisibility());
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.favorites_empty).getVisibility());
    }

    @Test
    public void cardMenuUsesSharesAndBrowsesTheEffect() throws Exception {
        openGroup(-3);
        // In the free grid, index 3 is Oil Paint: Warm Film 0, Cold Blue 1, Noir 2, Oil Paint 3.
        BaseEffect oil = ((LazyGridAdapter) ((GridView) content().getView().findViewById(R.id.gridview_fml)).getAdapter()).getItemAt(3);
        cardAction(oil, 0);
        Intent use = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), use.getComponent().getClassName());
        assertTrue(use.getBooleanExtra("unlocked", false));

        cardAction(oil, 1);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(com.google.android.gms.appinvite.AppInviteInvitation.ACTION_INVITE, share.getAction());
        // The share starts an app invite whose deep_link must contain "201".
        assertTrue(share.getParcelableExtra("deep_link").toString().contains("201"));

        cardAction(oil, 4);
        // Row 4 replaces the grid with a list of two effects.
        assertEquals("[Oil Paint, Pencil Sketch]", grid().toString());
    }

    @Test
    public void settingsFromTheDrawerStoreTheThumbSizeTheGridUsesAndTheUsageChoice() throws Exception {
        openGroup(-1004);
        assertTrue(content() instanceof com.obvotra.components.home.SettingsFragment);
        android.widget.Spinner sizes = (android.widget.Spinner) content().getView().findViewById(R.id.spinner_thumbSize);
        // Position 3 of the size spinner stores 160, as checked below.
        sizes.setSelection(3);
        // The usage option is true by default, so one click stores false.
        content().getView().findViewById(R.id.setting_checkbox_send_app_usage).performClick();
        settle();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(160, prefs.getInt("thumbSize", 0));
        assertTrue(!prefs.getBoolean("sendappusageoption", true));
        // A grid opened after the change must use the stored size.
        openGroup(2);
        GridView gridView = (GridView) content().getView().findViewById(R.id.gridview_fml);
        assertEquals(com.obvotra.components.utils.Utils.dpToPixels(main, 160), gridView.getColumnWidth());
    }

    @Test
    public void aNotificationPreferencesIntentOpensTheSettings() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity()
                .addCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
        main = Robolectric.buildActivity(Main.class, next).setup().visible().get();
        settle();
        assertTrue(String.valueOf(content()), content() instanceof com.obvotra.components.home.SettingsFragment);
    }

    @Test
    public void clearCacheInSettingsEmptiesTheCacheFolder() throws Exception {
        java.io.File cached = new java.io.File(com.obvotra.components.utils.Utils.getCacheDirectory(main), "old.jpg");
        // createNewFile returns true only if the file did not already exist, so the file is known
        // to be new.
        assertTrue(cached.createNewFile());
        openGroup(-1004);
        content().getView().findViewById(R.id.setting_clearcache).performClick();
        settle();
        assertTrue(!cached.exists());
    }

    @Test
    public void aServerPickerWritesTheServerPrefAndSetsTheServer() throws Exception {
        // These AppConfig statics outlive the test, so the finally block restores debugMode, the
        // URL and forceLbServer.
        AppConfig.debugMode = true;
        String picked = AppConfig.lbUrls[1];
        AppConfig.lbUrls[1] = server.baseUrl(); // the picked balancer is this machine's stand-in
        try {
            openGroup(-1004);
            ((android.widget.Spinner) content().getView().findViewById(R.id.setting_spinner_lb)).setSelection(1);
            settle();
            assertEquals(AppConfig.lbUrls[1], PreferenceManager.getDefaultSharedPreferences(main).getString("server_lb_pref", null));
            // Picking a server must set both the stored preference and the live lookup key to the
            // same URL.
            assertEquals(AppConfig.lbUrls[1], AppConfig.lbLookupKey);
        } finally {
            AppConfig.lbUrls[1] = picked;
            AppConfig.debugMode = false;
            AppConfig.forceLbServer = false;
        }
    }

    @Test
    public void communityOpensFromTheDrawer() throws Exception {
        openGroup(-1002);
        assertTrue(content() instanceof com.obvotra.components.community.CommunityFragment);
        assertTrue(content().getView() != null);
        // the hub's action bar opens the community search
        main.findViewById(R.id.community_search).performClick();
        assertEquals(SearchCommunity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsListTheServersAppsAndARowOpensItsStorePage() throws Exception {
        openGroup(-1003);
        List<String> shown = texts(content().getView(), new ArrayList<String>());
        // The app names come from the server's list.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("PhotoFacer", "SuperBanner")));
        View row = find(content().getView(), "PhotoFacer");
        // Climbs from the name to the nearest ancestor with a click listener, since the row, not
        // its text, handles the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertEquals("market://details?id=com.photofacer", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Returns the first TextView in depth-first order whose text equals the given text exactly, or
     * null; unlike texts, it also looks inside hidden views.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the app again (Splash, then Main) and returns the rating dialogs showing. */
    private List<Dialog> restartShowsRatings() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The new Main is not kept; the main field is used only for strings and preferences.
        Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup().visible();
        settle();
        String title = main.getString(R.string.rate_verb) + " " + main.getString(R.string.app_name) + "!";
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, because getShownDialogs keeps those from earlier
            // starts.
            if (d.isShowing() && texts(d.getWindow().getDecorView(), new ArrayList<String>()).contains(title)) {
                shown.add(d);
            }
        }
        return shown;
    }

    @Test
    public void theRatingDialogShowsFromTheTwentiethStartTenDaysOnUntilNoThanks() throws Exception {
        // Each start adds one to launch_count: 18 becomes 19 with no dialog, and then 20 shows
        // one, with the first launch 11 days back. After No thanks, the 21st start shows none.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("launch_count", 18)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000).commit();
        assertEquals(0, restartShowsRatings().size());
        List<Dialog> shown = restartShowsRatings();
        assertEquals(1, shown.size());
        find(shown.get(0).getWindow().getDecorView(), main.getString(R.string.no_thanks)).performClick();
        assertEquals(0, restartShowsRatings().size());
    }

    @Test
    public void theHundredthStartShowsOneRatingDialogAndNoneAfterNoThanks() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putLong("launch_count", 99)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000).commit();
        List<Dialog> shown = restartShowsRatings();
        assertEquals(1, shown.size());
        find(shown.get(0).getWindow().getDecorView(), main.getString(R.string.no_thanks)).performClick();
        // The count is set back to 99 so the next start is again the hundredth; it must still show
        // nothing after No thanks.
        prefs.edit().putLong("launch_count", 99).commit();
        assertEquals(0, restartShowsRatings().size());
    }

    @Test
    public void switchingNotificationsOnOnAnAmazonDeviceRegistersItWithTheNotificationServer() throws Exception {
        // With the manufacturer set to Amazon, registration goes through ADM.
        ShadowBuild.setManufacturer("Amazon");
        // Notifications start off, so one click turns them on.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notifications_enabled", false).commit();
        openGroup(-1004);
        content().getView().findViewById(R.id.toggle_notifications).performClick();
        settle();
        String regId = new ADM(main).getRegistrationId();
        assertEquals(regId, NotificationRegistrar.getRegistrationId(main));
        // The SDK version is zero-padded to two digits, for example 9 becomes "09", then "_" and
        // the device id.
        String device = String.format(Locale.US, "%02d", AppConfig.sdkVersion) + "_" + NotificationRegistrar.getDeviceId(main);
        // Asks the server directly whether this registration id and device were recorded.
        assertEquals("{\"found\":true}", HttpUtils.get(server.baseUrl() + "/devices/is_registered/" + regId + "/" + device));
    }

    @Test
    public void switchingNotificationsOffStoresItAndBlocksTheToggleForThreeSeconds() throws Exception {
        openGroup(-1004);
        View toggle = content().getView().findViewById(R.id.toggle_notifications);
        // Notifications are on by default, so one click turns them off and disables the toggle.
        toggle.performClick();
        assertTrue(!com.obvotra.components.home.SettingsFragment.areNotificationsEnabled(main));
        assertTrue(!toggle.isEnabled());
        // Three seconds of looper time run the delayed post that enables the toggle again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(toggle.isEnabled());
    }

    @Test
    public void homeActionBarShowsNeitherTheFavouritesMenuNorUnlockInTheFullBuild() {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertTrue(!menu.findItem(R.id.menu_favs).isVisible() && !menu.findItem(R.id.unlock_icon).isVisible());
    }
}
