package com.lanreto.taxishare.Activities.Services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanreto.taxishare.Activities.Drawers.DrawerMain;
import com.lanreto.taxishare.Activities.Models.Ride;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: drawing the routes of a directions reply (routes[], each with
 * overview_polyline.points and legs[0] {distance, duration, start_address, end_address}), reading
 * one route's values, picture decoding, the GPS check and the drawer width.
 */
public class CommonFunctions {
    private static final String TAG = "CommonFunctions";
    // drawPathWithColor's first int picks one of these: 0 the route in use, 1 a second route,
    // 2 the routes not chosen.
    static final int[] COLORS = {Color.rgb(30, 136, 229), Color.rgb(67, 160, 71), Color.GRAY};
    static final float WIDTH_SELECTED = 12;
    static final float WIDTH = 8;

    Context context;

    public CommonFunctions(Context context) {
        this.context = context;
    }

    /**
     * Draws every route, the one at index set apart (-1: the shortest in time). The lines are
     * returned in route order, so a click on line i stands for route i.
     */
    public ArrayList<Polyline> drawPolylineWithShortTime(String data, GoogleMap map, int index) {
        if (index == -1) index = getShortestTimeFromPolylineString(data);
        return drawPolylineWithIndex(data, map, index);
    }

    /**
     * Draws every route, clickable, the one at index in the first colour above the others. The
     * lines are returned in route order.
     */
    public ArrayList<Polyline> drawPolylineWithIndex(String data, GoogleMap map, int index) {
        ArrayList<Polyline> lines = new ArrayList<>();
        try {
            JSONArray routes = new JSONObject(data).getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) {
                String points = routes.getJSONObject(i).getJSONObject("overview_polyline").getString("points");
                boolean selected = i == index;
                Polyline line = map.addPolyline(new PolylineOptions()
                        .addAll(decodePoly(points))
                        .color(selected ? COLORS[0] : COLORS[2])
                        .width(selected ? WIDTH_SELECTED : WIDTH)
                        .zIndex(selected ? 1 : 0)
                        .clickable(true));
                lines.add(line);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return lines;
    }

    /**
     * Draws every route of a directions reply alike, in the second colour.
     */
    public void drawPath(String data, GoogleMap map) {
        try {
            JSONArray routes = new JSONObject(data).getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++)
                drawPathWithColor(routes.getJSONObject(i).getJSONObject("overview_polyline").getString("points"), map, 1, 0);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Draws one encoded route in COLORS[color] at the given z-index.
     */
    public Polyline drawPathWithColor(String encodedRoute, GoogleMap map, int color, int zIndex) {
        return map.addPolyline(new PolylineOptions()
                .addAll(decodePoly(encodedRoute))
                .color(COLORS[color])
                .width(zIndex > 0 ? WIDTH_SELECTED : WIDTH)
                .zIndex(zIndex));
    }

    /**
     * Index of the route with the smallest legs[0].duration.value; -1 when the reply can't be read.
     */
    public int getShortestTimeFromPolylineString(String data) {
        int shortest = -1;
        try {
            JSONArray routes = new JSONObject(data).getJSONArray("routes");
            long min = Long.MAX_VALUE;
            for (int i = 0; i < routes.length(); i++) {
                long value = routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0)
                        .getJSONObject("duration").getLong("value");
                if (value < min) {
                    min = value;
                    shortest = i;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return shortest;
    }

    /**
     * The start and end addresses of the route at index (-1: the shortest in time); empty
     * addresses when the reply can't be read.
     */
    public Ride GetRouteAddress(String data, int index) {
        try {
            JSONObject leg = leg(data, index);
            return new Ride(leg.getString("start_address"), leg.getString("end_address"));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return new Ride("", "");
        }
    }

    /**
     * The encoded polyline of the route at index; "" when the reply can't be read.
     */
    public String getEncodedRouteFromSelectedIndex(int index, String data) {
        try {
            return route(data, index).getJSONObject("overview_polyline").getString("points");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * The distance text of the route at index; "" when the reply can't be read.
     */
    public String getDistanceFromSelectedIndex(int index, String data) {
        try {
            return leg(data, index).getJSONObject("distance").getString("text");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * The duration text of the route at index; "" when the reply can't be read.
     */
    public String getDurationFromSelectedIndex(int index, String data) {
        try {
            return leg(data, index).getJSONObject("duration").getString("text");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * routes[index] of a directions reply; index -1 stands for the shortest in time.
     */
    JSONObject route(String data, int index) throws Exception {
        if (index == -1) index = getShortestTimeFromPolylineString(data);
        return new JSONObject(data).getJSONArray("routes").getJSONObject(index);
    }

    JSONObject leg(String data, int index) throws Exception {
        return route(data, index).getJSONArray("legs").getJSONObject(0);
    }

    /**
     * Decodes an encoded polyline: each value is a zig-zag signed delta of the coordinate times
     * 1e5, written in 5-bit chunks (low first) with 0x20 marking "more follows", each plus 63.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Reads a picture through the ContentResolver, sampled down so its long side is at most
     * MAX_SIDE pixels.
     */
    public Bitmap DecodeUri(Uri uri) throws IOException {
        final int MAX_SIDE = 500;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();

        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > MAX_SIDE) scale *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    public boolean IsLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Makes the drawer 80% of the screen width.
     */
    public void setDrawerWidth(DrawerMain drawer, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        View view = drawer.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (metrics.widthPixels * 0.8);
        view.setLayoutParams(params);
    }
}
