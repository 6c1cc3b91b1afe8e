/*
 * Hosts a navigation drawer of categories beside one content area and routes drawer taps, back
 * presses, activity results, permission results and upload callbacks to whichever BaseFragment is
 * current. onCreate sets the layout, starts three background threads and calls setupDrawer, which
 * builds the adapter from dataList and selects a first entry through the subclass's selectItem, so
 * dataList has to be set by then. showFragment and showHomeFragment perform the fragment
 * transactions and keep the checked row, selectedGroup and title in step. A header above the
 * entries shows the signed-in community profile or a login prompt, and onAuthChanged also counts
 * unseen community activity into preferences.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.adapters.CategoryAdapter;
import com.obvotra.components.adapters.DrawerAdapter;
import com.obvotra.components.adapters.DrawerChild;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.cache.ComponentInitializer;
import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NewsManager;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.licensing.LicensedActivity;
import com.obvotra.components.home.BaseFragment;
import com.obvotra.components.home.OtherAppsFragment;
import com.obvotra.components.home.SettingsFragment;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.leakfixes.AdMobActivity;
import com.obvotra.components.leakfixes.ZygoteResourceFix;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexHelper;
import com.obvotra.components.utils.AppInviteHelper;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.Utils;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity with a navigation drawer of categories.
 */
