/*
 * Wraps a single ImageView in a FrameLayout and fills it from BitmapHelper's cache by key.
 * setImageBitmap shows a cached bitmap or registers a BitmapObserver for the key. getDrawable
 * tries the cache again with the last key when the view is empty. destroy recycles the shown
 * bitmap and drops the inner view, after which the other setters and getters throw
 * NullPointerException.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.cache.BitmapUtils;

public class LoaderImageView extends FrameLayout {

	private Context mContext;
	private ImageView mImage;
	private String imageUrl;

	public LoaderImageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		instantiate(context);
	}

	public LoaderImageView(Context context) {
		super(context);
		instantiate(context);
	}

	/**
	 * One-time instantiation code
	 * @param context
	 */
	public void instantiate(Context context) {
		mContext = context;

		// Called from both constructors; calling it again adds a second ImageView to the frame.
		mImage = new ImageView(mContext);

		addView(mImage); // Add the image to be shown now
	}


    /**
     * Always resets the scale type to FIT_CENTER, overriding an earlier setCenterCrop. On a cache
     * miss the shown content is left unchanged here.
     */
    public void setImageBitmap(String url) {

    	BitmapHelper bh = BitmapHelper.getInstance();
    	
    	Bitmap bitmap = bh.getBitmap(url);
    	
    	imageUrl = url;
    	
    	mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	if (BitmapUtils.isValid(bitmap)) {
    		mImage.setImageBitmap(bitmap);
    	} else {
    		BitmapObserver observer = new BitmapObserver(
    				mImage,
    				url,
                 new Handler());

    		bh.registerBitmapObserver(mContext, observer);
    	}
    	
        mImage.setVisibility(View.VISIBLE);

    }

    public void setSpinner() {
    	// INVISIBLE hides the image but keeps its layout space.
    	mImage.setVisibility(View.INVISIBLE);
    }
    
    public void setImageResource (int resId) {
    	mImage.setImageResource(resId);
    }
    
    public void setCenterCrop() {
    	mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    
    public void setFitCenter() {
    	mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public boolean isLoaded() {
    	return mImage.getDrawable() != null;
    }

    public Drawable getDrawable() {
    	
    	Drawable d = mImage.getDrawable();
    	
    	// When empty, looks up the last key passed to setImageBitmap and shows it if the cache
    	// holds a valid bitmap.
    	if (d == null) {
	    	Log.e("getDrawable","problem getting drawable "+imageUrl);
	    	
	    	BitmapHelper bh = BitmapHelper.getInstance();
	    	
	    	Bitmap bitmap = bh.getBitmap(imageUrl);
	    	
	    	if (BitmapUtils.isValid(bitmap)) {
	    		mImage.setImageBitmap(bitmap);
	    		mImage.setVisibility(View.VISIBLE);
	    	}
    	}
    	
    	return mImage.getDrawable();
    }
    
    public void setAlpha (int a) {
    	// Affects only the inner image, not the frame.
    	mImage.setAlpha(a);
    }
    
    public void destroy() {
    	Bitmap bmp=null;
    	BitmapDrawable b=null;
    	// The bitmap is recycled only when the drawable is a BitmapDrawable.
    	if (mImage!=null && mImage.getDrawable() instanceof BitmapDrawable)
    		b=(BitmapDrawable) mImage.getDrawable();
    	if (b!=null)
    		bmp=b.getBitmap();
    	if (bmp!=null)
    		bmp.recycle();
        mImage=null;
        mContext=null;
    	
    }
    
}
