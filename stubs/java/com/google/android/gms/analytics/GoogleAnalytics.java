/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics): an
 * analytics service, not rebuilt. One instance per process that keeps its settings; its trackers
 * send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * The level is only stored, and this logger writes nothing, whereas the library's logger
     * prints messages at or above the level set.
     */
    private final Logger logger = new Logger() {
        private int logLevel = LogLevel.WARNING;

        public void setLogLevel(int level) {
            logLevel = level;
        }
    };
    private int dispatchPeriod;
    private boolean appOptOut;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
