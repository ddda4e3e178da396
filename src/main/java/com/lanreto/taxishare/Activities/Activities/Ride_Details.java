/*
 * Shows the details of one ride that arrives through the launching intent. onCreate binds the
 * views and the map first, then calls setTexts and setupMap, both of which read the ride and the
 * map. For a valid ride, setupMap adds start and destination markers and starts a DirectionAPI
 * request. The request's result string goes to CommonFunctions, which draws the route on the same
 * map.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Ride_Details extends AppCompatActivity {


    private GoogleMap map;
    CommonFunctions cf ;
    TextView tv_vehicle, tv_time, tv_status, tv_pickup, tv_drop, tv_pickup_time, tv_drop_time;
    Ride ride ;
    ImageView iv_backbutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_details);
        cf = new CommonFunctions(getApplicationContext());

        // The ride comes from the intent extra "Ride". If that extra is missing, ride is null and
        // setTexts throws a NullPointerException.
        ride  = (Ride)getIntent().getSerializableExtra("Ride");
        tv_vehicle = (TextView) findViewById(R.id.tv_vehicle);
        tv_status  = (TextView) findViewById(R.id.tv_status);
        tv_pickup  = (TextView) findViewById(R.id.tv_pickup);
        tv_drop = (TextView) findViewById(R.id.tv_drop);
        tv_pickup_time = (TextView) findViewById(R.id.tv_pickup_time);
        tv_drop_time  = (TextView) findViewById(R.id.tv_drop_time);
        tv_time = (TextView) findViewById(R.id.tv_time);
        iv_backbutton  = (ImageView) findViewById(R.id.iv_backbutton);
        iv_backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
         // The map must be assigned before setupMap runs, because both the markers and the route
         // callback draw on it.
         map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                 .getMap();
        setTexts();
        setupMap();
    }


    void setTexts() {

        // All three timestamps go through formatDate, so each is read as seconds since the epoch.
        tv_time.setText(formatDate(ride.Timestamp));
        tv_drop_time.setText(formatDate(ride.Drop_Timestamp));
        tv_pickup_time.setText(formatDate(ride.Pick_Timestamp));
        tv_pickup.setText(ride.Start_Address);
        tv_drop.setText(ride.End_Address);
        tv_vehicle.setText("Vehicle " + ride.VehicleNo);
        tv_status.setText(ride.Status);
        // A ride with status "Out" is shown as completed
        if(ride.Status.equals("Out")) {
            tv_status.setText("Completed");
        }
    }


    void setupMap(){
        // Only rides marked Valid get markers and a route. Coordinates are stored as strings, so
        // any non-numeric value makes Double.parseDouble throw NumberFormatException.
        if(ride.Valid==true) {
            LatLng start = new LatLng(Double.parseDouble(ride.StartLat), Double.parseDouble(ride.StartLng));
            LatLng end = new LatLng(Double.parseDouble(ride.EndLat), Double.parseDouble(ride.EndtLng));
            map.addMarker(new MarkerOptions().position(start).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
            map.addMarker(new MarkerOptions().position(end).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));
            // The camera jumps to the start point at zoom 15, then animates to zoom 15 over 1000
            // ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            // execute() starts the request, and the route is drawn only later, when done()
            // delivers the result string.
            new DirectionAPI(start, end, new Callback() {
                @Override
                public void done(String result) {
                    cf.drawPolylineWithShortTime(result, map,-1);
                }
            }).execute();
        }
    }


    // Timestamps are given in seconds
    String formatDate(int time){
        // The value is widened to long before multiplying, which avoids int overflow. For example,
        // 1,500,000,000 s times 1000 is 1.5e12 ms, far above the int maximum of 2,147,483,647.
        long long_time = Long.valueOf(time)*1000;
        Date date=new Date(long_time);
        // "H:m:s" leaves hours, minutes and seconds unpadded, so a time shows as 9:5:3. The
        // formatter uses the device's default locale and time zone.
        SimpleDateFormat f = new SimpleDateFormat("EEE, MMM d, yyyy  H:m:s");
        String dateFormatted = f.format(date);
        return (dateFormatted);
    }



}
