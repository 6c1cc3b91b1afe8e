/*
 * Hands out one shared FrameAnimator that builds FrameAnimation objects. Each FrameAnimation
 * cycles an ImageView through drawable resource ids on a Handler. start posts a runnable that
 * reposts itself every frameDelay milliseconds; stop clears running, so the next tick ends the
 * loop. The view is held through a SoftReference, so a collected view also ends the loop.
 */
package com.obvotra.components.images;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obvotra.components.R;

import java.lang.ref.SoftReference;

/**
 * Animates an ImageView through a sequence of drawable frames
 */
@SuppressLint("NewApi")
public class  FrameAnimator {
	
	public int defaultFps = 30;
	
	private static FrameAnimator instance = null;
	
	private int[] iconFrames = new int[] {R.drawable.icon_favorite,R.drawable.icon_favorite, R.drawable.icon_favorite};
	private int[] fallbackFrames = new int[] {R.drawable.icon_favorite,R.drawable.icon_favorite, R.drawable.icon_favorite};
	
	private FrameAnimator() {
		
	}
	
	public static FrameAnimator getInstance()
	{
		// The instance is created lazily on the first call and reused afterwards.
		if (instance ==null)
			instance = new FrameAnimator();
		return instance;
	}
	
	public FrameAnimation newAnimator(ImageView image, int[] frames, int fps)
	{
		return new FrameAnimation(image, frames, fps);
	}
	public class FrameAnimation {

		private Bitmap bitmap=null;
		private int[] frames;
		private int frameDelay;
		private int frameIndex;
		private SoftReference<ImageView> imageRef;
		private boolean running;
		private boolean scheduled;
		/**
		 * A Handler built with no arguments uses the looper of the thread that constructs the
		 * animation, so frames run on that thread.
		 */
		private Handler handler = new Handler();
		
		public FrameAnimation(ImageView iv, int[] frames, int fps) {
			this.frames = frames;
			frameIndex = -1;
			imageRef = new SoftReference<ImageView>(iv);
			running = false;
			scheduled = false;
			// Integer milliseconds per frame: 30 fps gives 1000/30 = 33 ms. An fps of 0 throws
			// ArithmeticException.
			frameDelay = 1000 / fps;
			// Shows the first frame at once; an empty frames array throws here. Because frameIndex
			// starts at -1, the first tick shows frames[0] again.
			iv.setImageResource(frames[0]);
		}

		private int nextFrame() {
			frameIndex++;
			if (frameIndex >= frames.length) {
				frameIndex = 0;
			}
			return frames[frameIndex];
		}

		public synchronized void start() {
			running = true;
			if (! scheduled) {
				
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						ImageView imageView = imageRef.get();
						// Clearing scheduled lets a later start() post a fresh runnable.
						if (!running || imageView == null) { scheduled = false; return; }
						scheduled = true;
    					// Reposts before drawing so the loop keeps going; while the view is not
    					// shown, ticks continue but the frame index does not advance.
    					handler.postDelayed(this, frameDelay);
    					if (imageView.isShown())
                        {
    						int res = nextFrame();
    						if (bitmap!=null) {
                                GlideImageLoader.loadResourceThumb(imageView.getContext(), res, imageView);
    						} else {
    							imageView.setImageResource(res);
    						}
                        }
					}
				};
				handler.post(runnable);
			}
		}

		public synchronized void stop() {
			running = false;
		}
	}	
}
