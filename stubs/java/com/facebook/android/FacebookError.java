/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android.FacebookError): a sign-in
 * service, not rebuilt. An error that the Graph answers or reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
