/*
 * Lets the user paint a mask over a photo with a finger and saves it as PNG files for a following
 * activity. A FingerPaintView laid over a TouchImageView commits strokes into a view-sized mask
 * bitmap held by the activity, while every touch widens a bounding box (minX to maxY) around the
 * painted area. On "go", saveAndFinish writes the mask cropped to the image's on-screen rect and,
 * unless saveFullImage is set, also cuts the painted box out of the photo. It then registers both
 * with MaskManager and either returns a result or starts the next activity. On stop or rotation
 * the mask goes to a temporary file, and the next measure pass of the view reloads it, or a stored
 * mask, through ReloadMaskTask; the view and activity share maskBitmap, maskCanvas, painted, the
 * bounding box and tempMaskSaved directly.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.HintDialog;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.MaskManager;
import com.obvotra.components.utils.Utils;
import com.obvotra.components.views.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Holds the painting state that FingerPaintView reads and writes through a weak reference.
 * nextActivity must be set with configureResult before onCreate runs, or the activity finishes at
 * once.
 */
public class FingerPaintActivity extends MLActivity{

	/**
	 * Upper end of the stroke-width seek bar in dp; onCreate converts it into maxStrokePx.
	 */
	private static int MAX_STROKE_DP = 128;
    /**
     * Static, so setDefaultStrokeDp changes the starting width for every instance created
     * afterwards, not just this one; it only takes effect if called before onCreate converts it.
     */
    private static int DEFAULT_STROKE_DP = 64;
	/**
	 * Stroke width in pixels once onCreate has run; the seek bar changes it together with
	 * strokePaint, and onTouchEvent uses it to pad the bounding box.
	 */
	private int strokeWidth = DEFAULT_STROKE_DP;
	private int maxStrokePx = MAX_STROKE_DP;
	/**
	 * Bounding box of painted touches in view pixels; the four fields start at extreme values so
	 * the first touch sets them, and resetDrawing restarts them with the minimums at display size
	 * and the maximums at zero.
	 */
	private float minX = Float.MAX_VALUE;
	private float minY = Float.MAX_VALUE;
	private float maxY = Float.MIN_VALUE;
	private float maxX = Float.MIN_VALUE;
	
	/**
	 * True once any touch has been handled or a saved mask was reloaded; saveAndFinish refuses to
	 * continue without it, and each change is mirrored into resultIntent as the "painted" extra.
	 */
	private boolean painted = false;
	/**
	 * Initial stroke colour, read only once when strokePaint is built in onCreate, so
	 * setPaintColor has no effect after that point.
	 */
	private int paintColor = 0x1EFF;
	
	/**
	 * View-sized mask that committed strokes land in. onMeasure and resetDrawing create it; saving
	 * sets it to null, which onResume uses as the signal to lay the view out again.
	 */
	private Bitmap maskBitmap;
	/**
	 * Canvas endStroke commits into; it points at one of the view's two canvases, whichever is
	 * bound to maskBitmap.
	 */
	private Canvas maskCanvas;
	private FingerPaintView paintView;
	/**
	 * Painted box as fractions of the displayed image size on each axis, so it still fits after
	 * the image moves or rescales; it is stored with the mask in MaskManager.
	 */
	private RectF minRect;
	
	/**
	 * Source pixels for writePartialMask, the branch used below API 10.
	 */
	Bitmap originalBitmap;
	Bitmap scaledBitmap;
	private Paint strokePaint;
	
	/**
	 * Set when saveTempMask has written the mask file. It makes onMeasure reload from that file
	 * instead of starting blank, and ReloadMaskTask clears it once the file has been drawn back.
	 */
	private boolean tempMaskSaved = false;
	
	FrameLayout maskContainer;
	private TouchImageView imageView;
	/**
	 * When true, onCreate shows a blur seek bar and gives strokes a BlurMaskFilter of radius 5.
	 */
	private boolean blurEnabled = false;
	private MaskFilter blurFilter;

	String chosenPhoto;
	private boolean backPressed=false;
	/**
	 * Index of the MaskManager entry being edited, or -1 for a new mask; saveAndFinish asks
	 * MaskManager for the next index when it is still -1.
	 */
	int maskIndex = -1;
	
	private MaskManager maskStore;
	private MaskManager.Mask currentMask;
	
	/**
	 * When true, saveAndFinish hands resultIntent back with setResult and finishes; otherwise it
	 * starts nextActivity with the same intent.
	 */
	private boolean finishOnDone;
	/**
	 * When true only the full mask is written; no area image is cut from the photo.
	 */
	private boolean saveFullImage;
	/**
	 * Files are still written when this is set; only the MaskManager registration is skipped.
	 */
	private boolean dontSaveMask;
	private Class<?> nextActivity;
	/**
	 * Carries every incoming extra plus painted, index and go, and for partial saves chosenPhoto
	 * replaced by the area file path.
	 */
	private Intent resultIntent;
	/**
	 * Downsampling factor chosen by the last decodeRegion call; 0 before any call.
	 */
	private int sampleSize;

    /**
     * Stops a second tap on "go" from saving twice; cleared in onResume and when nothing was
     * painted.
     */
    private boolean busy;

    /**
     * Only drops references; none of these bitmaps is recycled here.
     */
    private void clearBitmaps(){
        maskBitmap = null;
        originalBitmap = null;
        scaledBitmap = null;
    }

    @Override
    public void onDestroy(){
        Utils.logDebug("FingerPaint", "onDestroy");
        super.onDestroy();
        clearBitmaps();
    }

	/**
	 * backPressed is set so that onStop, which runs after this, does not store a temp mask for a
	 * screen the user has left.
	 */
	@Override
	public void onBackPressed() {
		Utils.logDebug("FingerPaint", "onBackPressed");
		super.onBackPressed();
		backPressed = true;
        clearBitmaps();
	}

    /**
     * Configure the behavior of the activity depending on the next activity
     * parameter
     * @param next_activity The next activity to run once the user finishes with the Finger Paint. Can not be null.
     * @param getfull Whether to get the Full image for the Mask
     * @param finish Whether to finish this activity on done
     */
	public void configureResult(Class<?> next_activity, boolean getfull, boolean finish)
	{
		nextActivity = next_activity;
		saveFullImage = getfull;
		finishOnDone = finish;
	}

	public void setPaintColor(int color)
	{
		this.paintColor = color;
	}
	
	public void setDefaultStrokeDp(int dp)
	{
		DEFAULT_STROKE_DP = dp;
	}
	
