/*
 * Robolectric tests drive the community screens and CommunityFragment's static calls against the
 * local HTTP server that StandInRule provides, using the accounts alice and bob. setUp points the
 * app at that server and empties the static caches, the shared profile and the stored tokens, so
 * no state carries from one test to the next. Background work is awaited with waitFor, which pumps
 * the main looper between checks. signIn fills in the real sign-in form. startedHost, showHub and
 * layOut build an AppCompat host with the hub laid out at phone size, so that child can read the
 * pager's tab fragments. Several tests add their own routes to the server, or hold its answers, to
 * set up failures and timing.
 */
package com.obvotra.components.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.PickPhotoDialogAbs;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.community.CommunityFragment.CommunityPagerAdapter;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.zalrotix.SearchCommunity;
import com.zalrotix.ZalroTixFirebaseInstanceIDService;
import com.valrotro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.zentevan.ipvm.CropActivity;
import standin.StandInRule;

/**
 * Config replaces the manifest's application class with the platform's plain Application, so no
 * start-up code from an Application subclass of the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommunityFragmentTest {

    /**
     * JUnit wraps each test in this rule. Its baseUrl is the address setUp hands to the app.
     */
    @Rule
    public final StandInRule server = new StandInRule();
    private String base;
    private Context context;

    /**
     * The caches, sharedProfile and the token store are static or persisted, and they would
     * otherwise carry over between tests in one JVM. Without this, a test could see an earlier
     * test's cached creation or still be signed in.
     */
    @Before
    public void setUp() throws Exception {
        base = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        StandInRule.pointAppAt(base);
        CommunityFragment.userCache.clear();
        CommunityFragment.creationCache.clear();
        ProfileFragment.sharedProfile = null;
        TokenStore.clearAll(context);
    }

    /**
     * Each round first runs everything queued on the main looper, so results posted back from
     * background threads land before done is checked. 500 rounds with 10 ms sleeps give roughly
     * five seconds before the AssertionError.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Signs in through the sign-in screen as the app does (request 101, then verifyAuthenticationResult). */
    private Intent signIn(Activity host, String user, String password, boolean verify) throws Exception {
        // The request code 100 and url "u" are passed only so the first test can check that the
        // result intent hands them back unchanged.
        Intent start = new Intent(context, SignInActivity.class).putExtra("request_code", 100).putExtra("url", "u");
        final SignInActivity a = Robolectric.buildActivity(SignInActivity.class, start).setup().get();
        // The form's children are taken by position: user name, password, submit button, then the
        // error text. Reordering that layout breaks every sign-in here.
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(user);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        final TextView error = (TextView) form.getChildAt(3);
        // Success finishes the sign-in activity and a refusal shows the error text. Either ends
        // the wait, and a refusal returns null.
        waitFor(() -> a.isFinishing() || error.getVisibility() == View.VISIBLE);
        if (!a.isFinishing()) return null;
        Intent data = shadowOf(a).getResultIntent();
        // With verify, the helper does the host's part itself and waits for
        // verifyAuthenticationResult's callback. Without it, the caller gets the raw result intent
        // to pass on, as the signed-out hub test does.
        if (verify) {
            final boolean[] ok = {false};
            CommunityFragment.verifyAuthenticationResult(host, () -> ok[0] = true, null, data);
            waitFor(() -> ok[0]);
        }
        return data;
    }

    /**
     * Kept in a field so a test can pause and resume the host around a delivered activity result.
     */
    private org.robolectric.android.controller.ActivityController<AppCompatActivity> hostController;

    private AppCompatActivity startedHost() {
        hostController = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set after building but before setup runs onCreate, because
        // AppCompatActivity refuses a theme that is not an AppCompat one.
        hostController.get().setTheme(R.style.AppTheme);
        return hostController.setup().get();
    }

    /**
     * Signing in stores an access token that getAuthHeader sends as "Bearer " plus the token, and
     * a fetch with it returns alice's profile. The device then registers for notifications under
     * her account. After logout, fetchWithAccessToken gives null, and the registration does not
     * come back with the next sign-in.
     */
    @Test
    public void signInKeepsTheTokenThatRequestsCarryAndSignOutDropsIt() throws Exception {
        AppCompatActivity host = startedHost();
        Intent data = signIn(host, "alice", "alice-secret", true);
        assertEquals(100, data.getIntExtra("request_code", 0));
        assertEquals("u", data.getStringExtra("url"));
        assertTrue(CommunityFragment.isAuthenticated(context));
        assertEquals("Bearer " + TokenStore.getAccessToken(context),
                CommunityFragment.getAuthHeader(context, null, true).get("Authorization"));
        // The parsed user carries the server it came from, here the base URL of the local server.
        CommunityModels.User me = CommunityFragment.parseUserResponse(CommunityFragment.fetchWithAccessToken(host,
                CommunityFragment.myProfileUrl(base), null, null, 108, CommunityFragment.NO_TTL, true));
        assertEquals("alice", me.username);
        assertEquals(base, me.server);
        // the device registers for notifications, and with it the signed-in user's community account
        Robolectric.buildService(ZalroTixFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The wait passes once the device has an id and the account's device list is exactly that
        // id, written as a one-element JSON array.
        waitFor(() -> !NotificationRegistrar.getAppInDeviceId(context).isEmpty()
                && devices(host).contains("[\"" + NotificationRegistrar.getAppInDeviceId(context) + "\"]"));

        // Sign-out is awaited rather than assumed to be complete when logout returns.
        CommunityFragment.logout(host);
        waitFor(() -> !CommunityFragment.isAuthenticated(context));
        assertNull(CommunityFragment.fetchWithAccessToken(host, CommunityFragment.myProfileUrl(base), null, null, -100,
                CommunityFragment.NO_TTL, true));
        signIn(host, "alice", "alice-secret", true);
        // After logout and a fresh sign-in, the account lists no devices: the earlier registration
        // was dropped, and signing in alone does not add one.
        waitFor(() -> devices(host).contains("\"devices\":[]"));
    }

    /**
     * Returns the account's device list from addDeviceUrl as raw JSON text. Callers match it by
     * substring.
     */
    private String devices(Activity host) {
        return CommunityFragment.fetchWithAccessToken(host, null, CommunityFragment.addDeviceUrl(base), 0L, true);
    }

    /**
     * A refused password shows error_sign_in, keeps the sign-in screen open and stores no token.
     */
    @Test
    public void wrongPasswordIsRefusedWithTheAppsError() throws Exception {
        Intent start = new Intent(context, SignInActivity.class);
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, start).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("alice");
        ((EditText) form.getChildAt(1)).setText("nope");
        form.getChildAt(2).performClick();
        TextView error = (TextView) form.getChildAt(3);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(AppResources.StringRes.error_sign_in), error.getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(CommunityFragment.isAuthenticated(context));
    }

    /** Fetches alice's first creation into the cache and likes it as the signed-in user; returns its id. */
    private int likeAlicesFirstCreation(Activity host) throws Exception {
        // Alice's creations are read from userCreationsUrl with user id 1. The creation is put in
        // creationCache first because the tests read toggleLike's result from that cache.
        // toggleLike sends the like after a delay, so the looper clock is moved two seconds for
        // the request to go out.
        int id = CommunityFragment.parseCreationList(CommunityFragment.fetchWithAccessToken(host, null,
                CommunityFragment.userCreationsUrl(base, 1), CommunityFragment.NO_TTL, false)).get(0).id;
        CommunityFragment.fetchCreation(host, id, null, null);
        waitFor(() -> CommunityFragment.creationCache.containsKey(id));
        CommunityFragment.toggleLike(host, null, id, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return id;
    }

    /** The hub: the explore tab lists the server's creations and pages on, the profile tab shows mine, the activity tab a like on mine. */
    @Test
    public void hubListsTheFeedMyCreationsAndMyActivity() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "bob", "bob-secret", true);
        // bob likes alice's creation, and adds 20 creations so that the feed has two pages
        int alicesCreation = likeAlicesFirstCreation(host);
        for (int i = 0; i < 20; i++) {
            List<NameValuePair> p = new ArrayList<>();
            p.add(new NameValuePair("creation[title]", "bob " + i));
            p.add(new NameValuePair("creation[link]", base + "/community/images/b" + i + ".png"));
            // The null is cast to ProgressListener to pick that postForm overload over the one
            // taking a Runnable, which the like-and-comment test uses.
            assertTrue(CommunityFragment.postForm(host, CommunityFragment.newCreationUrl(base), p, (com.obvotra.components.net.ProgressListener) null));
        }
        // Bob signs out and alice signs in, so the hub's tabs show her creation and the like bob
        // left on it.
        CommunityFragment.logout(host);
        waitFor(() -> !CommunityFragment.isAuthenticated(context));
        signIn(host, "alice", "alice-secret", true);

        CommunityFragment hub = showHub(host);
        ListView feed = (ListView) child(hub, 0).getView().findViewById(R.id.userscreations_listview);
        // The first page holds at least 20 rows, and loading the next page brings the list to
        // exactly 25. Bob's newest creation, "bob 19", comes first.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() >= 20);
        ((CreationListAdapter) feed.getAdapter()).loadNextPage();
        waitFor(() -> feed.getAdapter().getCount() == 25);
        assertEquals("bob 19", CommunityFragment.creationCache.get(((CreationListAdapter) feed.getAdapter()).getCreationId(0)).title2);

        // Tab 4 is the profile tab; alice's only creation on this server is titled "My cat".
        ListView mine = (ListView) child(hub, 4).getView().findViewById(AppResources.IdRes.listview_creations);
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        assertEquals("My cat", CommunityFragment.creationCache.get(((CreationListAdapter) mine.getAdapter()).getCreationId(0)).title2);
        TextView name = (TextView) child(hub, 4).getView().findViewById(AppResources.IdRes.username);
        waitFor(() -> "alice".equals(name.getText().toString()));

        // Refilter on my creation: its switch reads on the dialog, and turning it over reaches the server
        mine.getAdapter().getView(0, null, mine).findViewById(AppResources.IdRes.button_refilter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.obvotra.components.dialogs.RefilterDialog);
        android.support.v7.widget.SwitchCompat allow = ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.switch_refilter);
        // The switch's colour background is taken from its grandparent and must be a ColorDrawable
        // for this cast. The check then requires (text luminance + 0.05) / (background luminance +
        // 0.05) above 4.5, with the text taken as the lighter side. For example, white on black
        // gives 1.05 / 0.05 = 21.
        int back = ((android.graphics.drawable.ColorDrawable) ((View) allow.getParent().getParent()).getBackground()).getColor();
        assertTrue((android.graphics.Color.luminance(allow.getCurrentTextColor()) + 0.05f) / (android.graphics.Color.luminance(back) + 0.05f) > 4.5f);
        // The switch is flipped from whatever it shows, and the looper clock is moved four seconds
        // so any delayed send runs. The server is then read until the creation's allowRefilter
        // matches the new state.
        boolean allowed = !allow.isChecked();
        allow.setChecked(allowed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> CommunityFragment.parseCreationList(CommunityFragment.fetchWithAccessToken(host, null,
                CommunityFragment.userCreationsUrl(base, 1), CommunityFragment.NO_TTL, false)).get(0).allowRefilter == allowed);

        // Tab 2 is the activity tab, where bob's like on alice's creation is the only entry.
        RecyclerView activity = (RecyclerView) child(hub, 2).getView().findViewById(AppResources.IdRes.list_activity);
        waitFor(() -> activity.getAdapter() != null && activity.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its row views only during layout. Without this measure
        // (unspecified both ways) and layout, getChildAt(0) would be null.
        activity.measure(0, 0);
        activity.layout(0, 0, 1000, 1000);
        TextView row = (TextView) activity.getChildAt(0).findViewById(AppResources.IdRes.text_activity);
        assertTrue(row.getText().toString(), row.getText().toString().contains("bob " + context.getString(AppResources.StringRes.has_liked)));
    }

    /**
     * commitNow attaches the hub at once, and the fixed-size layout lets its view pager build the
     * tab pages that child reads.
     */
    private static CommunityFragment showHub(AppCompatActivity host) {
        CommunityFragment hub = new CommunityFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hub).commitNow();
        layOut(host);
        return hub;
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920, so the lists and pagers
     * inside build their child views as they would on a screen.
     */
    private static void layOut(Activity host) {
        View root = host.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Signed out, the hub asks for an account once, when a tab that needs one shows; its tabs follow sign-in and sign-out. */
    @Test
    public void signedOutHubAsksOnceOnAnAccountTabAndItsTabsFollowSignInAndOut() throws Exception {
        AppCompatActivity host = startedHost();
        CommunityFragment hub = showHub(host);
        ListView feed = (ListView) child(hub, 0).getView().findViewById(R.id.userscreations_listview);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
        // The explore tab loads while signed out without opening any other screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        hub.changeTab(4);
        // Three seconds of looper time let any delayed start of the sign-in screen happen, so the
        // second null check proves there was only one start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SignInActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(host).getNextStartedActivity());

        // the sign-in result, as Main hands it to the hub
        Intent data = signIn(host, "alice", "alice-secret", false);
        // The callback passes the result on to handleActivityResult, the way the host does.
        CommunityFragment.verifyAuthenticationResult(host, () -> hub.handleActivityResult(Activity.RESULT_OK, data), null, data);
        // After sign-in, tab 4 is replaced by a ProfileFragment; its new view needs the layout
        // pass below before its name field is filled and read.
        waitFor(() -> child(hub, 4) instanceof ProfileFragment && child(hub, 4).getView() != null);
        layOut(host);
        TextView name = (TextView) child(hub, 4).getView().findViewById(AppResources.IdRes.username);
        waitFor(() -> "alice".equals(name.getText().toString()));
        child(hub, 4).getView().findViewById(AppResources.IdRes.edit_profile).performClick();
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        // back from the profile editor with sign-out: the host resumes, and no sign-in opens by itself
        Thread.sleep(2000); // the sign-in screen opens at most once in two seconds
        // The result is delivered while the host is paused, and the host is resumed afterwards, in
        // the order the platform uses when returning from another activity.
        hostController.pause();
        shadowOf(host).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("logout", true));
        hostController.resume();
        waitFor(() -> !(child(hub, 4) instanceof ProfileFragment));
        // Three seconds of looper time leave room for a sign-in screen to start; none must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(ProfileFragment.sharedProfile);
        // Signing out through the editor also moves the hub's pager back to tab 0.
        assertEquals(0, ((android.support.v4.view.ViewPager) hub.getView().findViewById(AppResources.IdRes.viewpager)).getCurrentItem());
    }

    /** The avatar picked and cropped on my profile comes back through the hub (as the host hands results on) and is uploaded. */
    @Test
    public void theAvatarPickedOnMyProfileIsUploadedAndShown() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        CommunityFragment hub = showHub(host);
        hub.changeTab(4);
        TextView name = (TextView) child(hub, 4).getView().findViewById(AppResources.IdRes.username);
        waitFor(() -> "alice".equals(name.getText().toString()));
        // Tapping the avatar opens the photo-picker dialog; its gallery choice first asks for the
        // read permission.
        child(hub, 4).getView().findViewById(AppResources.IdRes.profile_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.gallery).performClick();
        assertEquals(4, shadowOf(host).getNextStartedActivityForResult().requestCode); // the read permission prompt
        // The permission is granted in the shadow application and its result is handed to the hub
        // by hand. The hub then starts the gallery pick.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        hub.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PickPhotoDialogAbs.RESULT_GALLERY, shadowOf(host).getNextStartedActivityForResult().requestCode);
        File photo = new File(context.getCacheDir(), "avatar.jpg");
        // The app's own no_thumb.png is copied in as the picked photo. It is read by a path
        // relative to the working directory of the test run.
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/no_thumb.png"), photo.toPath());
        hub.onActivityResult(PickPhotoDialogAbs.RESULT_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery result makes the hub start the cropper. That activity is built from the
        // started intent, and the control at that position in its layout is clicked to produce its
        // result.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        // The crop result goes back through the hub with the request code it was started with. The
        // upload is awaited by sharedProfile's image changing from "None".
        hub.onActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> ProfileFragment.sharedProfile != null && !"None".equals(ProfileFragment.sharedProfile.image));
        // The server then serves alice's avatar from her user path, user 1 being alice.
        assertEquals(base + "/api/v1/users/1/image", profile(host, 1).image);
    }

    /**
     * The change-password screen's bar shows only Save, as an action button. The three fields take
     * the current password and the new one twice. After Save, a non-progress alert titled
     * password_changed_successfully appears on a dark theme, and the new password then signs in.
     */
    @Test
    public void changePasswordOpensWithItsMenuAndTheNewPasswordSignsIn() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().visible().get();
        // Idling lets the options menu be built before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        // its bar shows Save, and nothing else is offered
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.action_bar)).getMenu();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getItemId());
        assertEquals(java.util.Collections.singletonList(AppResources.IdRes.save), shown);
        assertTrue(((android.support.v7.view.menu.MenuItemImpl) menu.getItem(0)).requestsActionButton());
        assertEquals(context.getString(R.string.new_password), ((EditText) a.findViewById(AppResources.IdRes.new_password_edittext)).getHint().toString());
        ((EditText) a.findViewById(AppResources.IdRes.password_edittext)).setText("alice-secret");
        ((EditText) a.findViewById(AppResources.IdRes.new_password_edittext)).setText("alice-new-secret");
        ((EditText) a.findViewById(AppResources.IdRes.confirm_edittext)).setText("alice-new-secret");
        shadowOf(a).clickMenuItem(AppResources.IdRes.save);
        // A ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the result
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(context.getString(AppResources.StringRes.password_changed_successfully),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // a dark dialog, on which the message's white text reads
        android.util.TypedValue light = new android.util.TypedValue();
        ShadowAlertDialog.getLatestAlertDialog().getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 means the dialog's theme is dark.
        assertEquals(0, light.data);
        assertTrue(signIn(host, "alice", "alice-new-secret", false) != null);
    }

    /**
     * child relies on the pager adapter's getItem returning the fragment actually shown for that
     * tab, since the tests read that fragment's view.
     */
    private static Fragment child(CommunityFragment hub, int tab) {
        return ((CommunityFragment.CommunityPagerAdapter) ((android.support.v4.view.ViewPager) hub.getView()
                .findViewById(AppResources.IdRes.viewpager)).getAdapter()).getItem(tab);
    }

    /**
     * Alice likes creation 4 and comments on it. Reading the creation again from the server shows
     * one like, by her, and her comment last on page 1. A like and an unlike tapped within the
     * send delay leave the count at 1, and a report is then filed through ReportInappropriateItem.
     */
    @Test
    public void aLikeAndACommentShowOnTheCreation() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        final int id = 4;
        CommunityFragment.fetchCreation(host, id, null, null);
        waitFor(() -> CommunityFragment.creationCache.containsKey(id));
        Handler handler = new Handler(Looper.getMainLooper());
        CommunityFragment.toggleLike(host, null, id, handler);
        // The cache shows the like at once, before the delayed request goes out.
        assertTrue(CommunityFragment.creationCache.get(id).hasLiked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final boolean[] posted = {false};
        List<NameValuePair> p = new ArrayList<>();
        p.add(new NameValuePair("text", "nice one"));
        CommunityFragment.postForm(host, CommunityFragment.creationCommentUrl(base, id), p, () -> posted[0] = true);
        waitFor(() -> posted[0]);

        // Clearing the cache makes fetchCreation read the creation from the server again, so the
        // checks below see what was stored there rather than the local change.
        CommunityFragment.creationCache.clear();
        CommunityFragment.fetchCreation(host, id, null, null);
        waitFor(() -> CommunityFragment.creationCache.containsKey(id));
        CommunityModels.Creation c = CommunityFragment.creationCache.get(id);
        assertEquals(1, c.likeCount);
        assertTrue(c.hasLiked);
        assertEquals("alice", c.likes.get(0).username);
        List<CommunityModels.Comment> comments = CommunityFragment.parseCommentList(CommunityFragment.fetchWithAccessToken(host,
                null, CommunityFragment.creationCommentUrl(base, id) + CommunityFragment.pageQuery(1), 0L));
        // The new comment is the last entry on page 1.
        assertEquals("nice one", comments.get(comments.size() - 1).text);
        assertEquals("alice", comments.get(comments.size() - 1).user.username);

        // a second tap before the delay ends sends nothing
        CommunityFragment.toggleLike(host, null, id, handler);
        CommunityFragment.toggleLike(host, null, id, handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CommunityFragment.creationCache.clear();
        CommunityFragment.fetchCreation(host, id, null, null);
        waitFor(() -> CommunityFragment.creationCache.containsKey(id));
        assertEquals(1, CommunityFragment.creationCache.get(id).likeCount);

        new CommunityFragment.ReportInappropriateItem(host, "report", id).run();
        waitFor(() -> CommunityFragment.fetchWithAccessToken(host, null, CommunityFragment.reportCreationUrl(base, id), 0L).contains("\"reports\":[1]"));
    }

    /**
     * Alice, user 1, follows user 2. User 2's follower count rises to 2 and alice's following
     * count to 1. The unfollow takes them back to 1 and 0, and the static followChanged flag is
     * set by the follow.
     */
    @Test
    public void followThenUnfollowChangesBothCounts() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        final boolean[] done = {false};
        CommunityFragment.followUser(host, 2, () -> done[0] = true, null);
        waitFor(() -> done[0]);
        assertEquals(2, profile(host, 2).followerCount);
        assertEquals(1, profile(host, 1).followingCount);
        assertTrue(CommunityFragment.followChanged);

        done[0] = false;
        CommunityFragment.confirmUnfollow(host, 2, () -> done[0] = true, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> done[0]);
        assertEquals(1, profile(host, 2).followerCount);
        assertEquals(0, profile(host, 1).followingCount);
    }

    /**
     * Parses user id's profile from userProfileUrl as the server returns it at that moment.
     */
    private CommunityModels.User profile(Activity host, int id) {
        return CommunityFragment.parseUserResponse(CommunityFragment.fetchWithAccessToken(host, null,
                CommunityFragment.userProfileUrl(base, id), 0L, false));
    }

    /** The community search screen (the hub's search item opens it): users that match on its first tab, tags on its second. */
    @Test
    public void searchShowsTheUsersAndTagsThatMatch() throws Exception {
        SearchCommunity a = Robolectric.buildActivity(SearchCommunity.class).setup().visible().get();
        // Among users, "bo" matches only bob; among tags, "sk" matches only #sky; "zed" matches no
        // user.
        assertEquals(java.util.Arrays.asList("bob"), searchFor(a, 0, "bo"));
        assertEquals(java.util.Arrays.asList("#sky"), searchFor(a, 1, "sk"));
        assertTrue(searchFor(a, 0, "zed").isEmpty());
    }

    /** Types query into the search field on the given tab, submits it, and reads the rows that show. */
    private static List<String> searchFor(SearchCommunity a, int tab, String query) throws Exception {
        ((android.support.design.widget.TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        // The tab change takes effect once the looper runs, before the search field is used.
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = (EditText) a.findViewById(R.id.search_src_text);
        field.setText(query);
        // The search runs on the field's search action, as the keyboard's search key would send
        // it.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The search screen's pager also uses CommunityPagerAdapter; each tab's results sit in its
        // list_activity RecyclerView.
        RecyclerView rows = (RecyclerView) ((CommunityPagerAdapter) ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager))
                .getAdapter()).getItem(tab).getView().findViewById(R.id.list_activity);
        List<String> shown = new ArrayList<>();
        // Polls up to 100 times at 50 ms, laying the screen out each time so the RecyclerView
        // makes its rows. A search with no match therefore waits the full five seconds before
        // returning an empty list.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            layOut(a);
            for (int j = 0; j < rows.getChildCount(); j++)
                shown.add(((TextView) rows.getChildAt(j).findViewById(R.id.text_activity)).getText().toString());
        }
        return shown;
    }

    /**
     * Publishing an image from NewCreationActivity as alice, with upload on and effid 42, finishes
     * with RESULT_OK. The new creation then comes first in her list, which now holds two. Before
     * that, the unlock item is hidden, and the title hint and the update-original switch show the
     * app's strings.
     */
    @Test
    public void publishingAnImageAddsItToMyCreations() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        File image = new File(context.getCacheDir(), "photo.jpg");
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/no_thumb.png"), image.toPath());
        Intent start = new Intent(context, NewCreationActivity.class).putExtra("image", image.getAbsolutePath())
                .putExtra("effid", "42").putExtra("upload", true);
        NewCreationActivity a = Robolectric.buildActivity(NewCreationActivity.class, start).setup().get();
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.unlock_icon).isVisible());
        assertEquals(a.getString(R.string.creation_title_hint), ((EditText) a.findViewById(AppResources.IdRes.title_creation)).getHint().toString());
        assertEquals(a.getString(R.string.update_original), ((TextView) a.findViewById(AppResources.IdRes.switch_update_original)).getText().toString());
        ((EditText) a.findViewById(AppResources.IdRes.title_creation)).setText("Fresh #sky");
        shadowOf(a).clickMenuItem(AppResources.IdRes.menu_go);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<CommunityModels.Creation> mine = CommunityFragment.parseCreationList(CommunityFragment.fetchWithAccessToken(a,
                null, CommunityFragment.creationsUrl(base) + CommunityFragment.pageQuery(1), 0L, true));
        assertEquals("Fresh #sky", mine.get(0).title2);
        assertEquals(2, mine.size());
    }

    /** Bob likes alice's creation and follows her; she deletes the creation, whose like then comes with no recipient: her activity tab leaves it out. */
    @Test
    public void aLikeOnADeletedCreationIsLeftOutOfMyActivity() throws Exception {
        AppCompatActivity host = startedHost();
        signIn(host, "bob", "bob-secret", true);
        int alicesCreation = likeAlicesFirstCreation(host);
        final boolean[] done = {false};
        // Bob follows alice, user 1, so her activity holds an entry that does not depend on the
        // creation.
        CommunityFragment.followUser(host, 1, () -> done[0] = true, null);
        waitFor(() -> done[0]);
        CommunityFragment.logout(host);
        waitFor(() -> !CommunityFragment.isAuthenticated(context));
        signIn(host, "alice", "alice-secret", true);
        done[0] = false;
        // Alice deletes the creation bob liked, and the cache is cleared so the hub reads
        // everything from the server.
        new CommunityFragment.DeleteCreationItem(host, "delete", alicesCreation, () -> done[0] = true).run();
        waitFor(() -> done[0]);
        CommunityFragment.creationCache.clear();

        CommunityFragment hub = showHub(host);
        RecyclerView activity = (RecyclerView) child(hub, 2).getView().findViewById(AppResources.IdRes.list_activity);
        waitFor(() -> activity.getAdapter() != null && activity.getAdapter().getItemCount() > 0);
        activity.measure(0, 0);
        activity.layout(0, 0, 1000, 1000);
        assertEquals(1, activity.getAdapter().getItemCount()); // the follow alone
        TextView row = (TextView) activity.getChildAt(0).findViewById(AppResources.IdRes.text_activity);
        // The one remaining row is bob's follow, whose text starts with his name.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("bob "));
    }

    /** Answers ex with the stand-in's answer at url. */
    private static void relay(standin.StandInServer.Exchange ex, String url) throws java.io.IOException {
        // try-with-resources closes the stream even if ex.json throws.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            ex.json(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** An explore list of the creations at base + "/feed", as the explore screen builds it. */
    private CreationListAdapter feed(Activity host) {
        // The url points at the /feed path, which each test routes itself, so the test decides
        // what every page returns.
        return new CreationListAdapter(host, null, base + "/feed", () -> { }, () -> { },
                CreationListAdapter.ListMode.mode_explore, null, null, false);
    }

    /** The feed's first page holds only a blocked user's creations, so the list goes on to the next page; a page that repeats creations already shown adds none. */
    @Test
    public void aPageOfBlockedCreationsGivesWayToTheNextAndRepeatsAreNotAddedTwice() throws Exception {
        AppCompatActivity host = startedHost();
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Page 1 relays user 3's creations and every other page relays user 2's. Each page number
        // asked for is recorded.
        server.route("/feed", ex -> {
            String page = ex.query.get("page");
            asked.add(page);
            relay(ex, CommunityFragment.userCreationsUrl(base, "1".equals(page) ? 3 : 2));
        });
        // blockedUserIds is static, so the block is removed in finally to keep it out of other
        // tests. The boxed value makes remove drop the element 3 rather than act on a position.
        CommunityFragment.blockedUserIds.add(3);
        try {
            CreationListAdapter feed = feed(host);
            feed.loadNextPage();
            // Every row on page 1 is blocked, so after one loadNextPage the adapter fetches page 2
            // by itself. Its two creations make the count 2.
            waitFor(() -> feed.getCount() == 2);

            feed.loadNextPage();
            // The next load asks for page 3, which repeats page 2's creations; once it has landed
            // the count must still be 2.
            waitFor(() -> asked.contains("3"));
            // The wait only sees the request arrive; the sleep and idle let its answer be
            // processed before the count is checked.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, feed.getCount());
        } finally {
            CommunityFragment.blockedUserIds.remove(Integer.valueOf(3));
        }
    }

    /** The screen pauses while a page of the feed is on its way: the page is still shown on return. */
    @Test
    public void aPageThatArrivesWhileTheScreenIsPausedIsShownOnReturn() throws Exception {
        AppCompatActivity host = startedHost();
        // asked opens once the server has the request, and paused holds the server's answer until
        // the adapter has been detached.
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), paused = new java.util.concurrent.CountDownLatch(1);
        server.route("/feed", ex -> {
            asked.countDown();
            try {
                paused.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            relay(ex, CommunityFragment.userCreationsUrl(base, 2));
        });
        CreationListAdapter feed = feed(host);
        feed.loadNextPage();
        // asked.await has no timeout, so if the feed never requests /feed this test hangs.
        asked.await();
        // setActivity(null) detaches the adapter as a pause does. The answer is then released and
        // given 500 ms to arrive while no activity is set.
        feed.setActivity(null);
        paused.countDown();
        Thread.sleep(500);
        // Reattaching the activity must show the page that arrived in the meantime.
        feed.setActivity(host);
        waitFor(() -> feed.getCount() == 2);
    }

    /** The comments of a creation that is not loaded: the dialog shows the error and closes. */
    @Test
    public void commentsOfACreationNotLoadedShowTheErrorAndClose() throws Exception {
        AppCompatActivity host = startedHost();
        final boolean[] dismissed = {false};
        // setUp emptied creationCache, so creation 4 is not loaded. After one looper idle, the
        // dialog has already called its dismiss callback and shown error_short as a toast.
        CommunityFragment.showCommentDialog(host, 4, () -> dismissed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed[0]);
        assertEquals(context.getString(AppResources.StringRes.error_short), ShadowToast.getTextOfLatestToast());
    }

    /** A tag's screen, recreated as on a rotation, holds a single list. */
    @Test
    public void aRecreatedTagScreenHoldsOneList() throws Exception {
        Intent start = new Intent(context, ExploreActivity.class)
                .putExtra("url", CommunityFragment.searchCreationsUrl(base, "sky")).putExtra("title", "#sky");
        org.robolectric.android.controller.ActivityController<ExploreActivity> screen =
                Robolectric.buildActivity(ExploreActivity.class, start).setup();
        // recreate destroys and rebuilds the activity as a configuration change does, restoring
        // its fragments. If onCreate added a fresh list on top of the restored one,
        // fragment_container would hold two.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int held = 0;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments())
            if (f.getId() == AppResources.IdRes.fragment_container) held++;
        assertEquals(1, held);
    }

    /** The render server refuses the upload: the error shows, and no creation is posted to the community server. */
    @Test
    public void aFailedImageUploadPostsNoCreation() throws Exception {
        // Both routes are set before the host starts. The upload always answers 500, and the
        // creations route records each request's method so that any post would show.
        server.route("/main/upload", ex -> ex.send(500, "text/plain", "render down"));
        List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.route("/api/v1/creations", ex -> { posted.add(ex.method()); ex.json("{\"success\":false}"); });
        AppCompatActivity host = startedHost();
        signIn(host, "alice", "alice-secret", true);
        File image = new File(context.getCacheDir(), "unsent.jpg");
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/no_thumb.png"), image.toPath());
        Intent start = new Intent(context, NewCreationActivity.class).putExtra("image", image.getAbsolutePath())
                .putExtra("effid", "42").putExtra("upload", true);
        NewCreationActivity a = Robolectric.buildActivity(NewCreationActivity.class, start).setup().get();
        ((EditText) a.findViewById(AppResources.IdRes.title_creation)).setText("Lost #sky");
        shadowOf(a).clickMenuItem(AppResources.IdRes.menu_go);
        // The latest dialog right after Go is the one the upload shows; its closing marks the end
        // of the attempt.
        android.app.Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor(() -> !uploading.isShowing());
        Thread.sleep(500); // a post would have reached the server by now
        assertTrue(posted.toString(), posted.isEmpty());
        // The failure shows error_short as a toast, and the screen stays open.
        assertEquals(a.getString(AppResources.StringRes.error_short), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
