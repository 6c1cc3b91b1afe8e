/*
 * Lets the user pick a photo from the gallery, the camera or the SocialPhotos screen, then
 * resolves it to a file path and passes it on. Each source is started with startActivityForResult
 * under its own request code, and onActivityResult turns the returned URI or string into a
 * "chosenPhoto" extra. When the caller's "from" extra is 12, the path goes back to the caller
 * through setResult and the activity finishes. Otherwise next_activity is started with the
 * caller's extras copied over. selectedImage is kept across recreation because the camera writes
 * its photo to that URI and it is read back only when the result arrives.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.facebook.SocialPhotos;
import com.obvotra.components.utils.Utils;

/**
 * Subclasses must make next_activity non-null before any result arrives when "from" is not 12,
 * because every forwarding path builds an explicit Intent from it.
 */
public abstract class PickPhotoActivity extends Activity {
	
	
	/**
	 * These refer to the buttons of the layout set in onCreate, and they keep the click listeners
	 * even after onConfigurationChanged replaces the layout.
	 */
	private Button btnGallery, btnCamera, btnFacebook;
	private String chosenEffectTt;
	private String chosenEffectU;
	public Uri selectedImage;
	public Uri uriPhoto ;
	int index;
	
	/**
	 * Request codes that onActivityResult uses to tell which source returned.
	 */
	private static final int GALLERY = 0;
	private static final int CAMERA = 1;
	private static final int FACEBOOK = 2;
	ImageView view;
	PointF start = new PointF();
	PointF end = new PointF();
	Float scale = 1.f;
	Matrix oldMatrix = new Matrix();
	Matrix matrix = new Matrix();
	Boolean fromCamera = false;
	Toast t=null;
	/**
	 * The value 12 switches every result path from starting next_activity to returning the photo
	 * path to the caller.
	 */
	int from=1;
	
	
	private String chosenEffect = null;
	

	public Class <?> next_activity = null;
	
	//adapt layout to landscape mode
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		
	    
	    @SuppressWarnings("deprecation")
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    
	    // Rotations 0 and 180 get the portrait layout, and 90 or 270 get pick_photo_land.
	    if (display.getRotation()==Surface.ROTATION_0 || display .getRotation()==Surface.ROTATION_180 )
	    	setContentView(R.layout.pick_photo);
		else 
			setContentView(R.layout.pick_photo_land);
	    
	    Utils.setTitle(this, getString(R.string.choose_photo), R.id.title_pickphoto);
	    // setContentView created fresh buttons without listeners, so each new button forwards its
	    // click to the matching original button.
	    rebind(R.id.gallery, btnGallery);
	    rebind(R.id.facebook, btnFacebook);
	    rebind(R.id.camera, btnCamera);
	    
