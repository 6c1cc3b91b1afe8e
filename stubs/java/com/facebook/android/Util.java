/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android.Util): a sign-in service, not
 * rebuilt. Parses a Graph answer; an answer that holds an "error" is thrown as a FacebookError.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        // Unlike the SDK, bare true/false answers and error_code go unhandled.
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        }
        return json;
    }
}
