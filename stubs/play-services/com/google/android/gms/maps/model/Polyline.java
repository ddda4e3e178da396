// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a line shown on a GoogleMap. Not the real library.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> shownOn;
    private final String id;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private final boolean clickable;

    /** Made by GoogleMap.addPolyline; shownOn is the map's list of lines. */
    public Polyline(List<Polyline> shownOn, String id, PolylineOptions options) {
        this.shownOn = shownOn;
        this.id = id;
        points = new ArrayList<LatLng>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
