/*
 * Adapts a list of UserItem into spinner rows that show an icon, a name and an email. The closed
 * spinner and its dropdown both go through buildView, so they look the same. A row is inflated
 * only when no recycled view is offered. Its three child views are then cached in a
 * SpinnerViewHolder stored as the row's tag. Recycled rows reuse that holder, so the layout must
 * contain the three ids looked up at inflation.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.AppResources.IdRes;

import java.util.List;

public class UserSpinnerAdapter extends ArrayAdapter<UserItem>{

	Context context;
	int layoutResourceId;
	/**
	 * Keeps the caller's list so buildView can look up an entry by position.
	 */
	List<UserItem> items = null;

	public UserSpinnerAdapter(Context context, int layoutResourceId, List<UserItem> spinnerDataList) {
		super(context, layoutResourceId, spinnerDataList);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.items = spinnerDataList;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	public View buildView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		SpinnerViewHolder holder = null;

		if(row == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// Passing false returns the row unattached, leaving the spinner to add it.
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new SpinnerViewHolder();
			holder.icon = (ImageView) row.findViewById(IdRes.left_pic);
			holder.nameText = (TextView)row.findViewById(IdRes.text_main_name);
			holder.emailText = (TextView)row.findViewById(IdRes.sub_text_email);

			row.setTag(holder);
		}
		else
		{
			// A recycled view is assumed to have been built here, so its tag casts to the holder.
			holder = (SpinnerViewHolder)row.getTag();
		}

		UserItem spinnerItem = items.get(position);
		// The icon is fetched from the item's resource id on every bind, even for a recycled row.
		holder.icon.setImageDrawable(ContextCompat.getDrawable(context, spinnerItem.getIconResId()));
		holder.nameText.setText(spinnerItem.getName());
		holder.emailText.setText(spinnerItem.getEmail());

		return row;
	}

	private static class SpinnerViewHolder
	{
		ImageView icon;
		TextView nameText;
		TextView emailText;
	}
}
