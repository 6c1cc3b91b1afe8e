package com.obvotra.components.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for the drawer
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> implements ExpandableListAdapter {

    private Context context;

    int layoutResourceId;
    // categories in groups
    List<DrawerItem> items = null;
    // group names as strings
    String[] groupNames;

    /**
     * constructor
     */
    public DrawerAdapter(final Context context, final int layoutResourceId,  List<DrawerItem> items, String[] groupNames) {
        // Holds the application context, not the one passed in, so no activity is referenced;
        // inflation therefore uses the application theme.
        super(context.getApplicationContext(), layoutResourceId, items);
        this.context = context.getApplicationContext();
        this.items = items;
        this.layoutResourceId = layoutResourceId;
        this.groupNames = groupNames;
        // groupNames must not be null. It is indexed by the same group position as items.
        Utils.logVerbose("ExpandListAdapter","gpls.length CREATE: "+groupNames.length);
        for (String gpl : groupNames) {
        	Utils.logVerbose("ExpandListAdapter","gpls CREATE: "+gpl);
        }
    }
    
    @Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null children list counts as zero children, so getChildView is never asked for that
		// group.
		ArrayList<DrawerChild> chList = items.get(groupPosition).getChildren();
		if(chList == null) {
			return 0;
		}  else {
			return chList.size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
        final ArrayList<DrawerChild> chList = items.get(groupPosition).getChildren();
		// Returns null when the group has no children list.
		return chList == null ? null : items.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change when items are inserted or removed.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressLint("NewApi")
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
            final ViewGroup parent) {
		// Every branch below sets all five section views, because a recycled row may still show
		// another type's sections.
		Utils.logVerbose("GroupPosition",groupPosition+"");
        View view = convertView;
        GroupViewHolder drawerHolder;
        if (view == null) {
            // get widgets for viewholder
            LayoutInflater inflater = LayoutInflater.from(context);
            drawerHolder = new GroupViewHolder();
            view = inflater.inflate(layoutResourceId, parent, false);
            drawerHolder.rootView = view.findViewById(IdRes.custom_drawer_item);
            drawerHolder.itemName = (TextView) view.findViewById(IdRes.drawer_itemName);
            drawerHolder.icon = (ImageView) view.findViewById(IdRes.drawer_icon);
            drawerHolder.userSpinner = (Spinner) view.findViewById(IdRes.drawerSpinner);
            drawerHolder.titleText = (TextView) view.findViewById(IdRes.drawerTitle);
            drawerHolder.dividerView = view.findViewById(IdRes.drawerTitle_divider);
            drawerHolder.spaceView = view.findViewById(IdRes.space);
            drawerHolder.expandIcon = (ImageView)view.findViewById(IdRes.drawer_icon_expand);
            drawerHolder.newsCount = (TextView) view.findViewById(IdRes.drawer_icon_news);
            drawerHolder.communityCount = (TextView) view.findViewById(IdRes.drawer_community_news);
            drawerHolder.titleView = (TextView) view.findViewById(IdRes.drawerTitle);
            drawerHolder.itemLayout = (RelativeLayout) view.findViewById(IdRes.itemLayout);
            drawerHolder.spinnerLayout = (LinearLayout) view.findViewById(IdRes.spinnerLayout);

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (GroupViewHolder)view.getTag();
        }

        // get current item to be displayed
        final DrawerItem dItem = (DrawerItem)this.getGroup(groupPosition);
        
        // root view is clickable (for the normal case)
        drawerHolder.rootView.setEnabled(true);
        
        // The checks run in a fixed order: user list, then any non-null title, divider, spacer,
        // and finally a plain item.
        Utils.logDebug("ExpandListAdapter", "ditem "+dItem + " name "+dItem.getName() + " title " + dItem.getTitle() + " icon " + dItem.getIconResId() + " id " + dItem.getStringId());

        // check the type of item to display and act accordingly
        if(dItem.isUserList()) {
        	
           drawerHolder.spaceView.setVisibility(View.GONE);
           drawerHolder.dividerView.setVisibility(View.GONE);
           drawerHolder.titleView.setVisibility(View.GONE);
           drawerHolder.itemLayout.setVisibility(View.GONE);
           drawerHolder.spinnerLayout.setVisibility(View.VISIBLE);

           // empty user list for the spinner
           List<UserItem> userList = new ArrayList<UserItem>();
           // A fresh, empty adapter is built on every bind, so the spinner has no entries.
           UserSpinnerAdapter adapter = new UserSpinnerAdapter(context, LayoutRes.custom_spinner_item, userList);

           drawerHolder.userSpinner.setAdapter(adapter);
           drawerHolder.userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                 Toast.makeText(context, "User Changed", Toast.LENGTH_SHORT).show();
              }
              
              @Override
              public void onNothingSelected(AdapterView<?> arg0) {
              }
           });
        } else if (dItem.getTitle() != null) {
        	
           drawerHolder.spaceView.setVisibility(View.GONE);
           drawerHolder.dividerView.setVisibility(View.GONE);
           drawerHolder.titleView.setVisibility(View.VISIBLE);
           drawerHolder.itemLayout.setVisibility(View.GONE);
           drawerHolder.spinnerLayout.setVisibility(View.GONE);
           
           drawerHolder.titleText.setText(dItem.getTitle());
           
           // Titles, dividers and spacers disable rootView. It must be re-enabled first for
           // recycled rows, which the earlier setEnabled(true) does.
           drawerHolder.rootView.setEnabled(false);

        }else if(dItem.isDivider()) {
        	 
           drawerHolder.spaceView.setVisibility(View.GONE);
           drawerHolder.dividerView.setVisibility(View.VISIBLE);
           drawerHolder.titleView.setVisibility(View.GONE);
           drawerHolder.itemLayout.setVisibility(View.GONE);
           drawerHolder.spinnerLayout.setVisibility(View.GONE);
           
           drawerHolder.rootView.setEnabled(false);
           
           // Color is a resource id, and 0 selects the default divider color.
           if(dItem.getColor()!=0) {
        	   drawerHolder.dividerView.setBackgroundResource(dItem.getColor());
           } else {
        	   drawerHolder.dividerView.setBackgroundResource(ColorRes.drawer_title_divider);
           }

        }else if(dItem.isSpacer()) {
   
           drawerHolder.spaceView.setVisibility(View.VISIBLE);
           drawerHolder.dividerView.setVisibility(View.GONE);
           drawerHolder.titleView.setVisibility(View.GONE);
           drawerHolder.itemLayout.setVisibility(View.GONE);
           drawerHolder.spinnerLayout.setVisibility(View.GONE);
           
           drawerHolder.rootView.setEnabled(false);

        }else {
        	Utils.logDebug("ExpandListAdapter", "groupPosition: "+groupPosition);
           
		    drawerHolder.spaceView.setVisibility(View.GONE);
           drawerHolder.dividerView.setVisibility(View.GONE);
           drawerHolder.titleView.setVisibility(View.GONE);
           drawerHolder.spinnerLayout.setVisibility(View.GONE);
           
           drawerHolder.itemLayout.setVisibility(View.VISIBLE);
           
           // setting name
           drawerHolder.itemName.setText(dItem.getName());
           
           // setting the icon
           if(dItem.getIconResId() != -10000) {
        	   drawerHolder.icon.setVisibility(View.VISIBLE);
        	   // Any id other than -10000 must be a valid drawable.
        	   drawerHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, dItem.getIconResId()));
        	   drawerHolder.itemName.setPadding(0,0,0,0);
           } else {
        	   // With no icon, the name gets 12 dp left padding in its place.
        	   drawerHolder.icon.setVisibility(View.GONE);
        	   int paddingL = Utils.dpToPixels(context,12);
        	   drawerHolder.itemName.setPadding(paddingL,0,0,0);
           }
           //load extra items
           if(dItem.getChildren() == null) {
        	   
        	   drawerHolder.expandIcon.setVisibility(View.INVISIBLE);

               Utils.logVerbose("ExpandListAdapter", groupPosition+"");
               Utils.logVerbose("ExpandListAdapter", "gpls.length: "+groupNames.length);
            
        	   // groupNames may be shorter than items. Out-of-range positions hide both counters.
        	   if(groupNames.length>groupPosition&&groupPosition>=0) {
                   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                   
            	   Utils.logVerbose("ExpandListAdapter", "glps "+groupPosition+" "+groupNames[groupPosition]);
            	   // The preference key is the group name plus "_count", e.g. "free" reads
            	   // "free_count"; a missing key reads 0.
            	   int count = prefs.getInt(groupNames[groupPosition]+ "_count", 0);
            	   Utils.logVerbose("ExpandListItem", "count = "+count +", groupPosition:"+groupPosition);
            	   if(count>0) {
            		   SpannableString str = new SpannableString(Integer.toString(count));
            		   drawerHolder.newsCount.setVisibility(View.VISIBLE);
                   	drawerHolder.newsCount.setBackgroundResource(ColorRes.transparent);
                   	// This color is overwritten by the checked-state block at the end of the
                   	// method.
                   	drawerHolder.newsCount.setTextColor(context.getResources().getColor(ColorRes.list_count_number_color));

            		   drawerHolder.newsCount.setText(str);

            		   // "nonfree" is bold and 16 sp only while premium_count > 0. "free" follows
            		   // the same rule with news_count. Other groups are always 14 sp.
            		   if(groupNames[groupPosition].equals("nonfree")) {
            			   if(prefs.getInt("premium_count", 0)>0) {
            				   str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
            				   drawerHolder.newsCount.setTextSize(16);
            				   drawerHolder.newsCount.setTextColor(context.getResources().getColor(ColorRes.selected_count_number_color));
            			   } else {
            				   drawerHolder.newsCount.setTextSize(14);

            				   str.removeSpan(Typeface.BOLD);
            			   }
            		   } else if(groupNames[groupPosition].equals("free")) {
            			   if(prefs.getInt("news_count", 0)>0) {
            				   str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
            				   drawerHolder.newsCount.setTextSize(16);
            				   drawerHolder.newsCount.setTextColor(context.getResources().getColor(ColorRes.selected_count_number_color));
            			   } else {
            				   drawerHolder.newsCount.setTextSize(14);
            				   str.removeSpan(Typeface.BOLD);
            			   }
            		   }
            		   else {
            			   drawerHolder.newsCount.setTextSize(14);

            		   }

            	   } else {
            		   drawerHolder.newsCount.setVisibility(View.INVISIBLE);
            	   }
            	   // Only the "community" group reads activity_count into communityCount.
            	   if(groupNames[groupPosition].equals("community")) {
            		   int community_count = prefs.getInt("activity_count", 0);
            		   
            		   if(community_count>0) {
            			   SpannableString community_count_str = new SpannableString(Integer.toString(community_count));
            			   
            			   drawerHolder.communityCount.setVisibility(View.VISIBLE);
            			   drawerHolder.communityCount.setBackgroundResource(ColorRes.transparent);
            			   drawerHolder.communityCount.setTextColor(context.getResources().getColor(ColorRes.list_count_number_color));
           				
            			   drawerHolder.communityCount.setText(community_count_str);
            			   
            		   } else {
            			   drawerHolder.communityCount.setVisibility(View.INVISIBLE);
            		   }
            	   }
        	   } else {
        		   drawerHolder.newsCount.setVisibility(View.INVISIBLE);
        		   drawerHolder.communityCount.setVisibility(View.INVISIBLE);

        	   }

           }else {
            	// if the item has a children list
            	drawerHolder.expandIcon.setVisibility(View.VISIBLE);
            	// Groups with children show the expand arrow instead of counters.
            	drawerHolder.newsCount.setVisibility(View.INVISIBLE);
            	drawerHolder.communityCount.setVisibility(View.INVISIBLE);

            	// The arrow reflects isExpanded, so this view must be rebuilt when expansion
            	// changes.
            	if(!isExpanded) {
            		drawerHolder.expandIcon.setBackgroundResource(DrawableRes.ic_action_expand);
            	} else {
            		drawerHolder.expandIcon.setBackgroundResource(DrawableRes.ic_action_collapse);
            	}
            }
        }

        // When group is selected
        if (((ExpandableListView)parent).isItemChecked(groupPosition)) {
           // setBackground exists from API 16, so older versions use setBackgroundDrawable. This
           // is why NewApi is suppressed.
           if(AppConfig.sdkVersion < 16) {
              view.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorRes.drawer_selected)));
           } else {
              view.setBackground(new ColorDrawable(context.getResources().getColor(ColorRes.drawer_selected)));
           }
           // Always resets newsCount's text color, so colors set in the branches above do not
           // survive.
           drawerHolder.newsCount.setTextColor(context.getResources().getColor(ColorRes.selected_count_number_color));

        } else {
           if(AppConfig.sdkVersion < 16) {
              view.setBackgroundDrawable(null);
           } else {
              view.setBackground(null);
           }
           drawerHolder.newsCount.setTextColor(context.getResources().getColor(ColorRes.list_count_number_color));
           
        }

        return view;
	}

	@SuppressLint("NewApi")
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DrawerChild child = (DrawerChild) getChild(groupPosition, childPosition);
		
		View view = convertView;
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout params from the XML root are not applied.
			view = (View) infalInflater.inflate(AppResources.LayoutRes.expandlist_child_item, null);
		}
		
		// The inner item background is reset on each bind, since recycled views may come from
		// another child.
		view.findViewById(IdRes.expandlist_child_item).setBackgroundColor(context.getResources().getColor(ColorRes.drawer_child_color));
		TextView tv = (TextView) view.findViewById(IdRes.tvChild);
		tv.setText(child.getTitle());
		tv.setTag(child.getTag());
		
		ImageView icon = (ImageView) view.findViewById(IdRes.drawer_child_icon);
		// The icon is shown only for a positive resource id.
		if(child.getIconRes()>0) {
			icon.setVisibility(View.VISIBLE);
			icon.setBackgroundResource(child.getIconRes());
		} else {
			icon.setVisibility(View.GONE);
		}
		
		TextView number_total = (TextView) view.findViewById(IdRes.child_icon_number);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Counter key is the child's key plus "_count", default 0.
		int count = prefs.getInt(child.getKey()+"_count", 0);

		if(count>0) {
			number_total.setVisibility(View.VISIBLE);
			number_total.setText(Integer.toString(count));
		} else {
			number_total.setVisibility(View.INVISIBLE);
		}

		// When child is selected
		if (((ExpandableListView)parent).isItemChecked(childPosition+100)) {
			if(AppConfig.sdkVersion < 16) {
				// Below API 16 the color is set directly, since setBackground is unavailable.
				view.setBackgroundColor(context.getResources().getColor(ColorRes.drawer_selected));
			} else {
				view.setBackground(new ColorDrawable(context.getResources().getColor(ColorRes.drawer_selected)));
			}
			number_total.setTextColor(context.getResources().getColor(ColorRes.selected_count_number_color));
		} else {
			if(AppConfig.sdkVersion < 16) {
				view.setBackgroundColor(context.getResources().getColor(ColorRes.drawer_child_color));
			} else {
				view.setBackground(new ColorDrawable(context.getResources().getColor(ColorRes.drawer_child_color)));
			}
			number_total.setTextColor(context.getResources().getColor(ColorRes.list_count_number_color));
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {		
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {		
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// E.g. group 2, child 5 gives 20005. This stays distinct only while childId is below
		// 10000.
		return 10000 * groupId + childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		// E.g. group 3 gives 30000.
		return 10000 * groupId;
	}
	
	/*
     * rebuilds the view of the "favs" group.
     */
	public void refreshFavorites(ExpandableListView parent) {
		// Groups are matched by name, and every group named "favs" is rebuilt with a null
		// convertView.
		for (int i = 0; i < groupNames.length; i++) {
			if(groupNames[i].equals("favs"))
				getGroupView(i, false, null, parent);
		}
	}
	
	//the group View Holder class
    private static class GroupViewHolder {

        TextView itemName;
        TextView titleText;

        ImageView icon;

        View dividerView;
        TextView newsCount;
        TextView communityCount;
        View spaceView;

        Spinner userSpinner;
        ImageView expandIcon;

        TextView titleView;

        RelativeLayout itemLayout;
        LinearLayout spinnerLayout;
        View rootView;
    }
    
}
