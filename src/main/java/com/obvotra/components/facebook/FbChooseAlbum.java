/*
 * Lists one user's photo albums from a Graph API JSON response passed in the albums extra, showing
 * each album's cover picture and name. Tapping an album requests its photos asynchronously, and
 * the listener switches back to the UI thread to start FbChoosePhoto with the response under
 * request code 12. When that activity returns, the chosen photo path is passed on as this
 * activity's own result and the activity finishes, so the choice travels back up the chain of
 * pickers.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FbChooseAlbum extends Activity {  
	// Facebook Application ID
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	ListView list;
	FbLazyAdapter adapter;
	/**
	 * Parallel lists indexed by list position: album ids for requests, cover URLs for images, and
	 * names for labels.
	 */
	ArrayList<String> albumsIdList;
	ArrayList<String> albumsList;
	ArrayList<String> albumsTagList;
	String cover_photo,albums,chosenEffect,chosenEffectU,chosenEffectTt;
	private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.fbalbums);  
		Utils.setTitle(this, getString(R.string.choose_album),R.id.facebook_text);
		
		mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // The session is restored before the loop below embeds mFacebook.getAccessToken() in each
        // cover URL.
        FbSessionStore.restore(mFacebook, this);

		list=(ListView)findViewById(R.id.ListView01);

	
		//Arrays for the albums
		albumsList = new ArrayList<String>();
		albumsTagList = new ArrayList<String>();
		albumsIdList = new ArrayList<String>();			

		//Get all the albums of the user
		albums=getIntent().getExtras().getString("albums");
		try {
			JSONArray thealbums = Util.parseJson(albums).getJSONArray("data");
			Log.i("AndroidPhotoMontager", Integer.toString(thealbums.length()));

			for (int i=0; i< thealbums.length();i++){

				try {
					cover_photo=thealbums.getJSONObject(i).getString("cover_photo");
					albumsIdList.add(thealbums.getJSONObject(i).getString("id"));
					albumsTagList.add(thealbums.getJSONObject(i).getString("name"));

					//Get the picture of the album
					albumsList.add("https://graph.facebook.com/" + cover_photo + "/picture?access_token=" + mFacebook.getAccessToken());
					Log.i("AndroidPhotoMontager", thealbums.getJSONObject(i).getString("name") + " " +"http://graph.facebook.com/" + cover_photo + "/picture?type=large");

				} catch (JSONException e) {
					// When cover_photo is missing nothing has been added yet, so one empty entry
					// per list keeps the three lists the same length.
					albumsList.add("");
					albumsIdList.add("");
					albumsTagList.add("");
				}
			}

		} catch (FacebookError e) {
			Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("AndroidPhotoMontager", Integer.toString(albumsList.size()));
		adapter=new FbLazyAdapter(this, albumsList,albumsTagList);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			

			// position indexes albumsIdList, so an album id of 123 gives the request path
			// 123/photos; the response arrives in AlbumRequestListener.
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Request the photos of the chosen album
					mAsyncRunner.request(albumsIdList.get(position) + "/photos", new AlbumRequestListener() );      				
			}
		});	



	}  


	@Override
    protected void onActivityResult(int requestCode, 
		     int resultCode, Intent data) {
	if (requestCode == 12) {
		try{
			Intent myIntent = new Intent();
			// If the photo picker returned no data intent, getStringExtra throws, the catch logs
			// it, and this activity stays open.
			myIntent.putExtra("chosenPhoto",data.getStringExtra("chosenPhoto"));
			this.setResult(RESULT_OK, myIntent);
			adapter.notifyDataSetChanged();
			list.setAdapter(null);
			finish();
			
		}catch (Exception e){
			Log.e("FBChooseAlbum", "Error in activity result");
		}
	 }
    }
	
	public class AlbumRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
            
                // onComplete runs on the SDK's request thread, so the launch is posted with
                // runOnUiThread, carrying the raw JSON as chosenAlbum.
                runOnUiThread(new Runnable() {
                          public void run() {
                        	  Intent myIntent = new Intent(FbChooseAlbum.this, FbChoosePhoto.class);
                        	  myIntent.putExtra("chosenAlbum", response);
            				  startActivityForResult(myIntent, 12);
                          }
                });
            
    }
}
}
