/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android.AsyncFacebookRunner): a sign-in
 * service, not rebuilt. There is no Graph server to ask, so every request reports a FacebookError
 * to its listener, off the calling thread as a real request would.
 */
package com.facebook.android;

public class AsyncFacebookRunner {

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                String reason = facebook.isSessionValid() ? "no Graph server" : "no session";
                listener.onFacebookError(new FacebookError(reason + ": " + graphPath), null);
            }
        }, "FacebookRequest").start();
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
