package com.lanreto.taxishare.Activities.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Data.Local;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the phone's GPS while it runs. Each position is stored in Local, sent to the server
 * (UpdateLocation) and announced with the broadcast "UpdateMarkers". The first position after
 * status was 0 sets status to 1 and is announced with "LocationReceived".
 */
public class CurrentLocation extends Service {
    private static final String TAG = "CurrentLocation";
    // 0 until a position is known, then 1. Screens reset it to 0 to wait for a new position.
    public static int status = 0;

    LocationManager locationManager;

    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            Local local = new Local(getApplicationContext());
            local.setCurrentLocation(latLng);

            Map<String, String> map = new HashMap<>();
            map.put("Id", local.getUser().Id);
            map.put("Lat", latLng.latitude + "");
            map.put("Lng", latLng.longitude + "");
            ApiManager.createFromBaseUrl("UpdateLocation", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    if (reply == null) Log.e(TAG, "UpdateLocation failed");
                }
            }).execute();

            sendBroadcast(new Intent("UpdateMarkers"));
            if (status == 0) {
                status = 1;
                sendBroadcast(new Intent("LocationReceived"));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
