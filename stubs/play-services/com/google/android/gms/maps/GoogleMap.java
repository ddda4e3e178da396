// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a map that draws nothing but keeps the markers and lines it was given to show, so a run can read
// them. Not the real library.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int polylineCount;
    private OnPolylineClickListener onPolylineClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, "pl" + polylineCount++, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Nothing is drawn, so the camera has nothing to move. */
    public void moveCamera(CameraUpdate update) {
    }

    /** The callback, if any, hears at once that the move is done. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (callback != null)
            callback.onFinish();
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    /** No marker's window is ever opened here, so the adapter is not kept. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    // Below: what the phone's screen would show or do, for a run to read or play. Not in the real API.

    /** The markers shown now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The lines shown now, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** The user taps a line: as on the real map, only a clickable line shown on this map reports it. */
    public void clickPolyline(Polyline polyline) {
        if (onPolylineClickListener != null && polyline.isClickable() && polylines.contains(polyline))
            onPolylineClickListener.onPolylineClick(polyline);
    }
}
