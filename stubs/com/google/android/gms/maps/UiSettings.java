// Stand-in (stubs/): plain stand-in for the map renderer; keeps the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButton = true, zoomControls, compass = true, mapToolbar = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
