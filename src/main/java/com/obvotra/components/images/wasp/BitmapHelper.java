/*
 * Serves bitmaps by uri from a size-bounded memory cache, falling back to files in FileCache
 * folder "wasp" and downloading the missing ones. registerBitmapObserver checks memory first and,
 * on a hit, calls the observer at once on the caller's thread. Otherwise a two-thread pool fetches
 * the file, decodes it, stores it in memory and calls the observer on the pool thread. A failed
 * load leaves the observer uncalled.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obvotra.components.images.cache.BitmapProcessor;
import com.obvotra.components.images.cache.BitmapUtils;
import com.obvotra.components.utils.FileCache;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bitmaps by uri: a memory cache over a file cache (FileCache, folder "wasp"). A bitmap not in
 * memory is loaded in the background, from its file or else downloaded into it, and handed to the
 * observers that wait for it. Creating and decoding are BitmapProcessor's.
 */
public class BitmapHelper extends BitmapProcessor {

	private static BitmapHelper instance;

	/**
	 * Evicts the least recently used entries once the sum of BitmapUtils.byteCount over all
	 * entries passes 8 * 1024 * 1024.
	 */
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return BitmapUtils.byteCount(value);
		}
	};
	/**
	 * At most two loads run at once; further ones queue.
	 */
	private final ExecutorService loaders = Executors.newFixedThreadPool(2);
	private final BitmapLoader urlLoader = new BitmapLoader() {
		public void load(Context context, String uri, File file) {
			try {
				InputStream in = new URL(uri).openStream();
				OutputStream out = new FileOutputStream(file);
				Utils.copyStream(in, out);
				out.close();
				in.close();
			} catch (Exception e) {
				Utils.logError("BitmapHelper", "Could not load " + uri);
				// A partly written file is deleted so that the next request downloads again
				// instead of decoding a broken file.
				file.delete();
			}
		}
	};

	public static synchronized BitmapHelper getInstance() {
		if (instance == null)
			instance = new BitmapHelper();
		return instance;
	}

	/** The bitmap of uri if it is in memory, else null. */
	public Bitmap getBitmap(String uri) {
		return uri == null ? null : memory.get(uri);
	}

	/** Decodes the stream and keeps the bitmap in memory under key. */
	public Bitmap decodeStream(InputStream is, String key) {
		// Decodes at full size with no sampling; a later put under the same key replaces the
		// entry.
		Bitmap bmp = BitmapFactory.decodeStream(is);
		if (bmp != null && key != null)
			memory.put(key, bmp);
		return bmp;
	}

	/**
	 * Hands the observer its bitmap: at once when it is in memory, else once loaded. An empty uri
	 * or an image that can't be had calls nothing.
	 */
	public void registerBitmapObserver(Context context, final BaseBitmapObserver observer) {
		final String uri = observer.getUri();
		if (uri == null || uri.equals(""))
			return;
		final BitmapRef ref = new BitmapRef(uri);
		Bitmap cached = getBitmap(uri);
		if (BitmapUtils.isValid(cached)) {
			observer.doLoad(ref, cached);
			return;
		}
		final Context appContext = context.getApplicationContext();
		loaders.execute(new Runnable() {
			public void run() {
				File file = FileCache.getInstance(appContext, "wasp").getFile(uri);
				Bitmap bmp;
				// The interned string is one lock object per uri text, so two loads of the same
				// uri don't download into the same file at once; the second finds the file and
				// only decodes it.
				synchronized (uri.intern()) {
					// An empty file counts as missing and is downloaded again.
					if (!file.exists() || file.length() == 0)
						urlLoader.load(appContext, uri, file);
					bmp = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
				}
				if (bmp != null) {
					memory.put(uri, bmp);
					// Runs on the pool thread, so observers must post view work to their Handler.
					observer.doLoad(ref, bmp);
				}
			}
		});
	}

	public static class BitmapRef {
		private final String uri;

		BitmapRef(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}
	}
}
