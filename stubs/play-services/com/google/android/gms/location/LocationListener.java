// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// hears new positions from the fused location provider. Not the real library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
