/*
 * Spinner adapter that builds the same row for the closed spinner and its dropdown, showing each
 * item's text at a fixed size in white or dark gray, with a lock icon for positions flagged in the
 * parallel locks array.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.IdRes;

public class SpinnerLockAdapter extends ArrayAdapter<String> {
	
	LayoutInflater inflater = null;
	
	String[] items = null;
	
	boolean[] locks = null;

	int textSize = 18;

	boolean useDarkText;
	
	public SpinnerLockAdapter(Context context, String[] items, boolean[] locks) {
		super(context.getApplicationContext(), 
				AppResources.LayoutRes.spinner_locktext_adapter, items);
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.locks = locks;
		this.useDarkText = false;
	}
	
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return buildView(position, cnvtView, prnt);
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return buildView(pos, cnvtView, prnt);
	}
	
	/**
	 * Inflates a new row on every call instead of reusing convertView; because the lock icon is
	 * only ever made visible and never hidden, a reused row could keep the icon from another
	 * position.
	 */
	public View buildView(int position, View convertView, ViewGroup parent) {
		View mySpinner = inflater.inflate(AppResources.LayoutRes.spinner_locktext_adapter, parent, false);
		TextView main_text = (TextView) mySpinner
				.findViewById(IdRes.text_main_seen);
		main_text.setText(items[position]);
		main_text.setTextSize(textSize);
		if(!useDarkText)
			main_text.setTextColor(mySpinner.getResources().getColor(ColorRes.white));
		else
			main_text.setTextColor(mySpinner.getResources().getColor(ColorRes.darkgray));

		// A null locks array, or a position past its end, counts as unlocked; with two locks,
		// position 3 gets no icon.
		if(locks != null && position < locks.length && locks[position])
			mySpinner.findViewById(IdRes.lock_opt).setVisibility(View.VISIBLE);

		return mySpinner;
	}

}
