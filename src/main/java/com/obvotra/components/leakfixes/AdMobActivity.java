/*
 * A throwaway activity that ends itself as soon as it is created. launch starts it with an
 * explicit component intent built from the application context, and onCreate calls finish right
 * after the superclass setup, logging each step. The constructor stores the first instance ever
 * created in a static field, which getInstance returns; later instances never replace it.
 */
package com.obvotra.components.leakfixes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.utils.Utils;

/**
 * Activity class created to fix AdMob leak of activities
 */
public final class AdMobActivity extends MLActivity {

    private static AdMobActivity instance = null;

    public AdMobActivity()
    {
        if (instance == null)
        {
            instance = this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logInfo("AdMobLeakFix", "in onCreate - AdMobActivity leak fix admob");
        this.finish();
    }

    public static AdMobActivity getInstance() {
        return instance;
    }

    /**
     * Starts the AdMobActivity, which finishes itself right away
     */
    public static final void launch(Activity activity)
    {
        Intent i = new Intent();
        // The application context is used only to build the ComponentName; the start itself goes
        // through the caller's activity.
        i.setComponent(new ComponentName(activity.getApplicationContext(), AdMobActivity.class));
        activity.startActivity(i);
        Utils.logInfo("AdMobLeakFix", "in startAdMobActivity leak fix admob");
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        Utils.logInfo("AdMobLeakFix", "in onDestroy - AdMobActivity leak fix admob");
    }
}
