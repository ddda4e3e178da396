/*
 * Shows the signed-in driver's vehicles and refreshes them on every resume. getVehicleList logs in
 * again with the mobile number and password stored in Local, using the fixed role "Driver". On
 * success it saves the returned user, whose Vehicles field is a JSON string, back through Local.
 * generateList then reads that string, turns each element into a Vehicle and fills the list. A
 * missing, failed or malformed result shows the empty panel instead. Tapping a row opens
 * Edit_Vehicle and the add button opens Vehicle_Register.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanreto.taxishare.Activities.Adapters.VehicleExtraAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class All_Vehicles extends AppCompatActivity {

    Button btn_add_vehicle;
    ListView lv_vehicles;
    View root;
    RelativeLayout rl_list_empty;
    /**
     * Rebuilt on each successful generateList, in the same order as the adapter, so a row position
     * can index straight into it.
     */
    ArrayList<Vehicle> vehicles_list;
    CommonFunctions cf;
    User currentUser;
    Local local;
    private Toolbar mToolbar;
    /**
     * Shown while the login request runs; the no-credentials branch and every branch of the reply
     * callback dismiss it.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);
        cf = new CommonFunctions(getApplicationContext());
        local = new Local(All_Vehicles.this);
        currentUser = local.getUser();
        root = findViewById(R.id.root);
        setTitle("Your Vehicles");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        btn_add_vehicle = (Button) findViewById(R.id.btn_add_vehicle);
        btn_add_vehicle.setOnClickListener(btn_add_vehicle_clk);
        lv_vehicles = (ListView) findViewById(R.id.lv_vehicles);
        rl_list_empty = (RelativeLayout) findViewById(R.id.rl_list_empty);
    }


    /**
     * Opens the registration screen; when the user comes back, onResume refetches so a new vehicle
     * appears.
     */
    View.OnClickListener btn_add_vehicle_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), Vehicle_Register.class);
            startActivity(intent);
        }
    };

    /**
     * Attached only once a non-empty list has been built, so vehicles_list is set when a row is
     * tapped.
     */
    AdapterView.OnItemClickListener lv_vehicles_clk = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent(getApplicationContext(), Edit_Vehicle.class);
            // The chosen Vehicle travels under the extra key "Vehicle".
            intent.putExtra("Vehicle", vehicles_list.get(i));
            startActivity(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Running the fetch here rather than in onCreate also refreshes the list after returning
        // from the register or edit screens.
        getVehicleList();
    }

    /**
     * Reads the vehicles from the user stored in Local, not from the reply, so it depends on
     * setUser having run first.
     */
    void generateList() {
        try {
            User user = local.getUser();
            String json = user.Vehicles;
            // A string that is not a JSON array throws and is handled by the catch below.
            JSONArray object = new JSONArray(json);
            if (object.length() <= 0) {
                rl_list_empty.setVisibility(View.VISIBLE);
                lv_vehicles.setVisibility(View.INVISIBLE);
            } else {
                vehicles_list = new ArrayList<Vehicle>();
                for (int i = 0; i < object.length(); i++) {
                    JSONObject jsonObject = object.getJSONObject(i);
                    String vehicleno = jsonObject.getString("VehicleNo");
                    String id = jsonObject.getString("Id");
                    String brand = jsonObject.getString("Brand");
                    String model = jsonObject.getString("Model");
                    String fuel = jsonObject.getString("Fuel");
                    String type = jsonObject.getString("Type");
                    // Capacity arrives as a string, e.g. "4" becomes 4; a non-numeric value throws
                    // NumberFormatException, and the whole list falls back to empty.
                    int capacity = Integer.parseInt(jsonObject.getString("Capacity"));
                    String acstring = jsonObject.getString("AC");
                    String mediastring = jsonObject.getString("Media");
                    String color = jsonObject.getString("Color");
                    String docs = jsonObject.getString("Docs");
                    boolean ac = false;
                    boolean media = false;
                    // Only the exact string "1" sets the flag; "0", "true" or "" leave it false.
                    if (acstring.equals("1"))
                        ac = true;
                    if (mediastring.equals("1"))
                        media = true;
                    // The constructor's argument order differs from the order the fields are read
                    // above.
                    Vehicle vehicle = new Vehicle(id, vehicleno, type, color, brand, model, capacity, fuel, ac, media, docs);
                    vehicles_list.add(vehicle);
                }

                VehicleExtraAdapter adapter = new VehicleExtraAdapter(getApplicationContext(), vehicles_list);
                lv_vehicles.setAdapter(adapter);
                rl_list_empty.setVisibility(View.INVISIBLE);
                lv_vehicles.setVisibility(View.VISIBLE);
                // Removes the separator lines between rows.
                lv_vehicles.setDivider(null);
                lv_vehicles.setOnItemClickListener(lv_vehicles_clk);
            }
        } catch (Exception e) {
            // One bad entry aborts the whole list, not just that row.
            Log.d("ASA", "Exception " + Log.getStackTraceString(e));
            showEmptyList();
        }
    }

    void showEmptyList() {
        rl_list_empty.setVisibility(View.VISIBLE);
        lv_vehicles.setVisibility(View.INVISIBLE);
    }

    public void getVehicleList() {
        pd = new ProgressDialog(All_Vehicles.this);
        pd.setMessage("Please wait...");
        pd.setTitle("Preparing list");
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
        User user = local.getUser();
        final String mobile = user.Mobile;
        final String password = user.Password;
        // Missing or empty credentials skip the network call entirely.
        if (mobile == null || password == null || mobile.equals("") || password.equals("")) {
            pd.dismiss();
            showEmptyList();
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("MobileNo", mobile);
            map.put("Password", password);
            map.put("Role", "Driver");
            ApiManager.createFromBaseUrl("Login", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    Log.d("ASA", "Result " + reply);
                    pd.dismiss();
                    // A null reply is treated as a failure.
                    if (reply != null) {
                        String result = "Failed";
                        String name = "";
                        String id = "";
                        String vehicles = "";
                        JSONObject object = null;
                        try {
                            object = new JSONObject(reply);
                            result = object.getString("Result");
                            // A Result other than "Success" or "Error" leaves the screen as it
                            // was.
                            if (result.equals("Success")) {
                                JSONObject data = object.getJSONObject("Data");
                                JSONObject CompleteUser = data.getJSONObject("Complete_User");
                                // Any missing key or non-integer Authorized throws into the catch,
                                // which shows the empty list.
                                int Authorized = CompleteUser.getInt("Authorized");
                                name = data.getString("Name");
                                id = data.getString("Id");
                                vehicles = data.getString("Vehicles");
                                String ISO = data.getString("ISO");
                                String CODE = data.getString("CODE");
                                // The mobile number and password are the ones just sent, and the
                                // role is fixed to "Driver".
                                User user = new User(name, id, vehicles, password, "Driver", mobile, Authorized, ISO, CODE);
                                // Must come before generateList, because that method reads the
                                // vehicles back from Local.
                                local.setUser(user);
                                generateList();
                            } else if (result.equals("Error")) {
                                showEmptyList();
                            }
                        } catch (Exception e) {
                            showEmptyList();
                        }
                    } else {
                        showEmptyList();
                    }

                }
            }).execute();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The home arrow closes the screen and reports the item handled; any other item returns
        // false.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        return ret;
    }


}
