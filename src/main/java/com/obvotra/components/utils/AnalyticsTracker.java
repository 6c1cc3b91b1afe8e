/*
 * Wraps Google Analytics for the app: initAnalytics picks a tracker id from the package name and,
 * if one exists, sets up the shared GoogleAnalytics instance and tracker. sendEvent and sendTiming
 * send hits only while AppConfig.isEnabledByDefault is true and a tracker exists, so they do
 * nothing before initialization or after it has disabled tracking. optOutAnalytics and
 * ensureAnalytics work on the same static instance.
 */
package com.obvotra.components.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    public static Tracker tracker;
    public static GoogleAnalytics analyticsInstance;

    /**
     * Maps the application's package name to a fixed tracker id; any package not listed returns
     * null, which turns analytics off in initAnalytics.
     */
    public static String trackerIdForPackage(Application application) {
        String packagename = application.getPackageName();
        if (packagename.equals("com.zalrotix"))
            return "UA-00000000-1";
        else if (packagename.equals("com.valrotro"))
            return "UA-00000000-2";
        else if (packagename.equals("com.photomontager"))
            return "UA-00000000-3";
        else if (packagename.equals("com.photomontagerfull"))
            return "UA-00000000-4";
        else if (packagename.equals("com.photofacer"))
            return "UA-00000000-5";
        else if (packagename.equals("com.photofacerfull"))
            return "UA-00000000-6";
        else if (packagename.equals("com.obvotra.pixanimator"))
            return "UA-00000000-7";
        else if (packagename.equals("io.zentevan.pixslider"))
            return "UA-00000000-8";
        else if (packagename.equals("com.superbanner"))
                return "UA-00000000-9";
        else if (packagename.equals("com.superbannerfull"))
                return "UA-00000000-10";       
        return null;
    }

    /**
     * Silently drops the event when analytics is disabled or not yet initialized.
     */
    public static void sendEvent(String category, String action, String label) {
        if (AppConfig.isEnabledByDefault && tracker!=null)
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build()
            );
    }

    /**
     * elapsed_time becomes the timing value and name becomes the timing variable of the hit.
     */
    public static void sendTiming(String category, long elapsed_time, String name, String label) {
        if (AppConfig.isEnabledByDefault && tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder()
                            .setCategory(category)
                            .setValue(elapsed_time)
                            .setVariable(name)
                            .setLabel(label)
                            .build()
            );
        }

    }

    public static void initAnalytics(Application application) {
        String trackerID = trackerIdForPackage(application);
        // This only ever clears the global flag, so once a missing id or an SDK below 9 disables
        // analytics, no later call here turns it back on.
        if (trackerID==null || AppConfig.sdkVersion<9)
            AppConfig.isEnabledByDefault = false;

        if (AppConfig.isEnabledByDefault) {
            analyticsInstance = GoogleAnalytics.getInstance(application);
            // The dispatch period is in seconds, so 30*60 sends queued hits every 1800 seconds,
            // which is every half hour.
            analyticsInstance.setLocalDispatchPeriod(30*60);
            // Each initialization clears any earlier opt-out on the shared instance.
            analyticsInstance.setAppOptOut(false);
            analyticsInstance.setDryRun(false);
            if (AppConfig.debugMode)
                analyticsInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            // Each call creates a fresh tracker and replaces the static one used by the send
            // methods.
            tracker = analyticsInstance.newTracker(trackerID);
            tracker.setAnonymizeIp(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

    }

    /**
     * Gets the instance if needed so that the opt-out holds even when analytics was never
     * initialized.
     */
    public static void optOutAnalytics(Application application) {
        if (analyticsInstance == null)
            analyticsInstance = GoogleAnalytics.getInstance(application);

        if (analyticsInstance != null) {
            analyticsInstance.setAppOptOut(true);
        }
    }

    /**
     * Reinitializes when there is no instance or tracker, or when tracking is opted out; since
     * initAnalytics clears the opt-out, calling this after optOutAnalytics turns tracking back on
     * if it is enabled.
     */
    public static void ensureAnalytics(Application application) {
        if (analyticsInstance==null || tracker==null || analyticsInstance.getAppOptOut()){
            initAnalytics(application);
        }
    }
}
