/*
 * Callback that receives a parsed effect on the UI thread, or null when it needs online handling.
 */
package io.zentevan.taskmanager;

public interface OfflineCallback {
    void onEffectLoaded(OfflineEffect oe);
}
