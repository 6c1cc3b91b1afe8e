/*
 * Nesting class for ImageCallback; Listeners.ImageCallback extends it, so either type serves.
 */
package com.obvotra.components.utils;

/**
 * Callbacks that the ad code asks of its screen.
 */
public class Callbacks {

	/** A screen that shows a result image; ads load into it only while it is active. */
	public interface ImageCallback {
		boolean isActive();
	}
}
