// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a marker icon; the stand-in draws no map, so it holds nothing. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