	/**
	 * A configuration change re-measures the view, which rebuilds maskBitmap; saving first lets
	 * onMeasure see tempMaskSaved and stretch the strokes onto the image's new screen rect.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Utils.logInfo("FingerPaint", "Rotation");
        if (painted)
        {
        	Utils.logDebug("FingerPaint", "Config change painted TRUE " + newConfig);
        	saveTempMask();
        }
    }
	
	/**
	 * Keeps unfinished work when the activity goes to the background, but not after back was
	 * pressed.
	 */
	@Override
    protected void onStop() {
        Utils.logDebug("FingerPaint", "onStop");
        super.onStop();
        if (painted && !backPressed) {
        	saveTempMask();
        }
        
    }
	
	/**
	 * Writes the mask, cropped to the image's screen rect and sized to the displayed image, to
	 * MaskManager's default file, and records minRect from the clipped bounding box. On success
	 * the in-memory mask is dropped and tempMaskSaved set; on any exception the drawing is reset
	 * instead.
	 */
	private void saveTempMask()
	{
		File mask = getTempMaskFile();
		Utils.logDebug("FingerPaint", "save temp mask: " + mask);
		try {
			// Read as left, top, width and height of the photo inside the view, in view pixels;
			// every crop in this class depends on it.
			int[] imageDimension = imageView.getImagePosition();
			Utils.logInfo("FingerPaint", "image " + imageDimension[0] + " " + imageDimension[1] + " " + imageDimension[2] + " " + imageDimension[3]);
			
		        //create rects for drawing the image
			int x0 = imageDimension[0];
			int y0 = imageDimension[1];
			int x1 = imageDimension[2]+imageDimension[0];
			int y1 = imageDimension[3]+imageDimension[1];
     	        int viewWidth = imageView.getWidth();
     	        int viewHeight = imageView.getHeight();
			Utils.logInfo("FingerPaint", "view dimens: " + viewWidth + " " + viewHeight);
			// Clips the painted box to the image rect, so strokes outside the photo do not widen
			// the saved box.
			minX = Math.max(minX, x0);
			minY =  Math.max(minY, y0);
			maxX = Math.min(maxX, x1);
			maxY = Math.min(maxY, y1);
		 
			// Clamps to the view. Example: image at (40,100) sized 400×300 in a 480×800 view with
			// minX 40, maxX 300, minY 150, maxY 260 gives real_minx 40, real_maxw min(260, 440) =
			// 260, real_miny 150, real_maxh 110.
			int real_minx=Math.min((int) Math.max(0, minX), viewWidth);
			int real_miny=Math.min((int) Math.max(0, minY), viewHeight);
			int real_maxw= Math.max(Math.min(Math.round(maxX-real_minx), viewWidth-real_minx), 0);
			int real_maxh= Math.max(Math.min(Math.round(maxY-real_miny), viewHeight-real_miny), 0);
			
			// Same example as fractions of the image: x from 0/400 = 0 to 260/400 = 0.65, y from
			// 50/300 ≈ 0.167 to 160/300 ≈ 0.533.
			float proportion_x0 = (float) (real_minx - x0) / imageDimension[2];
			float proportion_y0 = (float) (real_miny - y0) / imageDimension[3];
			float proportion_x1 = (float) (real_minx - x0 + real_maxw) / imageDimension[2];
			float proportion_y1 = (float) (real_miny - y0 + real_maxh) / imageDimension[3];
			saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);
			// r0 is the image's rect inside maskBitmap and r1 the whole output, so the PNG holds
			// only the part of the mask over the photo, scaled to the photo's displayed size.
			Rect r0 = new Rect(x0, y0, x1, y1);
			Rect r1 = new Rect(0, 0, imageDimension[2], imageDimension[3]);
			Bitmap lImageMask = GlideImageLoader.createBitmap(this, 
                    imageDimension[2], imageDimension[3], Bitmap.Config.ARGB_8888);
			Canvas lImageMaskCanvas = new Canvas(lImageMask);
			if (maskBitmap == null)
			{
				Utils.logError("FingerPaint", "ERROR!! mask bitmap null!!!!!!!!!!!!");
			}
			else
			{
				lImageMaskCanvas.drawBitmap(maskBitmap, r0, r1, null);
				// The stream is opened only when a mask exists, so a missing mask leaves no file
				// and tempMaskSaved stays false.
				FileOutputStream out = new FileOutputStream(mask);
				Utils.logDebug("FingerPaint", "temp mask bmp: " + maskBitmap  +"w" +maskBitmap.getWidth()+" h"+maskBitmap.getHeight()+" out "+out);
				lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				
		    	lImageMask.recycle();
		    	// maskIndex goes back to -1, so after the temp file is reloaded a later save
		    	// allocates a fresh index.
		    	maskBitmap = null;
		    	maskIndex = -1;
		    	
		    	tempMaskSaved = true;
			}
			
		} catch (Exception e) {
			Utils.logError("FingerPaint", "SAVE TEMP MASK Error"); 
			Utils.logException(e);
			
	        	// On failure the mask is replaced by a blank one rather than leaving a
	        	// half-written state to be reloaded.
	        	this.resetDrawing();
			
			maskIndex = -1;
		}
	}
	
	private File getTempMaskFile() {
		return maskStore.getDefaultMaskFile();
	}
    
	@Override
	public void onResume() {
        // Re-enables "go" after returning from the next activity. requestLayout runs onMeasure
        // again, which rebuilds the mask bitmap recycled in saveAndFinish or saveTempMask and
        // reloads the saved mask; after a pause alone the bitmap and its strokes stay.
        busy = false;
        if (maskBitmap == null)
		    paintView.requestLayout();
		Utils.logDebug("FingerPaint", "onResume");
	    super.onResume();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nextActivity can only come from configureResult, which therefore has to run before this
		// point.
		if (nextActivity == null) {
			Utils.logError("FingerPaint", "Wrong parameters");
			finish();
			return;
		}
		
		setContentView(AppResources.LayoutRes.fingerpaint);
		
		// Uses reflection on ViewConfiguration's private permanent-menu-key flag and forces it
		// false; if the field is missing the exception is only printed and startup continues.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
        Utils.showToast(this, getString(AppResources.StringRes.finger1), 0);
        // Builds whose package name starts with this prefix get a second hint toast, and the same
        // test picks the hint dialog title below.
        if (getPackageName().startsWith("com.photofacer"))
        {
        	Utils.showToast(this, getString(AppResources.StringRes.finger_face), 0);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();

	    // getExtras is expected to be non-null; chosenPhoto is used both for display and as a file
	    // path for BitmapFactory, BitmapRegionDecoder and the EXIF reads.
	    chosenPhoto = extras.getString("chosenPhoto");
	    maskIndex = extras.getInt("index", -1);
	    boolean searchMask = extras.getBoolean("searchMask", false);
        Utils.logDebug("FingerPaint", "index: " + maskIndex + ", searchMask: " + searchMask + ", chosenPhoto: " + chosenPhoto);
        maskStore = MaskManager.getInstance(this);
        // An explicit index wins, and falls back to -1 when MaskManager has no such mask. Without
        // an index, searchMask looks up a mask by photo path and adopts its index.
        if (maskIndex != -1) {
        	currentMask = maskStore.findMaskByIndex(maskIndex);
        	if (currentMask != null)
        	{
        		Utils.logDebug("FingerPaint", "mask loaded index " + currentMask.index + " i " + currentMask.imagePath + " a " + currentMask.areaPath + " m " + currentMask.maskPath + " mr " + currentMask.minRect);
        	}
        	else
        	{
        		maskIndex = -1;
        	}
        } else {
        	if (searchMask) {
	        	currentMask = maskStore.findMask(chosenPhoto);
	        	if (currentMask != null)
	        	{
	        		Utils.logDebug("FingerPaint", "mask found index " + currentMask.index + " i " + currentMask.imagePath + " a " + currentMask.areaPath + " m " + currentMask.maskPath + " mr " + currentMask.minRect);
	        		maskIndex = currentMask.index;
	        	}
        	}
        }
        Utils.logDebug("FingerPaint", "index loaded: " + maskIndex);
        
        // painted may arrive true, which lets "go" succeed before any new stroke is drawn.
        painted = extras.getBoolean("painted", false);
		if (extras.getBoolean("finish")) {
            finishOnDone = true;
        }
		dontSaveMask = extras.getBoolean("dont_save_mask", false);

        // resultIntent starts as a copy of all incoming extras, so the next activity sees them
        // unchanged except for the keys overwritten later.
        resultIntent = new Intent(this, nextActivity);
        resultIntent.putExtras(extras);
        resultIntent.putExtra("painted", painted);

		int title_id = AppResources.StringRes.finger1;
		if (getPackageName().startsWith("com.photofacer")) {
			title_id = AppResources.StringRes.finger_face;
		}
		
		Utils.logDebug("FingerPaint", "HINTER title_id: " + title_id);
        HintDialog.showHint(this, "fingermsg", getString(title_id), getString(AppResources.StringRes.finger2), getString(AppResources.StringRes.finger3));
        
        imageView = (TouchImageView) findViewById(AppResources.IdRes.main_image);
        imageView.setMovement(false);
        
        GlideImageLoader.loadFromPath(this, chosenPhoto, imageView);
        
        // Both limits are converted before they reach the seek bar, so its progress is a pixel
        // width passed straight to strokePaint.
        maxStrokePx = Utils.dpToPixels(this, MAX_STROKE_DP);
        strokeWidth = Utils.dpToPixels(this, DEFAULT_STROKE_DP);
        
        SeekBar seek = (SeekBar)findViewById(AppResources.IdRes.seekBar1);

        seek.setMax(maxStrokePx);
        seek.setProgress(strokeWidth);
        seek.setOnSeekBarChangeListener(
	        new SeekBar.OnSeekBarChangeListener() {
	       	 @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	       	 @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            @Override
	            public void onProgressChanged(SeekBar seekBar, 
	         		   int progress, boolean fromUser) {
	                // setProgress above runs before this listener is attached, so this only fires
	                // after strokePaint has been created further down.
	                strokeWidth = progress;
	                strokePaint.setStrokeWidth(strokeWidth);
	            }
	        }
        );
        
        if (blurEnabled)
        {
	        SeekBar seekBlur = (SeekBar)findViewById(AppResources.IdRes.seekBarBlur);
	        findViewById(AppResources.IdRes.seekbar_blur).setVisibility(View.VISIBLE);
	        seekBlur.setMax(15);
	        seekBlur.setProgress(5);
	        ((TextView)findViewById(AppResources.IdRes.blur_text)).setText(getString(AppResources.StringRes.blur) + ":");
	        seekBlur.setOnSeekBarChangeListener(
	 	        new SeekBar.OnSeekBarChangeListener() {
	 	       	 @Override
	 	            public void onStopTrackingTouch(SeekBar seekBar) {
	 	            }
	 	       	 @Override
	 	            public void onStartTrackingTouch(SeekBar seekBar) {
	 	            }
	 	            @Override
	 	            public void onProgressChanged(SeekBar seekBar, 
	 	         		   int progress, boolean fromUser) 
	 	           {
	 		           // Progress 0 removes the filter instead of building one, since
	 		           // BlurMaskFilter needs a positive radius.
	 		           if (blurEnabled && progress>0) {
	 		               blurFilter = new BlurMaskFilter(progress, BlurMaskFilter.Blur.NORMAL);
	 		               strokePaint.setMaskFilter(blurFilter);
	 		           } else 
	 		              strokePaint.setMaskFilter(null);
	 	           }
	 	        }
	         );
        }
        else
        {
        	findViewById(AppResources.IdRes.seekbar_blur).setVisibility(View.GONE);
        }
        maskContainer = (FrameLayout) findViewById(AppResources.IdRes.get_user_fingerpaint);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        	    FrameLayout.LayoutParams.MATCH_PARENT, 
        	    FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        // The paint view covers the image container at full size; the 0.4 alpha on API 11 and
        // later lets the photo show through the mask.
        paintView = new FingerPaintView(this);
        
        if (AppConfig.sdkVersion>=11)
        {
        	paintView.setAlpha(0.4f);
        }
        
        maskContainer.addView(paintView,params);

        // Strokes are fully opaque on the mask; translucency on screen comes only from the view
        // alpha, so saved masks keep full alpha where painted.
        strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(false);
		strokePaint.setColor(paintColor);
		strokePaint.setAlpha(0xFF);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		if (blurEnabled)
		{
			blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
			strokePaint.setMaskFilter(blurFilter);
		}

	}

    /**
     * The synchronized guard and busy flag keep a double tap from writing twice; after a
     * successful save busy stays true until onResume.
     */
    private synchronized void saveAndFinish() {
        if (busy) {
            return;
        }

        busy = true;
        if (!painted) {
            Toast.makeText(getBaseContext(), this.getString(AppResources.StringRes.finger2), Toast.LENGTH_SHORT).show();
            busy = false;
            return;
        }

        if (maskIndex==-1)
        {  
            Utils.logDebug("FingerPaint", "no mask index! generating one");
            maskIndex = maskStore.nextMaskIndex();
        }
            Utils.logDebug("FingerPaint", "mask index " + maskIndex);

        // Both files are looked up by index in MaskManager; the area file exists only for partial
        // saves.
        File mask = maskStore.getMaskFile(maskIndex);
        File area = null;
        if (!saveFullImage)
        {
            area = maskStore.getAreaFile(maskIndex);
        }
        resultIntent.putExtra("index", maskIndex);
        try {
            // The mask stream is opened before either branch; if a file cannot be opened, writing
            // and registration are skipped but the result below is still sent.
            FileOutputStream maskout = new FileOutputStream(mask);
	        if (saveFullImage)
	        {
	        	writeFullMask(mask, maskout);
	        	if (!dontSaveMask) {
	                // This branch does not recompute minRect, so the stored value is whatever
	                // saveTempMask or ReloadMaskTask last set, which may be null.
	                maskStore.addMask(maskIndex, chosenPhoto, mask.getAbsolutePath(), "", minRect);
	        	}
	        }
	        else
	        {
            	FileOutputStream areaout = new FileOutputStream(area);
                // From API 10 the area is cut from the full-resolution file with
                // BitmapRegionDecoder; below that it is scaled from originalBitmap.
                if (AppConfig.sdkVersion>=10) {
                    writePartialMaskFromOriginal(area, areaout);
                } else {
                    writePartialMask(area, areaout);
                }
	            writeFullMask(mask, maskout);
	            // The area write above has just refreshed minRect, so the stored record matches
	            // the cropped box.
	            if (!dontSaveMask) {
                    Utils.logDebug("FingerPaint", "!dont_save_mask");
                    Utils.logDebug("FingerPaint", maskIndex + ", " + chosenPhoto + ", " + mask.getAbsolutePath() + ", " + area.getAbsolutePath());
                    maskStore.addMask(maskIndex, chosenPhoto, mask.getAbsolutePath(), area.getAbsolutePath(), minRect);
	            }
	        }
        } catch (FileNotFoundException e1) {
            Utils.logError("fgpaint", "Error:file not found");
        }
        
	    resultIntent.putExtra("go", true);

        setResult(RESULT_OK, resultIntent);
        // make sure we don't keep the masks in memory
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (finishOnDone) { 
            finish();
        } else { 
            startActivity(resultIntent);
        }
    }
	
	/**
	 * Cuts the painted box out of originalBitmap at on-screen size: the photo region is drawn
	 * first, then the mask through DST_IN, which keeps photo pixels only where the mask is opaque.
	 */
	private void writePartialMask(File area, FileOutputStream out)
	{
        Utils.logDebug("FingerPaint", "createPartialImageMask");
        
        Paint lDrawPaint = new Paint();
		lDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));		
		int[] imageDimension = imageView.getImagePosition();
		//create rects for drawing the image
		int x0 = imageDimension[0];
		int y0 = imageDimension[1];
		int x1 = imageDimension[2]+imageDimension[0];
		int y1 = imageDimension[3]+imageDimension[1];
		
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        
  		minX = Math.max(minX, x0);
		minY =  Math.max(minY, y0);
		maxX = Math.min(maxX, x1);
		maxY = Math.min(maxY, y1);
		int real_minx=Math.min((int) Math.max(0, minX), viewWidth);
		int real_miny=Math.min((int) Math.max(0, minY), viewHeight);
		int real_maxw= Math.max(Math.min(Math.round(maxX-real_minx), viewWidth-real_minx), 0);
		int real_maxh= Math.max(Math.min(Math.round(maxY-real_miny), viewHeight-real_miny), 0);

        float proportion_x0 = (float) (real_minx - x0) / imageDimension[2];
        float proportion_y0 = (float) (real_miny - y0) / imageDimension[3];
        float proportion_x1 = (float) (real_minx - x0 + real_maxw) / imageDimension[2];
        float proportion_y1 = (float) (real_miny - y0 + real_maxh) / imageDimension[3];
        saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);

        Bitmap lImageMask = GlideImageLoader.createBitmapWithKey(this, real_maxw, real_maxh, 
                Bitmap.Config.ARGB_8888, area.getName()+"temp");
		Canvas lImageMaskCanvas = new Canvas(lImageMask);
		// One factor, taken from the widths, scales both axes from the displayed image to
		// originalBitmap. Example: a bitmap 1200 wide shown 400 wide gives 3, so a box starting 50
		// px inside the image starts at 150.
		float proportion = (float) originalBitmap.getWidth() / imageDimension[2];
		int x = Math.round((real_minx - x0) * proportion);
		int y = Math.round((real_miny - y0) * proportion);
		int w = Math.round(real_maxw * proportion);
		int h = Math.round(real_maxh * proportion);
		
		Utils.logInfo("FingerPaint", "image " + imageDimension[0] + " " + imageDimension[1] + " " + imageDimension[2] + " " + imageDimension[3]);
		Utils.logInfo("FingerPaint", "x0 " + x0 +" y0 " + y0 + " x1 " + x1 + " y1 "  + y1);
		Utils.logInfo("FingerPaint", "orig.getW " + originalBitmap.getWidth() + " orig.getH " + originalBitmap.getHeight());
		Utils.logInfo("FingerPaint","minx " + minX + " maxx " + maxX);
		Utils.logInfo("FingerPaint","miny " + minY + " maxy " + maxY);
		
		Utils.logInfo("FingerPaint","real_minx " + real_minx + " real_miny " + real_miny);
		Utils.logInfo("FingerPaint","real_maxw " + real_maxw + " real_maxh " + real_maxh);
		Utils.logInfo("FingerPaint","viewWidth " + viewWidth + " viewHeight " + viewHeight);
		
		Utils.logInfo("FingerPaint","proportion " + proportion);
		
		Utils.logInfo("FingerPaint","x " + x + " y " + y + " w " + w + " h " + h) ;
		
		Rect src_image_coord= new Rect(x, y, x + w,y + h);
		Rect src_mask_coord= new Rect(real_minx, real_miny, real_minx + real_maxw,real_miny + real_maxh);
		Rect dest_coord = new Rect(0, 0, real_maxw,real_maxh);
		lImageMaskCanvas.drawBitmap(originalBitmap, src_image_coord, dest_coord,null);
		lImageMaskCanvas.drawBitmap(maskBitmap, src_mask_coord, dest_coord,lDrawPaint);
		lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
    	try {
			out.close();
		} catch (IOException e1) {
			Utils.logError("fgpaint", "Error:IO exception");
		}
	    lImageMask.recycle();
        // The next activity receives the cut-out area in place of the original photo.
        resultIntent.putExtra("chosenPhoto", area.toString());
        
	}
	
	private void saveMinRect(float minx, float miny, float maxx, float maxy)
	{
		Utils.logDebug("FingerPaint", "savig minrect " + minx + " " + miny + " " +  maxx + " " + maxy);
		minRect = new RectF(minx, miny, maxx, maxy);
	}

	/**
	 * Inverse of saveMinRect: turns minRect back into view pixels for the image's current rect,
	 * e.g. left 0.25 on an image 400 wide at x 40 gives minX 140. With a null minRect the box is
	 * left unchanged.
	 */
	private void loadMinRect(int x, int y, int image_width, int image_height)
	{
		if (minRect != null) {
			Utils.logDebug("FingerPaint", "loading minrect x " + x + " y " + y + " w "  + image_width + " h " + image_height);
			Utils.logDebug("FingerPaint", "loading minrect minrect.l " + minRect.left + " minrect.t " + minRect.top + " minrect.r " + minRect.right + " minrect.b " + minRect.bottom);
			minX = x + image_width * minRect.left;
			minY = y + image_height * minRect.top;
			maxX = x + image_width * minRect.right;
			maxY = y + image_height * minRect.bottom;
			Utils.logDebug("FingerPaint", "updated min " + minX + " " + minY + " " + maxX + " " + maxY);
		}
	}
    
	/**
	 * Same box and DST_IN composition as writePartialMask, but the photo pixels come from the file
	 * itself through mapRectToFile and decodeRegion, so the output has the file's resolution
	 * divided by sampleSize.
	 */
	private void writePartialMaskFromOriginal(File area, FileOutputStream out)
	{
        Utils.logDebug("FingerPaint", "createPartialImageMaskFromOriginal");
        
		Paint lDrawPaint = new Paint();
		lDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));		
		int[] imageDimension = imageView.getImagePosition();
		//create rects for drawing the image
		int x0 = imageDimension[0];
		int y0 = imageDimension[1];
		int x1 = imageDimension[2]+imageDimension[0];
		int y1 = imageDimension[3]+imageDimension[1];
		
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        
  		minX = Math.max(minX, x0);
		minY =  Math.max(minY, y0);
		maxX = Math.min(maxX, x1);
		maxY = Math.min(maxY, y1);
            
        int real_minx=Math.min((int) Math.max(0, minX), viewWidth);
        int real_miny=Math.min((int) Math.max(0, minY), viewHeight);
        int real_maxw= Math.max(Math.min(Math.round(maxX-real_minx), viewWidth-real_minx), 0);
        int real_maxh= Math.max(Math.min(Math.round(maxY-real_miny), viewHeight-real_miny), 0);
	          
		Utils.logInfo("fingerpaint","minx " + minX + " maxx " + maxX);
		Utils.logInfo("fingerpaint","miny " + minY + " maxy " + maxY);
		
		Utils.logInfo("fingerpaint","real_minx " + real_minx + " real_miny " + real_miny);
		Utils.logInfo("fingerpaint","real_maxw " + real_maxw + " real_maxh " + real_maxh);
		
		float xOffset = (float) (real_minx - x0);
		try {
            float proportion_x0 = xOffset / imageDimension[2];
            float proportion_y0 = (float) (real_miny - y0) / imageDimension[3];
            float proportion_x1 = (float) (real_minx - x0 + real_maxw) / imageDimension[2];
            float proportion_y1 = (float) (real_miny - y0 + real_maxh) / imageDimension[3];
            saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);
		} catch (Exception e1)
		{
			Toast.makeText(getBaseContext(), getString(AppResources.StringRes.error_short), Toast.LENGTH_SHORT).show();
			Utils.logDebug("FingerPaint", "ArithmeticException");
		}
		
		// Offsets are relative to the image's top-left so they can be scaled to file pixels.
		Rect src = mapRectToFile((real_minx - x0), (real_miny - y0), real_maxw, real_maxh, imageDimension[2], chosenPhoto);
		Bitmap region = decodeRegion(src, chosenPhoto);
		int rect_width = src.width();
		int rect_height = src.height();
		// For 90 and 270 degree EXIF rotation the file rect's sides are swapped to get the upright
		// size of the decoded region.
		int orientation = ImageDownloader.readExifOrientation(chosenPhoto, true); 
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			rect_width = src.height();
			rect_height = src.width();
		}
		Utils.logInfo("fingerpaint","src w" + src.width() + " h " + src.height());
		Utils.logInfo("fingerpaint","rect w" + rect_width + " h " + rect_height);
		
		// sampleSize was just set by decodeRegion. Dividing by it matches the canvas to the
		// decoded region, e.g. a 2400×1800 region sampled by 4 gives 600×450; Math.max keeps each
		// side at least 1.
		if (sampleSize != 0)
		{
            Bitmap lImageMask = GlideImageLoader.createBitmapWithKey(this,
                    Math.max(1, rect_width / sampleSize),
                    Math.max(1, rect_height / sampleSize), 
                    Bitmap.Config.ARGB_8888, area.getName()+"temp");
			Canvas lImageMaskCanvas = new Canvas(lImageMask);
			
			Rect src_mask_coord = new Rect(real_minx, real_miny, real_minx + real_maxw, real_miny + real_maxh);
			Rect dest_coord = new Rect(0, 0, lImageMask.getWidth(), lImageMask.getHeight());
			Utils.logInfo("fingerpaint","real_minx " + real_minx + " real_miny " + real_miny);
			Utils.logInfo("fingerpaint","real_maxw " + real_maxw + " real_maxh " + real_maxh);
			try{
				// If drawing the region throws a NullPointerException it is logged, and the mask
				// is still composed onto the empty canvas.
				lImageMaskCanvas.drawBitmap(region, null, dest_coord, null);
			} catch (NullPointerException e1) {
				Utils.logError("fgpaint", "Error: NPE in drawing canvas");
			}
			// The mask source is in view pixels and the destination in output pixels, so
			// drawBitmap scales the mask to the region's size.
			lImageMaskCanvas.drawBitmap(maskBitmap, src_mask_coord, dest_coord,lDrawPaint);
			if (region != null) {
				region.recycle();
			}
			
			lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
	        lImageMask.recycle();
	        
			try {
				out.close();
			} catch (IOException e1) {
				Utils.logError("fgpaint", "Error:IO exception");
			}
		    resultIntent.putExtra("chosenPhoto", area.toString());
		}
	}
	
	/**
	 * Decodes only the requested part of the file, downsampled so its longer side is about 1000 px
	 * or less, then turns it upright by its EXIF rotation. Exceptions are logged and give null.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private Bitmap decodeRegion(Rect rect, String chosenPhotoFile) {
		Bitmap bitmap = null;
		try {
			BitmapRegionDecoder regionDecoder =  BitmapRegionDecoder.newInstance(chosenPhotoFile, true);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			sampleSize = sampleSizeFor(Math.max(rect.width(), rect.height()));
			options.inSampleSize = sampleSize;
			final Bitmap region = regionDecoder.decodeRegion(rect, options);
			if (region == null) {
				Utils.logError("fingerpaint","ERROR region null!!!!!!");
			}
			Utils.logInfo("fingerpaint","region w " + region.getWidth() + " h " + region.getHeight());
			
			bitmap = applyOrientation(chosenPhotoFile, region);
			
			
		} catch (Exception ex) {
            Utils.logException(ex);
		}
		return bitmap;
	}

	private Bitmap applyOrientation(String chosenPhotoFile, Bitmap region) {
		return ImageDownloader.applyExifRotation(region, chosenPhotoFile);
		
	}
	
	/**
	 * Scales a rect given relative to the displayed image into pixels of the upright photo, then
	 * rotates it into the file's stored layout for BitmapRegionDecoder. Only the header is read.
	 * Example: an upright photo 4000 wide shown 400 wide gives 10, so (50,20) sized 100×80 becomes
	 * (500,200,1500,1000).
	 */
	private Rect mapRectToFile(int x, int y, int w, int h, int image_width, String chosenPhotoFile)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(chosenPhotoFile, bounds);
		if (bounds.outWidth == -1) {
		}
		
		int width = bounds.outWidth;
		int orientation = ImageDownloader.readExifOrientation(chosenPhotoFile, true);
    	if (orientation == ExifInterface.ORIENTATION_ROTATE_90
        		|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
    	{
    		// With 90 or 270 degree rotation the upright width is the stored height.
    		width = bounds.outHeight;
    	}
		
		Utils.logInfo("fingerpaint","bigimage width " + width);
		float proportion = (float) width / image_width;
		int xp = Math.round(x * proportion);
		int yp = Math.round(y * proportion);
		int wp = Math.round(w * proportion);
		int hp = Math.round(h * proportion);
		
		Utils.logInfo("fingerpaint","bigimage xp " + xp + " yp " + yp + " wp " + wp + " hp " + hp);
		
		Rect rect = new Rect();
		rect.set(xp, yp, xp+wp, hp+yp);
		
		rotateRect(orientation, rect, bounds.outWidth, bounds.outHeight);
		
		return rect;
	}

	/**
	 * Maps a rect from upright coordinates back to the stored image; imageWidth and imageHeight
	 * are the stored sizes. Example for 180 degrees on 4000×3000: (500,200,1500,1000) becomes
	 * (2500,2000,3500,2800). Other orientations leave the rect as it is.
	 */
	private void rotateRect(int orientation, Rect rect, int imageWidth, int imageHeight) {
		switch (orientation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			rect.set(rect.top, imageHeight-rect.right, rect.top+rect.height(), imageHeight-rect.right + rect.width());
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rect.set(imageWidth-rect.right, imageHeight-rect.bottom, imageWidth-rect.right + rect.width(), imageHeight-rect.bottom + rect.height());
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rect.set(imageWidth-rect.bottom, rect.left, imageWidth -rect.bottom+ rect.height(), rect.left + rect.width());
			break;
		}
	}
	
	/**
	 * Smallest power of two with size at most 1000 × result, used as inSampleSize: 1000 gives 1,
	 * 1001 gives 2, 3500 gives 4; zero or negative sizes give 1.
	 */
	public int sampleSizeFor(int size) {
    	int result = 1;
    	while (size > 1000 * result) {
    		result *= 2;
    	}
    	return result;
	}
    
	/**
	 * Writes the part of maskBitmap over the image, scaled to the image's displayed size.
	 * maskBitmap must be non-null here.
	 */
	private void writeFullMask(File maskfile, FileOutputStream out) {
		
		int[] imageDimension = imageView.getImagePosition();
		Utils.logInfo("FingerPaint", "creating full image " + imageDimension[0] + " " + imageDimension[1] + " " + imageDimension[2] + " " + imageDimension[3]);
		//create rects for drawing the image
		int x0 = imageDimension[0];
		int y0 = imageDimension[1];
		int x1 = imageDimension[2]+imageDimension[0];
		int y1 = imageDimension[3]+imageDimension[1];
		
		// A zero side is replaced by 1 only for the output size; r0 above was already built from
		// the original values.
		if (imageDimension[2] == 0 || imageDimension[3] == 0)
		{
			Utils.logError("FingerPaint", "Image dimensions error " + imageDimension[2] + " " + imageDimension[3]);
			imageDimension[2] = 1;
			imageDimension[3] = 1;
		}
		
		Rect r0 = new Rect(x0, y0, x1, y1);
		Rect r1 = new Rect(0, 0, imageDimension[2], imageDimension[3]);
		Utils.logInfo("FingerPaint","mask size w" + imageDimension[2] + " h" + imageDimension[3]);
        Bitmap lImageMask = GlideImageLoader.createBitmapWithKey(this, imageDimension[2], imageDimension[3], 
                Bitmap.Config.ARGB_8888, maskfile.getName()+"temp");
		Canvas lImageMaskCanvas = new Canvas(lImageMask);
		Utils.logInfo("FingerPaint","mask bitmap " + maskBitmap);
		lImageMaskCanvas.drawBitmap(maskBitmap, r0, r1,null);
		lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
		try{
			out.close();
			Utils.logDebug("FingerPaint", "closed out!");
		} catch (IOException e1) {
			Utils.logError("fgpaint", "Error:IO exception");
		}

		lImageMask.recycle();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(AppResources.MenuRes.fingerpaint, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
	    int id = item.getItemId();
	    if (id == android.R.id.home) {
	    	onBackPressed();
	    } else if(id == AppResources.IdRes.fingerpaint_paint) {
	    	// A null transfer mode restores normal drawing, so committed strokes add to the mask
	    	// again.
	    	strokePaint.setXfermode(null);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setStrokeWidth(strokeWidth);
	    } else if (id == AppResources.IdRes.fingerpaint_erase) {
        	// CLEAR makes endStroke zero the mask pixels under the stroke, which is how erasing
        	// works; the stroke width is reapplied in both modes.
        	strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    strokePaint.setStyle(Paint.Style.STROKE);
		    strokePaint.setStrokeJoin(Paint.Join.ROUND);
		    strokePaint.setAntiAlias(true);
		    strokePaint.setStrokeCap(Paint.Cap.ROUND);
   			strokePaint.setStrokeWidth(strokeWidth);
	    } else if(id == AppResources.IdRes.fingerpaint_reset) {
	    	resetDrawing();
	    } else if(id == AppResources.IdRes.fingerpaint_go) {
            saveAndFinish();
		}
	    else {
	    	retVal = super.onOptionsItemSelected(item);
	    }
	    return retVal;
	}

	/**
	 * Starts a blank mask the size of the display rather than the view, and restarts the bounding
	 * box so the next touch defines it. maskCanvas must already have been set by onMeasure or
	 * ReloadMaskTask, since it is rebound here.
	 */
	private void resetDrawing() {

		Display display = getWindowManager().getDefaultDisplay();
 		minX = Utils.getDisplayWidth(display);
 		minY = Utils.getDisplayHeight(display);
 		maxY = 0;
 		maxX = 0;
 		
    	if (maskBitmap != null) {
    		maskBitmap.recycle();
    		maskBitmap = null;
    	}
        maskBitmap = GlideImageLoader.createBitmap(this, Utils.getDisplayWidth(display),
                Utils.getDisplayHeight(display), Bitmap.Config.ARGB_8888);
        maskCanvas.setBitmap(maskBitmap);
        paintView.invalidate();
        
        painted = false;
    	// The "painted" extra is reset too, so the next activity is not told about strokes that
    	// were cleared.
    	resultIntent.putExtra("painted", false);
	
	}
	
	/**
	 * Shows maskBitmap with the stroke in progress on top, and on finger-up commits the stroke
	 * into the activity's maskCanvas. It holds the activity weakly and reads and writes its fields
	 * directly.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static class FingerPaintView extends View { 
		
		private Paint bitmapPaint;
		private Path strokePath;
        WeakReference<FingerPaintActivity> activityRef;
		private Runnable reloadTask = null;
		private DisplayMetrics metrics = new DisplayMetrics();
		
		/**
		 * tempCanvas is bound when painting starts blank, maskCanvas when a saved mask is
		 * reloaded; the activity's maskCanvas points at whichever one is in use.
		 */
		private Canvas maskCanvas;
	    private Canvas tempCanvas;
	    /**
	     * Target rect for stretching a reloaded mask over the image; holds right and bottom edges,
	     * not sizes.
	     */
	    private Rect drawRect;
	    
	    /**
	     * Last touch point, used as the control point of the next curve segment.
	     */
	    private float lastX;
	    private float lastY;
	    /**
	     * Time of the stroke start or of the last throttled redraw.
	     */
	    private long lastTime;
	    
	    public FingerPaintView(FingerPaintActivity activity) { 
	        super(activity);
	        activityRef = new WeakReference<FingerPaintActivity>(activity); 
	        strokePath = new Path(); 
	        bitmapPaint = new Paint(Paint.DITHER_FLAG);
	        drawRect = new Rect(0, 0, 0, 0);
	        maskCanvas = new Canvas();
	        tempCanvas = new Canvas();
	        // Built from the activity's state at construction time; onMeasure replaces it with a
	        // fresh task before posting, so this one is never posted.
	        reloadTask = new ReloadMaskTask(activityRef.get());
	    }

	    /**
	     * Every measure pass creates a new view-sized maskBitmap and discards the previous one
	     * with its strokes, so strokes outlive a layout only through saveTempMask or a stored
	     * mask. With neither, a blank bitmap is bound to tempCanvas at once; otherwise maskCanvas
	     * is bound and a reload is scheduled.
	     */
	    @Override 
	    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            FingerPaintActivity fpa = activityRef.get();

	    	Utils.logInfo("FingerPaint", "viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);
	        Utils.logInfo("FingerPaint", "index " + fpa.maskIndex + " savedTempMask " + fpa.tempMaskSaved);
	        if (fpa.maskIndex == -1 && !fpa.tempMaskSaved) 
	        {
	        	Utils.logDebug("FingerPaint", "No mask saved, mask_bitmap size " + viewWidth +"x"+viewHeight);
                fpa.maskBitmap = GlideImageLoader.createBitmap(fpa, viewWidth, viewHeight,
                        Bitmap.Config.ARGB_8888);
	            tempCanvas.setBitmap(fpa.maskBitmap);
                fpa.maskCanvas = tempCanvas;
	        }
	        else 
	        {
	        	Utils.logInfo("FingerPaint", "Mask saved");
                fpa.maskBitmap = GlideImageLoader.createBitmap(fpa, viewWidth, viewHeight,
                        Bitmap.Config.ARGB_8888);
	        	Utils.logInfo("FingerPaint", "maskBitmap: " + String.valueOf(fpa.maskBitmap));
	            Utils.logInfo("FingerPaint", "lImageMaskCanvas: " + maskCanvas);
	        	maskCanvas.setBitmap(fpa.maskBitmap);
	            // A restored mask counts as painted, so "go" works without new strokes.
	            fpa.painted = true;
	        	fpa.resultIntent.putExtra("painted", fpa.painted);
	        	
	            reloadTask = new ReloadMaskTask(fpa);
	            // Posted rather than run now, because run needs the image's screen rect.
	            postDelayed(reloadTask, 200L);
	        }
	    } 
	    /**
	     * Restores a saved mask into the view-sized mask bitmap, stretched over the image's
	     * current screen rect. The file is chosen when the task is built, from tempMaskSaved at
	     * that moment, so onMeasure builds a new task for each reload.
	     */
	    public static class ReloadMaskTask implements Runnable {
	    	
	        private WeakReference<FingerPaintActivity> activityRef;
            private File maskFile;
	        public ReloadMaskTask(FingerPaintActivity fpa)
	        {
	        	File mask_file;
	        	if (fpa.tempMaskSaved)
	        	{
	        		mask_file = fpa.getTempMaskFile();
	        		Utils.logDebug("FingerPaint", "onmeasure loading temp mask " + mask_file);
	        	}
	        	else
	        	{
	                mask_file = fpa.maskStore.getMaskFile(fpa.maskIndex);
	        		Utils.logDebug("FingerPaint", "onmeasure loading saved mask " + mask_file);
	        	}
	        	this.activityRef = new WeakReference<FingerPaintActivity>(fpa);
		        this.maskFile = mask_file;
	        }
	        @Override
	        public void run() {
	        	// Decoding comes before the image check, so each retry decodes the file again.
	        	Bitmap old_mask = ImageDownloader.decodeFileToSize(maskFile, 700);
	        	FingerPaintActivity fpa = activityRef.get();
				int[] imageDimension = fpa.imageView.getImagePosition();
				Utils.logDebug("FingerPaint", "reload image " + imageDimension[0] + " " + imageDimension[1] + " " + imageDimension[2] + " " + imageDimension[3]);
		        //create rects for drawing the image
				int x  = imageDimension[0];
				int y  = imageDimension[1];
				// w and z are the right and bottom edges of the image, as Rect.set expects.
				int w  = imageDimension[2]+imageDimension[0];
				int z  = imageDimension[3]+imageDimension[1];
				// All four edges zero means the image is not placed yet; the task re-posts itself
				// every second until it is.
				if (x==0&&y==0&&w==0&&z==0)
				{
					Utils.logDebug("ERROR", "IMAGE NOT LOADED YET!!!");
					fpa.paintView.postDelayed(this, 1000);
					return;
				}
	        	// If the file could not be decoded nothing is drawn, but maskCanvas is still
	        	// handed to the activity below so painting works on the blank bitmap.
	        	if (old_mask != null) {
	        		Utils.logDebug("FingerPaint", "reloading old bitmap mask " + old_mask + " w " + old_mask.getWidth() + " h " + old_mask.getHeight());
	        		fpa.paintView.drawRect.set(x, y, w, z);
	        		Utils.logDebug("FingerPaint", "r1 x " + x + " y " + y + " w "  + w + " z " + z);
	        		fpa.paintView.maskCanvas.drawBitmap(old_mask, null, fpa.paintView.drawRect, null);
	        		// A temp mask is used only once: its minRect, still in memory from
	        		// saveTempMask, is turned back into view pixels, and the file is cleared so a
	        		// later measure does not load it again.
	        		if (fpa.tempMaskSaved)
	        		{
	        			fpa.loadMinRect(x, y, imageDimension[2], imageDimension[3]);
	        			// Clear temp mask
	        			fpa.tempMaskSaved = false;
	        			fpa.maskStore.clearDefaultMaskFile();
	        		}
	        		else
	        		{
	                    // A stored mask brings its own minRect from MaskManager, so the bounding
	                    // box covers the reloaded strokes.
	                    fpa.currentMask = fpa.maskStore.findMaskByIndex(fpa.maskIndex);
	        			Utils.logInfo("FingerPaint", "mask: " + String.valueOf(fpa.currentMask));
	        			if (fpa.currentMask != null)
	        			{
	        				fpa.minRect = fpa.currentMask.minRect;
	        				fpa.loadMinRect(x, y, imageDimension[2], imageDimension[3]);
	        			}
	        		}
	        	}
	        	fpa.maskCanvas = fpa.paintView.maskCanvas;
	        	fpa.paintView.invalidate();
	        }
	    }
	    @Override 
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	    }
 
	    /**
	     * Draws the committed mask at the view origin without scaling, since it is in view
	     * coordinates, then the live stroke with the current paint on top.
	     */
	    @Override protected void onDraw(final Canvas canvas) { 
            if (canvas == null) {
                return;
            }
           FingerPaintActivity fpa = activityRef.get();
            if (fpa.maskBitmap != null){
                if (bitmapPaint == null){ 
                    bitmapPaint = new Paint(Paint.DITHER_FLAG); 
                }
                canvas.drawBitmap(fpa.maskBitmap, 0, 0, bitmapPaint);
                canvas.drawPath(strokePath, fpa.strokePaint);
            }
        } 
	    
	    private void startStroke(float x, float y) { 
	        lastTime = Calendar.getInstance().getTimeInMillis();
	        strokePath.reset();
            strokePath.moveTo(x, y);
	        lastX = x;
	        lastY = y;
	    }
        
	    /**
	     * Smooths with quadratic curves that use the last point as control and end halfway to the
	     * new one, e.g. last (100,100) and new (110,104) add a curve ending at (105,102). Moves
	     * under 1 px on both axes add a 1-px circle at the last point only when one delta is
	     * exactly zero.
	     */
	    private void moveStroke(float x, float y) { 
            final float dx =  Math.abs(x - lastX);
            final float dy = Math.abs(y - lastY);
            if (dx >= 1 || dy >= 1) {
                // Jumps of 300 px or more are only logged; the curve is still added.
                if (dx >= 300 || dy >= 300)
                {
                	Utils.logError("FingerPaint", "se fue al carajo x " + x + " y " + y + " " + lastX + "-" + (lastX+x)/2 + " " + lastY + "-" +(lastY+y)/2);
                }
                Utils.logDebug("FingerPaint", "quad to x " + x + " y " + y + " " + lastX + "-" + (lastX+x)/2 + " " + lastY + "-" +(lastY+y)/2);
        		strokePath.quadTo(lastX, lastY, (lastX+x)/2, (lastY+y)/2);
            	lastX = x;
            	lastY = y;
            	return;
            }
            
            if (dx == 0 || dy == 0)
            {
            	Utils.logDebug("FingerPaint", "circle " + lastX + " " + lastY);
        		strokePath.addCircle(lastX, lastY, 1, Path.Direction.CW);
            	return;
            }
	    }
        
	    private void endStroke() {
            FingerPaintActivity fpa = activityRef.get();
	    	// Curves end at midpoints, so this line carries the stroke to the last touch point
	    	// before it is committed with strokePaint's current transfer mode.
	    	strokePath.lineTo(lastX, lastY);
	    	// commit the path to our offscreen
            if (fpa.maskCanvas != null) {
            	fpa.maskCanvas.drawPath(strokePath, fpa.strokePaint);
            }
            strokePath.reset();
	    } 
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) { 
            FingerPaintActivity fpa = activityRef.get();
            float x = event.getX();
            float y = event.getY();
            // Only single-pointer events paint; multi-touch events are consumed and ignored.
            if (event.getPointerCount() <= 1) {
                // Every event, including ACTION_UP, widens the box by strokeWidth around the
                // point: a touch at (200,300) with width 64 makes it cover at least (136,236) to
                // (264,364).
                fpa.minX = Math.min(x-fpa.strokeWidth, fpa.minX);
                fpa.minY = Math.min(y-fpa.strokeWidth, fpa.minY);
                fpa.maxX = Math.max(fpa.strokeWidth+x, fpa.maxX);
                fpa.maxY = Math.max(fpa.strokeWidth+y, fpa.maxY);
    	        switch (event.getAction()) { 
    	            case MotionEvent.ACTION_DOWN: 
    	            	startStroke(x,y);
    	                break; 
    	            case MotionEvent.ACTION_MOVE: 
    	            	moveStroke(x, y);
    	            	break; 
    	            case MotionEvent.ACTION_UP: 
    	            	endStroke();
    	                invalidate();
    	            	break; 
    	            default: 
    	                break; 
    	        } 
            	// Any single-pointer touch sets painted, including one made in erase mode.
            	if (!fpa.painted) {
    	        	fpa.painted = true;
    	    		fpa.resultIntent.putExtra("painted", true);
            	}
            	// Redraws during a drag are limited to one per 20 ms; ACTION_UP has already
            	// redrawn above.
            	if (Calendar.getInstance().getTimeInMillis() - lastTime > 20) {
            		lastTime = Calendar.getInstance().getTimeInMillis();
                	invalidate();
            	}
            }
	        // Returning true keeps the view receiving the rest of the gesture.
	        return true; 
	    } 
	}

}
