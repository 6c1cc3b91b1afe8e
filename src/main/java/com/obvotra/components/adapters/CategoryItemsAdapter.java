/*
 * Binds a category's list of BaseEffect items to square cards in a RecyclerView.
 * onCreateViewHolder sizes each card once, from the width chosen in the constructor.
 * onBindViewHolder then loads the thumbnail, picks the click listener and styling by the item's
 * runtime type (Creation, OtherApp or any other effect), and sets the new, favourite and
 * button-card badges. Every listener holds the activity weakly and reads it only when clicked.
 * styleCard swaps the title for an app logo and a card colour when the name is one it knows.
 */
package com.obvotra.components.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.community.CommunityModels;
import com.obvotra.components.community.CommunityModels.Creation;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.home.OtherAppsFragment;
import com.obvotra.components.home.OtherAppsFragment.OtherApp;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.FavoriteUtils;
import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * RecyclerView adapter for one category row. Items may be plain effects, community Creations or
 * OtherApp entries, and each kind gets its own click handler and card styling.
 */
public class CategoryItemsAdapter extends RecyclerView.Adapter<CategoryItemsAdapter.CategoryViewHolder> {

	//Items width
	private final int itemWidth;
	//Items
	private List<BaseEffect> items;
	// Category id
	private String categoryId;
	//Activity
	private final WeakReference<Activity> activityRef;

