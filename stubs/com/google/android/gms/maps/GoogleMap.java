// Stand-in (stubs/): plain stand-in for the map renderer; keeps the markers, lines, camera, settings and listeners it is given.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private final Marker[] shown = new Marker[1];

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only records the flag here; Google Maps throws SecurityException when location permission is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    /**
     * Jumps at once in this stub, unlike Google Maps, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, shown);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // For tests and the run harness: what the map shows, and a tap on it.
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The open info window, drawn through the adapter, or null. */
    public View getShownInfoWindow() {
        if (shown[0] == null || infoWindowAdapter == null) return null;
        View v = infoWindowAdapter.getInfoWindow(shown[0]);
        return v != null ? v : infoWindowAdapter.getInfoContents(shown[0]);
    }

    /** A tap on a marker: its listener first; unless that consumes it, centre on it and show its info window. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        camera = new CameraPosition(marker.getPosition(), camera.zoom);
        marker.showInfoWindow();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
