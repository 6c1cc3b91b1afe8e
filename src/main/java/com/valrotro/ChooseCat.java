/*
 * Lets the user pick an effect category for a photo whose file path arrives in the chosenPhoto
 * extra, and shows a scaled thumbnail of it when the screen allows. Each category button calls
 * docat, which opens the category menu for a result with request code 123. The random button
 * fetches a JSON list on a background thread, stores it in thealbums and posts gotLucky to the UI
 * thread, which opens a preview of the first entry. Both result paths hand prefix and root_url
 * back through onActivityResult, and later launches forward them.
 */
package com.valrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.activities.OtherAppsActivity;
import com.zalrotix.Main;
import com.zalrotix.PreviewActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCat extends Activity {
    private Button btnBorders, btnColors, btnShapes, btnCombos, btnLucky, btnFavs,
        btnFullversion, btnSplit, btnTextures ;
    private String chosenPhoto ;
    /**
     * Label resource for each category position; docat sends getString(CATS[pos]) as extraParam,
     * so this order must match the button positions 0 to 5 used below.
     */
    static final int[] CATS = {R.string.borders, R.string.colors, R.string.t3D, R.string.combos, R.string.btn_split, R.string.textures } ; 
    /**
     * Category id sent as chosenCat, indexed in parallel with CATS; here each id equals its
     * position.
     */
    static final int[] IDCATS = {0,1,2,3,4,5} ; 
    /**
     * Both start empty and are replaced by what the result-returning screens hand back in
     * onActivityResult, then forwarded on each later launch.
     */
    private String prefix = "", root_url = "" ;
    /**
     * Written by the lucky worker thread and read on the UI thread by gotLucky; a failed fetch
     * leaves the previously parsed list in place.
     */
    JSONArray thealbums = null ;
    private File cacheDir ;
    private Runnable lucky ;
    /**
     * Thumbnail that onDestroy recycles; only the copy decoded in onConfigurationChanged is stored
     * here.
     */
    Bitmap bmp = null ;

    @Override
    public void onDestroy() {
     // don't forget to call the super method
     super.onDestroy();

     // Frees the pixels of the thumbnail held in the field; the bitmap decoded in onCreate goes
     // into a local and is not covered.
     if ( bmp != null )
    	 bmp.recycle() ;
     
     System.gc() ;
    }

    
    /**
     * Rebuilds the screen for the new rotation: setContentView replaces every view, so the
     * thumbnail and all button listeners are set up again here the same way onCreate does.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  

        // Rotations 0 and 180 use the portrait layout, 90 and 270 the landscape one.
        if ( display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180 )
	    	setContentView(R.layout.cats) ;
	    else
	    	setContentView(R.layout.cats_land) ;
	        
        int dw = display.getWidth();
        int dh = display.getHeight();

        ImageView v = (ImageView) findViewById(R.id.chosen);

        // The thumbnail is hidden only in rotation 0 with a height of 600 pixels or less; for
        // example a 480x800 portrait screen shows it, while on a 320x480 one it is set to GONE so
        // it takes no space.
        if( ( dh > 600 && display.getRotation() == Surface.ROTATION_0 ) ||
        	( display.getRotation() == Surface.ROTATION_180) ||
        	( display.getRotation() == Surface.ROTATION_90) ||
        	( display.getRotation() == Surface.ROTATION_270) ) {
        	                    
        	try {
            	// Both sides stay at least 300 pixels unless the original is smaller; an
            	// unreadable path makes decodeFile return null, which leaves the image view empty.
            	bmp = decodeFile(new File(chosenPhoto),300);
            	            	
            	(v).setImageBitmap(bmp) ;
        	}catch (Exception e ) {
        		
        	}
        	
        	                        	
        } else {
       		(v).setVisibility(View.GONE);
        }

        btnBorders = (Button) findViewById(R.id.borders);
		btnBorders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(0) ;
			}
		});    	        

        btnCombos = (Button) findViewById(R.id.combos);
		btnCombos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(3) ;
			}
		});    	                

        btnSplit = (Button) findViewById(R.id.split);
		btnSplit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(4) ;
			}
		});    	                

        btnColors = (Button) findViewById(R.id.colors);
		btnColors.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(1) ;
			}
		});    	        
        
        btnTextures = (Button) findViewById(R.id.textures);
		btnTextures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(5) ;
			}
		});    	        

        btnShapes = (Button) findViewById(R.id.shapes);
		btnShapes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docat(2) ;
			}
		});    	
		
		
	    btnFavs = (Button) findViewById(R.id.favorites);
		btnFavs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Favourites are opened with startActivity, not for a result, so that screen
                // cannot update prefix or root_url here.
                Intent myIntent = new Intent(getBaseContext(), Main.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                myIntent.putExtra("prefix", prefix);
                myIntent.putExtra("root_url", root_url);
                ChooseCat.this.startActivity(myIntent);
			}
		});    	            	        
		

		btnLucky = (Button) findViewById(R.id.lucky);
		btnLucky.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               // A new worker is built on each tap, so repeated taps run concurrent fetches that
               // all write thealbums.
               lucky = new Runnable(){  
                  	public void run() {  
                  		
	            	        String response = ""; 
	            	        
	            	        try {
		                		BufferedReader bufferReader = null ;
		                		URL js = new URL( "http://photo-service.example/xml/rnd_modif/1" ); 
		                		bufferReader = new BufferedReader(new InputStreamReader(js.openStream()));
		                		
		                		StringBuilder total = new StringBuilder();
		                	    String line;
		                	    try {
									// readLine drops line terminators, so the lines are joined
									// with no separator before parsing.
									while ((line = bufferReader.readLine()) != null) {
									    total.append(line);
									}
		                		} catch (IOException e) {
								}
	
		                	    response = total.toString() ;
		                		
		                	    try {
			                		bufferReader.close();
			                	    } catch (IOException e) {
			                	        e.printStackTrace();
		                	    }                		
	            	        
	            	            JSONObject json = null ;
	            	        
	            	            try {
		        	                // If parsing fails, json stays null and the getJSONArray call
		        	                // below throws NullPointerException, which the outer catch
		        	                // swallows.
		        	                json = Util.parseJson(response);
		        	            } catch (JSONException e) {
		        	                e.printStackTrace();
	        	                	} catch (FacebookError e) {
		        	                e.printStackTrace();
	        	                }
	        	            
	            	        try {
			                	thealbums = json.getJSONArray("data");
			        		} catch (JSONException e) {
			                e.printStackTrace();
			        		}
			                
	            		} catch (Exception e) {
	            		}
	            	    
	            	    
	           		  // Posted whether or not the fetch worked, because starting an activity
	           		  // belongs on the UI thread; gotLucky then does nothing visible if no list
	           		  // was loaded.
	           		  ChooseCat.this.runOnUiThread(gotLucky);                  		
                   		
				}  
        		};    

		        Thread thread =  new Thread(null, lucky, "lucky");  
		        thread.start();         
				
				
			}
		});    	            	        
        
        
    }
    
    /**
     * Opens the preview for the first effect in thealbums; a null list, an empty array or a
     * missing effid throws and is swallowed, so the tap has no visible result.
     */
    private Runnable gotLucky = new Runnable() {  
		public void run() {
			Boolean has_favs = false ;
			
  			try {
				Intent myIntent = new Intent(getBaseContext(), PreviewActivity.class);
				myIntent.putExtra("chosenEffect", thealbums.getJSONObject(0).getString("effid") );
				myIntent.putExtra("chosenPhoto", chosenPhoto);
				myIntent.putExtra("prefix", prefix);
				myIntent.putExtra("root_url", root_url);
				
				// Code 123 routes the result to onActivityResult, the same as the category
				// screens.
				ChooseCat.this.startActivityForResult( myIntent, 123 ) ;
  			} catch (Exception e) {
				
			}
  			

		}  
	};



    /**
     * Decodes f at a power-of-two sample size that keeps both sides at or above thumbnailSize, and
     * returns null if the file cannot be opened or decoded.
     */
    private Bitmap decodeFile(File f, int thumbnailSize){
        Bitmap b = null ;

        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight ;
            
            // Halves while both halves stay at least thumbnailSize. For 2000x1500 and 300:
            // 1000x750 (scale 2), then 500x375 (scale 4); 250 is below 300, so scale ends at 4 and
            // the image decodes at about 500x375.
            while(true){
                if(width_tmp/2 < thumbnailSize || height_tmp/2 < thumbnailSize)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            
            // An exception during the full decode doubles inSampleSize and retries at a smaller
            // size; a null result ends the loop.
            while ( b == null ) {
                try {
                	fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o2);
                    fis.close();
                    // not a decodable image: retrying would never succeed
                    if ( b == null )
                        break;
                }catch(Exception e) {
                	scale *= 2 ;
                	o2.inSampleSize = scale;
                }            	
            }
            return b;
        } catch(Exception e){}

        return b;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and the no-title feature are set before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  

       
        if ( display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180 )
        	setContentView(R.layout.cats) ;
        else
	    	setContentView(R.layout.cats_land) ;

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so callers must pass
        // chosenPhoto; it is forwarded to every screen launched from here.
        chosenPhoto = extras.getString("chosenPhoto");

        int dw = display.getWidth();
        int dh = display.getHeight();

        ImageView v = (ImageView) findViewById(R.id.chosen);
        
        // Same visibility rule as in onConfigurationChanged.
        if( ( dh > 600 && display.getRotation() == Surface.ROTATION_0 ) ||
        	( display.getRotation() == Surface.ROTATION_180) ||
        	( display.getRotation() == Surface.ROTATION_90) ||
        	( display.getRotation() == Surface.ROTATION_270) ) {
        	try {
                // This local shadows the bmp field, so onDestroy does not recycle this bitmap.
                Bitmap bmp = decodeFile(new File(chosenPhoto),300);
                (v).setImageBitmap(bmp) ;
        	} catch (Exception e) {
        		
        	}
        } else {
       		(v).setVisibility(View.GONE);
        }
       
        // Button-to-position mapping: borders 0, colors 1, shapes 2, combos 3, split 4, textures
        // 5, matching the order of CATS.
        btnBorders = (Button) findViewById(R.id.borders);
        btnBorders.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
          		docat(0) ;	
        	}
		});    	        

        btnColors = (Button) findViewById(R.id.colors);
        btnColors.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		docat(1) ;	
        	}
		});    
        
        btnShapes = (Button) findViewById(R.id.shapes);
        btnShapes.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		docat(2) ;	
        	}
		});    	                
        
        btnCombos = (Button) findViewById(R.id.combos);
        btnCombos.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		docat(3) ;	
        	}
		});    	                        

        btnSplit = (Button) findViewById(R.id.split);
        btnSplit.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		docat(4) ;	
        	}
		});    	                

        btnTextures = (Button) findViewById(R.id.textures);
        btnTextures.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		docat(5) ;	
        	}
		});    	                
        
		btnFavs = (Button) findViewById(R.id.favorites);
		btnFavs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getBaseContext(), Main.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                myIntent.putExtra("prefix", prefix);
                myIntent.putExtra("root_url", root_url);
                ChooseCat.this.startActivity(myIntent);
			}
		});    	        
        
		
		// Same background fetch and hand-off to gotLucky as in onConfigurationChanged.
		btnLucky = (Button) findViewById(R.id.lucky);
		btnLucky.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               lucky = new Runnable(){  
                  	public void run() {  
                  		
	            	        String response = ""; 
	            	        
	            	        try {
		                		BufferedReader bufferReader = null ;
		                		URL js = new URL( "http://photo-service.example/xml/rnd_modif/1" ); 
		                		bufferReader = new BufferedReader(new InputStreamReader(js.openStream()));
		                		
		                		StringBuilder total = new StringBuilder();
		                	    String line;
		                	    try {
									while ((line = bufferReader.readLine()) != null) {
									    total.append(line);
									}
		                		} catch (IOException e) {
								}
	
		                	    response = total.toString() ;
		                		
		                	    try {
			                		bufferReader.close();
			                	    } catch (IOException e) {
			                	        e.printStackTrace();
		                	    }                		
	            	        
	            	            JSONObject json = null ;
	            	        
	            	            try {
		        	                json = Util.parseJson(response);
		        	            } catch (JSONException e) {
		        	                e.printStackTrace();
	        	                	} catch (FacebookError e) {
		        	                e.printStackTrace();
	        	                }
	        	            
	            	        try {
			                	thealbums = json.getJSONArray("data");
			        		} catch (JSONException e) {
			                e.printStackTrace();
			        		}
			                
	            		} catch (Exception e) {
	            		}
	            	    
	            	   
 	            	    Log.i("gog", "gog") ;
 	            	    
	           		  ChooseCat.this.runOnUiThread(gotLucky);                  		
                   		
				}  
        		};    

		        Thread thread =  new Thread(null, lucky, "lucky");  
		        thread.start();         
				
				
			}
		});    	            	        
        
    }

    /**
     * Opens the category menu for a result; pos must be 0 to 5 or the array lookups throw
     * ArrayIndexOutOfBoundsException. For pos 2 it sends chosenCat 2 and the text of R.string.t3D
     * as extraParam.
     */
    void docat(int pos) {
        Intent myIntent = new Intent(getBaseContext(), MainLazyMenu.class);
        myIntent.putExtra("chosenCat", IDCATS[pos] );
        myIntent.putExtra("chosenPhoto", chosenPhoto);
        myIntent.putExtra("prefix", prefix);
        myIntent.putExtra("root_url", root_url);
        myIntent.putExtra("extraParam", getString(CATS[pos])) ;
        
        ChooseCat.this.startActivityForResult( myIntent, 123 ) ;
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.clear:
                
                    // Uses a folder on external storage when it is mounted, otherwise the app's
                    // internal cache directory.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        cacheDir = new File(
                                android.os.Environment.getExternalStorageDirectory(),
                                "ZalroTixCache");
                    } else {
                        cacheDir = getBaseContext().getCacheDir();
                    }

                    // Created if missing so that listFiles has a directory to read.
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    
                    File[] files = cacheDir.listFiles();
                    
                    // Deletes only direct children; File.delete fails on a subdirectory that still
                    // holds files.
                    for (File child : files) {
                        child.delete();
                    }
                    
                    Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show() ;
                
                break;
            case R.id.other:
                Intent myIntent1 = new Intent(getBaseContext(), OtherAppsActivity.class);
                startActivity(myIntent1) ;
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    } 
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch(requestCode) {
            case 123:
                // Only an OK result replaces prefix and root_url; a missing extra sets the field
                // to null, which later launches then forward. A null intent throws here, is
                // caught, and the old values stay.
                if (resultCode == Activity.RESULT_OK) {
                	try {
                		prefix = intent.getStringExtra("prefix") ;
                		root_url = intent.getStringExtra("root_url") ;
                	} catch (Exception e) {
                		
                	}
                	
                }
                break;
        }
    }	        
}
