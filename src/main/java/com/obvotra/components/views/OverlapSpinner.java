/*
 * Opens the spinner's drop-down over the spinner itself, so the selected row sits where the
 * spinner is. It does this by setting the popup's width and vertical offset just before each
 * click, assuming every row is as tall as the spinner.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

public class OverlapSpinner extends AppCompatSpinner {

    public OverlapSpinner(Context context) {
        super(context);
    }
    public OverlapSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width and offset are set before super.performClick, because the popup is shown during that
     * call using the values set at that point. Example: height 48 and selected position 3 give an
     * offset of -144; below KITKAT_WATCH a further -48 makes -192.
     */
    @Override
    public boolean performClick() {
        Utils.logDebug("OverlapSpinner", "vertical offset " + (-getHeight() * getSelectedItemPosition()) + " current " + getDropDownVerticalOffset());

        setDropDownWidth(getWidth());

        // Branches on AppConfig.sdkVersion against N and KITKAT_WATCH; only the first branch checks whether the
        // popup fits on screen.
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.N)
            adjustDropDownOffset();
        else if (AppConfig.sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH)
            setDropDownVerticalOffset(-getHeight() * getSelectedItemPosition());
        else
            setDropDownVerticalOffset(-getHeight() * getSelectedItemPosition() - getHeight());

        boolean res = super.performClick();

        return res;
    }

    /**
     * Starts from the overlapping offset, then compares where the list's bottom would land against
     * the bottom of the window's visible frame.
     */
    private void adjustDropDownOffset() {

        setDropDownVerticalOffset(-getHeight() * getSelectedItemPosition());

        Utils.logDebug("OverlapSpinner", "height popup " + getHeight()*getAdapter().getCount());

        int[] loc = new int[2];
        getLocationOnScreen(loc);

        Utils.logDebug("OverlapSpinner", "loc height " + loc[1]);

        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);

        Utils.logDebug("OverlapSpinner", "getWindowVisibleDisplayFrame r bottom " );

        // If the overlapping popup would extend past the visible frame, open it below the spinner instead
        boolean jump = (loc[1] + getHeight()*getAdapter().getCount()+getDropDownVerticalOffset())>r.bottom;

        Utils.logDebug("OverlapSpinner", "jump condition+ " + ((loc[1] + getHeight()*getAdapter().getCount()+getDropDownVerticalOffset())+">"+r.bottom));
        Utils.logDebug("OverlapSpinner", "jump condition+ " + jump);

        // Worked case: loc[1] 1000, height 48, 10 items and position 3 give 1000 + 480 - 144 =
        // 1336. With a visible bottom of 1280 the offset becomes 48, placing the popup just under
        // the spinner.
        if (jump)
            setDropDownVerticalOffset(getHeight());
    }
}
