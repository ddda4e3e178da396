// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// hears the place the user picked. Not the real library.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
