// Stand-in (stubs/): plain stand-in for the map renderer; told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
