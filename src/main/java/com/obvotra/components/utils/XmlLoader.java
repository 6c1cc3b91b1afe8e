/*
 * Returns the text of a remote document and keeps a local copy through FileCache. A cached file
 * older than cacheTime milliseconds is deleted. The failed open that follows then makes getXml
 * download the URL into that file and read it back. Lines are joined without separators, and an
 * empty string comes back when neither source yields a reader.
 */
package com.obvotra.components.utils;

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
import java.net.ConnectException;

public class XmlLoader {
	
	FileCache fileCache;
	
	public XmlLoader(Context c,String folderName){
		fileCache = FileCache.getInstance(c,folderName);
	}
	
	public String getXml(String filename, Long cacheTime){
		File f = fileCache.getFile(filename);
		// For example, a file modified at 1000 with cacheTime 500 is stale once the clock passes
		// 1500.
		if (f!=null && (f.lastModified()+cacheTime)<System.currentTimeMillis())
			f.delete();
		String response="";
		
		BufferedReader r = null;
		try{
			// A missing or just-deleted file makes this throw, which triggers the download.
			r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		}catch(Exception e){
			try {
				// open the remote connection as stream, with connection failed treatment
				InputStream openStream = (java.io.InputStream)(new java.net.URL(filename)).getContent();
				// create output stream to write in
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(openStream, os);
				os.close();
				r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			} catch (ConnectException e1) {
				Log.e("xmlloader","Cannot connect to host "+filename);
				e1.printStackTrace();
			} catch (Exception e2) {
				Log.e("xmlloader","Exception bringing from web "+filename);
				e2.printStackTrace();
				// Drops a partial download so a later call does not treat it as cached.
				if (f!=null)
					f.delete();
			}
		}
		
		if (r!=null){
			StringBuilder total = new StringBuilder();
	        String line;
	        try {
	        	while ((line = r.readLine()) != null) {
	        		total.append(line);
	        	}
	        } catch (IOException e) {
	        	Log.e("XMLLoader","Error in reading r");
	        } finally {
	        	try {
	        		r.close();
	        	} catch (IOException e) {
	        		Log.e("XMLLoader","Error in closing r");
	        	}
	        }
	        response = total.toString();
	        Log.i("XMLLoader", "Response " + response);
		}
		return response;
	}
}