	public CategoryItemsAdapter(Activity activity, String id, List<BaseEffect> elements) {
		// Item width is 280 dp on tablets and 100 dp on phones, in pixels. The image is a square 5
		// px smaller.
		if (Utils.isTablet(activity)) {
			this.itemWidth = Utils.dpToPixels(activity, 280);
		} else
			this.itemWidth = Utils.dpToPixels(activity, 100);

		// The list is held by reference, not copied, so the adapter always reads the caller's
		// current list.
		this.items = elements;
		this.categoryId = id;
		// Weak reference, so rows do not keep the activity alive. Listeners receive
		// activityRef.get() at bind time, which may be null.
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from effectId.
		return items.get(position).effectId;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		// Inflated with attachToRoot false, because RecyclerView adds the item view itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(AppResources.LayoutRes.fbgrid_md, parent, false);

		// The frame gets AbsListView params and the image gets LinearLayout params. For example,
		// if dpToPixels turns 100 dp into 200 px, the frame is 200 px wide and the image is 195 x
		// 195 px.
		v.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(
				itemWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		v.findViewById(AppResources.IdRes.image).setLayoutParams(new LinearLayout.LayoutParams(
				itemWidth - 5,
				itemWidth - 5));

		CategoryViewHolder holder = new CategoryViewHolder(v);
		// FIT_CENTER shows the whole thumbnail inside the square instead of cropping it.
		holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.image.invalidate();
		return holder;
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, final int position) {
		BaseEffect effect = items.get(position);

		// This runs on every bind, since holders are reused across positions and each bind must
		// put in this item's thumbnail.
		GlideImageLoader.loadThumbForContext(holder.image.getContext(),
				effect.thumbnailUrl,
				holder.image,
				AppResources.DrawableRes.no_thumb);
		//Set click listeners
		if (effect instanceof Creation) {
			// Creation and OtherApp are tested before the general case because both are also
			// BaseEffect. The activity passed in may already be null; each listener wraps it
			// weakly again.
			holder.card.setOnClickListener(new CreationClickListener(activityRef.get(), (Creation) effect));
		} else if (effect instanceof OtherApp) {
			holder.card.setOnClickListener(new OtherAppClickListener(activityRef.get(), (OtherApp) effect));
		} else {
			holder.card.setOnClickListener(new ItemClickListener(activityRef.get(), effect));
		}


		//Populate the card
		if (effect instanceof OtherApp) {
			// OtherApp cards skip the title branches entirely. For a name it does not know,
			// styleCard returns early and leaves these views unchanged.
			styleCard(activityRef.get(), holder.card, holder.appLogo,
					effect.title, holder.title, holder.nameFrame);
		} else if (effect.title != null && !effect.title.equals("")) {
			holder.title.setText(effect.title);
			holder.title.setVisibility(View.VISIBLE);
			// Both non-app branches reset appLogo and the frame colour, which undoes what
			// styleCard did if this holder last showed an OtherApp.
			holder.appLogo.setVisibility(View.INVISIBLE);
			holder.nameFrame.setBackgroundColor(
					holder.nameFrame.getResources().getColor(ColorRes.grid_text_bg));
		} else {
			// A missing title hides the text but keeps its space, because INVISIBLE is used rather
			// than GONE.
			holder.title.setVisibility(View.INVISIBLE);
			holder.appLogo.setVisibility(View.INVISIBLE);
			holder.nameFrame.setBackgroundColor(
					holder.nameFrame.getResources().getColor(ColorRes.grid_text_bg));
		}

		// buttonCard comes from findViewById and may be absent from the layout, so it is checked
		// before use.
		if (holder.buttonCard != null) {
			View.OnClickListener ocl = null;
			// A card dialog is created only for plain effects. The cast requires the host to be a
			// NavigationDrawerActivity.
			if (!(effect instanceof CommunityModels.Creation) && !(effect instanceof OtherApp))
				ocl = (View.OnClickListener) ((NavigationDrawerActivity) activityRef.get())
						.createCardDialog(effect);

			// The button card is shown only for effects with no app icon resource and a dialog
			// listener.
			if (effect.appIconRes == 0 && ocl != null) {
				holder.buttonCard.setVisibility(View.VISIBLE);
				holder.buttonCard.setOnClickListener(ocl);
			} else
				holder.buttonCard.setVisibility(View.GONE);
		}

		// Both states are set on every bind, so a reused holder never keeps an earlier item's
		// badge.
		if (effect.cornerNews)
			holder.cornerNew.setVisibility(View.VISIBLE);
		else
			holder.cornerNew.setVisibility(View.GONE);

		// Favourite badges are never shown in the "community" category. categoryId must be
		// non-null here.
		if (FavoriteUtils.isFavorite(Integer.toString(effect.effectId), activityRef.get())
				&& !categoryId.equals("community")) {
			// The favourite lookup uses the id as a decimal string; for example, effectId 42 is
			// looked up as "42".
			holder.cornerFav.setVisibility(View.VISIBLE);
		} else {
			holder.cornerFav.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps an app name to a logo URL and a colour resource id, and the first match wins. On a
	 * match it paints the card, loads the logo into applogo, hides the name view and makes the
	 * frame transparent, so the logo sits directly on the card colour.
	 */
	private void styleCard(Context context, CardView card, ImageView applogo, String appname,
						   View name, View frame) {
		String image_url;
		int color;
		// Names are matched case-insensitively. For any other name nothing is changed.
		if (appname.equalsIgnoreCase("zalrotix")) {
			image_url = "http://effects-studio.example/assets/zalrotix.png";
			color = ColorRes.sp_color;
		} else if (appname.equalsIgnoreCase("photomontager")) {
			image_url = "http://effects-studio.example/assets/photomontager.png";
			color = ColorRes.pm_color;
		} else if (appname.equalsIgnoreCase("photofacer")) {
			image_url = "http://effects-studio.example/assets/photofacer.png";
			color = ColorRes.pf_color;
		} else if (appname.equalsIgnoreCase("superbanner")) {
			image_url = "http://effects-studio.example/assets/superbanner.png";
			color = ColorRes.sb_color;
		} else if (appname.equalsIgnoreCase("paintle")) {
			image_url = "http://effects-studio.example/assets/paintle.png";
			color = ColorRes.ptl_color;
		} else if (appname.equalsIgnoreCase("pixanimator")) {
			image_url = "http://effects-studio.example/assets/pixanimator.png";
			color = ColorRes.pa_color;
		} else if (appname.equalsIgnoreCase("pixslider")) {
			image_url = "http://effects-studio.example/assets/pixslider_text.png";
			color = ColorRes.ps_color;
		} else if (appname.equalsIgnoreCase("supervideo")) {
			image_url = "http://effects-studio.example/assets/supervideo.png";
			color = ColorRes.sv_color;
		} else {
			// For an unknown name, the card keeps whatever it shows now.
			return;
		}

		// color holds a resource id that is resolved to an actual color here.
		card.setCardBackgroundColor(context.getResources().getColor(color));

		GlideImageLoader.loadThumbForContext(context,
				image_url,
				applogo,
				AppResources.DrawableRes.no_thumb);
		name.setVisibility(View.GONE);
		applogo.setVisibility(View.VISIBLE);
		frame.setBackgroundColor(context.getResources().getColor(ColorRes.transparent));
	}



	/**
	 * VIEW HOLDER
	 */

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {

		public TextView title;
		public ImageView image;
		public CardView card;
		public ImageView cornerNew;
		public ImageView cornerFav;
		public LinearLayout buttonCard;
		public ImageView appLogo;
		public View nameFrame;

		/**
		 * Finds every child once per holder, so later binds need no lookups. Each field is
		 * whatever findViewById returns for its id; of these, only buttonCard is checked for null
		 * by the adapter.
		 */
		public CategoryViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(AppResources.IdRes.effName);
			image = (ImageView) itemView.findViewById(AppResources.IdRes.image);
			card = (CardView) itemView.findViewById(AppResources.IdRes.card);
			cornerNew = (ImageView) itemView.findViewById(AppResources.IdRes.corner_new);
			cornerFav = (ImageView) itemView.findViewById(AppResources.IdRes.corner_fav);
			buttonCard = (LinearLayout) itemView.findViewById(AppResources.IdRes.button_card);
			appLogo = (ImageView) itemView.findViewById(IdRes.app_logo_otherapps);
			nameFrame = itemView.findViewById(IdRes.effName_frame);
		}

	}

	/**
	 * LISTENERS
	 */

	public static class CreationClickListener implements View.OnClickListener {
		//Activity, held through a weak reference
		WeakReference<Activity> activityRef;
		//Creation
		Creation creation;

		public CreationClickListener (Activity activity, Creation creation) {
			this.activityRef = new WeakReference<>(activity);
			this.creation = creation;
		}

		/**
		 * The log line and the analytics event are sent on every click, even when the activity has
		 * since been collected.
		 */
		@Override
		public void onClick(View v) {
			Utils.logDebug("SimpleLazyAdapter", "Creation in category clicked: "
					+ creation.id + " " + creation.title);

			//Track
			AnalyticsTracker.sendEvent("community", "view", Integer.toString(creation.id));
			Activity activity = activityRef.get();
			// A collected activity (null) fails this check, so the click then only logs and
			// tracks.
			if (activity instanceof CommunityModels.ResultListener) {
				Intent intent = new Intent();
				// Builds a community "like=<id>" URL and parses it back with parseCommunityIntent.
				// The creation then opens through the same path as a notification, and nothing
				// opens if parsing returns null.
				intent.setData(Uri.parse(Utils.buildCommunityUrl(
						Utils.getAppNameLower(activity.getPackageName()))
						+ "like=" + creation.id));
				intent.putExtra("startCreation", true);
				CommunityModels.Ownership notifCommunity = Utils.parseCommunityIntent(intent);
				// v is the clicked card, so findViewById returns this card's own image, which is
				// used for the shared-element transition named by the thumbnails string.
				if (notifCommunity != null)
					CommunityFragment.startCreationFromNotification(activity,
							notifCommunity,
							v.findViewById(AppResources.IdRes.image),
							activity.getString(AppResources.StringRes.thumbnails),
							creation.thumbnailUrl);
			}
		}
	}

	/**
	 * Logs and tracks the click, then asks the host to open this effect's card. The host read from
	 * the weak reference is cast to NavigationDrawerActivity.
	 */
	public static class ItemClickListener implements View.OnClickListener {
		WeakReference<Activity> activityRef;
		//Item
		BaseEffect item;

		public ItemClickListener (Activity activity, BaseEffect effect) {
			this.activityRef = new WeakReference<>(activity);
			this.item = effect;
		}

		@Override
		public void onClick(View v) {
			Utils.logDebug("SimpleLazyAdapter", "Item in category clicked: "
					+ item.effectId + " " + item.title);
			//Track
			AnalyticsTracker.sendEvent("item", "view", Integer.toString(item.effectId));
			((NavigationDrawerActivity) activityRef.get()).setupCard(v, item, false, false);
		}
	}

	/**
	 * Sends a market event keyed by the app's title, then hands the activity, which may be null,
	 * and the entry to OtherAppsFragment.openMarket.
	 */
	public static class OtherAppClickListener implements View.OnClickListener {
		//Activity, held through a weak reference
		WeakReference<Activity> activityRef;
		//Other app
		OtherApp effect;

		public OtherAppClickListener (Activity activity, OtherApp effect) {
			this.activityRef = new WeakReference<>(activity);
			this.effect = effect;
		}

		@Override
		public void onClick(View v) {
			Utils.logDebug("SimpleLazyAdapter", "OtherApp in category clicked: "
					+ effect.title);

			//Track
			AnalyticsTracker.sendEvent("market", "go_market", effect.title);

			OtherAppsFragment.openMarket(activityRef.get(), effect);
		}
	}
}
