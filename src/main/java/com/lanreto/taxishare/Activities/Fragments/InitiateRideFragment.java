/*
 * Lets a driver pick a destination on a map, choose one of the routes the directions service
 * returns, and post the ride to the server. On each resume, onResume settles which vehicle is in
 * use, either from the stored user's Vehicles JSON or from a popup, and then calls
 * StartLocationService. That method either waits for a "LocationReceived" broadcast or, when a
 * location is already known, goes straight to setupMap and recoverDriver. recoverDriver asks the
 * server for a ride already started by this driver and, when there is one, stores it and opens
 * DriverRideActivity. Picking a destination fetches directions into polylineData;
 * handlePolyLineDataFromDirectionAPI draws them and sets polylineIndex and ride_address, which the
 * initiate button then reads. The listeners share start, end, lines and the one progress dialog
 * pd, and the static status keeps the post-location steps to one run.
 */
package com.lanreto.taxishare.Activities.Fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.lanreto.taxishare.Activities.Activities.DriverRideActivity;
import com.lanreto.taxishare.Activities.Activities.Vehicle_Register;
import com.lanreto.taxishare.Activities.Adapters.VehicleAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.GCM.GcmIntentService;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.Activities.utility.UiUtility;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every listener below is a field initializer, so each one exists before onCreateView wires it to
 * a view or to the map.
 */
public class InitiateRideFragment extends Fragment {
    SupportPlaceAutocompleteFragment auto_end;
    Local local;
    View rootView;
    CommonFunctions cf;
    /**
     * Taken from Local's stored location in onCreateView and again in setupMap; it is the origin
     * of each directions request and the position of the green start marker.
     */
    LatLng start;
    /**
     * Null until a destination is picked; createStartEndMarker adds the red destination marker
     * only when this is set.
     */
    LatLng end;
    GoogleMap map;
    Marker myLocation, start_marker, end_marker;
    TextView tv_from, tv_end;
    Button btn_initiate_ride;
    /**
     * A single dialog shared by the location receiver, the button and recoverDriver;
     * StartLocationService replaces it, and the server callbacks close it.
     */
    ProgressDialog pd;
    /**
     * Built in onResume from the user's Vehicles JSON; lv_click reads it by list position, so its
     * order must match the adapter's.
     */
    ArrayList<Vehicle> vehicles_list;
    PopupWindow popupWindow;
    IntentFilter intentFilter;
    private static final String TAG = "InitiateRideFragment";
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so its value outlives a recreated fragment; 0 means no location yet, and the
     * receiver sets it to 1 before acting, which makes later broadcasts do nothing.
     */
    static int status=0;
    /**
     * The last raw directions reply, kept so setupMap can redraw the routes and the button can
     * read the route, distance and duration at polylineIndex.
     */
    String polylineData;
    /**
     * Start and end addresses of the selected route; it is null between a new destination pick and
     * the arrival of directions, and the button treats null as nothing picked.
     */
    Ride ride_address;
    /**
     * The polylines now on the map, in the order cf returned them; the polyline click listener
     * uses a line's position here as its route index.
     */
    List<Polyline> lines;
    /**
     * -1 means no route chosen yet; handlePolyLineDataFromDirectionAPI then picks the
     * shortest-time route.
     */
    int polylineIndex=-1;

