// Stand-in (stubs/): plain stand-in for the map renderer; a marker kept by its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final Marker[] shown;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    /** Made by the map, which keeps it in owner until remove(); shown[0] is the map's marker with an open info window. */
    public Marker(MarkerOptions options, List<Marker> owner, Marker[] shown) {
        this.owner = owner;
        this.shown = shown;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        owner.add(this);
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        if (owner.contains(this)) shown[0] = this;
    }

    public void remove() {
        owner.remove(this);
        if (shown[0] == this) shown[0] = null;
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + ", " + snippet + "}";
    }
}
