// Stand-in (stubs/): plain stand-in for the map renderer; a south-west / north-east box.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; Google's LatLngBounds rejects a southwest corner north of the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
