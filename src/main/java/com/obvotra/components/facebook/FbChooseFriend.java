/*
 * Lists the user's friends from a Graph API JSON response in the friends extra, showing each
 * friend's profile picture and name. Tapping a friend requests that friend's albums
 * asynchronously, then starts FbChooseAlbum with the response under request code 12. The photo
 * path that comes back is returned to this activity's caller with whereFrom set to 2, and the
 * activity finishes.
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

public class FbChooseFriend extends Activity {  
	// Facebook Application ID
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	ListView list;
	FbLazyAdapter adapter;
	/**
	 * Parallel lists by position: friend ids for requests, large picture URLs for images, and
	 * names for labels.
	 */
	ArrayList<String> albumsIdList;
	ArrayList<String> albumsList;
	ArrayList<String> albumsTagList;
	String cover_photo,friends,id_2;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.fbfriends);  
		Utils.setTitle(this, getString(R.string.choose_friend),R.id.facebook_text);

		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		FbSessionStore.restore(mFacebook, this);	

		list=(ListView)findViewById(R.id.ListView01);

		//Arrays for the friends
		albumsList = new ArrayList<String>();
		albumsTagList = new ArrayList<String>();
		albumsIdList = new ArrayList<String>();			

		//Get all the name of the friends of the user
		friends=getIntent().getExtras().getString("friends");
		try {
			JSONArray thealbums = Util.parseJson(friends).getJSONArray("data");
			Log.i("AndroidPhotoMontager", Integer.toString(thealbums.length()));

			for (int i=0; i< thealbums.length();i++){

				try {
					id_2=thealbums.getJSONObject(i).getString("id");
					albumsIdList.add(id_2);
					albumsTagList.add(thealbums.getJSONObject(i).getString("name"));

					//Get the picture of the friend
					albumsList.add("https://graph.facebook.com/" + id_2 + "/picture?type=large&access_token=" + mFacebook.getAccessToken());

				} catch (JSONException e) {
					// A missing id means nothing was added yet, so one empty entry per list keeps
					// their lengths equal and the row still shows.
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

		adapter=new FbLazyAdapter(this, albumsList,albumsTagList);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){


			// A friend id of 456 at the tapped position gives the request path 456/albums;
			// FriendRequestListener receives the response.
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Request the albums of the chosen friend
				Log.i("AndroidPhotoMontager", "clicked on: " + Integer.toString(position) + " " + albumsIdList.get(position));
				mAsyncRunner.request(albumsIdList.get(position) + "/albums", new FriendRequestListener() );      				
			}
		});	



	}  


	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) {
		if (requestCode == 12) {
			// A null data intent, as when the user backs out of the album picker, throws inside
			// the try and is ignored silently, which leaves this activity open.
			try{
				Intent myIntent = new Intent();
				myIntent.putExtra("chosenPhoto",data.getStringExtra("chosenPhoto"));
				// whereFrom 2 is added only on this path; FbChooseAlbum's own result carries just
				// chosenPhoto.
				myIntent.putExtra("whereFrom", 2);
				this.setResult(RESULT_OK, myIntent);
				adapter = null;
				list.setAdapter(null);
				finish();

			}catch (Exception e){};
		}
	}

	
	   public class FriendRequestListener extends BaseRequestListener {
	        public void onComplete(final String response, final Object state) {
            
             // onComplete runs on the SDK's request thread, so the launch of FbChooseAlbum is
             // posted to the UI thread with the JSON as its albums extra.
             runOnUiThread(new Runnable() {
                       public void run() {
                     	  Intent myIntent = new Intent(FbChooseFriend.this, FbChooseAlbum.class);
                     	  myIntent.putExtra("albums", response);
         				  startActivityForResult(myIntent, 12);
                       }
             });         
     }
	   }
	
	

}
