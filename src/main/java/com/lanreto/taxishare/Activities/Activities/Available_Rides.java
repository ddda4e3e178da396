/*
 * Lists rides that arrive as a JSON string in the "Rides" intent extra. The user can narrow them
 * by driver gender and vehicle type through option-menu dialogs. Each choice is kept in
 * FILTER_BY_GENDER or FILTER_BY_VEHICLE as the dialog index, where 0 means all and 1 or 2 select a
 * value. getRideList rebuilds the filtered array from the full list and hands it to RideAdapter.
 * While the screen is resumed, a receiver reacts to "PassengerConfirm" by closing it and to
 * "PassengerResponse" by opening Driver_Response.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Adapters.RideAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Available_Rides extends AppCompatActivity {

    ListView lv_rides;
    View root;
    CommonFunctions cf;
    /**
     * Read from the "Ride" extra and passed to the adapter along with each ride.
     */
    Ride ride_address;
    private Toolbar mToolbar;
    RideAdapter adapter;
    User currentUser;
    Local local;

    IntentFilter intentFilter;
    /**
     * Intent extra key for the passenger's chosen route; its value is passed straight to the
     * adapter.
     */
    public static final String  PASSENGER_SELECTED_ROUTE="passenger_selected_route";
    String passengerSelectedRoute;
    ProgressDialog pd;
    private  BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Full, unfiltered ride list that every filter pass starts from; it stays null if parsing
     * throws JSONException.
     */
    JSONArray rides_list;
    int status;
    TextView tv_list_empty;

    private static final String TAG = Available_Rides.class.getSimpleName();

    /**
     * Dialog indexes: gender 1 is Male and 2 is Female; vehicle 1 is Car and 2 is Bike; 0 disables
     * the filter.
     */
    int FILTER_BY_GENDER = 0;
    int FILTER_BY_VEHICLE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_rides);
        this.ride_address = (Ride) getIntent().getSerializableExtra("Ride");

        cf = new CommonFunctions(getApplicationContext());
        local = new Local(getApplicationContext());
        root = findViewById(R.id.root);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        currentUser = local.getUser();

        Intent i = getIntent();
        passengerSelectedRoute = i.getStringExtra(PASSENGER_SELECTED_ROUTE);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        lv_rides = (ListView) findViewById(R.id.lv_rides);

        // The adapter is created before rides_list is parsed, so it starts with that field's
        // current value; the data reaches it later through changeBase in getRideList.
        adapter = new RideAdapter(this, rides_list, ride_address, passengerSelectedRoute);
        lv_rides.setAdapter(adapter);
        tv_list_empty = (TextView) findViewById(R.id.tv_list_empty);

        lv_rides.setDivider(null);

        // These actions are handled by the receiver field, not by mRegistrationBroadcastReceiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction("PassengerResponse");
        intentFilter.addAction("PassengerConfirm");

        // Registered with LocalBroadcastManager; it shows a toast only for the "pushNotification"
        // action.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    Toast.makeText(getApplicationContext(), "Push notification is received!", Toast.LENGTH_LONG).show();
                }
            }
        };
        try {
            rides_list = new JSONArray(i.getStringExtra("Rides"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    // Both filters start at 0, so the first display shows every ride.
    getRideList(FILTER_BY_GENDER,FILTER_BY_VEHICLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister here pairs with a register in onResume, so broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        unregisterReceiver(this.receiver);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the activity's context rather than LocalBroadcastManager, so it receives
        // app-wide broadcasts with these actions.
        registerReceiver(this.receiver, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A confirmation closes this screen; a response opens Driver_Response and forwards the
            // ride and amount from the broadcast.
            if(action.equals("PassengerConfirm")){
                finish();
            }
            else if(action.equals("PassengerResponse")){
                Ride ride = (Ride)intent.getSerializableExtra("Ride");
                String amount = intent.getStringExtra("Amount");
                Intent resultIntent = new Intent(getApplicationContext(),Driver_Response.class);
                resultIntent.putExtra("Ride",ride);
                resultIntent.putExtra("Amount",amount);
                startActivity(resultIntent);
            }
        }
    };

    void getRideList(int filter_gender, int filterby_vehicle) {

        JSONArray listAfterFilter = new JSONArray();
        if (null != rides_list && rides_list.length() > 0) {

            // With no filter the same array object is used, not a copy.
            if (filter_gender == 0 && filterby_vehicle == 0) {
                listAfterFilter = rides_list;
            } else {

                // Rides lacking DriverInfo or Gender are dropped. The comparison ignores case, so
                // filter 2 keeps "female" and "FEMALE". A filter value other than 1 or 2 keeps
                // nothing.
                if (filter_gender != 0) {
                    for (int i = 0; i < rides_list.length(); i++) {
                        try {
                            JSONObject oneRide = rides_list.getJSONObject(i);
                            if (oneRide.has("DriverInfo")) {
                                JSONObject driverInfo = oneRide.getJSONObject("DriverInfo");

                                if (driverInfo.has("Gender")) {
                                    String gender = driverInfo.getString("Gender");
                                    switch (filter_gender) {
                                        case 1: {
                                            //filter by male.
                                            if (gender.equalsIgnoreCase("Male")) {
                                                listAfterFilter.put(oneRide);
                                            }

                                            break;
                                        }

                                        case 2: {
                                            //filter by female.
                                            if (gender.equalsIgnoreCase("Female")) {
                                                listAfterFilter.put(oneRide);
                                            }
                                            break;
                                        }
                                    }

                                }

                            }
                        } catch (JSONException e) {
                            // A malformed entry is skipped and the loop goes on with the next
                            // ride.
                            e.printStackTrace();
                        }
                    }
                }

                if (filterby_vehicle != 0) {
                    // With both filters, the vehicle filter runs over the rides the gender filter kept.
                    JSONArray toFilter = filter_gender != 0 ? listAfterFilter : rides_list;
                    // A fresh array keeps vehicle matches from being appended to the gender
                    // matches. For example, with gender 1 and vehicle 2, the rides [Male Car, Male
                    // Bike, Female Bike] reduce to [Male Car, Male Bike] and then to [Male Bike].
                    listAfterFilter = new JSONArray();
                    for (int i = 0; i < toFilter.length(); i++) {
                        try {
                            JSONObject oneRide = toFilter.getJSONObject(i);
                            // Rides lacking VehicleInfo or Type are dropped in the same way as in
                            // the gender pass.
                            if (oneRide.has("VehicleInfo")) {
                                JSONObject vehicleInfo = oneRide.getJSONObject("VehicleInfo");

                                if (vehicleInfo.has("Type")) {
                                    String type = vehicleInfo.getString("Type");
                                    switch (filterby_vehicle) {
                                        case 1: {
                                            //filter by car.
                                            if (type.equalsIgnoreCase("Car")) {
                                                listAfterFilter.put(oneRide);
                                            }

                                            break;
                                        }

                                        case 2: {
                                            //filter by bike.
                                            if (type.equalsIgnoreCase("Bike")) {
                                                listAfterFilter.put(oneRide);
                                            }
                                            break;
                                        }
                                    }

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Reached only when rides_list is non-empty; an empty filter result still reaches the
            // adapter as an empty array.
            adapter.changeBase(listAfterFilter);
            tv_list_empty.setVisibility(View.INVISIBLE);
            lv_rides.setVisibility(View.VISIBLE);
        }
        // Covers both a null or empty rides_list (listAfterFilter is still the new empty array)
        // and filters that matched nothing.
        if(listAfterFilter.length()==0){

            tv_list_empty.setVisibility(View.VISIBLE);
            lv_rides.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ride_sort_option_passenger, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Defaults to handled; only the default branch reports false.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_ride_sop_filter_gender:

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
                arrayAdapter.add("All");
                arrayAdapter.add("Male");
                arrayAdapter.add("Female");

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setTitle("Filter By Gender");
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The dialog index maps directly to the case numbers in getRideList: 0
                        // All, 1 Male, 2 Female. It is stored so a later vehicle choice keeps this
                        // gender filter.
                        FILTER_BY_GENDER = i;
                        getRideList(i, FILTER_BY_VEHICLE);
                    }
                });
                builderSingle.show();
                break;

            case R.id.menu_ride_sop_filter_vehicle:

                ArrayAdapter<String> arrayAdapterVehicle = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
                arrayAdapterVehicle.add("All");
                arrayAdapterVehicle.add("Car");
                arrayAdapterVehicle.add("Bike");

                AlertDialog.Builder builderSingleButton = new AlertDialog.Builder(this);
                builderSingleButton.setTitle("Filter By Vehicle");
                builderSingleButton.setAdapter(arrayAdapterVehicle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Likewise 0 All, 1 Car, 2 Bike, combined with the stored gender choice.
                        FILTER_BY_VEHICLE = i;
                        getRideList(FILTER_BY_GENDER, i);
                    }
                });
                builderSingleButton.show();
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }


}
