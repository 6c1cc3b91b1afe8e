/*
 * BitmapHelper's implementation downloads uri into file and deletes the file when that fails.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;

import java.io.File;

/**
 * Writes the image that uri names into file, for BitmapHelper to decode.
 */
public interface BitmapLoader {

	void load(Context context, String uri, File file);
}
