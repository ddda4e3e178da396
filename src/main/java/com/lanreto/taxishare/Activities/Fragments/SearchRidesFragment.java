/*
 * Lets a passenger pick a destination on a map, see the routes from the current location to it,
 * choose one, and search for rides from the current location. Choosing a place starts a
 * DirectionAPI request whose reply is cached in polylineData, drawn as polylines and turned into
 * ride_address; tapping a polyline redraws the routes with that route's index selected. The search
 * button posts the start coordinates to GetRides and opens Available_Rides with the reply, the
 * chosen encoded route and the filled-in Ride. Broadcasts received while the fragment is resumed
 * drive location setup, recovery of an existing ride from the server, and opening Driver_Response.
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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanreto.taxishare.Activities.Activities.Available_Rides;
import com.lanreto.taxishare.Activities.Activities.Driver_Response;
import com.lanreto.taxishare.Activities.Activities.Ride_confirm_passenger;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchRidesFragment extends Fragment {
    /**
     * Copied from CurrentLocation.status in StartLocationService; the receiver moves it from 0 to
     * 1 on the first LocationReceived, so that setup runs once per wait.
     */
    int status;
    /**
     * Progress dialog shared by the location wait, the server recovery and the ride search;
     * StartLocationService replaces it, so callbacks dismiss whichever one is current.
     */
    ProgressDialog pd;
    GoogleMap map;
    CommonFunctions cf;
    /**
     * Polylines currently drawn for the routes, in the order the drawing helper returned them; a
     * position in this list is the route index used everywhere else.
     */
    List<Polyline> lines;
    Button btn_search_rides;
    SupportPlaceAutocompleteFragment auto_end;
    LatLng start,end;
    TextView tv_from,tv_end;
    /**
     * Index of the chosen route in the directions reply; -1 means none chosen yet, and
     * handlePolyLineDataFromDirectionAPI then picks the shortest-time route.
     */
    int polylineIndex = -1;
    /**
     * Raw DirectionAPI reply for the current destination, kept so a tapped route can be redrawn
     * and setupMap can redraw after the map is cleared.
     */
    String polylineData;
    Marker start_marker,end_marker,myLocation;
    /**
     * Route details for the chosen route; null until directions arrive, and getRideList refuses to
     * search while it is null.
     */
    Ride ride_address;
    IntentFilter intentFilter;
    Local local;
    private static final String TAG = "SearchRidesFragment";
    /**
     * Handles the three actions added to intentFilter; it only hears them between onResume and
     * onPause.
     */
    BroadcastReceiver receiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // On the first location fix it builds the map, closes the waiting dialog and calls
            // StartLocationService, which re-reads the service status and, when it is 1, asks the
            // server for a ride to recover.
            if (action.equals("LocationReceived")) {
                if(status == 0) {
                    status =1;
                    setupMap();
                    pd.dismiss();
                    StartLocationService();
                }
            }
            if(action.equals("PassengerConfirm")){
                RecoverRide();
            }
            else if(action.equals("PassengerResponse")){
                Ride ride = (Ride)intent.getSerializableExtra("Ride");
                String amount = intent.getStringExtra("Amount");
                Intent res = new Intent(getContext(),Driver_Response.class);
                res.putExtra("Ride",ride);
                res.putExtra("Amount",amount);
                startActivity(res);
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_search_rides,container,false);
        cf = new CommonFunctions(getContext());
        // The autocomplete's view is kept but made fully transparent; the chosen address is
        // written to tv_end instead.
        auto_end = (SupportPlaceAutocompleteFragment)
                getChildFragmentManager().findFragmentById(R.id.auto_end);
        auto_end.setUserVisibleHint(true);
        auto_end.setHint("Enter Destination");
        auto_end.getView().setAlpha(0);
        tv_from = (TextView)root.findViewById(R.id.tv_from);
        tv_end = (TextView)root.findViewById(R.id.tv_to);
        auto_end.setOnPlaceSelectedListener(auto_end_clk);
        map = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        btn_search_rides = (Button)root.findViewById(R.id.btn_search_rides);
        btn_search_rides.setOnClickListener(btn_search_rides_clk);
        local = new Local(getContext());
        pd = new ProgressDialog(getContext());
        // Start comes from the last stored location; the camera jumps to zoom 15 and then animates
        // out to 12 over one second.
        start = local.getCurrentLocation();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
        map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);
        createStartEndMarker();
        // Must exist before any route arrives, since RemoveLines and the polyline click handler
        // iterate it.
        lines = new ArrayList<>();
        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                // Matches the tapped line by id to find its route index; every route is then
                // redrawn with that index selected, which yields new Polyline objects, so lines is
                // replaced.
                for(int i=0;i<lines.size();i++) {
                    Polyline po = lines.get(i);
                    if (po.getId().equalsIgnoreCase(polyline.getId())) {
                        removePreviousPolylines();
                        lines = cf.drawPolylineWithIndex(polylineData, map, i);
                        polylineIndex = i;
                        break;
                    }
                }
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and makes the map ask
                // getInfoContents for the body: a bold, centred title over a grey snippet.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Context context = getContext();
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
        // Registered in onResume and unregistered in onPause.
        intentFilter = new IntentFilter();
        intentFilter.addAction("LocationReceived");
        intentFilter.addAction("PassengerResponse");
        intentFilter.addAction("PassengerConfirm");
        return root;
    }
    private void createStartEndMarker() {
        // clear removes every marker and polyline on the map, so callers that keep routes must
        // redraw them afterwards; the end flag is only added once a destination exists.
        map.clear();
        start_marker = map.addMarker(new MarkerOptions().position(start).title("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
        if(end != null)
            end_marker = map.addMarker(new MarkerOptions().position(end).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));
    }
    PlaceSelectionListener auto_start_clk = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(Place place) {
            start = place.getLatLng();
            tv_from.setText(place.getAddress());
            start_marker.setPosition(start);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);
            if(end != null){
                RemoveLines();
                new DirectionAPI(start, end, new Callback() {
                    @Override
                    public void done(final String reply) {
                        lines = cf.drawPolylineWithShortTime(reply,map,polylineIndex);
                        ride_address = cf.GetRouteAddress(reply,polylineIndex);
                    }
                }).execute();
            }
        }
        @Override
        public void onError(Status status) {

        }
    };
    /**
     * Destination picker: moves or creates the end marker, drops the old routes and asks for new
     * directions from the current start.
     */
    PlaceSelectionListener auto_end_clk = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(Place place) {
            end = place.getLatLng();
            tv_end.setText(place.getAddress());
            // The end marker is only created the first time; createStartEndMarker also clears the
            // map and re-adds the start marker.
            if(end_marker == null)
                createStartEndMarker();
            else
                end_marker.setPosition(end);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(end, 15));
            map.animateCamera(CameraUpdateFactory.zoomTo(12), 1000, null);
            RemoveLines();
            // The new destination's routes are chosen afresh, and there is none to search on until
            // they arrive.
            polylineIndex = -1;
            ride_address = null;
            // Runs asynchronously; until done fires, ride_address stays null and a search shows
            // the choose-destination toast.
            new DirectionAPI(start, end, new Callback() {
                @Override
                public void done(final String reply) {
                        handlePolyLineDataFromDirectionAPI(reply);
                }
            }).execute();
        }

        @Override
        public void onError(Status status) {

        }
    };
    /**
     * Caches the reply, clears the map and re-adds the markers, then draws the routes with the
     * current index. With index -1 (a new destination) the index is set afterwards to the
     * shortest-time route and ride_address is read for that index, so later taps and redraws keep
     * the same choice.
     */
    private void handlePolyLineDataFromDirectionAPI(final String reply) {
        polylineData = reply;
        removePreviousPolylines();
        createStartEndMarker();
        lines = cf.drawPolylineWithShortTime(reply,map,polylineIndex);
        if(polylineIndex == -1){
            polylineIndex = cf.getShortestTimeFromPolylineString(polylineData);
        }
        ride_address = cf.GetRouteAddress(reply,polylineIndex);
    }
    /**
     * Removes each drawn polyline from the map; lines itself keeps the removed objects until the
     * next draw replaces it.
     */
    private void removePreviousPolylines(){
        for(Polyline po:lines){
            po.remove();
        }
    }
    View.OnClickListener btn_search_rides_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRideList();
        }
    };
    /**
     * Same removal as removePreviousPolylines, walking the list by index.
     */
    void RemoveLines(){
        for(int i=0;i<lines.size();i++){
            Polyline polyline = lines.get(i);
            polyline.remove();
        }
    }
    /**
     * Needs both a destination and its route details; otherwise it only shows a toast.
     */
    void getRideList() {
        if(end == null || ride_address == null){
            Toast.makeText(getContext(),"Please choose your destination.",Toast.LENGTH_SHORT).show();
        }
        else {
            // The encoded route for the chosen index is captured before the request, so tapping
            // another route while waiting does not change what is passed on.
            final String route = cf.getEncodedRouteFromSelectedIndex(polylineIndex, polylineData);
            pd.setTitle("Searching for Rides");
            pd.setMessage("Please wait..");
            pd.show();
            // Only the start coordinates are sent to GetRides; the route and destination travel to
            // Available_Rides in the intent.
            Map<String, String> params = new HashMap<>();
            params.put("Lat1", start.latitude+"");
            params.put("Lng1", start.longitude+"");
            ApiManager.createFromBaseUrl("GetRides", params, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    pd.dismiss();
                    // An empty object reply is turned into an empty JSON array before it reaches
                    // Available_Rides.
                    if (reply.equals("{}"))
                        reply = "[]";
                    Intent intent = new Intent(getContext(), Available_Rides.class);
                    intent.putExtra("Rides", reply);
                    intent.putExtra("passenger_selected_route", route);
                    // The start and end coordinates are written into ride_address as strings, e.g.
                    // a latitude of 6.5 becomes "6.5", before it is passed as the Ride extra.
                    ride_address.StartLat = start.latitude+"";
                    ride_address.StartLng = start.longitude+"";
                    ride_address.EndLat = end.latitude+"";
                    ride_address.EndtLng = end.longitude+"";
                    intent.putExtra("Ride", ride_address);
                    startActivity(intent);
                }
            }).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onPause, so broadcasts sent while paused are not handled
        // here.
        getContext().registerReceiver(receiver,intentFilter);
        StartLocationService();
    }
    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }
    /**
     * Acts on the service's status: with location off it shows the settings prompt; at 0 it starts
     * CurrentLocation and waits behind a non-cancelable dialog that the receiver closes; at 1 it
     * refreshes the map and shows a connecting dialog that RecoverRide's reply closes. Any other
     * status does nothing.
     */
    void StartLocationService(){
        status = CurrentLocation.status;
        if(!cf.IsLocationEnabled()){
            buildAlertMessageNoGps();
        }
        else if(status == 0){
            Intent intent1 = new Intent(getContext(), CurrentLocation.class);
            getActivity().startService(intent1);
            // One left from an earlier resume is closed before pd is replaced.
            pd.dismiss();
            pd = new ProgressDialog(getContext());
            pd.setMessage("Please wait...");
            pd.setTitle("Acquiring Your Location");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }
        else if(status == 1){
            setupMap();
            pd.dismiss();
            pd = new ProgressDialog(getContext());
            pd.setMessage("Please wait...");
            pd.setTitle("Connecting to Server!");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            RecoverRide();
        }
    }
    /**
     * Non-cancelable prompt: Ok opens the system location settings, No just closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(getContext());
        builder.setTitle("Enable Location");
        builder.setMessage("Please Enable Location to High Accuracy mode to make Application work!")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Asks the server for this user's ride by Id; on a Success result it builds a Ride and opens
     * Ride_confirm_passenger with it and the amount.
     */
    void RecoverRide(){
        Map<String,String> map = new HashMap<>();
        map.put("Id",local.getUser().Id);
        ApiManager.createFromBaseUrl("RecoverRideforPassenger", map, "POST", new Callback() {
            @Override
            public void done(String reply) {
                // The dialog closes on every reply, before parsing, so it closes even when nothing
                // is recovered.
                pd.dismiss();
                try {
                    JSONObject jo = new JSONObject(reply);
                    String s = jo.getString("Result");
                    if (s.equals("Success")){
                        // RideInfo arrives as JSON text inside the reply and is parsed a second
                        // time; Status and Amount come from the outer object, not from RideInfo.
                        String rideinfo = jo.getString("RideInfo");
                        JSONObject ri = new JSONObject(rideinfo);
                        JSONObject vinfo = ri.getJSONObject("VehicleInfo");
                        String VehicleInfo = vinfo.getString("VehicleNo") + ", "
                                + vinfo.getString("Color") + " "
                                + vinfo.getString("Brand") + " "
                                + vinfo.getString("Model");
                        int Id = ri.getInt("Id");
                        String start_lat = ri.getString("StartLat");
                        String start_lng = ri.getString("StartLng");
                        String end_lat = ri.getString("EndLat");
                        String end_lng = ri.getString("EndLng");
                        String start_add = ri.getString("Start_Add");
                        String end_add = ri.getString("End_Add");
                        int timestamp = ri.getInt("Timestamp");
                        String Status = jo.getString("Status");
                        int capacityFull = 0;
                        String amount = jo.getString("Amount");
                        String vehicle_id = ri.getString("Vehicle_Id");
                        String driverId = ri.getString("Driverid");
                        String route = ri.getString("Route");
                        // The fields not read from the reply are passed as empty strings, with
                        // capacityFull fixed at 0.
                        Ride ride = new Ride(Id,start_lat,start_lng,end_lat,end_lng,timestamp,
                                start_add,end_add,true,VehicleInfo,"","","",driverId,vehicle_id, Status,capacityFull,route,"","");
                        Intent res = new Intent(getContext(), Ride_confirm_passenger.class);
                        res.putExtra("Ride",ride);
                        res.putExtra("Amount",amount);
                        startActivity(res);
                    }
                } catch (Exception e) {
                    Log.e(TAG,Log.getStackTraceString(e));
                }
            }
        }).execute();
    }
    /**
     * Does nothing before onCreateView has set local. Otherwise it reloads the stored start, then
     * redraws either the cached routes (which clears the map and re-adds the markers) or just the
     * markers, and centres at zoom 15; when myLocation is set, only that marker moves.
     */
    public  void setupMap(){
        if(local != null) {
            start = local.getCurrentLocation();
            if (myLocation == null) {
                if (polylineData != null) {
                    handlePolyLineDataFromDirectionAPI(polylineData);
                } else {
                    createStartEndMarker();
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            } else {
                myLocation.setPosition(start);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
            }
        }
    }
}
