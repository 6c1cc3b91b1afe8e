/*
 * Shows rows of a 56 dp picture beside a name, taken from two parallel lists. Rows are built in
 * code once and reused through convertView, and their children are found by index: 0 is the image,
 * 1 is the text. Each bind resets the picture to a placeholder and registers a BitmapObserver with
 * the shared BitmapHelper for that row's URL.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

/**
 * List rows of a picture and a name; pictures load through BitmapHelper as in LazyAdapterGrid.
 */
public class FbLazyAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> images;
	private final ArrayList<String> names;

	public FbLazyAdapter(Activity a, ArrayList<String> images, ArrayList<String> names) {
		activity = a;
		this.images = images;
		this.names = names;
	}

	public int getCount() {
		// The count comes from images alone, so names must be at least as long or getView throws
		// IndexOutOfBoundsException.
		return images.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the row's data.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(activity);
			// The thumb is a 56 dp square, and the name is padded on the left by a quarter of
			// that, 14 dp.
			int size = Utils.dpToPixels(activity, 56);
			ImageView thumb = new ImageView(activity);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(thumb, new LinearLayout.LayoutParams(size, size));
			TextView name = new TextView(activity);
			name.setPadding(size / 4, 0, 0, 0);
			// Zero width with weight 1 gives the name all the width left after the thumb.
			row.addView(name, new LinearLayout.LayoutParams(0, size, 1));
			name.setGravity(android.view.Gravity.CENTER_VERTICAL);
		}
		ImageView thumb = (ImageView) row.getChildAt(0);
		((TextView) row.getChildAt(1)).setText(names.get(position));
		BitmapHelper bh = BitmapHelper.getInstance();
		// The placeholder is set first so that a recycled row never shows its previous picture
		// while the new one loads.
		thumb.setImageResource(R.drawable.no_thumb);
		// new Handler() binds to the calling thread's looper; getView runs on the UI thread, so
		// the observer's posts come back there.
		bh.registerBitmapObserver(activity, new BitmapObserver(thumb, images.get(position), new Handler()));
		return row;
	}
}
