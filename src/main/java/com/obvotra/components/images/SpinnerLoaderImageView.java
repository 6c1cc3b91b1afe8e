/*
 * Shows an indeterminate spinner in place of an image while a bitmap loads, then swaps to the
 * image. Both constructors call instantiate to build the two child views. setSpinner and
 * setImageBitmap switch which child is visible, and the other setters and getDrawable forward to
 * the inner ImageView. destroy recycles the shown bitmap and drops every child reference, so no
 * other method may be called after it.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A class support showing a circle spinner while loading a bitmap.
 */
public class SpinnerLoaderImageView extends LoaderImageView {
	
	private ProgressBar mSpinner;
	
	private ImageView mImage;
	
	private Context mContext;


	public SpinnerLoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instantiate(context);
	}
	
	public SpinnerLoaderImageView(Context context) {
		super(context);
		instantiate(context);
	}
	
	@Override
	public void instantiate(Context context) {
		this.mContext=context;
		
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		mImage=new ImageView(mContext);
		
		// The spinner is fixed at 50 by 50 and centred; FrameLayout.LayoutParams sizes are raw
		// pixels, not density-independent units.
		params=new FrameLayout.LayoutParams(50, 50);
		params.gravity = Gravity.CENTER;
		
		mSpinner = new ProgressBar(mContext);
		mSpinner.setLayoutParams(params);
        mSpinner.setIndeterminate(true);
        this.addView(mSpinner);
        // The image is added after the spinner, so it is drawn above it whenever both are visible.
        this.addView(mImage);
        
	}
	
	public void setImageBitmap(Bitmap bb) {
		// This null check covers calls after destroy, but mImage below has no such check, so this
		// method must not be called once destroy has run.
		if (mSpinner!=null)
			mSpinner.setVisibility(ProgressBar.GONE);
		mImage.setImageBitmap(bb);
		mImage.setVisibility(ImageView.VISIBLE);
	}
	
	@Override
	public void setSpinner() {
		if (mSpinner!=null)
			mSpinner.setVisibility(ProgressBar.VISIBLE);
		// INVISIBLE rather than GONE keeps the image's layout space while the spinner shows.
		mImage.setVisibility(ImageView.INVISIBLE);
	}
	
	public void setImageResource(int res) {
		mImage.setImageResource(res);
	}
	
	public void setCenterCrop() {
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	public Drawable getDrawable() {
		return mImage.getDrawable();
	}
	
	public void setAlpha(int alpha){
		mImage.setAlpha(alpha);
	}
	
	/**
	 * To call when the object become no longer usefull
	 * It enables free memory and to recycle bitmap if needed
	 */
	public void destroy() {
		Bitmap bitmap = null;
		BitmapDrawable drawable = null;
		// Only a BitmapDrawable exposes a bitmap to recycle; any other drawable is left untouched.
		if (mImage!=null && mImage.getDrawable() instanceof BitmapDrawable)
			drawable = (BitmapDrawable) mImage.getDrawable();
		if (drawable != null)
			bitmap = drawable.getBitmap();
		
		if (bitmap != null)
			bitmap.recycle();
		mImage=null;
		mSpinner=null;
		mContext=null;
	}
	
}
