/*
 * Stand-in for the old AdMob SDK (com.google.ads.AdView): an ad service, not rebuilt. A plain
 * empty view; com.valrotro.MainLazyMenu only declares a field of this type.
 */
package com.google.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    public AdView(Context context) {
        super(context);
    }
}