    /**
     * Registered by StartLocationService with intentFilter; it carries out the steps that have to
     * wait for the first location fix.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first broadcast while status is 0 gets through; flipping status first keeps
            // a second broadcast from running setupMap and recoverDriver again.
            if (intent.getAction().equals("LocationReceived") && status==0){
                status=1;
                // Closes the "Acquiring Your Location" dialog, then shows the same object again as
                // the server dialog; recoverDriver's callback closes it.
                pd.dismiss();
                setupMap();
                pd.setMessage("Please wait...");
                pd.setTitle("Connecting to Server!");
                pd.setIndeterminate(false);
                pd.setCancelable(false);
                pd.show();
                recoverDriver();
            }
        }
    };

    PlaceSelectionListener auto_start_clk = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(Place place) {
            start = place.getLatLng();

            tv_from.setText(place.getAddress());
            start_marker.setPosition(start);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);

            if (end!=null)
                new DirectionAPI(start, end, new Callback() {
                @Override
                public void done(String reply){
                    handlePolyLineDataFromDirectionAPI(reply);
                }
            }).execute();
        }

        @Override
        public void onError(Status status) {

        }
    };

    /**
     * Registered on auto_end in onCreateView; it runs each time the driver picks a destination.
     */
    PlaceSelectionListener auto_end_clk = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(Place place) {

            end = place.getLatLng();
            tv_end.setText(place.getAddress());
            // With no destination marker yet, createStartEndMarker clears the map and adds both
            // flags; otherwise only the existing red marker moves.
            if (end_marker == null) createStartEndMarker();
            else  end_marker.setPosition(end);

            // The camera jumps to zoom 15 on the destination, then animates out to zoom 12 over
            // 1000 ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(end, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);

            // Clears the old routes at once, so nothing stale stays visible while the new request
            // is pending.
            removePreviousPolylines();
            // The new destination's routes are chosen afresh, and there is none to initiate until
            // they arrive.
            polylineIndex = -1;
            ride_address = null;
            // Asks for routes from start to the new end; the reply replaces polylineData via
            // handlePolyLineDataFromDirectionAPI.
            new DirectionAPI(start, end, new Callback() {
                @Override
                public void done(String reply) {
                    handlePolyLineDataFromDirectionAPI(reply);
                }
            }).execute();
        }

