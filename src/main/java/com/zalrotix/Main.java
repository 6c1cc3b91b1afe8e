/*
 * Main screen: builds the navigation drawer of effect groups, shows a list fragment for the chosen
 * entry and handles effect cards. onCreate fills the drawer list, sets brandName, refreshes effect
 * data on a background thread and postpones the enter transition until the first pre-draw.
 * selectItem turns a drawer position into a category id and shows a MainLazyFragment built from
 * createGroupArgs. createCardDialog builds card actions that hold the activity weakly and call
 * back into setupCard, selectItem or the current fragment. setupCard either shows the full-version
 * dialog for a locked effect or fills OptionsBox and starts PreviewActivity with request code 50.
 */
package com.zalrotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Toast;

import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.RelatedEffectsDialog;
import com.obvotra.components.dialogs.CardAction;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.home.BaseFragment;
import com.obvotra.components.licensing.LicenseManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppInviteHelper;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;
import com.valrotro.R;

import io.zentevan.ipvm.EffectsFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main activity
 *
 */
public class Main extends NavigationDrawerActivity {

  /**
   * The order must match the groupNames indices used in onCreate, 0 through 14, and the parallel
   * categoryIcons array.
   */
  static final int[] groupNameIds = new int[]{
      R.string.effects,
      R.string.free,
      R.string.premium,
      R.string.favorites,
      R.string.categories,
      R.string.filters,
      R.string.artistic,
      R.string.t3D,
      R.string.brushes, // Effect id 10
      R.string.cutouts, // Effect id 12
      R.string.frames,
      R.string.combos,
      R.string.backgrounds,
      R.string.bokeh,
      R.string.patterns,
  };

	/**
	 * The base activity takes the drawer titles from categoryIds, not from the localized group
	 * names.
	 */
	@Override
	protected String[] getDrawerTitles() {
		return categoryIds;
	}

	/**
	 * The numeric strings list the category ids in the same order as the category entries added in
	 * onCreate: 2, 13, 3, 10, 12, 1, 4, 7, 6, 9.
	 */
	private static final String[] categoryIds = new String[]{
		"ZENTEVAN",
		"ZENTEVAN",
		"ZENTEVAN",
		"ZENTEVAN",
		"ZENTEVAN",
		"free",
		"nonfree",
		"favs",
		"ZENTEVAN",

		"ZENTEVAN",
		"2",
		"13",
		"3",
		"10",
		"12",
		"1",
		"4",
		"7",
		"6",
		"9",
	};

  protected final String logTag = "Main";

  /**
   * Kept from onCreateOptionsMenu so updateMenu can change it; it is null until the menu has been
   * created.
   */
  private Menu optionsMenu;

	public static int gridColumns = 5;

	/** The app's name in the search key ("<appName>_offline") and its code for the preview folder. */
	public static final String appName = "zalrotix";
	public static final String appCode = "zalrotix";

  /**
   * Indexed in parallel with groupNameIds. The zero entries at indexes 0 and 4 belong to the
   * section headers, which onCreate builds from the name alone, so they are never read.
   */
  final Integer[] categoryIcons = new Integer[]{
      0, // 0: Effects
      R.drawable.drawer_gift, // 1: Free
      R.drawable.drawer_menu_unlock, // 2: Premium
      R.drawable.drawer_star, // 3: Favorites
      0, // 4: Categories

      R.drawable.drawer_filter, // 5: Filters
      R.drawable.drawer_artistic,
      R.drawable.drawer_3d,
      R.drawable.drawer_brush, // Effect id 10
      R.drawable.drawer_cut, // Effect id 12
      R.drawable.drawer_frame, // Effect id 1
      R.drawable.drawer_combo, // Effect id 4
      R.drawable.drawer_menu_wallpaper, // Effect id 7
      R.drawable.drawer_bokeh, // Effect id 6
      R.drawable.drawer_patterns, // Effect id 9
  };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty_main, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	protected void updateMenu(boolean isOpen) {
		super.changeMenu(optionsMenu, isOpen);
	}

