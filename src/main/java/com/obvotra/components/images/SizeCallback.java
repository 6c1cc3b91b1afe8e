/*
 * Callback that reports a new width and height.
 */
package com.obvotra.components.images;

public interface SizeCallback {
    void onSizeChanged(int w, int h);
}
