/*
 * Saves images for the user. selectFilename finds the first free numbered name in a folder, and
 * saveToFolder writes a bitmap there as JPEG and registers it with the media scanner.
 * changeDefaultFolder opens DirectoryPicker so another folder can be chosen. Errors show as short
 * toasts carrying a code such as PATH_PROBLEM.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Save{	
	/**
	 * Request code for DirectoryPicker; the chosen folder comes back in the calling activity's
	 * onActivityResult under this code.
	 */
	public static final int CHANGE_DIR = 0; // choose DIR
  /**
   * Example: appName "App" and format "jpg" try App_1.jpg, then App_2.jpg and so on until a name
   * is free. Only the name is returned, not the folder it was checked in, and the folder is
   * created when it is missing.
   */
  public static String selectFilename(Context c, String default_folder, String appName, String format){
	  int count = 1;
	  String filename = appName + "_" + count + "." + format;
	  String path = default_folder;
	  
	    if ((path==null)||(path.equals(""))) {
	    	Toast.makeText(c, c.getString(R.string.error_short)+" PATH_PROBLEM"  , Toast.LENGTH_SHORT).show();
	    	path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" +appName;
	    }
    
	    File dir = new File(path);
	    if (!dir.exists()) dir.mkdirs();
	    if(!dir.isDirectory()){
	    	Toast.makeText(c, c.getString(R.string.error_short)+" DIR_CREATION_PROBLEM"  , Toast.LENGTH_SHORT).show();
	       	path = Environment.getDownloadCacheDirectory().getAbsolutePath()  + "/" +appName;
	     }
	    Log.i("save", "path "+path);
	     
	     File file = new File(path, filename);
	     while(file.exists()){
	    	 count++;
	    	 filename = appName + "_" + Integer.toString(count) + "." + format;
	    	 file = new File(path, filename);
	     }
	     Log.i("save", "filename "+filename);
	  return filename;
  }
  
  /**
   * Writes bmp as JPEG at quality 100 whatever the filename's extension, and returns true only
   * when the file was written. Success and each kind of failure show a toast.
   */
  public static boolean saveToFolder(Context c, Bitmap bmp, String path, String filename){
	    boolean result = true;

	    if(bmp!=null){
	     File file = new File(path,filename);
	       
	   // The catches below go from most to least specific: FileNotFoundException must come before
	   // IOException, its superclass, or the code won't compile.
	   try{
		   FileOutputStream ostream = new FileOutputStream(file);
	       boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
	       // The stream is closed before the compress result is checked, so a failed compression
	       // still releases it.
	       ostream.close();
	       if (!compressed) throw new IOException("JPEG compression failed");
	       MediaScannerConnection.scanFile(c, new String[] { file.toString() }, null,
       new MediaScannerConnection.OnScanCompletedListener() { 
    	   public void onScanCompleted(String path, Uri uri) { } });
	       }
	    
	   catch(FileNotFoundException e){
	        Toast.makeText(c, c.getString(R.string.error_short) + " FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
	        e.printStackTrace();
	        result = false;
	        }
	    
	   catch(IOException e){
	        Toast.makeText(c, c.getString(R.string.error_short) + " IO_EXCEPTION", Toast.LENGTH_SHORT).show();
	        e.printStackTrace();
	        result = false;
	        }
	   
	   catch(Exception e){
	    Toast.makeText(c, c.getString(R.string.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
	    e.printStackTrace();
	    result = false;
	    }
	   if (result == true) {
	        Toast.makeText(c, c.getString(R.string.saved) , Toast.LENGTH_SHORT).show();
	   }
	    }
	  else{
	   Toast.makeText(c, c.getString(R.string.error_short) + " BMP_NULL_ERROR", Toast.LENGTH_SHORT).show(); 
	   result = false;
	  }
	  return result; 
	 }
  
	/**
	 * Starts the picker and returns an empty string at once; the new folder arrives later through
	 * onActivityResult.
	 */
	public static String changeDefaultFolder(Activity photoMontager, String default_folder) {
				    Intent i = new Intent(photoMontager, DirectoryPicker.class);
				    i.putExtra("actualDir", default_folder);
					photoMontager.startActivityForResult(i, CHANGE_DIR);
		return "";
	}
	}
