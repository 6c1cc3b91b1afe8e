/*
 * Produces a bitmap file from one fixed drawable resource. load ignores the context and uri,
 * decodes the resource given at construction and writes it to the target file as JPEG.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A simple implementation of {@link BitmapLoader} that decode a bitmap
 * from a resource and write it to a File.
 */
public class ResourceBitmapLoader implements BitmapLoader {

    private final Resources mResources;
    private final int mResId;
    
	public ResourceBitmapLoader(Resources resources, int resId) {
		mResources = resources;
		mResId = resId;
	}
	
	@Override
	public void load(Context context, String uri, File file) {

		Bitmap map = BitmapFactory.decodeResource(mResources, mResId);

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting. If the file cannot be opened, the
			// FileNotFoundException is only printed and nothing is written.
			map.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not compress succeeded, but only if it was opened.
			if (out!=null)
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
}
