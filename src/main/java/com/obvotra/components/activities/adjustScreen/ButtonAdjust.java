/*
 * A LinearLayout that serves as a button on the adjust screen. The AdjustActivity constructor sets
 * the view id, uses the icon as the background, enforces a 48 dp minimum square and attaches the
 * click listener. Child views, such as a seekbar, are added later by whoever builds the button.
 */
package com.obvotra.components.activities.adjustScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obvotra.components.utils.Utils;

/**
 * A button of the adjust screen: its icon is its background, and it may hold the views of its
 * tool (ButtonSeekbarAdjust looks its seekbar up under it).
 */
public class ButtonAdjust extends LinearLayout {

	/**
	 * Holds the same value as the view id set in the constructor.
	 */
	int button_id;

	public ButtonAdjust(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonAdjust(Context context) {
		super(context);
	}

	public ButtonAdjust(AdjustActivity adjust_context, int btn_id, int btn_icon, OnClickListener listener) {
		super(adjust_context);
		button_id = btn_id;
		setId(btn_id);
		setOrientation(VERTICAL);
		setBackgroundResource(btn_icon);
		int size = Utils.dpToPixels(adjust_context, 48);
		setMinimumWidth(size);
		setMinimumHeight(size);
		setOnClickListener(listener);
	}

	/**
	 * A plain button reports that it has no seekbar.
	 */
	public boolean hasSeekBar() {
		return false;
	}
}
