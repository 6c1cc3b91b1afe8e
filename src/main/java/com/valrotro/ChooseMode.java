/*
 * Shows a thumbnail of the photo whose path comes in the chosenPhoto extra and offers two modes:
 * one button opens ChooseCat, the other FingerPaint, each receiving only chosenPhoto. onCreate
 * also shows a hint dialog explaining the modes. onConfigurationChanged redoes the layout choice,
 * the thumbnail and the button wiring after rotation, because setContentView replaces the views;
 * it does not show the hint again.
 */
package com.valrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.obvotra.components.dialogs.HintDialog;
import com.zalrotix.FingerPaint;

import java.io.File;
import java.io.FileInputStream;

public class ChooseMode extends Activity {
    
	private Button btnSimple, btnSplit ;
    /**
     * Required in the launching intent; onCreate builds photoFile from it.
     */
    private String chosenPhoto = null ;
    File photoFile ;    

    /**
     * Holds the thumbnail decoded in onCreate; onDestroy does not recycle it.
     */
    Bitmap bmp = null ;
    
    @Override
    public void onDestroy() {
     super.onDestroy();

     System.gc() ;
    }    
    
    /**
     * Same sampling as in ChooseCat: for a 640x480 photo and 300, the half height of 240 is
     * already below 300, so scale stays 1 and the photo decodes at full size.
     */
    private Bitmap decodeFile(File f, int thumbnailSize){
        Bitmap b = null ;

        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight ;
            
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
            
            // Exceptions double inSampleSize and retry; a null decode result stops the loop.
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

	
	
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  

        // Portrait layout for rotations 0 and 180, landscape for 90 and 270.
        if ( display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180 )
	    	setContentView(R.layout.mode) ;
	    else
	    	setContentView(R.layout.mode_land) ;
 	        
        int dw = display.getWidth();
        int dh = display.getHeight();
        
        ImageView v = (ImageView) findViewById(R.id.chosen);
        // The thumbnail is shown except in rotation 0 with a height of 600 or less, where it is
        // removed with GONE.
        if( ( dh > 600 && display.getRotation() == Surface.ROTATION_0 ) ||
            	( display.getRotation() == Surface.ROTATION_180) ||
            	( display.getRotation() == Surface.ROTATION_90) ||
            	( display.getRotation() == Surface.ROTATION_270) ) {
        	
        			try {
                    // Local variable, so the bmp field keeps the bitmap from onCreate.
                    Bitmap bmp = decodeFile(new File(chosenPhoto),300);
                                    
                    (v).setImageBitmap(bmp) ;
        		}catch (Exception e) {
        		
        		}
        } else {
       		(v).setVisibility(View.GONE);
        }
        
        
        btnSimple = (Button) findViewById(R.id.simple);
        btnSimple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ChooseCat gets no prefix or root_url, so it starts with empty values.
                Intent myIntent = new Intent(getBaseContext(), ChooseCat.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                ChooseMode.this.startActivity(myIntent);
            }
        });

        btnSplit = (Button) findViewById(R.id.split);
        btnSplit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), FingerPaint.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                ChooseMode.this.startActivity(myIntent);
            }
        });
        
        
        
        
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  

        if ( display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180 )
        	setContentView(R.layout.mode) ;
        else
	    	setContentView(R.layout.mode_land) ;
        
        Bundle extras = getIntent().getExtras();
        // getExtras is null if the intent has no extras, and the path must be present, since new
        // File on a null path throws.
        chosenPhoto = extras.getString("chosenPhoto");

        int dw = display.getWidth();
        int dh = display.getHeight();

        ImageView v = (ImageView) findViewById(R.id.chosen);
        photoFile = new File(chosenPhoto);

        if( ( dh > 600 && display.getRotation() == Surface.ROTATION_0 ) ||
        	( display.getRotation() == Surface.ROTATION_180) ||
        	( display.getRotation() == Surface.ROTATION_90) ||
        	( display.getRotation() == Surface.ROTATION_270) ) {
        	
        	try {
           		bmp = decodeFile(photoFile,300);
        		
                (v).setImageBitmap(bmp) ;
        	}catch (Exception e) {
        		
        	}
        } else {
       		(v).setVisibility(View.GONE);
        }

        // Called from onCreate only, not from onConfigurationChanged, so rotation does not bring
        // the hint back.
        HintDialog.showHint(this, "helpmsg", getString(R.string.choose_mode_of_operation), 
        					getString(R.string.explanation), "") ;        
        
        btnSimple = (Button) findViewById(R.id.simple);
        btnSimple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), ChooseCat.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                ChooseMode.this.startActivity(myIntent);
            }
        });
        
        btnSplit = (Button) findViewById(R.id.split);
        btnSplit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), FingerPaint.class);
                myIntent.putExtra("chosenPhoto", chosenPhoto);
                ChooseMode.this.startActivity(myIntent);
            }
        });
        
        
    }

}
