/*
 * Loads the values stored under access_token and expires_in into a Facebook session, then asks the
 * session whether they are still valid.
 */
package com.obvotra.components.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session in the preferences file "facebook-session".
 */
public class FbSessionStore {

	private static final String KEY = "facebook-session";

	/** Puts the stored token and its expiry into session; true when the session is valid. */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString("access_token", null));
		// Missing values give a null token and an expiry of 0, which are applied as they are
		// before isSessionValid decides.
		session.setAccessExpires(prefs.getLong("expires_in", 0));
		return session.isSessionValid();
	}
}
