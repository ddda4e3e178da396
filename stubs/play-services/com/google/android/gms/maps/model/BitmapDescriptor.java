// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a marker icon, here just the drawable resource it was made from. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
