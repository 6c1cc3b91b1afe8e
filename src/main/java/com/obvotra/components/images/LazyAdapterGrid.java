/*
 * Supplies a grid of thumbnails in which each item is a key string in data, with optional labels
 * from names. getView reuses row views through a ViewHolder and shows the bitmap cached by
 * BitmapHelper when it is valid. Otherwise it shows a placeholder and registers a BitmapObserver
 * for that key and image view. The thumbSize value picks the layout, the square frame size and
 * whether labels appear.
 */
package com.obvotra.components.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.cache.BitmapUtils;

import java.util.List;

public class LazyAdapterGrid extends BaseAdapter {

	private Activity activity;
	private List<String> data;
	private List<Boolean> disabled;
	private List<String> names;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater=null;
	/**
	 * Overwritten on each getView call with the holder of the row being bound.
	 */
	ViewHolder holder;
    BitmapHelper bh = BitmapHelper.getInstance();
    
    int thumbSize;



	public LazyAdapterGrid(Activity a, List<String> d, List<String> n, List<Boolean> b, int tSize) {
		activity = a;
		data=d;
		names=n;

		disabled=b;
		
		thumbSize=tSize;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the stored string.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View vi= convertView;
		
		if(convertView==null) {
			
			// Sizes 1 and 2 use the labelled layout. The frame side is 130*(thumbSize+1) pixels,
			// so thumbSize 2 gives 390x390.
			if(thumbSize==1 || thumbSize==2)
				vi = inflater.inflate(R.layout.fbgrid_md, null);
			else
				vi = inflater.inflate(R.layout.fbgrid, null);
			
			vi.findViewById(R.id.image_frame).setLayoutParams(new FrameLayout.LayoutParams(130 * (thumbSize+1),130 * (thumbSize+1)));
			holder = new ViewHolder();

			
			holder.name = (TextView)vi.findViewById(R.id.effName);
			holder.thumb = (ImageView)vi.findViewById(R.id.image);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            holder.lock = (ImageView)vi.findViewById(R.id.lock);
            
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();	
		}
		
        Bitmap bitmap = bh.getBitmap(data.get(position));
        
        if (BitmapUtils.isValid(bitmap)) {
            holder.thumb.setImageBitmap(bitmap);
            holder.thumb.setTag("");
        } else {
            // Each cache miss decodes a new placeholder and registers a new observer, whose
            // Handler is tied to the thread calling getView.
            Bitmap no_thumb = BitmapHelper.getInstance().decodeResource(activity.getResources(),R.drawable.no_thumb);
            holder.thumb.setImageBitmap(no_thumb);
            
            BitmapObserver observer = new BitmapObserver(
                 holder.thumb,
                 data.get(position),
                 new Handler());

           bh.registerBitmapObserver(activity, observer);
        }
        
    // Labels are set only for sizes 1 and 2; if names is shorter than data, the error is logged
    // and the label is cleared.
    if(thumbSize==1 || thumbSize==2)
    	try {
    		holder.name.setText(names.get(position));        
    	} catch (Exception e) {
    		Log.e("lazygrid","Error in getting name position "+position+" size "+names.size());
    		holder.name.setText("");
    	}

        return vi;
    }

	
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    private static class ViewHolder
    { 
            public TextView  name; 
            public ImageView thumb; 
            public ImageView lock; 
    } 

}
