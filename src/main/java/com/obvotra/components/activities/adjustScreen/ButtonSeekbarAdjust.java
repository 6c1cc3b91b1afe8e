/*
 * A panel button tied to a seekbar id. Clicking it asks AdjustActivity.toggleSeekbar to open or
 * close its seekbar, and the activity's hide helpers change the seekbar's visibility through
 * setSeekbarVisibility.
 */
package com.obvotra.components.activities.adjustScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

public class ButtonSeekbarAdjust extends ButtonAdjust {

	int seekbar_id;
	SeekBar seekbar;

	public ButtonSeekbarAdjust(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonSeekbarAdjust(Context context) {
		super(context);
	}

	public ButtonSeekbarAdjust(final AdjustActivity adjust_context,
			int btn_id, int btn_icon, final int sbr_id, SeekBar sb) {
		// A null listener goes to super, and the real one is set afterwards, because it refers to
		// this instance.
		super(adjust_context,btn_id,btn_icon, (OnClickListener)null);

		this.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				adjust_context.toggleSeekbar(ButtonSeekbarAdjust.this);
			}
		});

		this.seekbar_id = sbr_id;
		seekbar = sb;
	}

	@Override
	public boolean hasSeekBar() {
		return true;
	}
	
	public void setSeekbarVisibility(int visibility) {
		Log.i("seekbar", "seekbarid " + seekbar_id);
		// View.findViewById searches only this button and its children, so the seekbar must lie
		// inside that hierarchy.
		SeekBar s = (SeekBar) findViewById(seekbar_id);
		s.setVisibility(visibility);
		findViewById(seekbar_id).setVisibility(visibility);
	}

}
