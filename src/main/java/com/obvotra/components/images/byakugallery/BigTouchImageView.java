/*
 * A TouchImageView with only the two constructors that Android needs to build it in code and from
 * layout XML; it adds no behaviour.
 */
package com.obvotra.components.images.byakugallery;

import android.content.Context;
import android.util.AttributeSet;

import com.obvotra.components.views.TouchImageView;

/**
 * The zoomable view that shows the finished image at full size (Done's big_finished_image).
 */
public class BigTouchImageView extends TouchImageView {

    public BigTouchImageView(Context context) {
        super(context);
    }

    public BigTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
