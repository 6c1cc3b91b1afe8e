/*
 * Fetches text over HTTP through HttpUtils.get and, for the loadXml calls, keeps a file copy
 * through CacheManager that is served while it is younger than the given ttl. loadXmlWithHeaders
 * finds the cache file for url plus headers, checks its age, and reads it if fresh. Otherwise it
 * calls fetchFromWeb, which stores non-empty responses, and falls back to the stale file when the
 * network returns nothing. requestUrl bypasses the cache entirely and works with either
 * constructor. The cache methods need the Context constructor.
 */
package com.obvotra.components.net;

import android.content.Context;

import com.obvotra.components.cache.CacheManager;
import com.obvotra.components.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

public class XmlLoader {

	/**
	 * Stays null with the no-arg constructor; then only the requestUrl methods are usable.
	 */
	CacheManager cache;

	public XmlLoader(Context context) {
		this.cache = CacheManager.getInstance(context);
	}

	public XmlLoader() {}

	/**
	 * Loads an xml either from cache (if not expired/not found) or from network
	 * @param url  A url we should retrieve the file for
	 * @param ttl  A ttl for the xml
	 * @return xml response
	 */
	public String loadXml(String url, long ttl) {
		return loadXmlWithHeaders(url, null, ttl);
	}

	/**
	 * Loads an xml either from cache (if not expired/not found) or from network, then sends it headers if needed
	 * @param path  A url we should retrieve the file for
	 * @param headers A headers map to send
	 * @param ttl  A ttl for the xml
	 * @return xml response
	 */
	public String loadXmlWithHeaders(String path, LinkedHashMap<String, String> headers, long ttl) {
		Utils.logDebug("XmlLoader", "GET" + path + " ttl " + ttl);
		boolean expired = false;

		if (cache == null) {
			// Fails fast before any cache lookup when the loader was built without a context.
			throw new IllegalArgumentException("Using cache getXML with empty constructor");
		}
		
		File xmlFile = cache.getCacheFile(path, headers);
		Utils.logDebug("XmlLoader", "XML file " + xmlFile);
		//Checks if the xml is expired
		if (xmlFile != null && (xmlFile.lastModified()+ttl) < System.currentTimeMillis()) {
			Utils.logDebug("XmlLoader",
					"Marked as expired xml for " + path + " ttl " + ttl + " " + xmlFile.lastModified() + ttl + "<" + System.currentTimeMillis());
			expired = true;
		}

		//If xml not expired try to read from file
		if (!expired) {
			String readResponse = readCacheFile(xmlFile, path);
			// An empty cached file is treated like a miss, so the network is tried.
			if (readResponse != null && !readResponse.equals("")) {
				Utils.logDebug("XmlLoader", "Restored from xml cache " + path);
				return readResponse;
			}
		}

		//Request from Web
		String response = fetchFromWeb(xmlFile, path, headers);

		// Network failure falls back to the cached copy even if it expired. Without a file this
		// returns null.
		if (response == null || response.equals("")) {
			Utils.logDebug("XmlLoader", "Restored (but expired) from xml cache " + path);
			response = readCacheFile(xmlFile, path);
		}

		return response;
	}


	/** Requests xml response using network call and saves it to cache */
	private String fetchFromWeb(File xmlFile, String path, LinkedHashMap<String, String> headers) {
		String response = requestUrlWithHeaders(path, headers);
		if (response != null && !response.equals(""))	{			
			Utils.logDebug("XmlLoader", "responseFromWeb, url: " + path);
			// The cache directory is created on demand before the first save.
			if (!cache.cacheDirExists()) {
				cache.createCacheDir();
			}
			cache.saveToFile(xmlFile, response);
		}
		return response;
	}
	
	/**
	 * read from cache
	 * @param xmlFile the cached file
	 * @return the file content, or null if the file does not exist
	 */
	private String readCacheFile(File xmlFile, String path)
	{
		BufferedReader r = null;
		String readResponse = null;
		//Tries read cache file
		if (xmlFile != null && xmlFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(xmlFile);
				r = new BufferedReader(new InputStreamReader(fis));
			} catch (FileNotFoundException e) {
				Utils.logErrorWithThrowable("XmlLoader", "Exception in cache file search ", e);
			}
			Utils.logDebug("XmlLoader", "XML from file: " + xmlFile.getName() + " url " + path);
			readResponse = readAllLines(r);
		}
		return readResponse;
	}
	
	/**
	 * read all lines from reader
	 * @param r the reader, closed afterwards
	 * @return the lines joined, or an empty string if there is no reader
	 */
	private String readAllLines(BufferedReader r) {
		String readResponse;
		if (r != null) {
			StringBuilder total = new StringBuilder();
			String line;
			try {
				// readLine drops line terminators, so lines are concatenated without newlines:
				// "a\nb" is returned as "ab".
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				Utils.logError("XmlLoader", "Error in reading r");
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					Utils.logError("XmlLoader", "Error in closing r");
				}
			}
			// After a read error, whatever was read before it is still returned.
			readResponse = total.toString();
		} else {
			readResponse = "";
		}
		return readResponse;
	}

	public String requestUrl(String url) {
		return requestUrlWithHeaders(url, null);
	}

	public String requestUrlWithHeaders(String url, LinkedHashMap<String, String> headers) {
		// No caching here: the response is returned exactly as HttpUtils.get gives it, including
		// null.
		String response = HttpUtils.get(url, headers);
		Utils.logDebug("XmlLoader", " " + url + " response " + response);
		return response;
	}

	/**
	 * Deletes an XML cached already if it exists
	 */
	public void deleteCachedXml(String url) {
		deleteCachedXmlWithHeaders(url, null);
	}

	public void deleteCachedXmlWithHeaders(String url, LinkedHashMap<String, String> headers) {
		// The file is found with the same url-plus-headers key as in loading, so the same headers
		// must be passed to delete that entry.
		File xml = cache.getCacheFile(url, headers);
		if (xml != null && xml.exists()) xml.delete();
	}


}
