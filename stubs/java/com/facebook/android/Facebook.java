/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook): a sign-in service,
 * not rebuilt. It holds the session that FbSessionStore restores; nothing here signs in, so a
 * session is valid only when a token was stored.
 */
package com.facebook.android;

public class Facebook {

    private String accessToken;
    private long accessExpires;

    /**
     * A null appId is accepted here, unlike the SDK, which throws IllegalArgumentException.
     */
    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** A token that has not expired (0: never expires). */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }
}
