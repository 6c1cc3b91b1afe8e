/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient). Play
 * services are not rebuilt: the client keeps its APIs and whether it is connected, and connects
 * to nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    /**
     * Connects at once with no callbacks; the library connects asynchronously.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Ties the client to the activity's life; there is nothing to connect to here. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            // Unlike the library, building with no API added does not throw.
            return new GoogleApiClient(new ArrayList<Api>(apis));
        }
    }
}
