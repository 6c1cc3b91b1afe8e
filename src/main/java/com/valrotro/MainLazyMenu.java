/*
 * Shows a grid of effect previews for one category, fetched page by page on background threads,
 * while a separate thread uploads a downscaled copy of the chosen photo. Each page's JSON is
 * parsed off the UI thread into new lists, which are appended on the UI thread, and the working
 * flag allows only one page load at a time. The upload stores the server's root_url and prefix and
 * clears doneUpload, which blocks item clicks until returnRes or errorRes runs. Clicking a preview
 * opens PreviewActivity or FingerPaint, and the prefix and root_url that PreviewActivity returns
 * are passed back as this activity's result.
 */
package com.valrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.ads.AdView;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.net.XmlLoader;
import com.zalrotix.FingerPaint;
import com.zalrotix.PreviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class MainLazyMenu extends Activity {

    String chosen,response;
    /**
     * Parts of the upload response's content-type header split on "&": index 0 becomes root_url
     * and index 1 becomes prefix.
     */
    String[] temp;
    /**
     * Category index from the caller: the feed request sends chosenCat+1, and the value 4 sends
     * clicks to FingerPaint instead of PreviewActivity.
     */
    int chosenCat;
    Context context;
    /**
     * Starts as the caller's photo path and is replaced by the path of the scaled copy once
     * scaling succeeds, so later clicks pass the uploaded file.
     */
    private String chosenPhoto;
    LazyAdapterGrid adapter;
    GridView list;
    /**
     * albumsList (preview URLs), albumsListTags (effect ids) and disabledList grow together, one
     * entry per effect, so a grid position indexes all three.
     */
    ArrayList<String> albumsList, albumsListTags,albumsListTt,albumsListU;
    Button btnMore;

    int currPos;
    
    private Runnable getXml;
    
	ArrayList<Boolean> disabledList;
	
	private AdView adView;
	
	/**
	 * Six string resource ids, paired by position with the six ids in IDCATS.
	 */
	static final int[] CATS = new int[] { R.string.borders,R.string.colors, R.string.t3D, R.string.combos,R.string.btn_split, R.string.textures};
	static final String[] IDCATS = new String[] {"1","2","3","4","5","6"};

	String extraParam = "";
	
	String root_url = "";	
	/**
	 * Both come from the caller and are overwritten by the upload response and by a
	 * PreviewActivity result; an empty prefix is what starts the upload.
	 */
	String prefix = "";	
	
	/**
	 * True while a page load is in flight; set in bringMore and cleared only in gotXml on the UI
	 * thread.
	 */
	Boolean working = false;
	Boolean alreadyDown = false;
	/**
	 * Starts true, so clicks work when no upload runs; returnRes and errorRes both set it back to
	 * true.
	 */
	Boolean doneUpload = true;
	/**
	 * When false, entries after the first 18 across all pages are marked disabled.
	 */
	Boolean purchased = false;
	Boolean purchased_other = false;
	
	/**
	 * Next feed page to request; it advances on every load, even one that fails.
	 */
	int currPage = 1;
	
	/**
	 * For example, on a 720x1280 screen isLastVisible allows up to 7*12 = 84 items, so a short
	 * first page chains loads of pages 2 and 3, stopping once currPage reaches 4.
	 */
	private Runnable gotXml = new Runnable() {
        @Override
        public void run() {
        	if (adapter!=null) adapter.notifyDataSetChanged();
        	working = false;
        	if (isLastVisible(albumsList.size()) && currPage < 4) {
            	bringMore();
            }      
        }
    };
    
    
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.grids);
        
        context = this;

        list = (GridView) findViewById(R.id.gridview);
        // One column per 150 pixels of width, so a 720-pixel-wide screen gets 4 columns.
        list.setNumColumns(maxPics());
        
        list.setOnTouchListener(new OnTouchListener() {
   			@Override
   			public boolean onTouch(View v, MotionEvent event) {
  		 
 			if (working == false) {
 				// Loads the next page when the last visible cell is within about one row of the
 				// end; with 4 columns and 40 items that is position 35 or later.
 				if (list.getLastVisiblePosition() >= list.getCount() - maxPics() - 1) {
 					bringMore();
 				}	
 			}
   			// Returning false leaves the event to the grid, so scrolling and clicks still work.
   			return false;
   			}  
  		}); 
        
        disabledList = new ArrayList<Boolean>();
        albumsList = new ArrayList<String>();
		albumsListTags = new ArrayList<String>();
		albumsListTt = new ArrayList<String>();
		albumsListU = new ArrayList<String>();
        
        Bundle b = getIntent().getExtras();
			
		chosenPhoto = b.getString("chosenPhoto");
		chosenCat = b.getInt("chosenCat");
		extraParam = b.getString("extraParam");
		prefix = b.getString("prefix");
		root_url = b.getString("root_url");
        
		adapter = new LazyAdapterGrid(this, albumsList, albumsListTt, disabledList, 0);
        list.setAdapter(adapter);
                      	
		uploadPhoto = new Runnable(){
	       	 	public void run() {
	       	 		
	       	 		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	         	
	       	 		// An upload runs only without a prefix from the caller; otherwise doneUpload
	       	 		// stays true and clicks go through at once.
	       	 		if (prefix.equals("")) {    			

	       	 			Log.i("UPLOAD", "starting upload...");
	       	 			
	       	 			runOnUiThread(new Runnable() {
	       	 				public void run() {
	       	 					findViewById(R.id.progress).setVisibility(View.VISIBLE);
	       	 				}
	       	 			});
	       	 			
	       	 			doneUpload = false;
	       	 			
	       	 			File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	       	 			File file = new File(path, "image.jpg");		
	       	 			   
	       	 			try {
	       	 				// Writes the scaled JPEG as image.jpg in the app's pictures directory,
	       	 				// then points chosenPhoto at that copy before posting it.
	       	 				scale_img(chosenPhoto,0,path,"image.jpg");
	       	 				chosenPhoto = file.toString();
	       	 				parameters.add(new BasicNameValuePair("image",chosenPhoto));
	       	 				post("https://go.imagefx.example/main/upload",parameters);
	       			   } catch (Exception e) {
	       				   e.printStackTrace();
	       				   runOnUiThread(errorRes);
	       			   }  
	       	 	   
	       	 		}
	       	  	}
	    };	
		        
		// Runs alongside the first page load started at the end of onCreate.
		Thread thread =  new Thread(null, uploadPhoto, "UploadThread");
        thread.start();
        	       
        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {     
            	if (doneUpload) {
            		// Category 4 opens FingerPaint without waiting for a result; every other
            		// category opens PreviewActivity with request code 123.
            		if (chosenCat != 4) {
            			Intent myIntent = new Intent(getBaseContext(), PreviewActivity.class);           		        
	            		myIntent.putExtra("chosenEffect",albumsListTags.get(position));
	            		myIntent.putExtra("chosenPhoto",chosenPhoto);
	            		myIntent.putExtra("purchased", purchased_other);
	            		myIntent.putExtra("root_url",root_url);
	            		myIntent.putExtra("prefix",prefix);
	            		
	            		startActivityForResult(myIntent,123);
            		}
            		else {
            			Intent myIntent = new Intent(getBaseContext(), FingerPaint.class);           		        
	            		myIntent.putExtra("chosenPhoto",chosenPhoto);
	            		myIntent.putExtra("chosenEffect",albumsListTags.get(position));
	           		        
	            		startActivity(myIntent);
            		}
            	}
            	else Toast.makeText(MainLazyMenu.this, "Uploading image, please wait and try again", Toast.LENGTH_SHORT).show();
            }
        });
    
        
        bringMore();
    }
    
    
    /**
     * Starts a page load unless one is already running; calls made while working is true do
     * nothing.
     */
    public void bringMore() {
		 getXml = new Runnable(){
		 	public void run() {
		 		working = true;
		 		final ArrayList<Boolean> newDisabled = new ArrayList<Boolean>();
		 		final ArrayList<String> newTags = new ArrayList<String>();
		 		final ArrayList<String> newUrls = new ArrayList<String>();
					
				Long ttl = 86400000L;
				
				XmlLoader l = new XmlLoader(getBaseContext());
				// Requests page currPage of category chosenCat+1, with ttl passed through to
				// XmlLoader.
				String response = l.loadXml("http://imagefx.example/xml/modif/" + Integer.toString(currPage) + "?cat=" + Integer.toString(chosenCat+1),ttl);	
				
				currPage++;
				
				try {
					JSONArray thealbums = Util.parseJson(response).getJSONArray("data");
	
					for (int i = 0; i < thealbums.length(); i++) {
						try {
							if (purchased == false) {
							// Counts entries already shown plus those from this page, so indices 0
							// to 17 stay enabled and index 18 onward is disabled.
							if (disabledList.size()+newDisabled.size()>17) {
								newDisabled.add(true);
							}
							else {
								newDisabled.add(false);
							}
							}
							else newDisabled.add(false);
							
							newTags.add(thealbums.getJSONObject(i).getString("effid"));
							newUrls.add("http://cdn.imagefx.example/cdn/images/modify_previews/"+thealbums.getJSONObject(i).getString("effid")+".jpg");	
						}
						catch (JSONException e) {
							// The disabled flag was added before the failing getString, so adding
							// blanks to both other lists keeps all three the same length.
							newUrls.add("");
							newTags.add("");
						}
					}
				} catch (FacebookError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				 // The shared lists are changed only on the UI thread, after the whole page is
				 // parsed, so the adapter never sees a half-added page.
				 runOnUiThread(new Runnable() {
				 	public void run() {
				 		disabledList.addAll(newDisabled);
				 		albumsListTags.addAll(newTags);
				 		albumsList.addAll(newUrls);
				 		gotXml.run();
				 	}
				 });
		 	}
		 };
		 
		 // The flag is set before the thread starts, so a second call made before run() begins
		 // cannot start a duplicate load.
		 if (!working) {
			 working = true;
			 Thread thread =  new Thread(null, getXml, "getXml");
		     thread.start();
		 }
	 }
      
	
	public int maxPics() {
	    Display display = getWindowManager().getDefaultDisplay();
	    int dw = display.getWidth();
		
		return dw/150;
	}

	/**
	 * True when total is below (height/100)*(width/100); a 1080x1920 screen gives 10*19 = 190.
	 */
	public Boolean isLastVisible(int total) {
		Display display = getWindowManager().getDefaultDisplay();
		int dh = display.getHeight()/100;
		int dw = display.getWidth()/100;
	
		if (total < dh*dw)
			return true;
		else return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 

		// Only request 123 (PreviewActivity) is handled; on RESULT_OK its prefix and root_url
		// replace this activity's values and are set as this activity's own result for its caller.
		switch(requestCode) { 
	 		case (123) : 
	 			
	 			if (resultCode == RESULT_OK) { 
	 				prefix = data.getStringExtra("prefix");
	 				root_url = data.getStringExtra("root_url");
	
			        Intent resultIntent = new Intent();
			        resultIntent.putExtra("prefix", prefix);
			        resultIntent.putExtra("root_url", root_url);
			        Log.i("received",prefix + " " + root_url);
			        setResult(Activity.RESULT_OK,resultIntent);
	 			}
	 		break; 
		} 
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();

	  LinearLayout layout = (LinearLayout)findViewById(R.id.ad);

      layout.removeAllViews();

      albumsList.clear();
	  albumsListTags.clear();
	  albumsListTt.clear();
	  albumsListU.clear();	  
	  
	  adapter = null;
	  list.removeAllViewsInLayout();
	  
	  context = null;

	  System.gc();

	 }

	  /**
	   * Runs on the upload thread; it blocks until the server answers or a timeout passes, then
	   * reports through returnRes or errorRes on the UI thread.
	   */
	  public void post(String url, List<NameValuePair> nameValuePairs) {

		    HttpParams httpParameters = new BasicHttpParams();
		    
		    // 30-second limits on connecting, on waiting for data, and on getting a connection
		    // from the manager.
		    int timeoutConnection = 30000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    
		    int timeoutSocket = 30000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    ConnManagerParams.setTimeout(httpParameters, 30000);
		      
		    
		    HttpClient httpClient = new DefaultHttpClient(httpParameters);
		    HttpPost httpPost = new HttpPost(url);

		    try {
		    	
		    	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);           

		    	for (int index=0; index < nameValuePairs.size(); index++) {
		    		// A pair named "image" in any letter case is sent as a file read from the path
		    		// in its value; other pairs are sent as text parts.
		    		if (nameValuePairs.get(index).getName().equalsIgnoreCase("image")) {
		    			
		    			String imagePath = nameValuePairs.get(index).getValue();
		                
		                entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(imagePath)));
		    			
		    		} else {
		    			
		                entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
		    		}
		    	}

		    	httpPost.setEntity(entity);
		    	
		        try {
		            HttpResponse response = httpClient.execute(httpPost);
		            
		            // the server answers with "root_url&prefix" in the content type header
		            temp = response.getEntity().getContentType().getValue().split("&");
		            // A header without "&" makes temp[1] throw, and the catch below reports it
		            // through errorRes.
		            prefix = temp[1];
		            root_url = temp[0];
		        } catch (Exception e) {
		        	runOnUiThread(errorRes);
		        	return;
		        } 
		      } catch (Exception e) {
			  	  runOnUiThread(errorRes);
			  	  return;
		      }	
		      runOnUiThread(returnRes);
		      return;
		  }
		  
		    /**
		     * Runs on the UI thread after a successful post: re-enables clicks and hides the
		     * progress view.
		     */
		    private Runnable returnRes = new Runnable() { 
		        public void run() {
		             Log.i("UPLOAD", "finished! prefix=" + prefix + " root=" + root_url);
		             doneUpload = true;
		        	 findViewById(R.id.progress).setVisibility(View.GONE);
		        }
		    };
		    
		    /**
		     * Handles every upload failure: clicks are re-enabled even though prefix and root_url
		     * were not updated.
		     */
		    private Runnable errorRes = new Runnable() { 
		        public void run() {
		             doneUpload = true;
		        	 findViewById(R.id.progress).setVisibility(View.GONE);
		        	 Toast.makeText(MainLazyMenu.this, "Upload failed", Toast.LENGTH_SHORT).show();
		        }
		    };
		    private Runnable uploadPhoto;    
		
		  /**
		   * Returns f decoded at a power-of-two sample size, or null if the file cannot be read.
		   */
		  private Bitmap decodeFile(File f,int WIDTH){
			    Bitmap b = null;
			   
			    try {
			        //Decode image size
			        BitmapFactory.Options o = new BitmapFactory.Options();
			        o.inJustDecodeBounds = true;

			        FileInputStream fis = new FileInputStream(f);
			        BitmapFactory.decodeStream(fis, null, o);
			        fis.close();

			        int scale = 1;
			        int width_tmp = o.outWidth, height_tmp = o.outHeight;
			        // Halves while both halves stay at least WIDTH: 4000x3000 with WIDTH 640 gives
			        // 2000x1500 then 1000x750, then stops because 500 < 640, so scale is 4.
			        while(true){
			            if(width_tmp/2 < WIDTH || height_tmp/2 < WIDTH)
			                break;
			            width_tmp/=2;
			            height_tmp/=2;
			            scale*=2;
			        }

			        //Decode with inSampleSize
			        BitmapFactory.Options o2 = new BitmapFactory.Options();
			        
			        // A null result breaks out at once; only a thrown exception doubles the scale
			        // and retries.
			        while (b==null) {
				        try {
					        o2.inSampleSize = scale;
					        fis = new FileInputStream(f);
					        b = BitmapFactory.decodeStream(fis, null, o2);
					        fis.close();
					        if (b == null) break;
				        } catch (Exception e) {
				        	scale*=2;
				        	// Gives up once the sample size exceeds the larger source dimension,
				        	// leaving b null.
				        	if (scale > Math.max(o.outWidth, o.outHeight)) break;
				        }	       
			        }
			    } catch(Exception e){}
			    	
			    return b;
			}

		 /**
		  * Reads the image named by chosenPhoto, not the photo argument, and writes it to
		  * path/filename as a JPEG.
		  */
		 public void scale_img(String photo, int whereFrom, File path, String filename) {
		    	File f = new File(chosenPhoto);
		    	Bitmap bmp;
			    File file = new File(path,filename);
			    
			    Display display = getWindowManager().getDefaultDisplay();
			    int dw = display.getWidth();
			    int dh = display.getHeight();

				// Target is half the longer screen side; 720x1280 gives 640, so neither dimension
				// of the result falls below about 640 unless the source is smaller.
				bmp = decodeFile(f,Math.max(dw,dh)/2);
				
			   	try {
			   			File dir = new File(path, "");
			   			dir.mkdirs( );
			   			FileOutputStream out = new FileOutputStream(file);
				    	
			   			// If decodeFile returned null this call throws, and the exception reaches
			   			// uploadPhoto's catch, which runs errorRes.
			   			bmp.compress(Bitmap.CompressFormat.JPEG,80,out);
			   			out.close();
		     	} catch (FileNotFoundException e) {
		     		// A file that cannot be created closes the activity, and the upload then posts
		     		// a path to a missing file.
		     		finish();
		     		e.printStackTrace();
		     	} catch (IOException e) {
		   			e.printStackTrace();
		        }
		    }

}