	/**
	 * Only the free (-3) and premium (-2) groups get a cat_type, -10 and -20; other groups keep
	 * the base arguments. For example, createFreeFragment passes -3 and gets cat_type -10.
	 */
	@Override
	public Bundle createGroupArgs(int group, int child) {
		Bundle args = super.createGroupArgs(group, child);

		if (group == -3) {
			args.putInt("cat_type", -10);
		}
		else if (group == -2) {
			args.putInt("cat_type", -20);
		}
		return args;
	}

	@Override
    public void selectItem(int groupPosition, int childPosition) {
		// Positions are saved before validation, so even an invalid selection is recorded.
		savedGroupPos = groupPosition;
		savedChildPos = childPosition;

		Utils.logDebug("Main", "groupPosition " + groupPosition + " childPosition " + childPosition);

		BaseFragment currentFragment;
	
		if (groupPosition >= 0) {
			// The drawer item supplies the category id, so the filters entry yields 2 and the free
			// entry yields -3.
			final int id = dataList.get(groupPosition).getId();

			currentFragment = new MainLazyFragment();

			currentFragment.setArguments(createGroupArgs(id, childPosition));

			showFragment(currentFragment, groupPosition);

		} else {
			// A negative position throws when strict checks are on; otherwise it is logged, but
			// only if dataList is non-null, and no fragment changes.
			if (AppConfig.strictPositionChecks) {
				throw new IllegalArgumentException("Invalid position "+groupPosition
						+" datalist size "+dataList.size());
			} else if(dataList != null) {
				Utils.logError("IllegalArgumentException", "Invalid position "+groupPosition
						+" datalist size "+dataList.size());
			}
		}
	}

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested first, before super.onCreate, because a window feature must be requested
        // before content is added.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

	    // groupNames follows the order of groupNameIds, so groupNames[5] is the filters name, and
	    // so on.
	    final String[] groupNames = getGroupNames(this, groupNameIds);
	    List<DrawerItem> dataList = new ArrayList<>();
      // Must be set before any card action runs; RelatedAction throws while brandName is still
      // "ZENTEVAN".
      brandName = "zalrotix";
      Utils.logDebug("AppConstants", "Flavor armv7Full");
	    dataList.add(new DrawerItem(0));
	    dataList.add(new DrawerItem(groupNames[0].toUpperCase(Locale.getDefault()), "effects"));
	    // The ids -3, -2 and -1 mark the free, premium and favorites entries; createGroupArgs maps
	    // the first two to cat_type values.
	    dataList.add(new DrawerItem(groupNames[1], categoryIcons[1], -3, true, "free"));
	    dataList.add(new DrawerItem(groupNames[2], categoryIcons[2], -2, true, "nonfree"));
	    dataList.add(new DrawerItem(groupNames[3], categoryIcons[3], -1, "favs"));
	    dataList.add(new DrawerItem(0));
	    dataList.add(new DrawerItem(groupNames[4].toUpperCase(Locale.getDefault()), "categories"));
	    // From here each entry pairs a group name and icon at the same index with a category id,
	    // which selectItem later reads back through getId.
	    dataList.add(new DrawerItem(groupNames[5], categoryIcons[5], 2, "filters"));
	    dataList.add(new DrawerItem(groupNames[6], categoryIcons[6], 13, "artistic"));
	    dataList.add(new DrawerItem(groupNames[7], categoryIcons[7], 3, "3d"));
	    dataList.add(new DrawerItem(groupNames[8], categoryIcons[8], 10, "brushes"));
	    dataList.add(new DrawerItem(groupNames[9], categoryIcons[9], 12, "cutouts"));
	    dataList.add(new DrawerItem(groupNames[10], categoryIcons[10], 1, "frames"));
	    dataList.add(new DrawerItem(groupNames[11], categoryIcons[11], 4, "combos"));
	    dataList.add(new DrawerItem(groupNames[12], categoryIcons[12], 7, "backgrounds"));
	    dataList.add(new DrawerItem(groupNames[13], categoryIcons[13], 6, "bokeh"));
	    dataList.add(new DrawerItem(groupNames[14], categoryIcons[14], 9, "patterns"));
	    setDataList(dataList);
    
	    
	    EffectsFile.loadAssetCvVersion(this);

