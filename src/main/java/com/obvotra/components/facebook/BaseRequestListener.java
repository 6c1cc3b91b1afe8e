/*
 * Implements only the Facebook-error callback of AsyncFacebookRunner's RequestListener by logging
 * the message; subclasses must supply the remaining callbacks.
 */
package com.obvotra.components.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.obvotra.components.utils.Utils;

/**
 * A Graph request listener that logs errors; subclasses handle the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
		Utils.logError("Facebook", "Graph request failed: " + e.getMessage());
	}
}
