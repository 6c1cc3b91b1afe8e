package com.obvotra.components.cache;

import android.content.Context;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;

/**
 * Singleton over the "json" subdirectory of the app cache directory.
 */
public class CacheManager {

	private static final String TAG_FILE_CACHE = "FileCache";

	//Context
	private Context appContext;
	private File cacheDir;
	private static CacheManager instance = null;

	/**
	 * The first caller's context decides; only its application context is kept, so no Activity is
	 * held.
	 */
	public static CacheManager getInstance(Context context) {
		if (instance == null)
			instance = new CacheManager(context);
		return instance;
	}

	private CacheManager(Context context) {

		appContext = context.getApplicationContext();

		cacheDir = new File(Utils.getCacheDirectory(appContext).getAbsolutePath() + "/json");

		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

    /**
     * Writes string into file in cache
     * @param cacheFile The file to be written in
     * @param data The String to be written to disk cache
     * @return true if successful, false if error
     */
    public boolean saveToFile(File cacheFile, String data) {

        boolean success = true;
        boolean failed = false;
        OutputStreamWriter osw = null;

        try {
            // A null file is reported as failure without writing.
            if (cacheFile != null) {

                osw = new OutputStreamWriter(new FileOutputStream(cacheFile));
                osw.write(data);

            } else {
                Utils.logError(TAG_FILE_CACHE, "File not writable: " + cacheFile);
                success = false;
            }
        } catch (FileNotFoundException fileNot) {
            Utils.logErrorWithThrowable(TAG_FILE_CACHE, "File not found " + cacheFile, fileNot);
            success = false;
        } catch (IOException ioe) {
			Utils.logErrorWithThrowable(TAG_FILE_CACHE, "IO problem writing xml " + cacheFile, ioe);
            success = false;
        } finally {
			if (osw != null) {
				try {
					osw.close();

				} catch (Exception ignored) {
					failed = true;
				}
			}
		}

		// A failure on close does not change the result; it is only logged.
		if (success) {
			if (!failed)
				Utils.logDebug(TAG_FILE_CACHE, "Cached file " + cacheFile.getAbsolutePath());
			else
				Utils.logError(TAG_FILE_CACHE, "IO problem closing osw");
		}

		return success;
	}

	/**
	 * Determines name and obtains the cache file for this url
	 * @param url the url to be cached
	 * @param requestProperties URLConnection requestProperties if any
	 * @return file within cache of the url
	 */
	public File getCacheFile(String url, LinkedHashMap<String,String> requestProperties){

		// Name is the decimal of abs(url.hashCode()), followed by
		// abs(requestProperties.hashCode()) when present; e.g. hashes 123 and -45 give "12345".
		// Math.abs leaves Integer.MIN_VALUE negative.
		String fileName = requestProperties != null ?
				String.valueOf(Math.abs(url.hashCode())) +
						String.valueOf(Math.abs(requestProperties.hashCode())) :
				String.valueOf(Math.abs(url.hashCode()));
		File f = new File(cacheDir, fileName);
		Utils.logDebug(TAG_FILE_CACHE, "File " + f.getAbsolutePath());

		return f;
	}

	public void clear(Context context) {

		// Removes the directory's contents; cacheDir itself is kept.
		ComponentInitializer.deleteDirectory(cacheDir);

	}

	/**
     * Checks that the cache dir exists
     * @return true if is ready, false otherwise
	 */
	public boolean cacheDirExists() {

		return (cacheDir != null && cacheDir.exists());
	}

    /**
     * Checks that the cache dir exists in disk and if not it
     * creates it.
     */
    public void createCacheDir() {
        // Re-creates the directory if something removed it; a no-op when it exists.
        if (cacheDir != null) {
            cacheDir.mkdirs();
        }
    }

}
