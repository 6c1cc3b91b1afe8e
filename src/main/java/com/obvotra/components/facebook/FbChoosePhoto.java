/*
 * Shows the photos of one album as a thumbnail grid built from the Graph API JSON in the
 * chosenAlbum extra. Tapping a thumbnail downloads that photo's full-size source in
 * GetFacebookPhoto, an AsyncTask that decodes the image and saves it as a JPEG in a cache
 * directory. onPostExecute then returns the saved file's path as chosenPhoto and finishes, and
 * FbChooseAlbum receives that result under request code 12.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FbChoosePhoto extends Activity {  
	// Your Facebook Application ID
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	GridView list;
	LazyAdapterGrid adapter;
	/**
	 * Parallel lists by position: albumsList holds the thumbnail (picture) URLs shown in the grid,
	 * and albumsTagList holds the full-size source URLs downloaded on click.
	 */
	ArrayList<String> albumsList;
	ArrayList<String> albumsTagList;
	String chosenAlbum,cover_photo;
	private Facebook mFacebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.fbphotos);
		Utils.setTitle(this, getString(R.string.choose_photo),R.id.facebook_text);
		
		mFacebook = new Facebook(APP_ID);
		
        FbSessionStore.restore(mFacebook, this);

		list=(GridView)findViewById(R.id.gridview);

		// Columns have a fixed width of 150 pixels with no stretching, so AUTO_FIT decides how
		// many columns fit the grid width.
		list.setColumnWidth(150);
		list.setNumColumns(GridView.AUTO_FIT);
		list.setStretchMode(GridView.NO_STRETCH);
		list.setPadding(leftPadding(), 0, 0, 0);
		albumsList = new ArrayList<String>();
		albumsTagList = new ArrayList<String>();
		chosenAlbum=getIntent().getExtras().getString("chosenAlbum");
		try {
			JSONArray thealbums = Util.parseJson(chosenAlbum).getJSONArray("data");

			for (int i=0; i< thealbums.length();i++){

				try {
					albumsTagList.add(thealbums.getJSONObject(i).getString("source"));
					albumsList.add(thealbums.getJSONObject(i).getString("picture"));
				} catch (JSONException e) {
					// When source is missing nothing has been added yet, so an empty entry in each
					// list keeps their lengths equal.
					albumsList.add("");
					albumsTagList.add("");
				}
			}
		} catch (FacebookError e) {
			Log.w("Facebook", "Facebook Error: " + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.w("Facebook", "JSON Error: " + e.getMessage());
	    }


		adapter=new LazyAdapterGrid(this, albumsList,null,null,0);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// A malformed source URL leaves photo null; the task then fails at openStream and
				// finishes the activity with no result.
				URL photo = null;
				try {
                     photo = new URL(albumsTagList.get(position));
                } catch (MalformedURLException e) {
                        Log.e("Fb","Error in photo URL: "+albumsTagList.get(position));
                       e.printStackTrace();
                }
                new GetFacebookPhoto()
                                .execute(photo);				
			}
		});	



	}  
	public int leftPadding(){
		Display display = getWindowManager().getDefaultDisplay(); 
		final int dw = Utils.getWidthOverrided(display);

		// Half of the width's remainder modulo 136: a width of 480 pixels gives 480 % 136 = 72, so
		// the left padding is 36 pixels.
		int paddingleft = (dw%136)/2;
		return paddingleft;
	}
	/**
	 * Resolves a content URI to its file path through the MediaStore DATA column; an empty cursor
	 * makes getString throw.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}



	private class GetFacebookPhoto extends AsyncTask<URL, Integer, File> {
		protected File doInBackground(URL... urls) {
            File cachedir = getBaseContext().getExternalCacheDir();
            String path;
            // Uses the external cache when it exists as a directory, and falls back to the app's
            // internal cache otherwise.
            if(cachedir != null && cachedir.isDirectory ()){
            	path = cachedir.getAbsolutePath();
            }
            else {
            	path = getBaseContext().getCacheDir().getAbsolutePath();
            }       		           
            Log.i("fb", " path "+path);
            
            // Every pick reuses the same file name, so each download overwrites the previous
            // photo.
            File file = new File(path, "face_image_cache");
            
            try {
                    InputStream is = urls[0].openStream();
                    
                    BitmapHelper bh = BitmapHelper.getInstance();
    		        // The stream is decoded together with its URL string; a null bitmap is handled
    		        // below.
    		        Bitmap bmp = bh.decodeStream(is,urls[0].toString());

                    File p = new File(path, "");
                    // mkdirs makes sure the cache directory exists before FileOutputStream opens
                    // the file.
                    p.mkdirs();
                    
                    FileOutputStream out = new FileOutputStream(file);
                    
                    // The output file is already created and truncated at this point. If decoding
                    // fails it stays empty and null is returned.
                    if(bmp!=null) {
                    	// Quality 100 is the highest JPEG quality setting.
                    	bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                    else {
                    	Log.i("facebook", "Error getting picture" );
                    	out.close();
                    	return null;
                    }

            } catch (FileNotFoundException e) {
                    // Each failure finishes the activity and returns null, so no path is
                    // set as the result.
                    FbChoosePhoto.this.finish();
                    e.printStackTrace();
                    return null;
            } catch (IOException e) {
                    FbChoosePhoto.this.finish();
                    e.printStackTrace();
                    return null;
            } catch (NullPointerException e) {
                    FbChoosePhoto.this.finish();
                    e.printStackTrace();
                    return null;
            } 
          // Reached only when the bitmap was written and the stream was closed.
          return file;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread. The path is set as the result unless the download or decoding
		 * failed.
		 */
		protected void onPostExecute(File file) {
			// A null file covers every failure in doInBackground; finishing without setResult
			// leaves the caller with RESULT_CANCELED and no data.
			if (file == null) {
				finish();
				return;
			}

			Intent myIntent = new Intent();
			// The extra holds the absolute cache path ending in face_image_cache, which
			// FbChooseAlbum passes upward unchanged.
			myIntent.putExtra("chosenPhoto",file.toString());
			FbChoosePhoto.this.setResult(RESULT_OK, myIntent);
            adapter = null;
			list.setAdapter(null);
			finish();


		}
	}



}
