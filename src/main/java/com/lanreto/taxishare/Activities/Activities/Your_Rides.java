/*
 * Shows the signed-in user's past rides. onCreate binds the toolbar, the loading overlay, the list
 * and the empty-state text, then calls getList. getList posts the stored user's Id to a driver or
 * a passenger rides endpoint, chosen by the stored login role. The reply callback turns each JSON
 * item into a Ride, reverses the list and hands it to CRideAdapter. The same rides_list backs both
 * the adapter and the click listener, so a tapped position maps straight to the Ride that opens
 * Ride_Details. A reply that is empty, fails to parse or lacks a key shows the empty-state text
 * instead of the list.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Adapters.CRideAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * We will show the list of rides of the user whether Driver or Passenger
 */

public class Your_Rides extends AppCompatActivity {
    CommonFunctions cf;
    Local local;
    View root;
    ListView lv_rides;
    TextView tv_list_empty;
    RelativeLayout loading;
    ProgressDialog pd;
    ImageView iv_backbutton;
    /**
     * Filled anew by each getList reply. It is the same list the adapter shows, which lets
     * lv_rides_clk index it by list position.
     */
    ArrayList<Ride> rides_list;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_rides);

        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());
        local = new Local(getApplicationContext());
        root = findViewById(R.id.root);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Shows the home affordance on the toolbar and hides the activity title. The back action
        // itself is wired to iv_backbutton below.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loading = (RelativeLayout) findViewById(R.id.loading);

        iv_backbutton = (ImageView) findViewById(R.id.iv_backbutton);
        // Routes the custom back image to the normal back handling, so it behaves like the system
        // back key.
        iv_backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        lv_rides = (ListView) findViewById(R.id.lv_rides);
        tv_list_empty = (TextView) findViewById(R.id.tv_list_empty);
        // Removes the list's divider lines between rows.
        lv_rides.setDivider(null);

        // Runs last because the reply callback writes to lv_rides, tv_list_empty and loading,
        // which must already be looked up.
        getList();

    }

    /**
     * Chooses the endpoint by role. Only an exact, case-sensitive "Driver" takes the driver
     * branch; every other Loginas value, including "driver", is treated as a passenger. Both
     * branches show the overlay before the request and hide it first thing in the reply callback,
     * so it goes away whether parsing succeeds or fails.
     */
    void getList() {

        if (local.getUser().Loginas.equals("Driver")) {
            ToggleLoading(true);
            Map<String, String> map = new HashMap<>();
            map.put("Id", local.getUser().Id);
            // Posts the Id as the only form field. execute() starts the request, and the anonymous
            // Callback receives the raw reply text.
            ApiManager.createFromBaseUrl("GetDriverRides", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    ToggleLoading(false);
                    try {
                        // Throws unless the reply is a JSON array. A JSON object or error text
                        // drops into the catch and shows the empty-state text.
                        JSONArray data = new JSONArray(reply);
                        rides_list = new ArrayList<>();

                        if (data.length() > 0) {

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);

                                // Driver rows carry VehicleInfo as a JSON string that is parsed a
                                // second time. The passenger branch instead reads it as a nested
                                // object.
                                JSONObject vehicle = new JSONObject(item.getString("VehicleInfo"));
                                int id = item.getInt("Id");
                                String startLat = item.getString("StartLat");
                                String startLng = item.getString("StartLng");
                                String endLat = item.getString("EndLat");
                                String endLng = item.getString("EndLng");
                                int timestamp = item.getInt("Timestamp");
                                String start_addres = item.getString("Start_Add");
                                String end_address = item.getString("End_Add");
                                String vehicleno = vehicle.getString("VehicleNo");
                                String status = item.getString("Status");
                                String vehicleid = item.getString("Vehicle_Id");
                                String driverid = item.getString("Driverid");
                                // Pick time is read from the same Timestamp field as timestamp,
                                // and drop time from End_Timestamp. getInt throws if a field is
                                // missing or not numeric, which abandons the whole list, not just
                                // this row.
                                int pick_timestamp = item.getInt("Timestamp");
                                int drop_timestamp = item.getInt("End_Timestamp");

                                Ride ride = new Ride(id, startLat, startLng, endLat, endLng, timestamp, start_addres, end_address, true, vehicleno, driverid, vehicleid, status, pick_timestamp, drop_timestamp, "");
                                rides_list.add(ride);
                            }
                            // Reverses the reply order, so the last item of the reply is shown
                            // first. For example, a reply of rides with Id 3, 7 and 9 is listed as
                            // 9, 7, 3.
                            Collections.reverse(rides_list);
                            CRideAdapter adapter = new CRideAdapter(getApplicationContext(), rides_list);
                            lv_rides.setAdapter(adapter);
                            tv_list_empty.setVisibility(View.INVISIBLE);
                            lv_rides.setVisibility(View.VISIBLE);
                            // The click listener is attached only when there are rides, so taps
                            // never index an empty list.
                            lv_rides.setOnItemClickListener(lv_rides_clk);

                        } else {
                            // An empty array hides the list and shows the empty-state text.
                            tv_list_empty.setVisibility(View.VISIBLE);
                            lv_rides.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Any parse failure, even one missing key in a single item, hides the
                        // whole list. The stack trace goes to the debug log under tag ASA.
                        tv_list_empty.setVisibility(View.VISIBLE);
                        lv_rides.setVisibility(View.INVISIBLE);
                        Log.d("ASA", Log.getStackTraceString(e));
                    }
                }
            }).execute();
        } else {
            ToggleLoading(true);
            Map<String, String> map = new HashMap<>();
            map.put("Id", local.getUser().Id);
            ApiManager.createFromBaseUrl("GetPassengerRides", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    ToggleLoading(false);
                    try {
                        JSONArray data = new JSONArray(reply);
                        rides_list = new ArrayList<>();

                        if (data.length() > 0) {

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);

                                // Passenger rows expect VehicleInfo as a nested JSON object rather
                                // than a string.
                                JSONObject vehicle = item.getJSONObject("VehicleInfo");
                                int id = item.getInt("Id");
                                String startLat = item.getString("StartLat");
                                String startLng = item.getString("StartLng");
                                String endLat = item.getString("EndLat");
                                String endLng = item.getString("EndLng");
                                int timestamp = item.getInt("Timestamp");
                                String start_addres = item.getString("Start_Add");
                                String end_address = item.getString("End_Add");
                                String vehicleno = vehicle.getString("VehicleNo");
                                String status = item.getString("Status");
                                String vehicleid = item.getString("Vehicle_Id");
                                String driverid = item.getString("Driverid");
                                // Passenger rows take pick and drop times from their own
                                // Pick_Timestamp and Drop_Timestamp fields.
                                int pick_timestamp = item.getInt("Pick_Timestamp");
                                int drop_timestamp = item.getInt("Drop_Timestamp");

                                // A status of "Out" is shown as "Completed", the one value
                                // CRideAdapter draws with a green tick. Every other status keeps
                                // its server text.
                                if (status.equals("Out")) {
                                    status = "Completed";
                                }

                                Ride ride = new Ride(id, startLat, startLng, endLat, endLng, timestamp, start_addres, end_address, true, vehicleno, driverid, vehicleid, status, pick_timestamp, drop_timestamp, "");
                                rides_list.add(ride);
                            }
                            Collections.reverse(rides_list);
                            CRideAdapter adapter = new CRideAdapter(getApplicationContext(), rides_list);
                            lv_rides.setAdapter(adapter);
                            tv_list_empty.setVisibility(View.INVISIBLE);
                            lv_rides.setVisibility(View.VISIBLE);
                            lv_rides.setOnItemClickListener(lv_rides_clk);

                        } else {
                            tv_list_empty.setVisibility(View.VISIBLE);
                            lv_rides.setVisibility(View.INVISIBLE);
                        }

                    } catch (Exception e) {
                        tv_list_empty.setVisibility(View.VISIBLE);
                        lv_rides.setVisibility(View.INVISIBLE);
                        Log.d("ASA", Log.getStackTraceString(e));
                    }
                }
            }).execute();


        }

    }

    /**
     * Created along with the activity. Ride_Details receives the tapped Ride under the extra key
     * "Ride"; putExtra accepts it only because Ride is Serializable or Parcelable.
     */
    AdapterView.OnItemClickListener lv_rides_clk = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Ride ride = rides_list.get(position);
            Intent i = new Intent(getApplicationContext(), Ride_Details.class);
            i.putExtra("Ride", ride);
            startActivity(i);
        }
    };


    /**
     * Hides with GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    void ToggleLoading(boolean state) {
        if (state) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
    }
}
