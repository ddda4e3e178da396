/*
 * Shows a passenger the fare a driver asks for a ride, with the route and the driver's live
 * position on a map, and lets the passenger accept or decline. The Ride and amount come from the
 * launching intent. setupmap draws the start, the destination and the passenger's stored location.
 * A java.util.Timer calls getVehicleLocation every 10 seconds, and its reply is handed to a
 * main-thread Handler that places or moves the taxi marker. Confirm posts to
 * PassengerResponseConfirm and, on Success, opens Ride_confirm_passenger, while cancel simply
 * closes the screen. The timer is stopped in onPause and onStop and rebuilt in onResume.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.GCM.NotificationUtils;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Driver_Response extends AppCompatActivity {
    TextView tv_driver_message,tv_start,tv_end,tv_vehicleno;
    ProgressDialog pd;
    String amount;
    GoogleMap map;
    Local local;
    CommonFunctions cf;
    Ride ride;
    /**
     * Written by the location callback just before it sends message 1, and read by the Handler
     * when placing the marker.
     */
    LatLng taxiLocation;
    Handler handler;
    /**
     * Null until the first location arrives; later updates move this one marker instead of adding
     * new ones.
     */
    Marker taxi;
    Button btn_confirm, btn_cancel;
    Timer mTimer;
    /**
     * Runs on the Timer's own background thread, not the main thread.
     */
    TimerTask task= new TimerTask() {
        @Override
        public void run() {
            getVehicleLocation();
        }
    };
    View.OnClickListener btn_cancel_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    View.OnClickListener btn_confirm_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            Map<String, String> map = new HashMap<String, String>();
            // Pid is the signed-in user's id, Rid is the ride id as a string, and Amount is the
            // fare as it was received.
            map.put("Pid", local.getUser().Id);
            map.put("Rid", ride.Id + "");
            map.put("Amount", amount);
            ApiManager.createFromBaseUrl("PassengerResponseConfirm", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    pd.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(reply);
                        // Success moves on with the same Ride and amount and leaves this screen on
                        // the back stack; LimitError and any other Result close the screen after a
                        // toast.
                        if (jsonObject.getString("Result").equals("Success")) {
                            Intent intent = new Intent(getApplicationContext(), Ride_confirm_passenger.class);
                            intent.putExtra("Ride", ride);
                            intent.putExtra("Amount", amount);
                            startActivity(intent);
                        } else if(jsonObject.getString("Result").equals("LimitError")){
                            Toast.makeText(getApplicationContext(), "Sorry cannot join ride. Vehicle capacity reached!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong! try again later!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception, such as one from a null or non-JSON reply, is treated
                        // like an unknown Result.
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again later!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }).execute();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_response);
        cf=new CommonFunctions(getApplicationContext());
        local = new Local(getApplicationContext());
        tv_start=(TextView)findViewById(R.id.tv_start);
        tv_end=(TextView)findViewById(R.id.tv_end);
        tv_vehicleno=(TextView)findViewById(R.id.tv_vehicleno);
        tv_driver_message = (TextView) findViewById(R.id.tv_drive_message);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_confirm.setOnClickListener(btn_confirm_clk);
        btn_cancel.setOnClickListener(btn_cancel_clk);
        // Both extras are read without checks; ride must be present, because its fields are used
        // right below.
        ride = (Ride) getIntent().getSerializableExtra("Ride");
        amount = getIntent().getStringExtra("Amount");
        // Builds, for example, "Driver #12 wants to charge 150. Confirm?" for Driverid "12" and
        // amount "150"; the " #id" part is left out when Driverid is null.
        String message = "Driver";
        if (ride.Driverid != null) {
            message += " #" + ride.Driverid;
        }
        message += " wants to charge " + amount + ". Confirm?";
        tv_driver_message.setText(message);
        tv_start.setText(ride.Start_Address);
        tv_end.setText(ride.End_Address);
        tv_vehicleno.setText(ride.VehicleNo);
        pd = new ProgressDialog(this);
        // Taken from the MapFragment in the layout before setupmap and the Handler, which both
        // draw on it.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        setupmap();
        // Created in onCreate without a Looper argument, so it is bound to the main thread and
        // handles message 1 there, where map markers can be changed.
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what==1){
                    if(taxi==null){
                        taxi =map.addMarker(new MarkerOptions().position(taxiLocation).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));
                    }else{
                        taxi.setPosition(taxiLocation);
                    }
                }
                return false;
            }
        });
        mTimer=new Timer();
        try {
            // The first poll comes after 5 seconds, then one every 10 seconds. onResume runs after
            // onCreate, cancels this timer and schedules a fresh one with the same timing.
            mTimer.schedule(task, 5000, 10000);
            NotificationUtils.clearNotifications(getApplicationContext());
        } catch (Exception e) {
        }
    }
    void setupmap(){
        // Only a valid ride is drawn; its coordinates are stored as strings and parsed to doubles
        // here.
        if(ride.Valid){
            LatLng start= new LatLng(Double.parseDouble(ride.StartLat),Double.parseDouble(ride.StartLng));
            LatLng end= new LatLng(Double.parseDouble(ride.EndLat),Double.parseDouble(ride.EndtLng));
           map.addMarker(new MarkerOptions().position(start).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
           map.addMarker(new MarkerOptions().position(end).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));
            LatLng current=local.getCurrentLocation();
            map.addMarker(new MarkerOptions().position(current).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation)));
            // Jumps to the passenger's location at zoom 15, then runs an animated zoom to the same
            // level over 1000 ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(current,15
            ));
            map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            cf.drawPathWithColor(ride.Route,map,0,1);
        }

    }
    /**
     * Asks GetLocation for the driver's position by Driverid. Only a Success reply updates
     * taxiLocation and signals the Handler; any failure is ignored until the next tick.
     */
    void getVehicleLocation(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("Id",ride.Driverid);
        ApiManager.createFromBaseUrl("GetLocation", map, "POST", new Callback() {
            @Override
            public void done(String reply) {
                try {
                    JSONObject jsonObject=new JSONObject(reply);
                    if(jsonObject.getString("Result").equals("Success")){
                        String lat=jsonObject.getString("Lat");
                        String lng=jsonObject.getString("Lng");
                        taxiLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        handler.sendEmptyMessage(1);
                    }
                }catch(Exception e){

                }
            }
        }).execute();
    }

    @Override
    protected void onStop() {
        // Stops polling while the screen is not visible.
        mTimer.cancel();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled Timer or scheduled TimerTask can't be used again, so each resume makes new ones.
        mTimer.cancel();
        mTimer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                getVehicleLocation();
            }
        };
        mTimer.schedule(task, 5000, 10000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling a Timer twice is allowed, and onResume always builds a new one, so cancelling
        // here and again in onStop is harmless.
        mTimer.cancel();
    }

}