	    //disable the camera button if there is no camera
	  	if (!Utils.hasCamera(this)){
	  		Button camera = (Button) findViewById(R.id.camera);
	  		camera.setVisibility(View.GONE);
	  	}
	}
  
	/**
	 * Hands clicks on the button with the given id in the current layout to the listener set up
	 * in onCreate on the original button.
	 */
	private void rebind(int id, final Button original) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				original.performClick();
			}
		});
	}
  
  	@Override
  	protected void onSaveInstanceState(Bundle outState){
  		super.onSaveInstanceState(outState);
  		// The camera writes to selectedImage, so the URI must survive if the activity is destroyed
  		// while the camera app is in front.
  		outState.putParcelable("selectedImage", selectedImage);
  	}
  	
  	@Override
  	public void onRestoreInstanceState(Bundle inState){
  		super.onRestoreInstanceState(inState);
  		selectedImage = inState.getParcelable("selectedImage");
  	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		
		Display display = Utils.getDefaultDisplay(this);
	    
	    if (display.getRotation()==Surface.ROTATION_0 || display .getRotation()==Surface.ROTATION_180 )
	    	setContentView(R.layout.pick_photo);
		else 
			setContentView(R.layout.pick_photo_land);
		
		Utils.setTitle(this, getString(R.string.choose_photo), R.id.title_pickphoto);
		
		// Restoring here as well makes the URI available before any result is delivered.
		if (savedInstanceState != null){
			selectedImage = savedInstanceState.getParcelable("selectedImage");
		}
		
		//disable the camera button if there is no camera
		if (!Utils.hasCamera(this)){
	  		Button camera = (Button) findViewById(R.id.camera);
	  		camera.setVisibility(View.GONE);
	  	}
		
		// The caller's extras must contain "from"; when it is 12 only "index" is read, otherwise
		// the three effect strings are read.
		Bundle b = getIntent().getExtras();
		from = b.getInt("from");
		if (from!=12){
			chosenEffect = b.getString("chosenEffect");
			chosenEffectTt = b.getString("chosenEffectTt");
			chosenEffectU = b.getString("chosenEffectU");
		}else{
			index = b.getInt("index");
		}
		//adding listener to the gallery button
		btnGallery = (Button) findViewById(R.id.gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				i.setType("image/*"); 
				startActivityForResult(i, GALLERY);
			}
		});
		
		//adding listener to the facebook button
		btnFacebook = (Button) findViewById(R.id.facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent myIntent = new Intent(getBaseContext(), SocialPhotos.class);
				startActivityForResult(myIntent, FACEBOOK);
			}
		});
		//adding listener to the camera button 
		
		btnCamera = (Button) findViewById(R.id.camera);
		btnCamera.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				try {
	
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "image.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION,"");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					
					// Inserting an empty row into the external image store produces the URI that
					// the camera fills through EXTRA_OUTPUT, and getPath later turns it into a
					// file path. If this or the launch throws, the error is only logged and no
					// camera starts.
					selectedImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
					
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra( MediaStore.EXTRA_OUTPUT,selectedImage);
	
					startActivityForResult(intent, CAMERA);
				} catch (Exception e){
					Log.e("PickPhoto","Error in selecting image");
				}
	
			}
		});
		
		
		
	}
  
  
  /**
   * Reads the MediaStore DATA column of the first row, which is the file path behind a content
   * URI. An empty result makes getString throw, and the gallery and camera branches catch that and
   * show an error toast.
   */
  public String getPath(Uri uri) {
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
  }

  //what to do with the selected image
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
	  // Cancelled or failed results are ignored, and the activity stays open for another choice.
	  if (resultCode == RESULT_OK) 
	  {
		  //gallery image
		  if ( requestCode == GALLERY)
		  {
			  selectedImage = data.getData();
			  Log.i("main","selected image "+selectedImage);
			  try 
			  {
				  	// Picasa-backed gallery URIs are rejected with a toast, and the user stays on
				  	// this screen.
				  	if (selectedImage.toString().contains("gallery3d.provider/picasa"))
				  		Toast.makeText(this, R.string.picasa_error, Toast.LENGTH_SHORT).show();
				  	else
				  	{
					  	if (from!=12){
						  	Intent myIntent = new Intent(this, next_activity);
						  	// Copying the incoming extras passes "from" and the chosen effect
						  	// strings on to the next screen, next to the new photo path.
						  	myIntent.putExtras(getIntent());
						  	myIntent.putExtra("chosenPhoto", getPath(selectedImage)); 
						  	myIntent.putExtra("whereFrom", 2 ); 
						  	
						  	startActivity(myIntent);
					  	}else{
				  			Intent myIntent = new Intent();
						  	myIntent.putExtras(getIntent());
						  	myIntent.putExtra("chosenPhoto", getPath(selectedImage)); 
						  	myIntent.putExtra("whereFrom", 2 ); 
				  			setResult(RESULT_OK,myIntent);
				  			finish();
				  		}
				  	}
			  } catch (Exception  e)
			  {
				  Toast.makeText(this, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
				  finish();
			  }
		  }
		  
		  //camera image
		  if ( requestCode == CAMERA )
		  {
			  try 
			  {
				  // Records that the photo came from the camera.
				  fromCamera=true;
				  if (from!=12){
					  Intent myIntent = new Intent(this, next_activity);
					  myIntent.putExtras(getIntent());
					  myIntent.putExtra("whereFrom", 2); 
					  myIntent.putExtra("chosenPhoto", getPath(selectedImage));
					  startActivity(myIntent);
				  }else{
				  	Intent myIntent = new Intent();
				  	myIntent.putExtra("chosenPhoto", getPath(selectedImage)); 
				  	myIntent.putExtras(getIntent());
				  	myIntent.putExtra("whereFrom", 2 ); 
		  			setResult(RESULT_OK,myIntent);
		  			finish();
		  		}
				  
			  } catch (Exception  e)
			  {
				  Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
				  finish();
			  }
		  }
		  
		//facebook image
		  if ( requestCode == FACEBOOK)
		  {
			  // This branch calls no getPath and has no try block: SocialPhotos returns the path
			  // itself in its "chosenPhoto" extra, and this branch copies it on unchanged.
			  if (from!=12){
				  Intent myIntent = new Intent(this, next_activity);
				  myIntent.putExtras(getIntent());
				  myIntent.putExtra("whereFrom", 2); 
				  myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto")); //the image is stored in the intent
				  startActivity(myIntent);   	
			  }else{
	  			Intent myIntent = new Intent();
			  	myIntent.putExtras(getIntent());
			  	myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto")); 
	  			setResult(RESULT_OK,myIntent);
	  			finish();
	  		}
		  }
	  }
	  
  }
  
  /**
   * Each concrete picker activity must implement this.
   */
  public abstract void setNext_activity(Class<?> nextActivity);
  
}