        @Override
        public void onError(Status status) {

        }
    };

    /**
     * Checks that a route is ready, builds the InitiateRide POST body from the selected route, and
     * on success lets recoverDriver pick up the new ride.
     */
    View.OnClickListener btn_initiate_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);

            // All three values come from polylineData at the route index that is selected now, so
            // a route clicked on the map is the one sent.
            String route = cf.getEncodedRouteFromSelectedIndex(polylineIndex, polylineData);
            String distance = cf.getDistanceFromSelectedIndex(polylineIndex, polylineData);
            String duration = cf.getDurationFromSelectedIndex(polylineIndex, polylineData);

            // Covers the case where no destination was picked and also the case where directions
            // have not come back yet, since ride_address is reset to null on each pick.
            if (start == null || end == null || ride_address == null) {
                Toast.makeText(getContext(), "Please pick start and destination points!", Toast.LENGTH_SHORT).show();
            } else if (ride_address.Start_Address.equals("") || ride_address.End_Address.equals("") || route == null || route.equals("")){
                Toast.makeText(getContext(), "GPS went wrong.\nLogging you out. Please re-login", Toast.LENGTH_LONG).show();
                UiUtility.destroyCurrentDataAndLogout(local, getActivity());
            } else {
                // The lookahead puts a backslash before each of ] [ + & | ! ( ) { } ^ " ~ * ? : \
                // and -, so for example "a?b" becomes "a\?b" before being sent.
                route = route.replaceAll("(?=[]\\[+&|!(){}^\"~*?:\\\\-])", "\\\\");
                pd.show();
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String simno = tm.getSimSerialNumber();
                User user = local.getUser();
                Vehicle vehicle = local.getVehicle();
                // Coordinates go in as strings through concatenation with ""; the user and vehicle
                // Ids come from Local, so a vehicle must already be set.
                Map<String, String> body = new HashMap<>();
                body.put("DriverId", user.Id);
                body.put("StartLat", start.latitude + "");
                body.put("StartLng", start.longitude + "");
                body.put("EndLat", end.latitude + "");
                body.put("EndLng", end.longitude + "");
                body.put("Start_Address", ride_address.Start_Address);
                body.put("End_Address", ride_address.End_Address);
                body.put("VehicleId", vehicle.Id);
                body.put("Simno", simno);
                body.put("Route", route);
                body.put("Distance", distance);
                body.put("Duration", duration);
                // On "Success", recoverDriver fetches the ride the server just made and opens
                // DriverRideActivity; the driver is not navigated here.
                ApiManager.createFromBaseUrl("InitiateRide", body, "POST", new Callback() {
                    @Override
                    public void done(String reply) {
                        pd.dismiss();
                        try {
                            JSONObject obj = new JSONObject(reply);
                            String result = obj.getString("Result");
                            if (result.equals("Success")) {
                                recoverDriver();
                            } else {
                                Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.d("Error", Log.getStackTraceString(ex));
                            Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
        }
    };

    /**
     * position indexes vehicles_list, the list given to the adapter in popup_select_vehicle; the
     * chosen vehicle is stored and the location flow starts.
     */
    AdapterView.OnItemClickListener lv_click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Vehicle vehicle = vehicles_list.get(position);
            Log.d("ASA", "Vehicle no " + vehicle.VehicleNo);
            local.setVehicle(vehicle);
            popupWindow.dismiss();
            StartLocationService();
        }
    };

    /**
     * Resets start to Local's stored location and centres the camera there at zoom 15; with
     * myLocation null, saved routes are redrawn when there are any, otherwise only the flags are
     * drawn.
     */
    public void setupMap() {
        if (local != null) {
            start = local.getCurrentLocation();
            if (myLocation == null) {
                if (polylineData != null)
                {
                    // Redrawing from saved data keeps polylineIndex, because only a value of -1
                    // makes handlePolyLineDataFromDirectionAPI choose again.
                    handlePolyLineDataFromDirectionAPI(polylineData);
                } else {
                    createStartEndMarker();
                }

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            }
            else {
                myLocation.setPosition(start);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            }
        }
    }

    /**
     * The order matters: createStartEndMarker clears the whole map, so routes are drawn only after
     * it, and ride_address needs the index settled just before.
     */
    private void handlePolyLineDataFromDirectionAPI(String reply) {
        polylineData = reply;
        removePreviousPolylines();
        createStartEndMarker();
        // cf draws every route in the reply, highlighting by polylineIndex, and returns them in
        // route order for the click listener.
        lines = cf.drawPolylineWithShortTime(polylineData, map, polylineIndex);
        // The shortest-time route is picked only while the index is still -1, as it is for each new
        // destination. Redraws keep the route the user clicked, and the first draw above is made with -1.
        if (polylineIndex == -1) polylineIndex = cf.getShortestTimeFromPolylineString(polylineData);
        // Setting this from the selected route is what lets the initiate button proceed.
        ride_address = cf.GetRouteAddress(polylineData, polylineIndex);
    }

    /**
     * map.clear removes every marker and polyline, so callers must draw routes after this; start
     * must be non-null for the green marker.
     */
    private void createStartEndMarker() {
        map.clear();
        start_marker = map.addMarker(new MarkerOptions().position(start).
                title("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
        if (end!=null)
            end_marker = map.addMarker(new MarkerOptions().position(end).
                    title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));
    }

    /**
     * Removes each polyline from the map but leaves the list itself as it is; callers replace
     * lines right after with a fresh draw.
     */
    private void removePreviousPolylines() {
        for(Polyline po : lines){
            po.remove();
        }
    }

    /**
     * Builds the view and wires the map and listeners; the map work here needs Local's stored
     * location before any live fix.
     */
    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_initiate_ride, container, false);
        rootView = view;

        // GCM registration is started only when Play Services reports success.
        if (checkPlayServices()) registerGCM();

        cf = new CommonFunctions(getContext());
        auto_end = (SupportPlaceAutocompleteFragment)getChildFragmentManager().findFragmentById(R.id.auto_end);
        // Alpha 0 hides the autocomplete widget but leaves it tappable; the chosen address appears
        // in tv_to instead.
        auto_end.getView().setAlpha(0);

        tv_from = (TextView) view.findViewById(R.id.tv_from);
        tv_end = (TextView) view.findViewById(R.id.tv_to);

        auto_end.setUserVisibleHint(true);
        auto_end.setHint("Enter Destination");
        auto_end.setOnPlaceSelectedListener(auto_end_clk);

        btn_initiate_ride = (Button) view.findViewById(R.id.btn_initiate_ride);
        btn_initiate_ride.setOnClickListener(btn_initiate_clk);


        map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();

        local = new Local(getContext());
        pd = new ProgressDialog(getContext());
        // A first position from storage, so the camera and start flag have a point before the
        // location service reports.
        start = local.getCurrentLocation();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
        map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);
        createStartEndMarker();

        // Created after the first createStartEndMarker, which does not touch lines;
        // removePreviousPolylines needs it non-null before any route arrives.
        lines = new ArrayList<>();

        // Finds the clicked line's position in lines by id, redraws all routes with that one
        // highlighted, and records it as polylineIndex for the button.
        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener(){
            @Override
            public void onPolylineClick(Polyline polyline) {
                for(int i=0; i<lines.size(); i++)
                {
                    Polyline po = lines.get(i);
                    if (po.getId().equalsIgnoreCase(polyline.getId()))
                    {
                        removePreviousPolylines();
                        lines = cf.drawPolylineWithIndex(polylineData, map, i);
                        polylineIndex = i;
                        break;
                    }
                }
            }
        });



        // Returning null from getInfoWindow keeps the default frame; getInfoContents fills it with
        // a bold centred title over a grey snippet.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Context mContext=getContext();
                LinearLayout info = new LinearLayout(mContext);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(mContext);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(mContext);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

        // Used by StartLocationService each time it registers the location receiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction("LocationReceived");
        //getting data from push notifications
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                   Toast.makeText(getContext(), "Push notification is received!", Toast.LENGTH_LONG).show();
                }
            }
        };
        return view;
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a resolvable error shows the platform
     * dialog with request code 9000, any other error shows a toast, and both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(getActivity(), resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getContext(),
                        "This device is not supported. Google Play Services not installed!", Toast.LENGTH_LONG)
                        .show();
                return false;
            }
            return false;
        }
        return true;
    }

    //getting gcm registration_id
    private void registerGCM() {
        // Starts GcmIntentService with the extra key "register"; the service posts its results as
        // local broadcasts.
        Intent intent = new Intent(getContext(), GcmIntentService.class);
        intent.putExtra("key", "register");
        getActivity().startService(intent);
    }

    /*
    Sees if Ride for driver is already started.
    If so, already moves to driver ride activity
     */
    void recoverDriver()
    {
         // Posts the user's Id; callers show pd before calling, and the callback closes it.
         Map<String, String> body = new HashMap<>();
        body.put("Id", local.getUser().Id);
         ApiManager.createFromBaseUrl("RecoverRideforDriver", body, "POST", new Callback() {
             @Override
             public void done(String reply) {
                 pd.dismiss();
                 try{
                     JSONObject obj = new JSONObject(reply);
                     String result = obj.getString("Result");
                     if (result.equals("Success")) {
                         String start_Lat = obj.getString("StartLat");
                         String start_Lng = obj.getString("StartLng");
                         String end_Lat = obj.getString("EndLat");
                         String end_Lng = obj.getString("EndLng");
                         String start_Add = obj.getString("Start_Add");
                         String end_Add = obj.getString("End_Add");
                         // Timestamp, CapacityFull and Id are read with getInt; a missing or
                         // non-numeric field throws into the catch below, so no activity opens and
                         // the stored ride is left as it was.
                         int timestamp = obj.getInt("Timestamp");
                         String VehicleNo = obj.getString("VehicleNo");
                         String status = obj.getString("Status");
                         int capacityFull = obj.getInt("CapacityFull");
                         int id = obj.getInt("Id");
                         String vehicle_Id = obj.getString("Vehicle_Id");
                         String driverid = obj.getString("Driverid");
                         String route = obj.getString("Route");
                         String distance = obj.getString("Distance");
                         String duration = obj.getString("Duration");
                         // Arguments are positional and must follow the Ride constructor's order
                         // exactly.
                         Ride ride = new Ride(id, start_Lat, start_Lng, end_Lat, end_Lng, timestamp, start_Add,
                                 end_Add, true, VehicleNo, "", "", "", driverid, vehicle_Id,
                                 status, capacityFull, route, distance, duration );
                         local.setRide(ride);

                         Intent intent = new Intent(getContext(), DriverRideActivity.class);
                         startActivity(intent);
                     } else{
                         // Any result other than "Success" means no running ride, so the stored
                         // one is dropped.
                         local.clearRide();
                     }
                 } catch(Exception ex){
                     pd.dismiss();
                     Log.e("ASA", Log.getStackTraceString(ex));
                 }
             }
         }).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list, a missing field or unparsable Vehicles JSON all lead to the add-vehicle
        // prompt. A single vehicle is selected without asking, and the location flow starts.
        if (local.isVehicleSet() == false) {
            // Each array entry must have VehicleNo, Id and Type; a missing key throws and leads to
            // the add-vehicle prompt.
            try {
                User user = local.getUser();
                String vehicles = user.Vehicles;
                JSONArray arr = new JSONArray(vehicles);
                if (arr.length() <= 0) {
                    popup_no_vehicles();
                }else {
                    vehicles_list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String vehicleNo = json.getString("VehicleNo");
                        String id = json.getString("Id");
                        String vehicleType = json.getString("Type");

                        Vehicle v = new Vehicle(id, vehicleNo, vehicleType);
                        vehicles_list.add(v);
                    }

                    if (vehicles_list.size() == 1) {
                        local.setVehicle(vehicles_list.get(0));
                        StartLocationService();
                    }
                    else
                    {
                        popupWindow = popup_select_vehicle(vehicles_list);
                        // Posting to the root view puts the popup off until the view is attached,
                        // since showAtLocation needs a window token.
                        rootView.findViewById(R.id.root).post(new Runnable() {
                            @Override
                            public void run() {
                                popupWindow.showAtLocation((View) rootView.findViewById(R.id.root), Gravity.CENTER, 0, 0);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Log.d("ASA", "Exception " + Log.getStackTraceString(ex));
                popup_no_vehicles();
            }
        }
        else
        {
            // A vehicle chosen earlier is reused without asking again.
            StartLocationService();
        }

        // register GCM registration complete receiver
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

    }

    @Override
    public void onPause() {
        // Undoes the two local registrations made in onResume.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mRegistrationBroadcastReceiver);

        // The location receiver is registered only by StartLocationService, so unregistering can
        // throw when that never ran; the exception is swallowed.
        try{
            getContext().unregisterReceiver(receiver);
        }catch(Exception ex){

        }
        super.onPause();
    }

    /**
     * Builds a focusable popup listing the vehicles, with lv_click as its item handler; the caller
     * decides where to show it.
     */
    PopupWindow popup_select_vehicle(ArrayList<Vehicle> vehicles) {
        LayoutInflater inflater = getLayoutInflater(getArguments());
        View customView = inflater.inflate(R.layout.popup_select_vehicle, null);
        PopupWindow p = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView lv = (ListView) customView.findViewById(R.id.lv_vehicles);
        VehicleAdapter vehicle_adpt = new VehicleAdapter(getContext(),vehicles);
        lv.setAdapter(vehicle_adpt);
        lv.setDivider(null);
        lv.setOnItemClickListener(lv_click);
        p.setFocusable(true);
        p.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setContentView(customView);
        return p;
    }

    /**
     * Offers only "Add Vehicle", which opens Vehicle_Register; on return, onResume reads the
     * user's vehicles again.
     */
    void popup_no_vehicles() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle("Please Add Vehicle");

        alertDialogBuilder.setMessage(R.string.vehicle_register);
        alertDialogBuilder.setPositiveButton("Add Vehicle",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                Intent intent = new Intent(getContext(),Vehicle_Register.class);
                startActivity(intent);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Copies CurrentLocation's static status and registers the location receiver each time, then
     * branches: location off shows the settings prompt, 0 starts the service and waits for the
     * broadcast, and 1 goes straight to setupMap and recoverDriver.
     */
    void StartLocationService() {
        status = CurrentLocation.status;
        getActivity().registerReceiver(receiver, intentFilter);
        if (!cf.IsLocationEnabled()) buildAlertMessageNoGps();
        else if (status == 0) {
            Intent serviceIntent = new Intent(getContext(), CurrentLocation.class);
            getActivity().startService(serviceIntent);
            // A new dialog replaces pd, and the location receiver later reuses it. One left from an
            // earlier resume is closed first.
            pd.dismiss();
            // Replacing pd here is what the receiver relies on; it dismisses and reshows this same
            // dialog when the fix arrives.
            pd = new ProgressDialog(getContext());
            pd.setMessage("Please wait...");
            pd.setTitle("Acquiring Your Location");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        } else if (status == 1) {
            setupMap();
            pd.dismiss();
            // With a location already known, no broadcast is awaited, so the server dialog is
            // shown and recoverDriver is called straight away.
            pd = new ProgressDialog(getContext());
            pd.setMessage("Please wait...");
            pd.setTitle("Connecting to Server!");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            recoverDriver();
        }
    }

    /**
     * Not cancelable by back or outside touch; "Ok" opens the system location settings, and
     * returning from there resumes the fragment, which calls StartLocationService again.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Enable Location");
        builder.setMessage("Please Enable Location to High Accuracy mode to make Application work!")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
}
