/*
 * Returns the text at a URL through a file cache. A cached copy older than ttl milliseconds is
 * deleted first, a missing copy is downloaded into the cache file, and the file is then read back.
 * Lines are joined without separators, and an empty string comes back when nothing could be read.
 */
package com.valrotro;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

public class XmlLoader {
	MemoryCache memoryCache = new MemoryCache();
    FbFileCache fileCache;
	
	public XmlLoader(Context context){
        fileCache=new FbFileCache(context);
    }
	
	 
	String getXml(String url, Long ttl) {
		
		File cachedFile = fileCache.getFile(url);
        if (cachedFile != null) {
        	// Example: with ttl 500, a file written 1000 ms ago is deleted and fetched again.
        	if (cachedFile.lastModified() + ttl < System.currentTimeMillis()) {
        		cachedFile.delete();
        	}
        }
         
        Log.i("TT", "fetching " + url);
        String response = "";
		File f=fileCache.getFile(url);
		BufferedReader reader = null;	
         
			//from file cache
			try {
				// Opening fails when the cached file is absent or was just deleted, which sends
				// control to the download path.
				FileInputStream fin = new FileInputStream(f);
				reader = new BufferedReader(new InputStreamReader(fin));
			} catch (Exception e) {
				
			//from web
			OutputStream os = null;
			try {
				InputStream input=(InputStream) new URL(url).getContent();
			    os = new FileOutputStream(f);
			    FbUtils.CopyStream(input, os);
			    os.close();
			        
			    FileInputStream fin = new FileInputStream(f);
			    reader = new BufferedReader(new InputStreamReader(fin));
			} catch (Exception ex){
				// A partial download is closed and removed so that the next call does not read it
				// as a cached copy.
				if (os != null) {
					try { os.close(); } catch (IOException ioe) {}
					f.delete();
				}
			   }
			}
			
		if (reader!=null) {
			StringBuilder total = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {} 
						 
			response = total.toString();
			try { reader.close(); } catch (IOException e) {}
		}
		
		return response;
	 }
	 
	 public void clearCache() {
		 memoryCache.clear();
		 fileCache.clear();
	 }
}
