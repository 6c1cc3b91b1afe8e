package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obvotra.components.images.cache.BitmapUtils;

import java.lang.ref.WeakReference;

/**
 * Delivers a loaded bitmap to an ImageView on the UI thread, holding the view weakly so a pending
 * load does not keep it alive. The constructor tags the view with the uri, and doLoad posts the
 * update, which is applied only if the tag still matches.
 */
public class BitmapObserver extends BaseBitmapObserver {
    
	private final WeakReference<ImageView> viewRef;
    
    public BitmapObserver(ImageView imgView, String uri, Handler uiThreadHandler) {
    	super(uri, uiThreadHandler);
        viewRef = new WeakReference<ImageView>(imgView);
        imgView.setTag(uri);    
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
        			// A later observer for the same view overwrites the tag, so a slower, stale
        			// load is dropped here.
        			if (refUri.equals(actualView.getTag()))
        				actualView.setImageBitmap(bitmap);
        		}
        	});
    	}   	

    }
    
}
