/*
 * Chooses and trims a directory for cached downloads, and maps each URL to a file in it. When
 * storage is mounted, the constructor uses a folder named dirName in the external cache; otherwise
 * it uses the internal cache directory. It then deletes a same-named folder at the root of
 * external storage. Finally it empties the cache if it holds over 50 MB while under 200 MB is free
 * externally, or over 200 MB in any case. getInstance keeps one shared instance.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class FileCache {
    
    private File cacheDir;
    private static FileCache fc = null;
    
    public static FileCache getInstance(Context context, String dirName){
    	// Later calls return the first instance, whatever dirName they pass.
    	if (fc==null){
    		fc = new FileCache(context, dirName);
    	}
    	return fc;
    }
    
    public FileCache(Context context, String dirName){
        //Find the dir to save cached images
        String sdState = android.os.Environment.getExternalStorageState();
        
        if(sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
        	cacheDir = new File(context.getExternalCacheDir(), dirName);
        }
        else {
            // The internal cache is used as it is, without a dirName subfolder.
            cacheDir=context.getCacheDir();
        }
        
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        
        //delete old cache dir
        try{
        File cacheDirOld = new File(android.os.Environment.getExternalStorageDirectory(), dirName);
        if (cacheDirOld.exists()) {
        	clearDir(cacheDirOld);
        	cacheDirOld.delete();
        }
        }
        catch (Exception e){
        	Log.e("Cache", "Problem deleting old cache dir");
        }
        // Measured once, before any clearing. Example: 60 MB of cache with 150 MB free meets the
        // first test and is cleared, while 60 MB with 300 MB free is kept.
        long cache_size = dirSize(cacheDir);
        if (context!=null)
        {
            //check if available space is enough
        try{ 
        if ((context.getExternalCacheDir()!=null))
        {
            StatFs stat = new StatFs(context.getExternalCacheDir().getAbsolutePath());
            double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
            if ((cache_size>50*1024*1024)&&(sdAvailSize<200*1024*1024)){
            	clear();
            }
            Log.i("filecache", " free: "+(sdAvailSize)+" cachedir:"+cacheDir+ " size:"+cache_size+"B");
        }
        }
        catch (IllegalArgumentException e){
        	Log.e("filecache", "Error checking available space");
        }
        
        }
        if (cache_size>200*1024*1024){
        	clear();
        }
    }
    
    public File getFile(String url){
        // The name is the URL's hashCode in decimal, which can be negative, so URLs with equal
        // hash codes share a file. The file may not exist yet.
        String filename=String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }
    
    public void clear(){
        clearDir(cacheDir);
    }
    
    /**
     * Removes files and subfolders depth first and leaves dir itself in place. A failed delete is
     * logged and the loop goes on.
     */
    public void clearDir(File dir){
    	if (dir!=null){
        File[] files=dir.listFiles();
        for(File f:files) {
        	if (f==null)
        		{
            		return;
        		}
        	if (f.isDirectory()){
        		clearDir(f);
        	}
        	boolean ok = f.delete();
        	if (!ok)
        		Log.e("FileCache", "Cache File not deleted "+f.getName());
        }
    	}
    }
    
	/**
	 * Returns the total bytes of all files below dir, counting into subfolders, or 0 when dir
	 * doesn't exist.
	 */
	private static long dirSize(File dir) {
		if(dir.exists()) {
		    long result = 0;
		    File[] fileList = dir.listFiles();
		    for(int i = 0; i < fileList.length; i++) {
		        // Recursive call if it's a directory
		        if(fileList[i].isDirectory()) {
		            result += dirSize(fileList[i]);
		        } else {
		            // Sum the file size in bytes
		            result += fileList[i].length();
		        }
		    }
		    return result; // return the file size
		}
		return 0;
	}

}
