// Stand-in (stubs/): plain stand-in for the fused location provider; last fix and updates come from android.location.LocationManager (GPS and network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider holds, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        List<String> known = lm.getAllProviders();
        Location best = null;
        for (String p : PROVIDERS) {
            Location l = known.contains(p) ? lm.getLastKnownLocation(p) : null;
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    /**
     * Returns nothing, where the real method returns a PendingResult.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager lm = manager(client);
        List<String> known = lm.getAllProviders();
        for (String p : PROVIDERS) {
            // Only the fastest interval reaches LocationManager, as minimum time with no minimum
            // distance; the request's interval and priority go unused, though the fused provider
            // honours them.
            if (known.contains(p)) lm.requestLocationUpdates(p, request.getFastestInterval(), 0f, forward, Looper.getMainLooper());
        }
        client.getLocationListeners().put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = client.getLocationListeners().remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }
}
