/*
 * Backs a grid of featured creations that are loaded page by page from a server JSON endpoint.
 * getView starts loadMore when the last position is bound. loadMore and loadMoreAndThen each start
 * a new thread running fetchTask, which holds lock while fetchCreations downloads and parses the
 * current page. Each parsed item is posted to the UI thread through addCreationOnUi, and hasMore
 * goes false once a page yields nothing. Each cell's card opens a CardDialog of actions. The
 * context is cast to Activity for runOnUiThread, the dialog and app launching.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.CardAction;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CreationsAdapter extends BaseAdapter {

	/**
	 * Run on the UI thread after each single item is added, not once per page. loadMoreAndThen
	 * sets it and loadMore clears it.
	 */
	private Runnable afterLoad = null;
	private Runnable emptyCallback = null;
	/**
	 * Shared adapter returned by getInstance. A later call keeps the old context and callback
	 * unless force is true.
	 */
	private static CreationsAdapter instance;
	/**
	 * Next page number to request, starting at 1. It goes up on every fetch attempt, including
	 * failed ones.
	 */
	private int page = 1;
	/**
	 * Once false, later fetchTask runs skip downloading for the life of this instance.
	 */
	private boolean hasMore = true;
	/**
	 * Makes fetchTask runs happen one after another. The synchronized methods guard only the
	 * afterLoad assignment and the thread start.
	 */
	protected Object lock = new Object();
    private LayoutInflater inflater;
    private int thumbSize;
    /**
     * thumbSize, which is in dp, converted to pixels for the layout params.
     */
    private int thumbPixels;
    private Context context;

    /**
     * addCreationOnUi appends to it on the UI thread. Being a LinkedList, get(i) walks the list.
     */
    public List<FeaturedItem> creations;

    @Override
    public Object getItem(int location) {
        return getCreation(location);
    }

    public CreationsAdapter(Context context, Runnable emptyCallback) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.creations = new LinkedList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        // thumbSize comes from the default shared preferences under the key "thumbSize", through
        // Utils.loadThumbSize.
        thumbSize = Utils.loadThumbSize(this.context, prefs, "thumbSize");
        thumbPixels = Utils.dpToPixels(this.context, thumbSize);
        this.emptyCallback = emptyCallback;
    }

	public static CreationsAdapter getInstance(Activity context,  Runnable emptyCallback, boolean force) {
        if (instance == null || force)
            instance = new CreationsAdapter(context, emptyCallback);
        return instance;
    }

    public void addCreation(FeaturedItem creation) {
        creations.add(creation);
    }

    @Override
    public int getCount() {
        return creations.size();
    }

    /**
     * Finds and returns the item at index i in the list
     */
    public FeaturedItem getCreation(int i) {
        return creations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // Binding the last row starts a fetch, and each such bind starts another thread. Under
        // lock, those threads request successive pages one after another.
        if (i >= getCount() - 1)
            loadMore();

		Utils.logDebug("ucAdapter", "thumbsize " + thumbSize);

        final ViewHolder holder;
        if (convertView == null) {
            Utils.logDebug("ucAdapter", "enters with thumbsize " + thumbSize);
            // Above 80 dp the medium layout with a title is used, with a fixed-width, wrap-height
            // frame and an image 5 px smaller per side. If thumbPixels is 200, the image is 195 by
            // 195. Otherwise the frame and the image are both squares of thumbPixels.
            if (thumbSize > 80) {
                convertView = inflater.inflate(R.layout.creationgrid_md, viewGroup, false);
                View frame = convertView.findViewById(R.id.usercreations_frame);
                frame.setLayoutParams(new AbsListView.LayoutParams(thumbPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
                View img = convertView.findViewById(R.id.usercreations_image);
                img.setLayoutParams(new LinearLayout.LayoutParams(thumbPixels - 5, thumbPixels - 5));
            } else {
                convertView = inflater.inflate(R.layout.creationgrid, viewGroup, false);
                View frame = convertView.findViewById(R.id.usercreations_frame);
                frame.setLayoutParams(new AbsListView.LayoutParams(thumbPixels, thumbPixels));
                View img = convertView.findViewById(R.id.usercreations_image);
                img.setLayoutParams(new FrameLayout.LayoutParams(thumbPixels, thumbPixels));
            }
            // The holder is stored as the view's tag, so recycled views skip findViewById.
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.usercreations_effName);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.usercreations_image);
            holder.card = (LinearLayout) convertView.findViewById(R.id.usercreations_button_card);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FeaturedItem selected = creations.get(i);

        // The actions and listener are rebuilt on every bind, so a recycled cell's card acts on
        // the item it now shows. The effect action is added only when effId is non-null, non-empty
        // and not the literal "null".
        if (holder.card != null) {

            List<CardAction> list_item_card = new ArrayList<>();

            list_item_card.add(new AuthorItem(context.getString(R.string.by) + " " + selected.author, selected));
            list_item_card.add(new OpenCreationItem(context.getString(R.string.comments) + " " + selected.comments, selected));

            if ((selected.effId != null)&&(!"".equals(selected.effId))&&(!"null".equals(selected.effId)))
                list_item_card.add(new UseEffectItem(context.getString(R.string.use_effect), selected));

            View.OnClickListener ocl = new CardDialog((Activity) context, list_item_card);
            holder.card.setOnClickListener(ocl);
        }

        if (thumbSize > 80) {
            // The title is set only for the medium layout, and the try absorbs a missing name
            // view.
            try {
                holder.name.setText(selected.title);
            } catch (Exception ignored) {}
        }

        //set thumbnail
        if (selected.thumbUrl.equals("None")) {
            // A thumbUrl of "None" shows the bundled placeholder without a network load.
            GlideImageLoader.loadResourceThumb(convertView.getContext(), R.drawable.no_thumb, holder.thumbnail);
        } else {
			GlideImageLoader.loadUrlWithPlaceholder(convertView.getContext(), selected.thumbUrl,  holder.thumbnail, R.drawable.no_thumb);
        }

        return convertView;
    }

    /**
     * Adapter data changes and notifications must run on the main thread, so the item is posted
     * there from the fetch thread. FeaturedAdapter's singleton is refreshed too, since it may show
     * these items.
     */
    void addCreationOnUi(final FeaturedItem creation) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addCreation(creation);
				notifyDataSetChanged();
				if (FeaturedAdapter.getInstance() != null) {
					FeaturedAdapter.getInstance().notifyDataSetChanged();
				}
				if (afterLoad != null)
					afterLoad.run();
			}
		});

	}

	/**
	 * Downloads the next page of creations and parses it from JSON
	 */
    private FeaturedItem[] fetchCreations(Context context){

        long time = 10800000L;
        XmlLoader mXmlLoader = new XmlLoader(context);

		Utils.logInfo("getUsersCreations", "getting data xml page " + page);

        // The request URL is the server URL plus "/creations.json?page=" plus the page number, for
        // example ".../creations.json?page=3".
        String data = mXmlLoader.loadXml(getCreationsUrl(context) + page, time);

        // The page advances before the response is checked, so an empty or failed download still
        // moves on to the next page.
        page++;
        if (data == null || data.equals(""))
            return null;

        FeaturedItem[] list;

        try{
        	JSONArray jsArray = Utils.parseJsonArray(data);
        	// The array has the JSON length. Entries with id "none", or whose required keys are
        	// missing, stay null, and fetchTask skips them. An empty array returns length 0, and
        	// any other exception returns null; either ends paging.
        	if(jsArray != null && jsArray.length() != 0){
		        list = new FeaturedItem[jsArray.length()];
		        // Loop over all elements within
		        for (int i = 0; i < jsArray.length(); i++) {
	                try{

				        // getString throws JSONException when id, title, ext or url is missing,
				        // which drops only this entry. The optString fields default instead.
				        String id = jsArray.getJSONObject(i).getString("id");
				        String title = jsArray.getJSONObject(i).getString("title");

				        String ext = jsArray.getJSONObject(i).getString("ext");
				        String url = jsArray.getJSONObject(i).getString("url");
				        String author = jsArray.getJSONObject(i).optString("author");
				        String other = jsArray.getJSONObject(i).optString("other");

				        String app = jsArray.getJSONObject(i).optString("app");
				        String link = jsArray.getJSONObject(i).optString("link");
				        String comments = jsArray.getJSONObject(i).optString("comments");
				        String user_id = jsArray.getJSONObject(i).optString("user_id");
                        String effid= jsArray.getJSONObject(i).optString("effid");
	
				        if (id != null && id.equals("none"))
					        continue;

	                    list[i] = new FeaturedItem(context, id, title, author, other, app, effid, link, ext, url, comments, user_id, thumbSize);
	                }catch(JSONException e){
	                    Utils.logException(e);
	                }
		        }
        	}
        	else{
        		Utils.logError("getUsersCreations", "Error getting data xml page " + page);
        		list = new FeaturedItem[0];
        	}
        }catch(Exception e){
            Utils.logException(e);
            list = null;
        }
		return list;
	}

	public static String getCreationsUrl(Context context) {

		// view_all adds nothing, so the URL ends with "page=" and the caller appends the number.
		String view_all = "";
        return ServerManager.getServerUrl(context) +
                "/creations.json?" +
                view_all +
                "page=";
	}

    /**
     * load more items
     */
    public synchronized void loadMore() {
		// Clears afterLoad, so a callback set by an earlier loadMoreAndThen stops running for
		// items posted after this point.
		afterLoad = null;
		new Thread(fetchTask).start();
	}

	/**
	 * load more items
	 */
	public synchronized void loadMoreAndThen(Runnable toDo) {
		afterLoad = toDo;
		new Thread(fetchTask).start();
	}

	Runnable fetchTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				if (hasMore) {
					FeaturedItem[] tmp = fetchCreations(context);

					if (tmp != null && tmp.length > 0) {
						for (final FeaturedItem creation : tmp) {
							if (creation != null) {
								addCreationOnUi(creation);
							}
						}
					} else {
						hasMore = false;
					}
				}
				// Checked after every run, even when hasMore was already false, so emptyCallback
				// can be posted more than once.
				if (creations.isEmpty() && emptyCallback != null) {
					((Activity) context).runOnUiThread(emptyCallback);
				}
			}
		}
	};

    /**
     * auxiliary class
     */
    class ViewHolder {
        TextView name;
        ImageView thumbnail;
        LinearLayout card;
    }

	/**
	 * Card action that applies the creation's effect in place or in its own app.
	 */
	class UseEffectItem extends CardAction {
		private FeaturedItem creation;

		public UseEffectItem(String name, FeaturedItem creation) {
			super(name);
			this.creation = creation;
		}

		@Override
		public void perform() {
			// Applies the effect in place when the creation's app names this package, e.g. app
			// "foo" matches "com.foo", "com.foofull" or "com.obvotra.foo". Otherwise
			// launches the other app. The in-place path requires a NavigationDrawerActivity
			// context.
			if (context.getPackageName().equals("com." + creation.app)
					|| context.getPackageName().equals("com." + creation.app + "full")
					|| context.getPackageName().equals("com.obvotra." + creation.app)) {
				((NavigationDrawerActivity) context).performHomeEffect(creation.effId);
			} else {
				try {
					// The icon is looked up from creation.app. Any failure to launch is logged and
					// the dialog action simply does nothing.
					EffectHelper.launchApp(EffectHelper.getIconForApp(creation.app), (Activity) context, "", creation.effId, null, null);
				} catch (Exception e) {
					Utils.logException(e);
				}
			}
		}
	}

	/**
	 * Card action that opens the creation's page on the configured server, found by its id, in an
	 * external viewer.
	 */
	class OpenCreationItem extends CardAction {
		private FeaturedItem creation;

		public OpenCreationItem(String name, FeaturedItem creation) {
			super(name);
			this.creation = creation;
		}

		@Override
		public void perform() {
			try {
				Intent featured_intent = new Intent(Intent.ACTION_VIEW);
				featured_intent.setData(Uri.parse(ServerManager.getServerUrl(context) + "/creations/" + creation.id));
				// ACTION_VIEW needs an activity that handles the URI; if starting it throws, the
				// error is logged.
				context.startActivity(featured_intent);
			} catch (Exception e) {
				Utils.logError("link", "Cannot open link");
			}
		}
	}

	/**
	 * Card action that opens the author's creations page, keyed by the creation's userId, in an
	 * external viewer.
	 */
	class AuthorItem extends CardAction {
		private FeaturedItem creation;

		public AuthorItem(String name, FeaturedItem creation) {
			super(name);
			this.creation = creation;
		}

		@Override
		public void perform() {
			try {
				Intent linkIntent = new Intent(Intent.ACTION_VIEW);
				linkIntent.setData(Uri.parse("http://creations.example/user-creations.php?user_id=" + creation.userId));
				context.startActivity(linkIntent);
			} catch (Exception e) {
				Utils.logError("link", "Cannot open link");
			}
		}
	}

}
