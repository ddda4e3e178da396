/*
 * Screen for one passenger of the current ride, with actions to rate or remove that passenger. It
 * shows the passenger's id, offered amount, pickup address and status, and draws both routes and
 * the passenger's position on the map. onCreate sets which buttons are visible from the status and
 * builds the behaviour list used by the rating popup. It then draws the routes in setupMap,
 * creates the handler and requests the passenger's location once. The location callback stores
 * passengerlocation and sends message 1, which the handler turns into a marker and a camera move.
 * Removal goes through a confirmation dialog before removePassenger posts the request.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Passenger;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RidePassenger extends AppCompatActivity {
    Local local;
    TextView tv_pid, tv_amount, tv_location, tv_status;
    Button btn_rate, btn_remove;
    /**
     * Read from the intent extra "Passenger"; its Pid and Rid identify the passenger and the ride
     * in every request made here.
     */
    Passenger passenger;
    GoogleMap map;
    CommonFunctions cf;
    /**
     * Set by the location callback just before it sends message 1; the handler reads it.
     */
    LatLng passengerlocation;
    Handler handler;
    ProgressDialog pd;
    /**
     * The order of these entries matters: the rating popup's spinner is built from this list, and
     * its selected position indexes back into it to get the text that is sent.
     */
    List<String> list_passenger_behaviour = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ridepassenger);
        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());
        btn_rate = (Button) findViewById(R.id.btn_rate);
        btn_remove = (Button) findViewById(R.id.btn_remove);
        tv_pid = (TextView) findViewById(R.id.tv_pid);
        tv_amount = (TextView) findViewById(R.id.tv_amount);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_status = (TextView) findViewById(R.id.tv_status);
        passenger = (Passenger) getIntent().getSerializableExtra("Passenger");

        tv_pid.setText(passenger.Pid);
        tv_amount.setText(passenger.Amount);
        tv_location.setText(passenger.Start_Address);
        tv_status.setText(passenger.Status);

        // Comparisons ignore case. Trace: "Pickup" hides both buttons, "In" hides only rate, "Out"
        // or "Abort" hides only remove, and any other status leaves both visible.
        if (passenger.Status.equalsIgnoreCase("Pickup")) {

            btn_remove.setVisibility(View.GONE);
            btn_rate.setVisibility(View.GONE);
        } else if (passenger.Status.equalsIgnoreCase("In")) {
            btn_rate.setVisibility(View.GONE);
        }

        if (passenger.Status.equalsIgnoreCase("Out") ||
                passenger.Status.equalsIgnoreCase("Abort")) {
            btn_remove.setVisibility(View.GONE);
        }


        pd = new ProgressDialog(RidePassenger.this);
        // map is needed by setupMap below and by the handler.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        list_passenger_behaviour.add("Normal");
        list_passenger_behaviour.add("Average");
        list_passenger_behaviour.add("Talkative");
        list_passenger_behaviour.add("Arrogant");

        btn_rate.setOnClickListener(btn_rate_click);
        btn_remove.setOnClickListener(btn_remove_clk);

        setupMap();
        // Bound to the main thread's Looper because it is created in onCreate, so the marker and
        // camera work happens there whatever thread runs the callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {

                    // Each message adds a new marker; getPassengerLocation is called once here, so
                    // one passenger marker is placed.
                    map.addMarker(new MarkerOptions().position(passengerlocation).title("Passenger #ID" + passenger.Pid)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_passanger)));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(passengerlocation, 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                }
                return false;
            }
        });
        // Repeats the whole address shown in tv_location as a long toast.
        tv_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address= tv_location.getText().toString();
                Toast.makeText(getApplicationContext(),address, Toast.LENGTH_LONG).show();
            }
        });
        // Must come after the handler is assigned, since a successful response sends a message to
        // it.
        getPassengerLocation();
    }

    void removePassenger() {

        Map<String, String> params = new HashMap<>();
        params.put("Pid", passenger.Pid);
        params.put("Rid", passenger.Rid);

        ApiManager.createFromBaseUrl("RemovePassenger", params, "POST", new Callback() {
            @Override
            public void done(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    String result = jo.getString("Result");

                    // On "Success" the home screen is opened; any other result or an unparseable
                    // response shows the same error toast and the screen stays.
                    if (result.equals("Success")) {
                        Toast.makeText(getApplicationContext(), "Passenger Removed Successfully!", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(getApplicationContext(), HomeScreenActivity.class);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();

                }
            }
        }).execute();

    }

    void popup_rate_passenger() {
        View view = getLayoutInflater().inflate(R.layout.popup_rate_passenger, null);
        // Declared final so the button listeners below can dismiss it.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv_pickup = (TextView) view.findViewById(R.id.tv_pickup);
        TextView tv_drop = (TextView) view.findViewById(R.id.tv_drop);
        TextView tv_id = (TextView) view.findViewById(R.id.tv_id);
        tv_pickup.setText(passenger.Start_Address);
        tv_drop.setText(passenger.End_Address);
        tv_id.setText("Passenger Id " + passenger.Pid);
        final RatingBar rb_rate = (RatingBar) view.findViewById(R.id.rb_rate);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        final Spinner s_behaviour = (Spinner) view.findViewById(R.id.s_behaviour);
        // The adapter shows list_passenger_behaviour in its own order, so spinner position 2 maps
        // to "Talkative".
        ArrayAdapter<String> ad_behaviour = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list_passenger_behaviour);
        s_behaviour.setAdapter(ad_behaviour);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                float rating = rb_rate.getRating();
                // A rating of 0, the value when no star is chosen, blocks the request; a choice of
                // 3.5 stars is sent as "3.5" by String.valueOf.
                if (rating == 0.0f) {
                    Toast.makeText(RidePassenger.this, "Rate the passenger", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("Rid", passenger.Rid);
                    params.put("Pid", passenger.Pid);
                    params.put("Rating", String.valueOf(rating));
                    params.put("Behaviour", list_passenger_behaviour.get(s_behaviour.getSelectedItemPosition()));
                    // The callback thanks the user whatever the response says. The popup is
                    // dismissed right after execute, without waiting for that response.
                    ApiManager.createFromBaseUrl("RatePassenger", params, "POST", new Callback() {
                        @Override
                        public void done(String response) {
                            Toast.makeText(getApplicationContext(), "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.showAtLocation(tv_amount, Gravity.CENTER, 0, 0);
    }

    //draw source,destination locations on maps
    void setupMap() {
        // The ride comes from local storage, not the intent; when it is not Valid nothing is
        // drawn.
        Ride ride = local.getRide();
        if (ride.Valid) {
            LatLng source = new LatLng(Double.parseDouble(ride.StartLat), Double.parseDouble(ride.StartLng));
            LatLng destination = new LatLng(Double.parseDouble(ride.EndLat), Double.parseDouble(ride.EndtLng));

            map.addMarker(new MarkerOptions().position(source).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
            map.addMarker(new MarkerOptions().position(destination).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));

            LatLng mylocation = local.getCurrentLocation();
            // The device's own location is marked with the taxi icon.
            map.addMarker(new MarkerOptions().position(mylocation).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));

            // The two DirectionAPI requests run independently, so either line may be drawn first.
            // The ride's route goes through drawPolylineWithShortTime and the passenger's route
            // through drawPath.
            new DirectionAPI(source, destination, new Callback() {
                @Override
                public void done(String response) {
                    cf.drawPolylineWithShortTime(response, map, -1);
                }
            }).execute();

            //drawing the route chosen by the passenger
            LatLng passengerstart = new LatLng(Double.parseDouble(passenger.StartLat),
                    Double.parseDouble(passenger.StartLng));
            LatLng passengerdestination = new LatLng(Double.parseDouble(passenger.EndLat),
                    Double.parseDouble(passenger.EndtLng));
            new DirectionAPI(passengerstart, passengerdestination, new Callback() {
                @Override
                public void done(String response) {
                    cf.drawPath(response, map);
                }
            }).execute();


        }
    }

    /**
     * Opens the rating popup; the button is visible only for statuses other than "Pickup" and
     * "In".
     */
    View.OnClickListener btn_rate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup_rate_passenger();
        }
    };

    /**
     * The remove button is visible only for statuses other than "Pickup", "Out" and "Abort".
     */
    View.OnClickListener btn_remove_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buildAlertMessage();

        }
    };

    /**
     * Makes one request with the passenger's id to the GetLocation endpoint. A non-"Success"
     * result or an exception leaves the map without a passenger marker.
     */
    void getPassengerLocation() {
        Map<String, String> params = new HashMap<>();
        params.put("Id", passenger.Pid);

        ApiManager.createFromBaseUrl("GetLocation", params, "POST", new Callback() {
            @Override
            public void done(String response) {
                try {
                    JSONObject jo = new JSONObject(response);

                    String result = jo.getString("Result");

                    if (result.equals("Success"))
                    {
                        String lat = jo.getString("Lat");
                        String lng = jo.getString("Lng");

                        passengerlocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        handler.sendEmptyMessage(1);

                    }


                } catch (Exception e) {

                }
            }
        }).execute();
    }

    private void buildAlertMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention");
        // setCancelable(false) means the back key does not close the dialog; only "Yes", which
        // calls removePassenger, or "Cancel" does.
        builder.setMessage("Are you sure about removing this passenger?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        removePassenger();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
