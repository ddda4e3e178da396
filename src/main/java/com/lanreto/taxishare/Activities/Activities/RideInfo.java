/*
 * Shows a driver's ride to a passenger, lets the passenger offer an amount for it, and tracks the
 * driver's taxi while the screen is in front. onCreate reads three intent extras: the ride, the
 * passenger's pickup and drop ("RideAdd") and the passenger's selected route. It then fills the
 * text views and draws the map. Each onResume starts a Timer whose task calls getVehicleLocation.
 * A successful response stores taxilocation and sends message 1 to the handler, which places or
 * moves the taxi marker. onPause and onStop cancel the timer. The hire button opens a popup whose
 * OK button posts the request with the amount and the passenger's addresses.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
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

public class RideInfo extends AppCompatActivity {
    private static final String TAG = "RideInfo" ;
    TextView tv_vehicle, tv_start, tv_end;
    Button btn_hire;
    /**
     * Holds the passenger's own pickup and drop coordinates and addresses; these, not the ones in
     * ride, are what the hire request sends.
     */
    Ride ride_address;
    /**
     * The driver's ride: vehicle details, start and end points, its route and the driver id that
     * is polled for location.
     */
    Ride ride;
    Handler handler;
    GoogleMap map;
    /**
     * Null until the first successful location response; the handler then creates the marker once
     * and only moves it afterwards.
     */
    Marker taxi;
    /**
     * Written by the location callback just before it sends message 1, and read by the handler
     * when that message is handled.
     */
    LatLng taxilocation;
    Local local;
    CommonFunctions cf;
    PopupWindow popupWindow;
    EditText et_enter_amount;
    ProgressDialog pd;
    /**
     * Replaced on every onResume, since a cancelled Timer rejects new tasks with
     * IllegalStateException.
     */
    Timer mTimer;
    String passengerSelectedRoute;

    TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_info);

        cf = new CommonFunctions(getApplicationContext());
        local = new Local(getApplicationContext());

        //getting passenger route:
        passengerSelectedRoute = getIntent().getStringExtra("passenger_selected_route");
        tv_vehicle = (TextView) findViewById(R.id.tv_vehicleno);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        btn_hire = (Button) findViewById(R.id.btn_hire);

        ride = (Ride) getIntent().getSerializableExtra("Ride");
        ride_address = (Ride) getIntent().getSerializableExtra("RideAdd");

        btn_hire.setOnClickListener(btn_hire_clk);
        tv_start.setText(ride.Start_Address);
        tv_end.setText(ride.End_Address);
        tv_vehicle.setText(ride.VehicleNo + " " + ride.Vehicle_Type + " " + ride.VehicleColor + " " + ride.VehicleBrand + " " + ride.VehicleModel);
        pd = new ProgressDialog(RideInfo.this);
        // map must be assigned before setupMap, which draws on it.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        setupMap();
        // Created in onCreate without a Looper argument, so it is bound to the main thread; marker
        // changes happen there whichever thread delivers the location response.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (taxi == null) {
                        taxi = map.addMarker(new MarkerOptions().position(taxilocation).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));
                    } else {
                        taxi.setPosition(taxilocation);
                    }

                }
                return false;
            }
        });
    }

    View.OnClickListener btn_hire_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup_enterAmount();
        }
    };

    //draw source,destination locations on maps
    void setupMap() {
        // When ride.Valid is false nothing is drawn. Coordinates are strings, so a value that is
        // not a number makes Double.parseDouble throw NumberFormatException.
        if (ride.Valid) {
            LatLng source = new LatLng(Double.parseDouble(ride.StartLat), Double.parseDouble(ride.StartLng));
            LatLng destination = new LatLng(Double.parseDouble(ride.EndLat), Double.parseDouble(ride.EndtLng));
            map.addMarker(new MarkerOptions().position(source).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
            map.addMarker(new MarkerOptions().position(destination).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));

            LatLng mylocation = local.getCurrentLocation();
            map.addMarker(new MarkerOptions().position(mylocation).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation) ));
            // Centres on the device's stored location at zoom 15 at once, then animates to the
            // same zoom over 1000 ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mylocation, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);

            Log.e(TAG,"Driver: " + ride.Route);
            Log.e(TAG,"Passenger: "+ passengerSelectedRoute);

            // The passenger's route is drawn before the driver's, each with its own pair of
            // trailing arguments to drawPathWithColor.
            cf.drawPathWithColor(passengerSelectedRoute, map, 0, 2);
            cf.drawPathWithColor(ride.Route, map, 2, 0);

            LatLng passengerstart = new LatLng(Double.parseDouble(ride_address.StartLat),
                    Double.parseDouble(ride_address.StartLng));
            LatLng passengerdestination = new LatLng(Double.parseDouble(ride_address.EndLat),
                    Double.parseDouble(ride_address.EndtLng));

        }
    }

    void popup_enterAmount() {
        View view = getLayoutInflater().inflate(R.layout.popup_enter_amount, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(btn_ok_clk);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        et_enter_amount = (EditText) view.findViewById(R.id.et_enter_amount);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // tv_vehicle only supplies the window to show in; Gravity.CENTER with offsets 0,0 places
        // the popup in the middle.
        popupWindow.showAtLocation(tv_vehicle, Gravity.CENTER, 0, 0);

    }

    View.OnClickListener btn_ok_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            // trim makes an amount of only spaces count as empty: "  " becomes "", which shows the
            // toast and sends no request.
            String amount = et_enter_amount.getText().toString().trim();
            Log.e("ASA", "Amount is " + amount);
            if (amount.equals("")) {


                Toast.makeText(getApplicationContext(), "Please enter amount!", Toast.LENGTH_LONG).show();

            } else {
                pd.show();
                Map<String, String> params = new HashMap<String, String>();
                params.put("Amount", amount);
                params.put("P_Id", local.getUser().Id);
                // Concatenating with "" turns ride.Id into a String, as every value in params must
                // be one.
                params.put("Ride_Id", "" + ride.Id);

                params.put("StartLat", ride_address.StartLat);
                params.put("StartLng", ride_address.StartLng);
                params.put("EndLat", ride_address.EndLat);
                params.put("EndLng", ride_address.EndtLng);
                params.put("Start_Address", ride_address.Start_Address);
                params.put("End_Address", ride_address.End_Address);

                ApiManager.createFromBaseUrl("PassengerRequest", params, "POST", new Callback() {
                    @Override
                    public void done(String response) {
                        // The progress dialog and popup are closed before the result is read, so
                        // every outcome, including a parse failure, leaves the popup dismissed.
                        pd.dismiss();
                        popupWindow.dismiss();
                        Log.e("ASA", "request response is " + response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            String result = jo.getString("Result");
                            // Only "Success" closes the activity. "RepeatError" keeps it open with
                            // the popup gone, and any other value falls to the generic failure
                            // message.
                            switch (result) {
                                case "Success":
                                    Toast.makeText(getApplicationContext(), "Requested Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                                case "RepeatError":
                                    Toast.makeText(getApplicationContext(), "Please wait until previous request gets response from driver.", Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), "Request failure! Try again later!", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Request failure! Try again later!", Toast.LENGTH_LONG).show();

                        }


                    }
                }).execute();


            }
        }


    };

    void getVehicleLocation() {
        Map<String, String> params = new HashMap<>();
        // Polls with the driver's id from the ride; this runs on the Timer's thread at each tick.
        params.put("Id", ride.Driverid);

        ApiManager.createFromBaseUrl("GetLocation", params, "POST", new Callback() {
            @Override
            public void done(String response) {
                try {
                    JSONObject jo = new JSONObject(response);

                    String result = jo.getString("Result");

                    // Any result other than "Success", or a malformed response caught below,
                    // leaves the marker where it was until the next tick.
                    if (result.equals("Success"))
                    {
                        String lat = jo.getString("Lat");
                        String lng = jo.getString("Lng");

                        taxilocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        handler.sendEmptyMessage(1);

                    }


                } catch (Exception e) {

                }
            }
        }).execute();
    }

    @Override
    protected void onStop() {
        mTimer.cancel();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimer = new Timer();
        // a cancelled TimerTask cannot be scheduled again
        task = new TimerTask() {
            @Override
            public void run() {
                getVehicleLocation();
            }
        };
        // First poll 5000 ms after resume, then every 10000 ms until the timer is cancelled.
        mTimer.schedule(task, 5000, 10000);

    }

    @Override
    public void onPause() {
        super.onPause();
        mTimer.cancel();
    }

}
