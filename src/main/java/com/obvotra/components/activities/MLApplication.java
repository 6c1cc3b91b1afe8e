/*
 * Sets up app-wide services once at start: leak watching when enabled, analytics with the stored
 * opt-out applied again, a Volley request queue backed by OkHttp, and two resource fixes. It also
 * keeps a static visible flag that MLActivity sets on resume and pause, and clears image and
 * component caches when the system reports low memory or asks to trim.
 */
package com.obvotra.components.activities;

import okhttp3.OkHttpClient;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.toolbox.Volley;
import com.obvotra.components.cache.ComponentInitializer;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.leakfixes.ZygoteResourceFix;
import com.obvotra.components.net.HttpStackAdapter;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

public class MLApplication extends Application {

    /**
     * Null unless AppConfig.leakWatcherEnabled was true when onCreate ran.
     */
    private com.squareup.leakcanary.RefWatcher refWatcher;

    /**
     * Returns null when leakWatcherEnabled is off or context is null. Otherwise it casts the
     * application context, so the manifest must declare this class or a subclass as the
     * application.
     */
    public static com.squareup.leakcanary.RefWatcher getRefWatcher(Context context) {
        if (AppConfig.leakWatcherEnabled && context != null) {
            MLApplication mLApplication = (MLApplication) context.getApplicationContext();
            return mLApplication.refWatcher;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppConfig.leakWatcherEnabled)
            refWatcher = com.squareup.leakcanary.LeakCanary.install(MLApplication.this);

        AnalyticsTracker.initAnalytics(this);
        // initAnalytics clears any opt-out, so the choice saved in the settings is applied again.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sendappusageoption", true))
            AnalyticsTracker.optOutAnalytics(this);

        // The queue uses OkHttp through HttpStackAdapter and is built only above SDK 8.
        if ((AppConfig.sdkVersion > 8) && getApplicationContext() != null)
            Volley.newRequestQueue(getApplicationContext(), new HttpStackAdapter(new OkHttpClient()));

        // Both fixes are applied after analytics and networking are set up.
        ZygoteResourceFix.fixZygoteResources(this);
        ZygoteResourceFix.fixViewConfiguration(this);
    }

    /**
     * true if the app is in front, false otherwise
     */
    private static boolean visible;

    /**
     * Called by MLActivity; since the leaving activity pauses before the next one resumes, the
     * flag ends up true while an MLActivity is in front.
     */
    public static void setVisible(boolean visibility) {
        visible=visibility;
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    public void onLowMemory() {
        Utils.logError("MLApplication", "LOOOOOOOOOOOOWWWWWWWWWWWWWWWWW MEMORY!!!!!!!!!!!!!!!!!!!");

        // Both the component cache and Glide's memory cache are cleared before the framework is
        // told.
        ComponentInitializer.clearCache(getApplicationContext());
        GlideImageLoader.clearMemCache(getApplicationContext());

        super.onLowMemory();
    }

    /**
     * The caches are cleared at every trim level; the switch only logs the level's name.
     */
    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        ComponentInitializer.clearCache(getApplicationContext());
        // Glide receives the level, so it can decide how much to drop.
        GlideImageLoader.trimMemory(getApplicationContext(), level);

        Utils.logError("MLApplication", "TRIM MEMORY!!!!!!!!!!!!!!!!!!!");
        if (AppConfig.sdkVersion >= 14) {
            switch (level) {
                case TRIM_MEMORY_BACKGROUND:
                    Utils.logError("MLApplication", "TRIM_MEMORY_BACKGROUND!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    Utils.logError("MLApplication", "TRIM_MEMORY_RUNNING_CRITICAL!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_RUNNING_LOW:
                    Utils.logError("MLApplication", "TRIM_MEMORY_RUNNING_LOW!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_MODERATE:
                    Utils.logError("MLApplication", "TRIM_MEMORY_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_COMPLETE:
                    Utils.logError("MLApplication", "TRIM_MEMORY_COMPLETE!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_RUNNING_MODERATE:
                    Utils.logError("MLApplication", "TRIM_MEMORY_RUNNING_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_UI_HIDDEN:
                    Utils.logError("MLApplication", "TRIM_MEMORY_UI_HIDDEN!!!!!!!!!!!!!!!!!!!");
                    break;
                default:
                    break;
            }
            // super.onTrimMemory is called only when the SDK is 14 or above.
            super.onTrimMemory(level);
        }

    }
}
