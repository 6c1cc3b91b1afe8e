/*
 * Only interface declarations live here, with no state or code. Each is implemented by the side
 * that waits for the event and handed to the side that raises it. CacheTarget is the widest: it
 * takes the image's URL, cache path and file name, temporary flag and file one setter at a time.
 */
package com.obvotra.components.utils;

import java.io.File;

/**
 * The callback interfaces that screens, loaders and uploads hand each other.
 */
public class Listeners {

	/** Where a downloaded result image goes, and what is told of it once it is there. */
	public interface CacheTarget {
		void setImageUrl(String url);

		void setCachePath(String path);

		void setCacheFileName(String fileName);

		String getCachePath();

		String getCacheFileName();

		void setSavedTemp(boolean savedTemp);

		void setImageFile(File imageFile);
	}

	/** A photo has been copied to a local file. */
	public interface DownloadCallback {
		void onDownloaded(String path);
	}

	/** A screen that shows a result image (and ads beside it). */
	public interface ImageCallback extends Callbacks.ImageCallback {
	}

	/** The host of the effect grid: the favourites changed. */
	public interface Listener {
		void onFavoritesUpdated();
	}

	/** Counts to refresh, and pull-to-refresh to allow only while a list is idle. */
	public interface RefreshListener {
		void onUpdate();

		void setSwipeEnabled(boolean enabled);
	}

	/** An effect was added to the favourites. */
	public interface OnAddFavoritesListener {
		void onAddFavorites();
	}

	/** Progress of a background job. */
	public interface ProgressListener {
		void onProgress(boolean finishing, int progress);

		void refreshDrawer();
	}

	/** The files of a new creation are uploaded. */
	public interface UploadListener {
		/**
		 * UploadListener and Callback both carry the uploaded URL first and the original's URL
		 * second.
		 */
		void submitCreation(String url, String originalUrl);
	}

	/** An image sent to the featured list is uploaded. */
	public interface Callback {
		void onUploadComplete(String imageUrl, String originalImageUrl);
	}
}