		// Effect data is refreshed from assets off the UI thread; with the debug flag on, a script
		// is also downloaded and the outcome is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EffectsFile.updateFromAssets(Main.this);
				
				if (AppConfig.debugLuaOnline) {
					if (EffectsFile.downloadDebugLua(Main.this)) {
						Utils.logDebug("Main", "DEBUG Downloaded ml.lua online");
					}
					else {
						Utils.logDebug("Main", "DEBUG Failed to download ml.lua online");
					}
				}

			}
		}).start();

        super.onCreate(savedInstanceState);

        // On API 21 and above, the enter transition is held until the pre-draw listener below
        // starts it, so it plays only once the first frame is laid out.
        if (AppConfig.sdkVersion >= 21) {
          postponeEnterTransition();
        }

        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                  // The listener removes itself on its first call, so the transition starts only
                  // once; returning true lets that frame draw.
                  decor.getViewTreeObserver().removeOnPreDrawListener(this);

                  if (AppConfig.sdkVersion >= 21) {
                    startPostponedEnterTransition();
                  }
                  return true;
                }
                });

    }

    /**
     * Card actions run their work in perform(). The activity is held weakly and is expected to still
     * exist when the action is picked.
     */
    class UseEffectAction extends CardAction{

    	private WeakReference<Main> mainRef;
        private BaseEffect effect;

    	UseEffectAction (Main main, String value, BaseEffect effect){
    		super(value);
    		mainRef = new WeakReference<>(main);
    		this.effect = effect;
    	}

    	@Override
    	public void perform(){
    		Main main = mainRef.get();
            // With no clicked view, setupCard skips the shared-element start and calls
            // startActivityForResult directly.
            main.setupCard(null, effect, false, false);
    		Utils.logDebug("Main", "perform action Use effect");
    	}
    }

    class FavoriteAction extends CardAction{

    	private WeakReference<Main> mainRef;
        private BaseEffect effect;

    	FavoriteAction (Main main, String value, BaseEffect effect){
    		super(value);
    		mainRef = new WeakReference<>(main);
    		this.effect = effect;
    	}

    	@Override
    	public void perform(){

    		// Toggles the favorite state. The current fragment must be either a MainLazyFragment,
    		// which reruns updateScreenTask, or a HomeFragment, which refreshes its favorites.
    		final Main main = mainRef.get();
    		Utils.logDebug("Main", "perform action Favorites!!!");

            //delete or send
            if (FavoriteUtils.isFavorite(Integer.toString(effect.effectId), main)) {
            	// Removal updates the label, toast and list at once, and the label switches to
            	// "add" for the next tap.
            	FavoriteUtils.removeFavorite(Integer.toString(effect.effectId), main);
            	Toast.makeText(main, main.getString(R.string.removed), Toast.LENGTH_SHORT).show();
            	setValue(main.getString(R.string.add_favorite));
                Fragment f1 = mainRef.get().currentFragment;
                if (f1 instanceof MainLazyFragment) {
                    ((MainLazyFragment) f1).updateScreenTask.run();
                }
                else {
                    ((HomeFragment) f1).refreshFavorites();
                }
            } else {
            	// Adding goes through effectApiUrl, and the refresh, the "remove" label and the
            	// toast wait for the callback, so they reflect a completed add.
            	FavoriteUtils.addFavorite(Integer.toString(effect.effectId), main, AppConfig.effectApiUrl,
            	new Runnable(){

                    @Override
                    public void run() {
                        Fragment f = mainRef.get().currentFragment;
                        if (f instanceof MainLazyFragment) {
                            ((MainLazyFragment) f).updateScreenTask.run();
                        }
                        else {
                            ((HomeFragment) f).refreshFavorites();
                        }
                        setValue(main.getString(R.string.remove_favorite));
                        Toast.makeText(main, main.getString(R.string.added), Toast.LENGTH_SHORT).show();
                    }

    			});
            }
    	}
    }

    class ShareAction extends CardAction{

    	private WeakReference<Activity> activityRef;
        private BaseEffect effect;

    	ShareAction (Activity main, String value, BaseEffect effect){
    		super(value);
    		activityRef = new WeakReference<>(main);
    		this.effect = effect;
    	}

        @Override
        public void perform(){

             final Activity activity = activityRef.get();
             Utils.logDebug("Main", "perform action Share effect!!!");

             // The deep link is built from brandName and the effect id, and the thumbnail URL is
             // sent as the invite image.
             AppInviteHelper.sendInviteWithDeepLink(activity,
                     effect.title,
                     activity.getString(R.string.text_share_effect),
                     Uri.parse(Utils.buildEffectUrl(NavigationDrawerActivity.brandName, Integer.toString(effect.effectId))),
                     Uri.parse(effect.thumbnailUrl));

        }
    }

    /**
     * The effect must be a ZalroTixEffect. Opens the drawer entry for its category at child 0.
     */
    class CategoryAction extends CardAction{

    	private WeakReference<Main> mainRef;
        private BaseEffect effect;

    	CategoryAction (Main main, String value, BaseEffect effect){
    		super(value);
    		mainRef = new WeakReference<>(main);
    		this.effect = effect;
    	}

        @Override
        public void perform(){

              final Main main = mainRef.get();

              // The current fragment is prepared before selectItem replaces it.
              main.currentFragment.onPrepare();

              Utils.logDebug("Main", "perform action Category!!!");

              // indexOfCategory turns the effect's category into a drawer position, and child 0
              // opens that group's first page.
              main.selectItem(main.indexOfCategory(((ZalroTixEffect) effect).category),0);

        }
    }

    class RelatedAction extends CardAction{

    	private WeakReference<Main> mainRef;
        private BaseEffect effect;

    	RelatedAction (Main main, String value, BaseEffect effect){
    		super(value);
    		mainRef = new WeakReference<>(main);
    		this.effect = effect;
    	}

        @Override
        public void perform(){

              final Main main = mainRef.get();

              // Guards against brandName never having been set in onCreate; the related dialog
              // needs it.
              if (NavigationDrawerActivity.brandName.equals("ZENTEVAN")) {
                    throw new IllegalArgumentException("You didn't set the constant APP in Main!!");
              }
              // The dialog uses the current fragment's API URL and adapter; for a null or any
              // other kind of fragment, no dialog is shown and only the log runs.
              if(main.currentFragment != null && main.currentFragment instanceof MainLazyFragment) {
        	      MainLazyFragment f = (MainLazyFragment) main.currentFragment;
                  new RelatedEffectsDialog(
                      main,
                      Integer.toString(effect.effectId),
                      NavigationDrawerActivity.brandName,
                      f.getEffectApiUrl(),
                      f.lazyAdapter).show();
              }
              else if(main.currentFragment != null && main.currentFragment instanceof HomeFragment) {
                  HomeFragment f = (HomeFragment) main.currentFragment;
                  new RelatedEffectsDialog(
                      main,
                      Integer.toString(effect.effectId),
                      NavigationDrawerActivity.brandName,
                      f.getEffectApiUrl(),
                      f.adapter).show();
              }

              Utils.logDebug("Main", "perform action Related!!!");

        }
    }

	@Override
	public void setupCard(View clicked_view, BaseEffect effect, boolean isEffidParser, boolean preview) {
	    Intent intent = new Intent(this, PreviewActivity.class);

	    // In the non-full version a locked effect only opens the full-version dialog, and nothing
	    // starts.
	    if (!isFullVersion() && effect.locked) {
	        LockedItems.showFullVersionDialog(Main.this, effect.thumbnailUrl,
	                effect.title);
	    }
	    else {
	        intent.putExtra("unlocked", true);
	        // The shared OptionsBox is loaded from preferences and given the effect before
	        // PreviewActivity starts, so the preview reads this state.
	        OptionsBox ob = OptionsBox.getInstance(Main.this);
	        ob.loadPreferences(Main.this);
	        ob.setEffect((ZalroTixEffect) effect);
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        // The thumbSize default is 100; a stored 360 is rewritten to 280 and every other value
	        // is kept. commit writes it synchronously before the preview starts.
	        int previewSize =  prefs.getInt("thumbSize", 100);
	        if (previewSize == 360) {
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putInt("thumbSize", 280);
	            editor.commit();
	        }
	        
			// The shared-element start needs API 16 or above and a clicked view; both paths use
			// request code 50.
			if (AppConfig.sdkVersion
					>= 16 && clicked_view != null) {
				MainLazyFragment.startWithSharedElement(this,
					intent, 50, clicked_view);
	        } else {
				startActivityForResult(intent, 50);
	        }
	    }
	}

	@Override
	public Dialog createCardDialog(BaseEffect effect) {

		// The actions are added at fixed indexes 0 to 4: use, share, related, favorite, category.
		List<CardAction> list_item_card = new ArrayList<>();

		list_item_card.add(0,new UseEffectAction(
                this,
                getString(R.string.use_effect), effect));

		list_item_card.add(1,new ShareAction(
                 this,
                 getString(R.string.share_this_effect), effect));

		list_item_card.add(2,new RelatedAction(
                this,
                getString(R.string.related_effects), effect));


		// The favorite label shows the current state, "remove" if already a favorite and "add"
		// otherwise; FavoriteAction updates it after each toggle.
		if(FavoriteUtils.isFavorite(Integer.toString(effect.effectId), this)) {
			list_item_card.add(3, new FavoriteAction(this,
                    getString(R.string.remove_favorite), effect));
		} else {
			list_item_card.add(3,new FavoriteAction(this,
                    getString(R.string.add_favorite), effect));
		}

		// The effect is cast to ZalroTixEffect, so only that type can be shown here, and its
		// category name is appended to the label.
		list_item_card.add(4,new CategoryAction(
                this,
                          getString(R.string.browse_category)+" "+
                          categoryName(((ZalroTixEffect) effect).category), effect));
		

        return new CardDialog(this, list_item_card);
	}

	@Override
	protected BaseFragment createFreeFragment() {
		BaseFragment freeFragment = new MainLazyFragment();
        freeFragment.setArguments(createGroupArgs(-3, 0));
		
		return freeFragment;
	}

	@Override
	protected BaseFragment createHomeFragment() {
		return new HomeFragment();
	}

	/**
	 * Clears the photo path and sets maskIndex to -1 in the shared OptionsBox, the same no-mask
	 * value used when a mask file is missing.
	 */
	@Override
	public void onFragmentReady() {
		OptionsBox ob = OptionsBox.getInstance(this);
	    ob.photoPath = "";
	    ob.maskIndex = -1;
	}

	@Override
	public void openSearch() {
		Intent intent = new Intent(this, SearchCommunity.class);
        // Search runs with request code 116.
        startActivityForResult(intent, 116);
	}

	@Override
	protected void setupDataSources() {
		// The license check receives the full-version flag, which is currently true.
		LicenseManager.check(this, isFullVersion());
	}

	@Override
	protected boolean isHdEnabled() {
		return false;
	}

	@Override
	protected boolean showWatermark() {
		return false;
	}

	@Override
	protected boolean isFullVersion() {
		// The negation of BuildFlags.isNotFullFlavor; with that flag false, this returns true.
		return !BuildFlags.isNotFullFlavor;
	}
}
