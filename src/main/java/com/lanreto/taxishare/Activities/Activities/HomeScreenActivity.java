/*
 * Runs the home screen, which swaps a passenger ride-search fragment and a driver ride-creation
 * fragment into one container, picked from the role saved in Local and from a toolbar spinner. On
 * each resume it registers its broadcast receivers, refreshes the user profile from the server
 * and, when GPS is on, builds a GoogleApiClient and starts the CurrentLocation service. The first
 * location, from either the "LocationReceived" broadcast or the fused last-known location, makes
 * the visible fragment set up its map. A status flag mirrored in CurrentLocation.status marks
 * waiting for a location (0) or having one (1); with 1 the activity asks the server for a
 * passenger ride to resume. The "PassengerConfirm" and "PassengerResponse" broadcasts open the
 * ride confirmation or driver response screens.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Drawers.DrawerMain;
import com.lanreto.taxishare.Activities.Fragments.InitiateRideFragment;
import com.lanreto.taxishare.Activities.Fragments.SearchRidesFragment;
import com.lanreto.taxishare.Activities.GCM.GcmIntentService;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "HomeScreenActivity";
    SearchRidesFragment searchRidesFragment;
    InitiateRideFragment initiateRideFragment;
    User currentUser;
    CommonFunctions cf;
    /**
     * 0 shows the passenger search page and 1 the driver page; it is also the spinner index, since
     * "Passenger" is always added at position 0 and "Driver" at position 1.
     */
    int CURRENT_PAGE = 0;
    View root;
    Spinner sUserRole;
    /**
     * Copy of CurrentLocation.status taken in StartLocationService: 0 while no location has been
     * handled, 1 once the receiver has handled "LocationReceived".
     */
    int status;
    /**
     * Registered in onResume with intentFilter and unregistered in onPause, so it hears these
     * actions only while the activity is in the foreground.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if (action.equals("LocationReceived")) {
                    // Only the first "LocationReceived" after status drops to 0 is acted on; once
                    // status is set to 1 below, later broadcasts skip this block.
                    if(status==0) {
                        // pd exists only if StartLocationService showed the waiting dialog;
                        // dismissing it here is the only way that non-cancelable dialog closes.
                        if (pd != null) {
                            pd.dismiss();

                        } else {
                            status=0;
                            CurrentLocation.status=0;
                        }

                        // Stays 1 until StartLocationService finds location off or the no-GPS
                        // dialog's Ok button resets it to 0.
                        status=1;
                        // The map is set up only for a user whose complete profile is stored in
                        // Local; the location is otherwise ignored here.
                        if (local.isUserSet() && local.isCompleteUserSet())
                        {
                            if (CURRENT_PAGE == 0) {
                                searchRidesFragment.setupMap();
                            } else if (CURRENT_PAGE == 1) {
                                initiateRideFragment.setupMap();
                            }
                        }
                    }

                }

            if (action.equals("PassengerConfirm")){
                RecoverRide();
            }
            else if (action.equals("PassengerResponse")){
                // The Ride comes as a Serializable extra and is passed on unchanged, with the
                // amount string, to Driver_Response.
                Ride ride=(Ride)intent.getSerializableExtra("Ride");
                String amount=intent.getStringExtra("Amount");
                Intent intent1=new Intent(getApplicationContext(),Driver_Response.class);
                intent1.putExtra("Ride",ride);
                intent1.putExtra("Amount",amount);
                startActivity(intent1);
            }

        }
    };
    Local local;
    IntentFilter intentFilter;
    /**
     * Click handler that opens the Your_Rides screen.
     */
    View.OnClickListener rl_completed_rides_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), Your_Rides.class);
            startActivity(intent);
        }
    };
    private ProgressDialog pd;
    private Location userLocation;
    private LocationRequest mLocationRequest;

    private GoogleApiClient mGoogleApiClient;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private boolean handleResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        cf = new CommonFunctions(getApplicationContext());
        local = new Local(getApplicationContext());
        currentUser = local.getUser();
        // Starting from the saved role reopens the app on the side the user last picked.
        CURRENT_PAGE = local.getCurrentRoleInApp();
        root = findViewById(R.id.root);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar != null)
            mToolbar.setTitle("");

        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar())
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        // drawerFragment must be present in the layout; the spinner listener below also uses it to
        // refresh the drawer.
        DrawerMain drawerFragment = (DrawerMain) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cf.setDrawerWidth(drawerFragment, this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("LocationReceived");
        intentFilter.addAction("PassengerResponse");
        intentFilter.addAction("PassengerConfirm");

        // Both fragments are created once and reused on every page flip, and the location code
        // calls setupMap on whichever matches CURRENT_PAGE.
        searchRidesFragment = new SearchRidesFragment();
        initiateRideFragment = new InitiateRideFragment();
        sUserRole = (Spinner) findViewById(R.id.act_hs_s_user_role);
        if (CURRENT_PAGE == 1) showDriverHomePage();
        else showPassengerHomePage();
        //listing elements for user role
        List<String> listUserRole = new ArrayList<String>();
        listUserRole.add("Passenger");
        // Users not logged in as "Driver" get a one-item list and so can only pick Passenger.
        if (currentUser.Loginas.equals("Driver"))
            listUserRole.add("Driver");
        //working on spinner
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, listUserRole);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sUserRole.setAdapter(dataAdapter1);
        // Set before the listener is attached; because of the CURRENT_PAGE guards, selecting the
        // page already shown changes nothing except the drawer refresh.
        sUserRole.setSelection(CURRENT_PAGE);
        sUserRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        if (CURRENT_PAGE != 0) {
                            CURRENT_PAGE = 0;
                            showPassengerHomePage();
                            local.saveCurrentRoleInApp(0);
                        }
                        break;
                    case 1:
                        if (CURRENT_PAGE != 1) {
                            // An Authorized value of 0 blocks the driver page: the spinner is
                            // snapped back to 0, which re-enters case 0 with CURRENT_PAGE still 0
                            // and so does nothing, and a notice is shown instead.
                            if (currentUser.Authorized == 0) {
                                sUserRole.setSelection(0);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreenActivity.this);
                                builder.setTitle("Attention");
                                builder.setMessage("Thanks for Registration. Our team will authorize your account within 24 hours. Please log in after some time.").setCancelable(
                                        false).setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();

                            } else {
                                CURRENT_PAGE = 1;
                                showDriverHomePage();
                                local.saveCurrentRoleInApp(1);
                            }
                        }
                        break;
                }
                // Runs after every selection, including the snap-back to Passenger, so the drawer
                // always reflects the current choice.
                drawerFragment.updateVehicleTextInDrawer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // checkPlayServices may finish the activity; GCM registration starts only when Play
        // Services reports success.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            registerGCM();
        }

        // Registered through LocalBroadcastManager in onResume for "registrationComplete" and
        // "pushNotification".
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                }
            }
        };

        // Only on a fresh start; after recreation the fragment manager restores the container's
        // fragment itself.
        if (savedInstanceState == null && local.isUserSet()) {
            if (CURRENT_PAGE == 0){
                getSupportFragmentManager().beginTransaction().replace(R.id.container, searchRidesFragment).commit();
            }
            else {
                getSupportFragmentManager().beginTransaction().replace(R.id.container,initiateRideFragment).commit();
            }

        }

    }


    private void showPassengerHomePage() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, searchRidesFragment).commit();
    }

    private void showDriverHomePage() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, initiateRideFragment).commit();
    }

    private boolean checkPlayServices(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A user-resolvable problem shows Google's dialog and keeps the activity open; any other
        // failure shows a toast and closes it. Both paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported. Google Play Services not installed!",
                        Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerGCM() {
        Intent intent = new Intent(this, GcmIntentService.class);
        intent.putExtra("key", "register");
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        // Must stay paired with registerReceiver in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(receiver);
        // onResume connects again, and onConnected asks for positions again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Refreshed on every resume so that Authorized reflects the server's approval before the
        // spinner checks it.
        loadUserInfo();

        // The first resume builds and connects the client inside initializeLocationVariables;
        // later resumes reconnect the client onPause disconnected. If GPS was off, the client
        // stays null and the next resume, for example after returning from settings, tries again.
        if (mGoogleApiClient == null) {
            initializeLocationVariables();
        } else {
            mGoogleApiClient.connect();
        }

        // get a different location
        if (handleResume) {
            handleResume = false;
            initializeLocationVariables();
        }
    }

    /**
     * Three cases: location off resets status to 0 so the next arrival counts as the first; status
     * 0 starts CurrentLocation and blocks the screen until "LocationReceived"; status 1 means a
     * location is already known, so a ride in progress is looked up.
     */
    void StartLocationService() {
        // Read from the static field, so a value set by an earlier instance in the same process is
        // reused.
        status=CurrentLocation.status;
        if (!cf.IsLocationEnabled()){
            status=0;
            CurrentLocation.status=0;
        }
        else if (status==0) {
            Intent intent = new Intent(getApplicationContext(), CurrentLocation.class);
            startService(intent);
            pd = new ProgressDialog(this);
            pd.setMessage("Please wait...");
            pd.setTitle("Acquiring Your Location");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }
        else if (status==1){
            RecoverRide();
        }
    }

    private void initializeLocationVariables() {
        // Only the GPS provider is checked; without it the user is sent toward the location
        // settings instead.
        if (isLocationEnabledOnPhone()) {
            initializeGoogleGPS();
            mGoogleApiClient.connect();
            StartLocationService();
        } else {
            buildAlertMessageNoGps();
        }
    }

    public boolean isLocationEnabledOnPhone() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void initializeGoogleGPS() {
        // High accuracy with 1000 ms intervals, used only when onConnected finds no last-known
        // location and asks for updates.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(1000);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApiIfAvailable(LocationServices.API)
                .build();
    }

    private void loadUserInfo() {
        Map<String, String> params = new HashMap<String, String>();
        // On Result "Success" the user is rebuilt with Name, Role, Authorized, ISO and CODE from
        // Data and with Id, Vehicles, Password and Mobile kept from currentUser, then saved to
        // Local. A null reply or any other Result leaves the stored user unchanged.
        params.put("UserId", currentUser.Id);

        ApiManager.createFromBaseUrl("LoadUserInfo", params, "POST",
                new Callback() {

                    @Override
                    public void done(String reply) {
                        if (reply != null) {
                            try {
                                JSONObject jo = new JSONObject(reply);
                                String Result = jo.getString("Result");
                                if (Result.equals("Success")) {
                                    JSONObject data = jo.getJSONObject("Data");

                                    String Name = data.getString("Name");
                                    String Role = data.getString("Role");
                                    int Authorized = data.getInt("Authorized");
                                    String ISO = data.getString("ISO");
                                    String CODE = data.getString("CODE");
                                    User user=new User(Name,currentUser.Id,currentUser.Vehicles,
                                            currentUser.Password,Role,currentUser.Mobile,Authorized,ISO,CODE);
                                    local.setUser(user);
                                    currentUser = user;
                                }

                            } catch (JSONException e) {
                                // A missing key or malformed reply is only logged; the saved user
                                // stays as it was.
                                e.printStackTrace();
                            }

                        }
                    }
                }).execute();
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Location");
        builder.setMessage(
                "Please Enable Location to High Accuracy mode to make Application work!")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.dismiss();
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                // Resetting both flags makes the location that arrives after the
                                // user enables GPS count as the first one again.
                                status=0;
                                CurrentLocation.status=0;
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Asks the server for a ride belonging to this user's Id and, on "Success", opens
     * Ride_confirm_passenger with the rebuilt Ride and the amount.
     */
    void RecoverRide(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("Id", local.getUser().Id);
        ApiManager.createFromBaseUrl("RecoverRideforPassenger", map, "POST", new Callback() {
            @Override
            public void done(String reply) {
                // Any exception while reading the reply is caught and dropped, so a bad or empty
                // reply simply opens nothing.
                try {
                    JSONObject object=new JSONObject(reply);
                    String Result=object.getString("Result");
                    if (Result.equals("Success")){
                        String ridestring=object.getString("RideInfo");
                        // RideInfo arrives as a string holding JSON, so it is parsed a second
                        // time.
                        JSONObject rideinfo=new JSONObject(ridestring);
                        JSONObject vehicle=rideinfo.getJSONObject("VehicleInfo");
                        String vehicleno=vehicle.getString("VehicleNo");
                        String vehicleColor=vehicle.getString("Color");
                        String vehicleBrand=vehicle.getString("Brand");
                        String vehicleModel=vehicle.getString("Model");
                        int id=rideinfo.getInt("Id");
                        String startlat=rideinfo.getString("StartLat");
                        String startlng=rideinfo.getString("StartLng");
                        String endlat=rideinfo.getString("EndLat");
                        String endlng=rideinfo.getString("EndLng");
                        String start_add=rideinfo.getString("Start_Add");
                        String end_add=rideinfo.getString("End_Add");
                        int timestamp=rideinfo.getInt("Timestamp");
                        // Status, CapacityFull and Amount are read from the top-level reply, not
                        // from RideInfo.
                        String status=object.getString("Status");
                        int capacityFull=object.getInt("CapacityFull");
                        String amount=object.getString("Amount");
                        String vehicleid=rideinfo.getString("Vehicle_Id");
                        String driverid=rideinfo.getString("Driverid");
                        String route=rideinfo.getString("Route");
                        // The value is discarded, but a missing "Type" key still throws and stops
                        // the screen from opening.
                        vehicle.getString("Type");
                        String distance=vehicle.getString("Distance");
                        String duration=vehicle.getString("Duration");
                        Ride ride=new Ride(id,startlat,startlng,endlat,endlng,timestamp,start_add,end_add,true,
                                vehicleno,vehicleColor,vehicleBrand,vehicleModel,driverid,vehicleid,status,
                                capacityFull,route,distance,duration);
                        Intent intent=new Intent(getApplicationContext(),Ride_confirm_passenger.class);
                        intent.putExtra("Ride",ride);
                        intent.putExtra("Amount",amount);
                        startActivity(intent);

                    }

                }
                catch (Exception e){
                }


            }

        }).execute();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A cached position is used at once; otherwise updates are requested with mLocationRequest
        // and delivered to this activity as the LocationListener.
        Location location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (location == null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } else {
            handleNewLocation(location);
        }
    }
    private void handleNewLocation(Location location) {
        userLocation = location;
        // The position is stored in Local before setupMap runs on the fragment matching
        // CURRENT_PAGE.
        local.setCurrentLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        if (CURRENT_PAGE == 0)
            searchRidesFragment.setupMap();
        else if(CURRENT_PAGE == 1)
            initiateRideFragment.setupMap();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Receives the updates requested in onConnected; removeLocationUpdates in onPause stops them.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
}
