/*
 * Works like the plain observer, but keys both the load and the view tag by the uri plus '?' plus
 * a view position, so the same image shown at several positions is told apart. doLoad skips
 * collected views and invalid bitmaps. On the UI thread it then checks the view's current tag
 * before setting the bitmap.
 */
package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.obvotra.components.images.cache.BitmapUtils;

import java.lang.ref.WeakReference;

/**
 * bitmap observer to be used when the view must be specified
 */
public class BitmapObserverLio extends BaseBitmapObserver {
    
	private final WeakReference<ImageView> viewRef;
    
    private final String view;
    
    public BitmapObserverLio(ImageView imgView, String uri, String viewpos, 
    		Handler uiThreadHandler) {
    	super(uri+"?"+viewpos, uiThreadHandler);
        viewRef = new WeakReference<ImageView>(imgView);
        view = viewpos;
        imgView.setTag(uri+"?"+viewpos);    
    }

	@Override
    protected void doLoad(BitmapHelper.BitmapRef br, Bitmap bm) {
    	final Bitmap bitmap = bm;
    	final ImageView actualView=viewRef.get();
    	//checking if the bitmap received is still needed get the actual view
    	if ((actualView!=null) && BitmapUtils.isValid(bitmap)) {
    		final String refUri=br.getUri();
    		getHandler().post(new Runnable() {
        		public void run() {
        			String ref=(String)actualView.getTag();
        			// Splits at the last '?', relying on the tag format the constructor sets: uri
        			// "a.jpg" with position "3" gives tag "a.jpg?3", refString "a.jpg" and viewpos
        			// "3".
        			int i = ref.lastIndexOf('?');
        			String refString = ref.substring(0,i);
        			String viewpos = ref.substring(i + 1);
        			Log.i("bol","ref "+ref+" refString "+refString+" ru "+refUri+" view "+viewpos + " vp " + view);
        			if (refUri.equals(ref)&&viewpos.equals(view))
        				actualView.setImageBitmap(bitmap);
        			else {
        				Log.e("bol","ERROR in thumb " + view + " viewpos "+viewpos);
        			}
        		}
        	});
    	}   	

    }
    
}
