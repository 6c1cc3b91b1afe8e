package com.obvotra.components.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists the other apps, leaving out the one that is running, and opens the store page of the row
 * the user taps.
 */
public class OtherAppsActivity extends Activity {
	
	Boolean quit = false;
	/**
	 * Filled once by the adapter's constructor. Row positions index this list both in getView and
	 * in the click handler, so the order of the adds below is the display order.
	 */
	List<AppInfo> apps = new LinkedList<AppInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otherapps);
		
		Utils.setTitle(this, getString(R.string.try_our_apps), R.id.otherapps_title);
		
	    // initialize the animation
		AnimationSet set = new AnimationSet(true);

	    // Each row fades in from fully transparent over 250 ms.
	    Animation animation = new AlphaAnimation(0.0f, 1.0f);
	    animation.setDuration(250);
	    set.addAnimation(animation);

	    // At the same time it slides down from one row height above its place (-1.0 relative to
	    // itself) over 200 ms.
	    animation = new TranslateAnimation(
	         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	         Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
	    );
	    animation.setDuration(200);
	    set.addAnimation(animation);

	    // A delay of 0.5 starts each row half an animation duration after the row before it, so
	    // rows appear one after another.
	    LayoutAnimationController controller =
	         new LayoutAnimationController(set, 0.5f);
		
		//adding the list elements
		ListView lv = (ListView)findViewById(R.id.ListView);
		EfficientAdapter adapter = new EfficientAdapter(this);
		lv.setAdapter(adapter);
		lv.setLayoutAnimation(controller);
		lv.setDividerHeight(0);
		lv.setSmoothScrollbarEnabled(true);
		
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {        
	        	Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	        	Uri marketUri = null;
	        	
	        	// The link is chosen by matching the row's name against these literals, not by
	        	// position. These names must stay identical to the ones passed to AppInfo in the
	        	// adapter.
	        	String appname = apps.get(position).name;
	        	if (appname.equals("PixAnimator")) marketUri = Uri.parse("market://details?id=com.obvotra.pixanimator");
				if (appname.equals("ZalroTix")) marketUri = Uri.parse("market://details?id=com.zalrotix");
				if (appname.equals("PhotoMontager")) marketUri = Uri.parse("market://details?id=com.photomontager");
				if (appname.equals("PhotoFacer")) marketUri = Uri.parse("market://details?id=com.photofacer");
				if (appname.equals("Paintle")) marketUri = Uri.parse("market://details?id=com.paintle");
				if (appname.equals("SuperBanner")) marketUri = Uri.parse("market://details?id=com.superbanner");
				
				marketLaunch.setData(marketUri);
				try {
					startActivity(marketLaunch);
				} catch (ActivityNotFoundException e) {
					// No app can open the store page, so the tap does nothing.
				}
	        }
	    });
	}

	
	private class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;

	    public EfficientAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);
	        
	        String current_app = context.getString(R.string.app_name);
	        
	        // Uses startsWith, so any app_name that begins with an entry's name hides that entry,
	        // even with extra text after it.
	        if (!current_app.startsWith("PhotoMontager"))
	        	apps.add(new AppInfo("PhotoMontager", R.string.photomontager_ad, R.drawable.photomontager_icon));
	        if (!current_app.startsWith("PixAnimator"))
	        	apps.add(new AppInfo("PixAnimator", R.string.pixanimator_ad, R.drawable.pixanimator_icon));
	        if (!current_app.startsWith("ZalroTix"))
	        	apps.add(new AppInfo("ZalroTix", R.string.zalrotix_ad, R.drawable.zalrotix_icon));
	        if (!current_app.startsWith("PhotoFacer"))
	        	apps.add(new AppInfo("PhotoFacer", R.string.photofacer_ad, R.drawable.photofacer_icon));
	        if (!current_app.startsWith("Paintle"))
	        	apps.add(new AppInfo("Paintle", R.string.paintle_ad, R.drawable.paintle_icon));
	        if (!current_app.startsWith("SuperBanner"))
	        	apps.add(new AppInfo("SuperBanner", R.string.superbanner_ad, R.drawable.superbanner_icon));
	    }

	    /**
	     * The count is fixed by what the constructor added: one row per listed app, minus the
	     * running one.
	     */
	    public int getCount() {
	    	return apps.size();
	    }

	    /**
	     * Returns the position rather than the AppInfo. Rows are read straight from apps instead.
	     */
	    public Object getItem(int position) {
	    	return position;
	    }

	    public long getItemId(int position) {
	    	return position;
	    }

	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;

	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            // Inflated without a parent, so the ListView attaches it.
	            convertView = mInflater.inflate(R.layout.cat_other_app, null);

	            // Creates a ViewHolder and store references to the children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.textOtherApps);
	            holder.appname = (TextView) convertView.findViewById(R.id.appnameOtherApps);
	            holder.image = (ImageView) convertView.findViewById(R.id.imageOtherApps);

	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews
	            // and the ImageView.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // Bind the data efficiently with the holder.
	        AppInfo app = apps.get(position);
	        
            	// All three fields are set on every bind, so a recycled row keeps nothing from the
            	// position it showed before.
            	holder.text.setText(getString(app.banner_res));
            	holder.appname.setText(app.name);
            	holder.image.setImageResource(app.image_res);
	        
	        return convertView;
	    }

	    class ViewHolder {
	    	TextView text;
	        TextView appname;
	        ImageView image;
	    }
	}
	
	private class AppInfo {
		
		String name;
		int banner_res;
		int image_res;
		
		public AppInfo(String appName, int bannerRes, int imageRes) {
			name = appName;
			banner_res = bannerRes;
			image_res = imageRes;			
		}
	}
}
