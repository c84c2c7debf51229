// Stand-in (stubs/): plain stand-in for the Google Play services app; receives fused location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