public abstract class NavigationDrawerActivity extends LicensedActivity implements CategoryAdapter.CategoryClickListener,
        CardDialog.DialogHost, CommunityModels.ResultListener, Listeners.ProgressListener, Listeners.Listener, Listeners.OnAddFavoritesListener, ProgressBackgroundInterface{

	/**
	 * Drawer widgets found or built in setupDrawer; every method that touches them assumes
	 * setupDrawer has already run from onCreate.
	 */
	private DrawerLayout drawerLayout;
	private ExpandableListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerAdapter drawerAdapter;

	// nav drawer title
	private CharSequence title;

	/**
	 * Group entries of the drawer. Group positions used throughout index into this list, so the
	 * slots setDataList inserts (placeholder 0, home 1, community 2) have to stay in step with
	 * homeIndex and communityIndex.
	 */
	protected List<DrawerItem> dataList;
	/**
	 * Fragment shown in main_content. The progress, upload and error callbacks forward to it
	 * without a null check, so a fragment has to be selected before they fire.
	 */
	protected BaseFragment currentFragment;
    /**
     * Dialog registered through attach; onConfigurationChanged dismisses it, and only the latest
     * one is held.
     */
    private Dialog cardDialog;
    /**
     * Profile header inflated in setupDrawer; refreshHeader does nothing while this is still null.
     */
    private View headerView;

	/**
	 * Group and child written to the saved state in onSaveInstanceState and read back in
	 * setupDrawer to reselect the same entry after recreation.
	 */
	protected int savedGroupPos;
	protected int savedChildPos;

	// slide menu items
	protected int dataListSize;

	/**
	 * Icons indexed by the same positions as groupTitles and the *Index fields; slot 0 is the
	 * placeholder and has no icon.
	 */
	static final Integer[] drawerIcons = {
		0,
		AppResources.DrawableRes.drawer_home,
		AppResources.DrawableRes.drawer_group2,
		AppResources.DrawableRes.drawer_settings,
		AppResources.DrawableRes.drawer_android
	};

	/**
	 * String resources resolved by getGroupNames; the order has to match placeholderIndex through
	 * otherAppsIndex, because setDataList indexes the resolved names with those fields.
	 */
	static final int[] groupTitles = {
		AppResources.StringRes.main,
		AppResources.StringRes.home,
		AppResources.StringRes.community,
		AppResources.StringRes.settings,
		AppResources.StringRes.try_our_apps
	};

	public static String brandName="SUNBEAMAPPS";

	@Deprecated
	protected boolean showingHome = false;

	/**
	 * Whether the drawer is locked; a locked drawer is not toggled from the action bar.
	 */
	private static boolean drawerLocked = false;

	/**
	 * When set, the current fragment is enabled after creation and configuration changes.
	 */
	private boolean pendingMenuUpdate = false;

	/**
	 * True if the activity was recreated from a saved state.
	 */
	boolean restoringState = false;

	/**
	 * Created at the top of onCreate; the drawer listeners, onChildSelected and showFragment log
	 * to it, so it has to exist before setupDrawer runs.
	 */
	protected FirebaseAnalytics analytics;

	/*
	 * Placeholder index.
	 */
	int placeholderIndex = 0;

	/*
	 * Home index.
	 */
	int homeIndex = 1;

	/*
	 * Community index.
	 */
	int communityIndex = 2;

	/*
	 * Settings index.
	 */
	private int settingsIndex = 3;

	/*
	 * Other apps index.
	 */
	private int otherAppsIndex = 4;

	/**
	 * True from onCreate until the first transaction in showFragment. While it is true,
	 * createGroupArgs adds started=true to new fragment arguments and showFragment skips the
	 * back-stack branch.
	 */
	private boolean firstLaunch= false;

	// taps on drawer entries that can't be selected
	private int clickCount = 0;

	/**
	 * homeTag is final and assigned here; showHomeFragment both tags and looks up the home
	 * fragment with it.
	 */
	public NavigationDrawerActivity() {
		this.homeTag = "Home";
	}

	/**
	 * Runs only for configuration changes the activity handles itself. It refreshes the menu for
	 * the drawer's current state, drops any card dialog, reapplies the drawer setup, closes the
	 * drawer and re-enables the current fragment when pendingMenuUpdate is set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        Utils.logDebug("drawerOpen", "drawerOpen: " + drawerOpen);
		updateMenu(drawerOpen);
        // A card dialog built for the old configuration is dismissed instead of carried across the
        // change.
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
		// Reapplies the left drawer setup for the new configuration, then closes the drawer so it
		// starts out closed in the new layout.
		Utils.setupLeftDrawer(drawerLayout, this);
		drawerLayout.closeDrawers();
        // Enable currentFragment on rotation change
        if (pendingMenuUpdate && this.currentFragment != null) {
            this.currentFragment.setEnabled(true);
        }
	}

	/**
	 * A locked drawer is treated as closed, so the fragment's menu items stay visible; otherwise
	 * the menu follows whether the drawer is really open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Utils.logDebug("MainActivity", "onPrepareOptionsMenu");

		if (drawerLocked) {
			updateMenu(false);
		}
		else {
			boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
			updateMenu(drawerOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Let the current fragment show its menu items while the drawer is closed.
	 * @param menu Options menu that displays when fragment is open.
	 */
	protected void changeMenu(Menu menu, boolean drawerOpen) {
		Utils.logDebug("changeMenu", "Entro " + drawerOpen);
		// The fragment gets the inverse flag, so its items show while the drawer is closed and
		// hide while it is open; without a menu or a fragment nothing happens.
		if (menu != null && currentFragment != null) {
			currentFragment.updateMenu(menu, !drawerOpen);
		}
    } 
	/**
	 * Subclass hook called when the drawer opens or closes, when the menu is prepared and on
	 * handled configuration changes; drawerOpen tells it which state to show.
	 */
	protected abstract void updateMenu(boolean drawerOpen);

	/**
	 * The drawer toggle consumes taps on the home button and opens or closes the drawer; every
	 * other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set drawer entries, and add the required higher level entries such as "main" and "home".
	 */
	protected void setDataList(List<DrawerItem> dataList) throws IllegalArgumentException {
		// The one-argument form always adds the fixed home, community, settings and other-apps
		// entries.
		setDataList(dataList, true);
	}

	/**
	 * Keeps the caller's list itself and inserts into it, so the caller sees the added entries.
	 * With drawerExtras, an empty entry goes to slot 0, home (id -1001) to 1 and community (-1002)
	 * to 2, moving the caller's categories up to start at 3; then an entry built with
	 * DrawerItem(0), settings (-1004) and other apps (-1003) are appended. For example, four
	 * categories end up as 3 + 4 + 3 = 10 entries.
	 */
	protected void setDataList(List<DrawerItem> dataList, boolean drawerExtras) throws IllegalArgumentException {
		// Null is rejected up front; an empty list is accepted and just receives the extra
		// entries.
		if (dataList == null) throw new IllegalArgumentException("dataList == null");
		this.dataList = dataList;

		// Build the dataList and drawerIcons list for all drawer entries
		if (drawerExtras) {
			String[] groupNames = getGroupNames(this, groupTitles);
			this.dataList.add(placeholderIndex, new DrawerItem());
			this.dataList.add(homeIndex, new DrawerItem(groupNames[homeIndex], drawerIcons[homeIndex], -1001, "home"));
			this.dataList.add(communityIndex, new DrawerItem(groupNames[communityIndex], drawerIcons[communityIndex], -1002, "community"));
			this.dataList.add(new DrawerItem(0));
			this.dataList.add(new DrawerItem(groupNames[settingsIndex], drawerIcons[settingsIndex], -1004, "settings"));
			this.dataList.add(new DrawerItem(groupNames[otherAppsIndex], drawerIcons[otherAppsIndex], -1003, "other_apps"));
		}
		// Cached size that indexOfCategory, categoryName and showFragment loop up to; it is not
		// updated if the list changes later.
		dataListSize = dataList.size();
	}

	/**
	 * A null or empty title puts the logo in the action bar instead of text; showFragment and
	 * showHomeFragment pass an empty string for the home entry to get this.
	 */
	@Override
	public void setTitle(CharSequence title) {
		this.title = title==null ? "" : title;
		if (this.title.equals(""))
			Utils.setActionBarLogo(this, AppResources.DrawableRes.logo, false);

		else
			Utils.setActionBarTitle(this, this.title.toString(), 0);

	}

	/**
	 * Locks the drawer closed without touching the static drawerLocked flag, so unlockDrawer can
	 * undo it.
	 */
	public void lockDrawer(Context context) {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Unlocks only while the class-wide drawerLocked flag is false, so a drawer locked through
	 * that flag stays locked.
	 */
	public void unlockDrawer() {
		if (!drawerLocked) 
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Set up the drawer and select the initial item.
	 * @param savedInstanceState
	 */
	private void setupDrawer(Bundle savedInstanceState) {

		title = getTitle();
		Utils.logDebug("MainActivity", "title: " + title);
		
        // From Lollipop on, the status bar is set up over main_content; on older platforms the
        // drawer is attached to the window decor instead.
        if(AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.setupStatusBar(this, findViewById(AppResources.IdRes.main_content));
        } else {
            Utils.addDrawerToDecor(this);
        }

        // load slide menu items
		drawerLayout = (DrawerLayout) findViewById(AppResources.IdRes.drawer_layout);
		drawerList = (ExpandableListView) findViewById(AppResources.IdRes.left_drawer);

		// nav drawer shadow
		drawerLayout.setDrawerShadow(AppResources.DrawableRes.drawer_shadow, GravityCompat.START);

		//// header
		headerView = getLayoutInflater().inflate(AppResources.LayoutRes.header_drawer, null);
		// The header is added before setAdapter below, which ExpandableListView requires on older
		// platforms.
		drawerList.addHeaderView(headerView);

		// Solid drawer background on old platforms
		if (AppConfig.sdkVersion < 16) {
			drawerList.setFocusable(false);
			drawerList.setBackgroundColor(getResources().getColor(AppResources.ColorRes.drawer_color_without_transparency));
		}

		// setting the nav drawer list adapter
		String[] glps = getDrawerTitles();
		// The adapter works on the shared dataList, so later changes to the list appear once
		// notifyDataSetChanged runs.
		drawerAdapter = new DrawerAdapter(this, AppResources.LayoutRes.custom_drawer_item, dataList, glps);
		drawerList.setAdapter((ExpandableListAdapter) drawerAdapter);

		// listening to click events
		drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView adapterView, View view, final int groupPosition, long id) {
				// Selectable groups are entries with no title that are neither a divider nor a
				// spacer. One without children is selected directly as child 0 and the tap
				// consumed; one with children is only checked and false is returned so the list
				// still expands or collapses it. currentFragment is prepared first, so a fragment
				// must already be showing.
				if (dataList.get(groupPosition).getTitle() == null && !dataList.get(groupPosition).isDivider() && !dataList.get(groupPosition).isSpacer()) {
					if (dataList.get(groupPosition).getChildren() == null) {
                        currentFragment.onPrepare();
						selectItem(groupPosition, 0);
						return true;
					}
					else {
						drawerList.setItemChecked(groupPosition, true);
						return false;
					}
				}
				else {
					// repeated taps on other entries show the device id and then enable debugging
					clickCount++;
					// Taps on titled, divider or spacer entries count up: the tenth shows the
					// app's device id in a toast, and the twentieth sets AppConfig.debugEnabled
					// and logs the event. The counter is only ever incremented, so taps past
					// twenty change nothing.
					if (clickCount==10) Toast.makeText(NavigationDrawerActivity.this, "ID "+ NotificationRegistrar.getAppInDeviceId(NavigationDrawerActivity.this),		
							Toast.LENGTH_SHORT).show();
					if (clickCount==20) {
						AppConfig.debugEnabled = true;
                        Bundle params = new Bundle();
                        params.putString("debug", "found");
                        analytics.logEvent("Debug", params);
                        AnalyticsTracker.sendEvent("drawer", "debug", "found");

					}
					// Returning false leaves these entries to the list's default group handling.
					return false;
				}
			}
		});

		// Every child tap prepares the current fragment first, then onChildSelected decides
		// whether the tap is consumed.
		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                currentFragment.onPrepare();
				return onChildSelected(groupPosition, childPosition);
			}

		});
		
		// enabling action bar app icon and behaving it as toggle button
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, AppResources.StringRes.drawer_open, AppResources.StringRes.drawer_close) {
			// On close the menu goes back to the fragment state and the rows are redrawn so
			// changes made while the drawer was open appear.
			@Override
			public void onDrawerClosed(View view) {

                Utils.logDebug("MainActivity", "DRAWER CLOSE");
				updateMenu(false);
				drawerAdapter.notifyDataSetChanged();
			}

			// Each open logs the event, switches the menu to the drawer state, redraws the rows
			// and reloads the profile header so a change in sign-in shows up.
			@Override
			public void onDrawerOpened(View drawerView) {
                Bundle params = new Bundle();
                params.putString("open", "click");
                analytics.logEvent("onDrawerOpened", params);
                AnalyticsTracker.sendEvent("drawer", "open", "click");

				updateMenu(true);

				// Makes onPrepareOptionsMenu run again so the menu is rebuilt for the open drawer.
				supportInvalidateOptionsMenu();
				drawerAdapter.notifyDataSetChanged();

                refreshHeader();
			}
		};

		// Set the drawer toggle as the DrawerListener
		if (!drawerLocked) {
            // Only an unlocked drawer turns the home button into the toggle and drops the bar's
            // elevation; a locked drawer never gets the toggle as its listener, so the open and
            // close callbacks above do not run for it.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setElevation(0);
            }
			drawerLayout.addDrawerListener(drawerToggle);
		}

		// on first time display view for first nav item
		if (savedInstanceState == null) {
			// On a fresh start a notification-preferences intent opens the entry keyed settings, a
			// community intent opens community and anything else opens home. The settings lookup
			// goes by key like the *GroupIndex methods, and a miss passes -1 to selectItem.
			if(Utils.isNotificationPrefsIntent(getIntent())) {
				Utils.logDebug("MainActivity", "Enter Notifications");
                selectItem(dataList.indexOf(new DrawerItem("", "settings")), 0);

            } else if(Utils.isCommunityViewIntent(getIntent())) {
                Utils.logDebug("MainActivity", "Enter Community");
                selectItem(communityIndex, 0);

            } else {
				Utils.logDebug("MainActivity", "Enter Home");
				selectItem(homeIndex, 0);
			}
		} else {
			// On recreation the saved group and child are reselected, falling back to child 0 of
			// home when the keys are missing.
			savedChildPos = savedInstanceState.getInt("childPos", 0);
			savedGroupPos = savedInstanceState.getInt("groupPos", homeIndex);
			selectItem(savedGroupPos, savedChildPos);

			Utils.logDebug("MainActivity", "restore instance child "+savedChildPos+" group "+savedGroupPos);
		}

		// The launch-count check that may open the drawer is skipped for search, community, share,
		// view and notification-preference intents; otherwise it runs one second later on this
		// thread.
		if(!Utils.isSearchIntent(getIntent())
                && !Utils.isCommunityViewIntent(getIntent())
                && !Utils.isShareMediaIntent(getIntent())
                && !Utils.isViewAction(getIntent())
                && !Utils.isNotificationPrefsIntent(getIntent())) {
            new Handler().postDelayed(launchCountCheck, 1000L);
        }

        // Fills the profile header and, when signed in, starts the activity-count refresh.
        onAuthChanged();
	}

	/**
	 * Opens the drawer when launch_count is 0 or 1, so it shows on the first launches; a missing
	 * key reads as 0 and also opens it.
	 */
	Runnable launchCountCheck = new Runnable() {
		@Override
		public void run() {
            if (getApplicationContext()!=null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long lcount = settings.getLong("launch_count", 0);
                Utils.logDebug("MainActivity", "launch_count TRAINING_DRAWER: "+lcount);
                if ((lcount>=0) && (lcount<=1))
                    openDrawer();
            }
		}
	};

	/**
	 * Handles only selectable groups (untitled, not divider or spacer): it selects the child,
	 * titles the activity with the child's title, logs the child's key and keeps the group
	 * expanded. Any other group returns false so the click is not consumed.
	 */
	public boolean onChildSelected(int groupPosition, int childPosition) {
		Utils.logDebug("MainActivity", "dataList.get(groupPosition).getTitle(): "+dataList.get(groupPosition).getTitle());
		if (dataList.get(groupPosition).getTitle() == null && !dataList.get(groupPosition).isDivider() && !dataList.get(groupPosition).isSpacer()) {
			selectItem(groupPosition, childPosition);
			setTitle(dataList.get(groupPosition).getChildren().get(childPosition).getTitle());
            Bundle params = new Bundle();
            params.putString("category_select", dataList.get(groupPosition).getChildren().get(childPosition).getKey());
            analytics.logEvent("child_listener", params);
            AnalyticsTracker.sendEvent("drawer", "category_select", dataList.get(groupPosition).getChildren().get(childPosition).getKey());
			drawerList.setItemChecked(childPosition+100, true);
			drawerList.expandGroup(groupPosition);
			return true;
		}
		return false;
	}

	protected void openDrawer() {
		drawerLayout.openDrawer(drawerList);
	}

	/**
	 * Get the category index for this id.
	 * @param catNumber Category id
	 * @return Navigation drawer category index
	 */
	public int indexOfCategory(int catNumber) {
		// Linear scan of the first dataListSize entries for the first matching id. An unknown id
		// returns 0, which is the placeholder slot when the extras were added, so a miss cannot be
		// told apart from index 0.
		for (int i = 0; i < dataListSize; i++) {
			if (catNumber == dataList.get(i).getId()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Get the category name (used in the activity title).
	 * @param catNumber Category id
	 * @return Name of category
	 */
	public String categoryName(int catNumber) {
		Utils.logDebug("MainActivity", "category id to name " + catNumber);

		// Same scan as indexOfCategory; on a miss it falls back to the name of entry 0, the
		// placeholder when setDataList added the extras.
		for (int i = 0; i < dataListSize; i++) {
			if (catNumber == dataList.get(i).getId()) {
				return dataList.get(i).getName();
			}
		}
		return dataList.get(0).getName();
	}

	/**
	 * Called from initContent unless the device counts as a special manufacturer.
	 */
	protected abstract void setupDataSources();

	/**
	 * The order matters: analytics has to exist before setupDrawer, whose listeners and
	 * showFragment log to it, and the layout has to be set before setupDrawer looks up the drawer
	 * views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);

		// Home counts as the selected group until showFragment or showHomeFragment changes it.
		selectedGroup = homeIndex;
		boolean dontInit = false;

		// restoringState keeps showFragment out of its back-stack branch for this instance; a true
		// DontInit in the saved state routes to onLicensed instead of initContent.
		if (savedInstanceState != null) {
			restoringState = true;
			dontInit = savedInstanceState.getBoolean("DontInit");
		}

		Utils.logDebug("MainActivity", "onCreate");

		setContentView(AppResources.LayoutRes.main);

		if(AppInviteHelper.isAppInviteSupported(getPackageName())){
			AppInviteHelper.checkInvitation(this);
		}

		ZygoteResourceFix.fixZygoteResources(this.getApplication());
		ZygoteResourceFix.fixViewConfiguration(this.getApplication());

		if (!isFullVersion() && AdMobActivity.getInstance() == null) {

			AdMobActivity.launch(this);
		}

		// The three tasks run on their own threads with no ordering between them and are not
		// joined, so onCreate carries on at once.
		new Thread(preloadCountsTask).start();
		new Thread(initServicesTask).start();
		new Thread(initMarketingTask).start();

        AppIndexHelper.getApiClient((Context) this);

		// Set just before setupDrawer so the first selection is treated as the initial one by
		// showFragment and createGroupArgs.
		firstLaunch = true;
		showingHome = true;
		setupDrawer(savedInstanceState);

		if (!dontInit)
			initContent();

		else
			onLicensed();
	}

	/**
	 * Enabling the fragment here covers creation, while onConfigurationChanged does the same for
	 * changes the activity handles itself.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();

        // Enable currentFragment on rotation change
        if (pendingMenuUpdate && this.currentFragment != null) {
            this.currentFragment.setEnabled(pendingMenuUpdate);
        }
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * On special-manufacturer devices this goes straight to onLicensed and skips the data sources,
	 * the rating prompt, news and notification registration.
	 */
	protected void initContent() {

		// Special manufacturers skip the regular setup
		if (Utils.isSpecialManufacturer()) {
			onLicensed();
			return;
		}

		// set up the list of categories
		setupDataSources();

		//// display an app rater dialog box every few uses
		showAppInfo();

		//// news api
		new NewsManager().loadNews(this);

		// register notifications when online
        if (InternetUtils.isInternetConnected(this)) {
            // Registration is only attempted while a connection is present and is not retried from
            // here later.
            NotificationRegistrar.register(this);
            Utils.logDebug("Notifications", NotificationRegistrar.getAppInDeviceId(this));
        }
	}

	/**
	 * Branches on the id of the entry at groupPosition: -1001 hands off to showHomeFragment, while
	 * -1002, -1003 and -1004 build community, other-apps and settings fragments that take the
	 * place of f. Any other id keeps the fragment passed in, which then has to be non-null. For
	 * example, onActivityResult passes null with communityIndex, and the -1002 branch supplies the
	 * fragment.
	 */
	protected void showFragment(BaseFragment f, int groupPosition) {
		currentFragment = f;
		selectedGroup = groupPosition;
        Utils.logDebug("Ultimate Transaction", "groupPosition: " + groupPosition + ", dataListSize: " + dataListSize);

        // Stays null in every branch but home, and only a null tag reaches the transaction at the
        // end, because showHomeFragment has already committed its own.
        String fragment_tag = null;

        int id = dataList.get(groupPosition).getId();

        Bundle params = new Bundle();
        // The bundle is logged after the switch so the other-apps branch can add its key first.
        params.putString("select", dataList.get(groupPosition).getStringId());
        AnalyticsTracker.sendEvent("drawer", "select", dataList.get(groupPosition).getStringId());

        Utils.logDebug("Ultimate Transaction", "groupPosition: " + groupPosition + " id " + id + ", dataListSize: " + dataListSize);

		FragmentManager frgManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = frgManager.beginTransaction();
        BaseFragment bf;

		switch (id) {
			case -1001:
				fragment_tag="Home";
                showHomeFragment();
				showingHome = false;
				break;

            case -1002:
                Utils.logDebug("MainActivity", "community started: "+firstLaunch);
                bf = new CommunityFragment();

                bf.setArguments(createGroupArgs(id, 0));

                currentFragment = bf;
                showingHome = false;
                break;

            case -1003:
                params.putString("try_our_apps", "");
                AnalyticsTracker.sendEvent("market", "try_our_apps", "");

                bf = OtherAppsFragment.newInstance();

                bf.setArguments(createGroupArgs(id, 0));

                currentFragment = bf;
                break;

			case -1004:

                bf = new SettingsFragment();

                // Settings receives the licensing and feature flags as arguments, computed from
                // this activity's overridable checks and its package name.
                Bundle b = createGroupArgs(id, 0);
                b.putBoolean("full", isFullVersion());
                b.putBoolean("app_subscription", isAppSubscription());
                b.putBoolean("show_watermark", showWatermark());
                b.putBoolean("HD", isHdEnabled());
                b.putBoolean("OfflineMode", hasExtendedFeatures());
                b.putBoolean("selectImageFormat", hasImageFormatSelection());

                bf.setArguments(b);

                currentFragment = bf;
				break;

			default:
				break;
		}
		analytics.logEvent("drawer_select", params);

		// update selected item and title, then close the drawerLayout
		for (int i = 0; i < dataListSize; i++) {
			// Collapses every other group, so at most the selected one stays expanded.
			if (i != groupPosition) drawerList.collapseGroup(i);
		}
		drawerList.setItemChecked(groupPosition, true);

		// The home entry gets the logo instead of a text title through setTitle("").
		if (dataList.get(groupPosition).getId() == -1001)
			setTitle("");

		else
			setTitle(dataList.get(groupPosition).getName());

		if (!drawerLocked) drawerLayout.closeDrawers();

		Utils.logDebug("MainActivity", "fragment_tag: "+fragment_tag);
		if (fragment_tag == null) {
			Fragment fragment_id = frgManager.findFragmentById(AppResources.IdRes.main_content);

            if (AppConfig.debugEnabled && fragment_id != null && currentFragment != null) {
                Utils.logDebug("MainActivity", "fragment_id.getClass().getName(): " + fragment_id.getClass().getName());
                Utils.logDebug("MainActivity", "currentFragment.getClass().getName(): " + currentFragment.getClass().getName());
            }

			// Only a later switch away from a showing home fragment, with an empty back stack and
			// not during a restore, pushes the new fragment on the back stack under Home, so back
			// returns to home. For example, home to settings adds one entry, but a later settings
			// to community replaces it without adding another. Class names are compared as text,
			// so any class whose name contains HomeFragment counts as home.
			if (!firstLaunch && !restoringState && fragment_id!=null && fragment_id.getClass().getName().contains("HomeFragment") &&
					!fragment_id.getClass().getName().equals(currentFragment.getClass().getName()) && frgManager.getBackStackEntryCount()==0) {
				fragmentTransaction.replace(AppResources.IdRes.main_content, currentFragment);
				fragmentTransaction.addToBackStack("Home");
				fragmentTransaction.commit();
			}
            else {
                // Outside community and notification-preference launches, the fragment is marked
                // started=false, which requires it to carry arguments; the fragments built by the
                // switch get theirs from createGroupArgs.
                if (!Utils.isCommunityViewIntent(getIntent()) && !Utils.isNotificationPrefsIntent(getIntent())) {
                    Bundle args = currentFragment.getArguments();
                    args.putBoolean("started", false);
                    currentFragment.setArguments(args);
                }
                fragmentTransaction.replace(AppResources.IdRes.main_content, currentFragment).commit();
            }
			// After the first transaction, createGroupArgs stops adding started=true.
			firstLaunch = false;
		}
	}

    /**
     * True only for a fixed set of package-name prefixes; settings receives it as OfflineMode.
     */
    private boolean hasExtendedFeatures() {
        return getPackageName().startsWith("com.photomontager") ||
                getPackageName().startsWith("com.photofacer") ||
                getPackageName().startsWith("com.obvotra.pixanimator") ||
                getPackageName().startsWith("com.superbanner");
    }

    /**
     * The same prefix test with a partly different set; settings receives it as selectImageFormat.
     */
    private boolean hasImageFormatSelection() {
        return getPackageName().startsWith("com.photomontager") ||
                getPackageName().startsWith("com.photofacer") ||
                getPackageName().startsWith("com.paintle") ||
                getPackageName().startsWith("com.superbanner");
    }

	/**
	 * Follows the full-version flag unless a subclass overrides it; settings receives it as HD.
	 */
	protected boolean isHdEnabled() {
		return isFullVersion();
	}

	protected boolean showWatermark() {
		return true;
	}

	/**
	 * Return if this is a paid full version or not.
	 * @return True if full.
	 */
	protected abstract boolean isFullVersion();

	protected boolean isAppSubscription() {
		return false;
	}

	/**
	 * Resolves each resource id in order. A null context gives empty strings, and an
	 * IndexOutOfBoundsException on one entry leaves that slot empty while the loop continues with
	 * the rest.
	 */
	public static String[] getGroupNames(Context context, int CATS[]) {
		String[] categoryNames = new String[CATS.length];
		for (int i = 0; i < CATS.length; ++i) {
			try {
			 if(context != null) {
				 categoryNames[i] = context.getString(CATS[i]);
			 } else {
				 categoryNames[i] = "";
			 }

			} catch (IndexOutOfBoundsException iob) {
				Utils.logErrorWithThrowable("MainActivity", "Internal out of bounds", iob);
				categoryNames[i] = "";
			}
		}
		return categoryNames;
	}

	/**
	 * Leaves the decision whether to show the rating prompt to AppRater, passing the app name and
	 * package name strings.
	 */
	protected void showAppInfo() {
		AppRater appr = new AppRater();
		appr.checkAndShow(this, getString(AppResources.StringRes.app_name), getString(AppResources.StringRes.package_name));
	}

    /**
     * Request code for switching to the community fragment, optionally to the tab in the tab
     * extra; refreshHeader also sends it directly.
     */
    private static final int CHANGE_COMMUNITY = 117;

	/**
	 * Only RESULT_OK with code 101, CHANGE_COMMUNITY or 115 is handled here and returns early;
	 * every other result refreshes the header and is forwarded to the current fragment before the
	 * default handling.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Utils.logDebug("main", "MainActivity request code "+requestCode+" result "+resultCode+" data "+data+" currentFragment "+currentFragment);
        if (resultCode == RESULT_OK) {
            // Code 101 goes to CommunityFragment.verifyAuthenticationResult with two callbacks:
            // the first refreshes the header and count through onAuthChanged and hands the result
            // to a showing community fragment, and the second tells a showing community fragment
            // that sign-in was cancelled.
            if (requestCode == 101) {
                CommunityFragment.verifyAuthenticationResult(this,
                        new Runnable() {
                            @Override
                            public void run() {
                                onAuthChanged();

                                if (currentFragment instanceof CommunityFragment) {
                                    ((CommunityFragment)currentFragment).handleActivityResult(resultCode, data);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (currentFragment instanceof CommunityFragment) {
                                    ((CommunityFragment) currentFragment).onAuthCancelled();
                                }
                            }
                        }, data);

                super.onActivityResult(requestCode, resultCode, data);
                return;
            } else if (requestCode == CHANGE_COMMUNITY) {
                Utils.logDebug("MainActivity", "CHANGE_COMMUNITY");
                // Opens community unless it is already current; showFragment supplies the fragment
                // because the community entry has id -1002. data must be non-null here, since its
                // tab extra is read without a check.
                if (!(currentFragment instanceof CommunityFragment)) showFragment(null, communityIndex);

                Utils.logDebug("MainActivity", "data.getIntExtra(\"tab\", -1): "+data.getIntExtra("tab", -1));
                // Without a tab extra handling stops here; with one, the intent becomes the
                // activity's intent and the result is replayed as code 115. For example, the
                // header tap in refreshHeader sends tab 4, which leads to selectTab(4) and
                // changeTab(4) 300 ms later.
                if (data.getIntExtra("tab", -1) < 0) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                else {
                    setIntent(data);
                    onActivityResult(115, resultCode, data);
                }
            }
            else if (requestCode == 115) {
                // Both steps are posted: the tab change runs after 300 ms and only for a tab from
                // 0 to 4, and a true refresh extra reloads the current tab after 600 ms, so the
                // reload follows the tab change.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment instanceof CommunityFragment) {
                            if (data!=null && data.getIntExtra("tab", -1)>=0 && data.getIntExtra("tab", -1)<=4) {
                                ((CommunityFragment) currentFragment).selectTab(data.getIntExtra("tab", -1));
                                ((CommunityFragment) currentFragment).changeTab(data.getIntExtra("tab", -1));
                            }
                        }
                    }
                }, 300L);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (data.getBooleanExtra("refresh", false)) {
                            if (currentFragment instanceof CommunityFragment) {
                                ((CommunityFragment) currentFragment).refreshCurrentTab();
                            }
                        }
                    }
                }, 600L);

                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }

        refreshHeader();

        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves only the last selected group and child; setupDrawer reselects them on recreation and
     * falls back to home when they are missing.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Utils.logDebug("MainActivity", "save instance child "+savedChildPos+" group "+savedGroupPos);
		outState.putInt("childPos", savedChildPos);
		outState.putInt("groupPos", savedGroupPos);
	}

	/**
	 * Back first closes an open, unlocked drawer. Otherwise the current fragment may consume it,
	 * then a non-home selection returns to home when canNavigateHome allows; the activity finishes
	 * only when none of these applies, for example on home or with no fragment.
	 */
	@Override
	public void onBackPressed() {
		Utils.logDebug("MainActivity", "back pressed");
		// if the DrawerLayout is open, close it
		if (!drawerLocked && drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
		}
		else {
			Utils.logDebug("MainActivity", "back pressed2");
			if (currentFragment != null) {
				Utils.logDebug("MainActivity", "currentFragment "+currentFragment);
				// True means the fragment handled back itself and nothing else happens.
				boolean b = currentFragment.handleBackPressed(dataList);
                if (b) {
                    Utils.logDebug("MainActivity", "b " + b);
                    return;
                }

                Utils.logDebug("MainActivity", "getHomeWithBack() "+canNavigateHome()+" home? "+isHomeSelected());

				if (canNavigateHome() && !isHomeSelected()) {
                    Utils.logDebug("MainActivity", "to home!");
					showHomeFragment();
					return;
				}
			}

            supportFinishAfterTransition();
		}

	}

    /**
     * Subclasses can return false so back finishes the activity instead of going to home.
     */
    protected boolean canNavigateHome() {
        return true;
    }

    //// START PARSER HOME FRAGMENT
	final String homeTag;
	/**
	 * Position of the visible group, compared with homeIndex by isHomeSelected for back handling;
	 * onCreate, showFragment and showHomeFragment set it.
	 */
	private int selectedGroup;

	/**
	 * Switches to home, then posts the effect change so it runs on a later turn of the main
	 * thread, after the home transaction committed just before it.
	 */
	public void performHomeEffect(final String effid) {
		Utils.logDebug("MainActivity", "performParserHomeFragment effid: "+effid);
        showHomeFragment();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                currentFragment.onEffectChanged(getApplicationContext(), effid);
            }
        });
	}

    /**
     * Display the home fragment, list of all categories.
     * If the home fragment is on the backstack it is reused, otherwise a new one is created.
     */
	public void showHomeFragment() {
		Utils.logDebug("MainActivity", "beginHomeTransaction IN");
        FragmentManager frgManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = frgManager.beginTransaction();

        Utils.logDebug("MainActivity", "frgManager.getBackStackEntryCount(): "+frgManager.getBackStackEntryCount());
        // Home is looked up by homeTag and reused only when it exists and the back stack is
        // non-empty, the case where showFragment pushed another fragment over home; otherwise
        // createHomeFragment supplies one, which replaces the content under the home tag.
        Fragment fragment = frgManager.findFragmentByTag(homeTag);

        if (frgManager.getBackStackEntryCount() > 0 && fragment != null) {
            fragmentTransaction.replace(AppResources.IdRes.main_content, fragment).commit();
            currentFragment = (BaseFragment)fragment;
        }
        else {
            currentFragment = createHomeFragment();
            // setArguments is skipped on a fragment that is already added, which the support
            // library rejects, so a reused instance from createHomeFragment keeps its existing
            // arguments.
            if (!currentFragment.isAdded()) currentFragment.setArguments(createGroupArgs(-1001, 0));
            fragmentTransaction.replace(AppResources.IdRes.main_content, currentFragment, homeTag).commit();

        }

		// Home is recorded as selected and checked here because this path does not go through the
		// bookkeeping in showFragment.
		selectedGroup = homeIndex;
        drawerList.setItemChecked(selectedGroup, true);

        // Tests the id at homeIndex; with the default extras it is -1001, so the logo is shown.
        if (dataList.get(homeIndex).getId() == -1001)
            setTitle("");

        else
            setTitle(dataList.get(selectedGroup).getName());

        if (!drawerLocked) drawerLayout.closeDrawer(drawerList);

        Utils.logDebug("MainActivity", "beginHomeTransaction EXIT");
    }

    /**
     * Supplies the fragment for the home entry; an instance that is already added keeps its
     * arguments.
     */
    protected abstract BaseFragment createHomeFragment();

	private boolean isHomeSelected() {
		return this.selectedGroup == homeIndex;
	}
	//// END PARSER HOME FRAGMENT

	@Override
	public void attach(Dialog card_dialog) {
		// Kept so onConfigurationChanged can dismiss it.
		this.cardDialog = card_dialog;
	}

	@Override
	public void onLicensed() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				pendingMenuUpdate = true;
			}
		};
	}

    public abstract void onFragmentReady();

	@Override
	public void onFavoritesUpdated() {
		refreshDrawer();
	}

	@Override
	public void onAddFavorites() {
		refreshDrawer();
	}

	/**
	 * Both favorites callbacks land here: the adapter reloads favorites into the list, then the
	 * rows and the list view are redrawn.
	 */
	@Override
	public void refreshDrawer() {
		drawerAdapter.refreshFavorites(drawerList);
		drawerAdapter.notifyDataSetChanged();
		drawerList.invalidate();
	}

	/**
	 * Only the group id is stored, under chosenCat. During the first launch the bundle also gets
	 * started=true, which showFragment may later replace with false.
	 */
	protected Bundle createGroupArgs(final int group, final int child) {
		Bundle args = new Bundle();
		args.putInt("chosenCat", group);
        if (firstLaunch) args.putBoolean("started", true);
		return args;
	}

    /**
     * Called with positions from drawer taps, category clicks, restored state and startup intents,
     * including -1 when the keyed settings lookup finds nothing.
     */
    public abstract void selectItem(int position, int childPosition);


    /**
     * Titles handed to the DrawerAdapter along with dataList.
     */
    protected abstract String[] getDrawerTitles();

	/**
	 * This callback and the ones after it forward to currentFragment without a null check, so a
	 * fragment has to be showing whenever they fire.
	 */
	@Override
	public void onError(int status, String error) {
		currentFragment.onError(status, error);
	}

	@Override
	public void onCreateProcess(boolean retry) {
		currentFragment.onCreateProcess(retry);
	}

	@Override
	public void onStartProcess() {
		currentFragment.onStartProcess();
	}

	@Override
	public void onUploaded(String root_url, int progress) {
		currentFragment.onUploaded(root_url, progress);
	}

	@Override
	public void onProgress(boolean finishing, int progress) {
		currentFragment.onProgress(finishing, progress);
	}

	@Override
	public void onDone(String root_url, String url) {
		currentFragment.onDone(root_url, url);
	}

	@Override
	public void onCancel() {
		currentFragment.onCancel();
	}

	//// MANAGE EFFECT PROGRESS BACKGROUND DIALOG

	@Deprecated
	public boolean isFragmentProcessing() {
		// False when no fragment is showing.
		return currentFragment != null && currentFragment.getStartingFromWeb();
	}

	@Deprecated
	public void notifyStarting(boolean started) {
		if (currentFragment != null) {
			currentFragment.setStartingFromWeb(started);
		}
	}
	//// END PROGRESS BACKGROUND

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//// FETCH CATEGORY COUNTS

	/**
	 * Load the count data for each category into preferences
	 */
	private void fetchCategoryCounts(final Context context) {
		// Runs on a background thread started in onCreate. It requests this app's count JSON from
		// the API server and stores each entry's count under <id>_count in default preferences;
		// for example {"id":"nature","count":"12"} stores nature_count = 12, while entries with an
		// empty id or the id all are skipped.
		if(context != null) {
			final XmlLoader xml_loader = new XmlLoader(context);
			String response = xml_loader.loadXml(ServerManager.getApiServer(context) + "/json/count/?app=" + Utils.getAppNameLower(getPackageName()), 0L);
			Utils.logDebug("MainActivity", "count parser response: " + response);

			if (response != null) {
				if ((response == null) || response.equals(""))
					return;

				try {
					// A parse failure or a missing data array ends in the outer catch before the
					// editor is created, so nothing is written.
					JSONObject jsonResponse = Utils.parseJsonStrict(response);
					JSONArray catList = jsonResponse.getJSONArray("data");

					if (catList == null) {
						Utils.logError("MainActivity", "Error getting data xml");
						return;
					}

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();

					for (int k = 0; k < catList.length(); ++k) {
						// A malformed single entry is logged and skipped without stopping the
						// loop.
						try {
							String cat = Utils.getJsonString(catList.getJSONObject(k), "id", "");
							String count = Utils.getJsonString(catList.getJSONObject(k), "count", "");
							if (!cat.equals("") && !cat.equals("all")) {
								editor.putInt(cat+"_count", Integer.parseInt(count));
								Utils.logDebug("MainActivity", "count " + cat + ": " + count);
							}

						} catch (JSONException ex) {
							Utils.logException(ex);
						}
					}

					// The loop's edits are committed together by one asynchronous apply.
					editor.apply();

				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		}
	}

	/*
	 * Initialize background services on app startup.
	 */
	private Runnable initServicesTask =
			new Runnable() {
		@Override
		public void run() {
			// Ensures each server address in turn, then looks up the country only when no
			// country_code_pref is stored yet.
			ServerManager.ensureLbServer(NavigationDrawerActivity.this);
			ServerManager.ensureApiServer(NavigationDrawerActivity.this);
			ServerManager.ensureCdnServer(NavigationDrawerActivity.this);
			ServerManager.ensureSearchServer(NavigationDrawerActivity.this);
			ServerManager.ensureAssetsServer(NavigationDrawerActivity.this);
			ServerManager.ensureCommunityServer(NavigationDrawerActivity.this);

			String country = ServerManager.getPreferenceServer(NavigationDrawerActivity.this, "country_code_pref");

			if (country == null || country.equals("")) {
				Utils.fetchCountryAsync(NavigationDrawerActivity.this);
			}
		}

	};

	private Runnable preloadCountsTask =
			new Runnable() {
		@Override
		public void run() {
			fetchCategoryCounts(NavigationDrawerActivity.this);
		}
	};

	private Runnable initMarketingTask =
			new Runnable() {
		@Override
		public void run() {
			ComponentInitializer.initialize(getApplicationContext());
		}
	};
	//// FETCH CATEGORY COUNTS

    @Override
    public void onCategoryClicked(int groupPosition, int childPosition) {
        // Category taps from the adapter go straight to selectItem, without the onPrepare call
        // that drawer taps make.
        selectItem(groupPosition, childPosition);
    }

    //// DEALING WITH SPECIAL CATEGORIES

	public int freeGroupIndex() {
		// These lookups find an entry by key through indexOf and return -1 when no entry has that
		// key, for example when the list has no free group.
		return dataList.indexOf(new DrawerItem("", "free"));
	}

    public int nonFreeGroupIndex() {
        Utils.logDebug("MainActivity", "EQUALS datalist "+dataList);
		return dataList.indexOf(new DrawerItem("", "nonfree"));
	}

	public int favsGroupIndex() {
		return dataList.indexOf(new DrawerItem("", "favs"));
	}

    public int communityGroupIndex() {
        return dataList.indexOf(new DrawerItem("", "community"));
    }

    public int otherAppsGroupIndex() {
        return dataList.indexOf(new DrawerItem("", "other_apps"));
    }

	//// END SPECIAL CATEGORIES

	/*
	 * Options menu search. Show the search results page.
	 */
	public void search(String query) {

		// createFreeFragment has to return a fragment that already has arguments, and a free group
		// has to exist, since showFragment reads dataList at that index.
		final BaseFragment f = createFreeFragment();

        Bundle args = f.getArguments();
		args.putBoolean("search_mode", true);
		args.putString("search_query", query);

        f.setArguments(args);

		showFragment(f, freeGroupIndex());
	}

	protected abstract BaseFragment createFreeFragment();

	/** Opens the community search. */
	public abstract void openSearch();

	public abstract void setupCard(View cardView, BaseEffect effect, boolean favorite, boolean featured);

	public abstract Dialog createCardDialog(BaseEffect effects);

    /**
     * Called during drawer setup and after sign-in results. Signed in, it loads the profile with a
     * cache lifetime of ONE_HOUR_TTL and then refreshes activity_count on a new thread; signed
     * out, it clears the shared creation and user caches.
     */
    public void onAuthChanged() {
        Utils.logDebug("MainActivity", "notifyAuthentication: isDrawerLocked: " + drawerLocked + ", mDrawerLayout.isDrawerOpen(mDrawerList): " + drawerLayout.isDrawerOpen(drawerList));
        refreshHeader();
        headerView.invalidate();
        drawerList.invalidate();
        drawerLayout.invalidate();

        if (CommunityFragment.isAuthenticated(NavigationDrawerActivity.this)) {
            ProfileFragment.getInstanceProfile(this, false, new Runnable() {
                @Override
                public void run() {
                    // The fetch runs on its own thread because fetchActivityTimestamps waits for
                    // the network response.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateActivityCount(fetchActivityTimestamps());
                        }
                    }).start();
                }
            }, null, CommunityFragment.ONE_HOUR_TTL);
        }
        else {
            if (CommunityFragment.creationCache != null) CommunityFragment.creationCache.clear();
            if (CommunityFragment.userCache != null) CommunityFragment.userCache.clear();
        }
    }

    /**
     * The interface passes the result code before the request code; the call here puts them back
     * in the usual order.
     */
    @Override
    public void onActivityResult2(int resultCode, int requestCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss() {
    }

    /**
     * Does nothing before setupDrawer creates the header. Signed in, it fills avatar and name from
     * ProfileFragment.sharedProfile once the profile loads, and a header tap opens community tab 4
     * through CHANGE_COMMUNITY; signed out, it shows the default picture and a login label, and a
     * tap starts sign-in or shows a no-internet dialog.
     */
    public void refreshHeader() {
        //// UPDATE USER HEADER
        if (headerView != null) {
            if (CommunityFragment.isAuthenticated(this)) {
                ProfileFragment.getInstanceProfile(this, false, new Runnable() {
                    @Override
                    public void run() {
                        // If no profile is available when the callback runs, the header is left as
                        // it was.
                        if (ProfileFragment.sharedProfile != null) {
                            String profileImageUrl = CommunityFragment.profileImageUrl(
                                    ProfileFragment.sharedProfile.server, ProfileFragment.sharedProfile.id);
                            CommunityFragment.loadProfileAvatar(NavigationDrawerActivity.this,
                                    profileImageUrl,
                                    ProfileFragment.sharedProfile.updatedAt,
                                    (ImageView) headerView.findViewById(AppResources.IdRes.header_profile_pic),
                                    true);
                            ((TextView) headerView.findViewById(AppResources.IdRes.header_username)).setText(ProfileFragment.sharedProfile.username);
                            headerView.findViewById(AppResources.IdRes.header_top).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onActivityResult(CHANGE_COMMUNITY, RESULT_OK, new Intent().putExtra("tab", 4));
                                    if (!drawerLocked) drawerLayout.closeDrawers();
                                }
                            });
                        }
                    }
                }, null, CommunityFragment.ONE_HOUR_TTL);
            } else {
                // if we're not authenticated then display the default profile and a login button in place of the username
                GlideImageLoader.loadUrlWithPlaceholder(this, null,
                        (ImageView) headerView.findViewById(AppResources.IdRes.header_profile_pic),
                        AppResources.DrawableRes.default_profile);
                ((TextView) headerView.findViewById(AppResources.IdRes.header_username)).setText(AppResources.StringRes.facebook_login);

                // open the login dialog if the drawer is clicked
                headerView.findViewById(AppResources.IdRes.header_top).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable noInternet = new Runnable() {
                            @Override
                            public void run() {
                                InternetUtils.showNoInternetDialog(NavigationDrawerActivity.this);
                            }
                        };

                        // The click already runs on the UI thread, so runOnUiThread shows the
                        // dialog at once.
                        if (!InternetUtils.isInternetConnected((Context) NavigationDrawerActivity.this)) {
                            runOnUiThread(noInternet);
                        }
                        else {
                            Utils.logDebug("checkToken", "sin token");
                            CommunityFragment.requestAccessCode((Activity) NavigationDrawerActivity.this, -100, (Bundle) null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts the leading timestamps newer than last_new_activity and stores that number as
     * activity_count. Counting stops at the first one that is not newer, so the list is read as
     * newest first, and nothing is written while no timestamp is stored (0). Example: stored 10:00
     * and entries 10:30, 10:10, 09:50, 10:40 give a count of 2.
     */
    private void updateActivityCount(List<String> activityList) {
        Utils.logDebug("ActivityNews", "checkActivityNews");

        if (activityList != null && activityList.size() > 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor edit = prefs.edit();
            final long lastTimestamp = prefs.getLong("last_new_activity", 0);

            if (lastTimestamp != 0) {
                int newCount = 0;

                Utils.logDebug("ActivityCount", "adapter.getItemCount(): " + activityList.size());

                for (int i = 0; i < activityList.size(); i++) {
                    String created_at_str = activityList.get(i);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    // Timestamps are read as UTC in the pattern yyyy-MM-dd'T'HH:mm:ss; parse
                    // ignores any text after the seconds.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    df.setTimeZone(tz);
                    // An unparsable entry keeps CommunityFragment.NO_TTL as its timestamp and is
                    // compared against lastTimestamp like any other.
                    long timestamp = CommunityFragment.NO_TTL;
                    try {
                        timestamp = df.parse(created_at_str).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (timestamp <= lastTimestamp) {
                        break;
                    } else {
                        newCount++;
                    }
                }

                edit.putInt("activity_count", newCount);
                edit.apply();
            }
        }
    }

    /**
     * Blocking call that fetches the first activity page and returns the created_at strings of
     * entries addressed to the signed-in user, in server order, leaving out owners listed in
     * block_users. It returns null when there is no response, success is false or parsing fails,
     * and an empty list when nothing matches.
     */
    private List<String> fetchActivityTimestamps() {
        ////REMOVE USERS

        SharedPreferences b = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // block_users holds comma-separated user ids: blank items become 0 and non-numeric items
        // are skipped, so "12,,x,7" gives [12, 0, 7].
        String block_u = b.getString("block_users", "");

        String [] block_user_list;

        try{
            block_user_list = block_u.split(",");
        }
        catch( java.lang.NullPointerException e ) {
            Utils.logException(e);
            block_user_list = new String[0];
        }

        Utils.logDebug("MainActivity", "BLOCK_USER block_u: "+block_u);
        Utils.logDebug("MainActivity", "BLOCK_USER block_user_list: "+block_user_list.toString());

        List<Integer> list_block_users = new ArrayList<>();
        Integer bu_int = 0;
        for(int i=0; i<block_user_list.length; i++){
            bu_int = 0;
            try {
                if (!block_user_list[i].isEmpty()) {
                    bu_int = Integer.parseInt(block_user_list[i]);
                }

            } catch(NumberFormatException nfe) {
                Utils.logException(nfe);
                continue;
            }
            list_block_users.add(bu_int);
        }

        //// REMOVE USERS END

        Utils.logDebug("ActivityNews", "getActivityNews");
        Long timeToLive = CommunityFragment.NO_TTL;

        Utils.logDebug("UsersCreationsFragment", "TAB ACTIVITY FRAGMENT");

        // Only the first page is fetched, so at most one page of activity is counted.
        String prefix_url = CommunityFragment.activityUrl(CommunityFragment.getServerUrl((Context) this));
        String url = prefix_url + CommunityFragment.pageQuery(1) +
                "&with_refilter=true";

        String response = CommunityFragment.fetchWithAccessToken(this, null, url, timeToLive,
                true);

        Utils.logDebug("MainActivity", "response activity: "+response);

        if (response != null) {
            try {
                JSONObject json = Utils.parseJsonStrict(response);
                Utils.logDebug("MainActivity", "json: "+json);
                boolean success = json.getBoolean("success");

                if (success) {
                    JSONArray jarr_activities = json.getJSONArray("activities");
                    Utils.logDebug("MainActivity", "activities: "+jarr_activities);

                    List<String> list_act = new LinkedList<>();

                    int i;
                    for (i = 0; i < jarr_activities.length(); i++) {
                        JSONObject j_act = jarr_activities.getJSONObject(i);

                        int owner_id = j_act.optInt("owner_id");
                        int recipient_owner_id = j_act.optInt("recipient_owner_id");
                        int recipient_id = j_act.optInt("recipient_id");
                        String created_at = j_act.optString("created_at");

                        String owner_type = j_act.optString("owner_type");
                        String trackable_type = j_act.optString("trackable_type");

                        // A missing trackable or owner key throws, which makes the whole fetch
                        // return null.
                        final Object track = j_act.get("trackable");
                        final Object own = j_act.get("owner");
                        Object trackable = null;
                        Object owner = null;

                        // An entry has to be addressed to the signed-in profile: non-Follower
                        // entries need recipient_owner_id to match the profile id, and Follower
                        // entries need recipient_id to match. With no profile loaded, no entry
                        // passes.
                        if (((ProfileFragment.sharedProfile != null && ProfileFragment.sharedProfile.id == recipient_owner_id )|| trackable_type.equals("Follower"))
                                && ((ProfileFragment.sharedProfile != null && ProfileFragment.sharedProfile.id == recipient_id )|| !trackable_type.equals("Follower"))) {
                            // Only the four trackable types parsed here can count; any other type
                            // leaves trackable null, so the check below drops the entry.
                            if (trackable_type.equals("Like")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.Liker.class,
                                        track.toString());
                                Utils.logDebug("MainActivity", "trackable: " + trackable);

                            } else if (trackable_type.equals("Comment")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.Comment.class,
                                        track.toString());

                                Utils.logDebug("MainActivity", "trackable: " + trackable);

                            } else if (trackable_type.equals("Follower")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.EmptyBody.class,
                                        track.toString());

                                Utils.logDebug("MainActivity", "trackable: " + trackable);

                            } else if (trackable_type.equals("Creation")) {
                                trackable = CommunityFragment.parseJson(CommunityModels.Creation.class,
                                        track.toString());

                                Utils.logDebug("MainActivity", "trackable: " + trackable);
                            }

                            if (owner_type.equals("User")) {
                                owner = CommunityFragment.parseJson(CommunityModels.User.class,
                                        own.toString());

                                Utils.logDebug("MainActivity", "owner: " + owner);
                            }

                            // An entry counts only when both parts parsed, its owner is a User and
                            // that owner's id is not in the blocked list.
                            if (owner != null && trackable != null) {
                                if (owner_type.equals("User") && !list_block_users.contains(owner_id)) {
                                    list_act.add(created_at);
                                }
                            }
                        }
                    }
                    return list_act;
                }


            } catch (JSONException e) {
                Utils.logException(e);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
        return null;
    }
}
