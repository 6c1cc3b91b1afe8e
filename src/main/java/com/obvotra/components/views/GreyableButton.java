/*
 * Gives a disabled Button a visible cue by halving its opacity, with no extra drawables.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that is drawn greyed out (half transparent) while it is disabled.
 */
public class GreyableButton extends Button {

    public GreyableButton(Context context) {
        super(context);
    }

    public GreyableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha is set on every call, so enabling again after disabling brings back full opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
