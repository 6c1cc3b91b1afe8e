/*
 * Holds the uri an observer waits for and the Handler it was given. Subclasses implement doLoad,
 * which BitmapHelper calls with a BitmapRef and the bitmap, and use getHandler to post their work
 * to that Handler's thread.
 */
package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Waits for the bitmap of one uri: BitmapHelper.registerBitmapObserver calls doLoad off the UI
 * thread once the bitmap is there; getHandler posts back to the thread that made the observer.
 */
public abstract class BaseBitmapObserver {

	private final String uri;
	private final Handler handler;

	public BaseBitmapObserver(String uri, Handler uiThreadHandler) {
		this.uri = uri;
		this.handler = uiThreadHandler;
	}

	public String getUri() {
		return uri;
	}

	protected Handler getHandler() {
		return handler;
	}

	protected abstract void doLoad(BitmapHelper.BitmapRef br, Bitmap bm);
}
