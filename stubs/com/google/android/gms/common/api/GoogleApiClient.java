// Stand-in (stubs/): plain stand-in for the Google Play services app; connects at once (onConnected posted on the main looper).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    /** Location listeners registered through this client; disconnect drops them. */
    private final Map<Object, android.location.LocationListener> locationListeners = new IdentityHashMap<>();

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public Map<Object, android.location.LocationListener> getLocationListeners() {
        return locationListeners;
    }

    public void connect() {
        if (connected) return;
        // isConnected turns true at once, before onConnected runs, whereas the real client reports
        // false until the connection completes.
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) return;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener l : locationListeners.values()) lm.removeUpdates(l);
        locationListeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this(context);
            addConnectionCallbacks(callbacks);
            addOnConnectionFailedListener(failedListener);
        }

        /** Every API the stand-in serves is there once connected. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        /** The stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
