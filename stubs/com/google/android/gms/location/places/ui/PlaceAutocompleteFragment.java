// Stand-in (stubs/): plain stand-in for the Places search box; shows its hint and hands a place chosen through select(Place) to its listener.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocompleteFragment extends Fragment {
    private TextView box;
    private CharSequence hint;
    private LatLngBounds boundsBias;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        box = new TextView(inflater.getContext());
        box.setHint(hint);
        return box;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (box != null) box.setHint(hint);
    }

    public void setBoundsBias(LatLngBounds bounds) {
        // Stored only. Results are not biased here, unlike the real fragment.
        boundsBias = bounds;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** For tests and the run harness: the user picks this place from the results. */
    public void select(Place place) {
        if (listener != null) listener.onPlaceSelected(place);
    }
}
