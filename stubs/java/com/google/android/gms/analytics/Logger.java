/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Logger): an analytics
 * service, not rebuilt.
 */
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
