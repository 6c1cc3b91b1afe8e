/*
 * Static factories for the adjust screen's buttons. Each one builds a ButtonAdjust, wires its
 * action to the given AdjustActivity, adds it to a container in that activity's layout and returns
 * it. toggle_panel goes first in adjust_bar, while zoom goes last in the panel and carries its
 * seekbar as a child.
 */
package com.obvotra.components.activities.adjustScreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

/**
 * Makes the adjust screen's buttons and puts them in its layout: the panel toggle beside the
 * panel, the tools in it.
 */
public class Buttons {

	/** Shows or hides the panel. */
	public static ButtonAdjust toggle_panel(final AdjustActivity a) {
		ButtonAdjust button = new ButtonAdjust(a, R.id.toggle_panel, R.drawable.btn_hide_panel,
				new View.OnClickListener() {
					public void onClick(View v) {
						a.toggle_panel();
					}
				});
		((ViewGroup) a.findViewById(R.id.adjust_bar)).addView(button, 0);
		return button;
	}

	/** Zooms the selected image by its seekbar, 0.1 to 5 times as the pinch does. */
	public static ButtonAdjust zoom(final AdjustActivity a) {
		SeekBar seekbar = new SeekBar(a);
		seekbar.setId(R.id.seekbar_zoom);
		// Progress 0..49 maps to (progress + 1) / 10, which covers 0.1 to 5.0. The starting value
		// 9 gives 1.0, meaning no zoom.
		seekbar.setMax(49);
		seekbar.setProgress(9);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				// Only user drags act, and only when selected points at an existing drawable. A
				// setProgress from code, or having no selection, changes nothing.
				if (fromUser && a.selected >= 0 && a.selected < a.drawables.size())
					a.drawables.get(a.selected).zoomA((progress + 1) / 10f);
			}

			public void onStartTrackingTouch(SeekBar s) {
			}

			public void onStopTrackingTouch(SeekBar s) {
			}
		});
		ButtonSeekbarAdjust button = new ButtonSeekbarAdjust(a, R.id.zoom, R.drawable.btn_zoom,
				R.id.seekbar_zoom, seekbar);
		button.addView(seekbar, new ViewGroup.LayoutParams(
				Utils.dpToPixels(a, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
		((ViewGroup) a.getPanel()).addView(button);
		return button;
	}
}
