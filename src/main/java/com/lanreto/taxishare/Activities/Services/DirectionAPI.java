package com.lanreto.taxishare.Activities.Services;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the directions service for the routes from start to end, with alternatives. The JSON reply
 * (routes[], each with overview_polyline and legs) reaches the callback on the UI thread, or null
 * when the call failed.
 */
public class DirectionAPI extends ApiManager {
    public static String URL = "http://127.0.0.1:8080/directions/json";

    public DirectionAPI(LatLng start, LatLng end, Callback callback) {
        super(URL, query(start, end), "GET", callback);
    }

    static Map<String, String> query(LatLng start, LatLng end) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("origin", start.latitude + "," + start.longitude);
        map.put("destination", end.latitude + "," + end.longitude);
        map.put("alternatives", "true");
        return map;
    }
}
