// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a move of the map's camera; the stand-in draws no map, so it holds nothing. Not the real library.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
