/*
 * Pairs a Google Maps Marker with a Pid string so that a marker on the map can be matched to that
 * id.
 */
package com.lanreto.taxishare.Activities.Models;

import com.google.android.gms.maps.model.Marker;

public class PMarkers {
    public Marker PMarker;
    public String Pid;

    public PMarkers(Marker PMarker, String pid) {
        this.PMarker = PMarker;
        Pid = pid;
    }
}
