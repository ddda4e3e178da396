// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a marker shown on a GoogleMap. Not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private LatLng position;
    private final String title;
    private final String snippet;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers. */
    public Marker(List<Marker> shownOn, MarkerOptions options) {
        this.shownOn = shownOn;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
