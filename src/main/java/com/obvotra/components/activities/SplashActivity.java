/*
 * Shows an optional splash layout and then, after a delay, starts the activity that a subclass
 * names through setNextActivity. When shouldShowSplash() is true, the layout is loaded and the
 * delay becomes 1000 ms. When it is false, the default 10 ms delay applies. If the layout fails to
 * load, the next activity is launched at once. Each launch also increments the app-rater launch
 * count. onDestroy removes the pending launch.
 */
package com.obvotra.components.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.utils.Utils;

public abstract class SplashActivity extends MLActivity {

    Handler handler;
    Runnable splashRunnable;
    /**
     * Delay in milliseconds before launchNext runs; it is raised to 1000 only when the splash
     * layout loads.
     */
    int splashDelay = 10;

    public Class<?> nextActivity = null;

    public abstract boolean shouldShowSplash();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldShowSplash()) {
            //Load SplashScreen
            try {
                setContentView(AppResources.LayoutRes.splash);
                View view = findViewById(AppResources.IdRes.splash);
                if ( view != null  )
                    view.setDrawingCacheEnabled(false);
                splashDelay = 1000;
            } catch (NoSuchFieldError er) {
                Utils.logError("Splash", "resource not found!");
                // Launches without a delay when the layout is missing or fails. finish() runs even
                // if no next activity is set yet.
                launchNext();
                finish();
                return;
            } catch (Exception e) {
                Utils.logError("Splash", "resource problem!");
                launchNext();
                finish();
                return;
            } catch (OutOfMemoryError e) {
                Utils.logError("Splash", "Out of memory!!!!");
                launchNext();
                finish();
                return;
            }
        }

        AppRater.incrementLaunchCount(this);

        //Launch the next activity after the delay
        handler = new Handler();
        splashRunnable = new Runnable() {
            public void run() {
                launchNext();
            }
        };
        // nextActivity must be set before this fires; otherwise launchNext does nothing and the
        // splash stays open.
        handler.postDelayed(splashRunnable, splashDelay);
    }

    protected void launchNext(){
        if ( nextActivity != null ) {
            startActivity(new Intent(this, nextActivity));
            // Clearing the target stops a second call from starting the activity again.
            nextActivity = null;
            finish();
        }
    }

    public void setNextActivity(Class<?> a){
        this.nextActivity = a;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ( handler != null ) {
            // Removes the pending launch so that a destroyed splash does not start the next
            // activity.
            handler.removeCallbacks(splashRunnable);
        }
    }

}
