/*
 * Lists the passengers of the stored ride and opens a RidePassenger screen for the one tapped. In
 * the code shown, the list loads only when a "ConfirmRequest" broadcast arrives while the fragment
 * is resumed. getList POSTs the ride id, parses each reply entry into a Passenger in list, and
 * then shows either the empty label or a newly built adapter. The adapter and the click listener
 * share the same list, so a tapped position refers to the Passenger on that row.
 */
package com.lanreto.taxishare.Activities.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Activities.RidePassenger;
import com.lanreto.taxishare.Activities.Adapters.RidePassengerAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Passenger;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ride_Passengers extends Fragment {
    ListView lvPassengers;
    TextView tv_list_empty;
    RelativeLayout loading;

    /**
     * Built in onCreateView and used only in onResume to register receiver.
     */
    IntentFilter intentFilter;

    /**
     * One instance per view, cleared and refilled by getList and handed to each new adapter.
     */
    ArrayList<Passenger> list;
    RidePassengerAdapter adapter;

    Local local;

    @Override
    public void onCreate(Bundle save)
    {
        super.onCreate(save);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.activity_passenger_list, container, false);
        tv_list_empty = (TextView)view.findViewById(R.id.tv_list_empty);
        lvPassengers = (ListView)view.findViewById(R.id.lv_passengers);
        loading = (RelativeLayout)view.findViewById(R.id.loading);
        local = new Local(getContext());
        list = new ArrayList<>();
        intentFilter = new IntentFilter();
        intentFilter.addAction("ConfirmRequest");
        return view;
    }

    /**
     * getList is called from here and from nowhere else shown.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ConfirmRequest"))
            {
                getList();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so broadcasts sent while paused do not reload the
        // list.
        getContext().registerReceiver(receiver, intentFilter);
    }

    void getList()
    {
        // The spinner is shown before the request; done hides it first, whatever the reply.
        ToggleLoading(true);
        Map<String,String> map = new HashMap<>();
        // The ride id comes from Local's stored ride at the moment of the call.
        map.put("Id",""+local.getRide().Id);

        ApiManager api = ApiManager.createFromBaseUrl("GetRidePassengers", map, "POST", new Callback() {
            @Override
            public void done(String result) {
                ToggleLoading(false);
                try
                {
                    // Emptied before parsing, so a failed parse leaves only the entries read
                    // before the error.
                    list.clear();
                    JSONArray array = new JSONArray(result);

                    for(int i = 0;i<array.length();i++)
                    {
                        JSONObject object = array.getJSONObject(i);
                        String rid = object.getString("Rid");
                        String pid = object.getString("Pid");
                        String amount = object.getString("Amount");

                        // "Location" holds JSON text inside a string field, parsed a second time
                        // for address and coordinates.
                        String locationstring = object.getString("Location");
                        JSONObject location = new JSONObject(locationstring);
                        String address = location.getString("Address");
                        String lat = location.getString("Lat");
                        String lng = location.getString("Lng");

                        String startlat = object.getString("StartLat");
                        String startlng = object.getString("StartLng");
                        String endlat = object.getString("EndLat");
                        String endlng = object.getString("EndLng");

                        String start_add = object.getString("Start_Add");
                        String end_add = object.getString("End_Add");

                        String status = object.getString("Status");
                        String rating = object.getString("Rating");
                        String brating = object.getString("BRating");

                        // The thirteen strings go to the constructor in this order; the two
                        // ratings are set on the object afterwards.
                        Passenger passenger = new Passenger(rid, pid, amount, address, lat, lng, startlat, startlng, endlat, endlng, start_add, end_add, status);
                        passenger.Rating = rating;
                        passenger.BRating = brating;

                        list.add(passenger);
                    }

                    // An empty reply array shows the label and hides the list. Otherwise the list
                    // is shown with a fresh adapter.
                    if(list.isEmpty())
                    {
                        Log.e("ASA","List empty");
                        tv_list_empty.setVisibility(View.VISIBLE);
                        lvPassengers.setVisibility(View.INVISIBLE);
                    } else
                    {
                        Log.e("ASA","List not empty");
                        tv_list_empty.setVisibility(View.INVISIBLE);
                        lvPassengers.setVisibility(View.VISIBLE);
                        // The old adapter is detached before a new one is built over the same
                        // list.
                        lvPassengers.setAdapter(null);
                        adapter = new RidePassengerAdapter(getContext(), list);
                        lvPassengers.setAdapter(adapter);
                        lvPassengers.setOnItemClickListener(list_clk);
                    }
                } catch(Exception ex)
                {
                    Log.e("ASA",Log.getStackTraceString(ex));
                    // The list was cleared and partly refilled under the adapter bound to it.
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        });
        api.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }

    AdapterView.OnItemClickListener list_clk = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position indexes list, the same list the current adapter displays.
            Passenger passenger = list.get(position);
            Intent intent = new Intent(getContext(), RidePassenger.class);
            // The Passenger is passed whole as an extra, which needs it to be Serializable or
            // Parcelable.
            intent.putExtra("Passenger", passenger);
            startActivity(intent);
        }
    };

    void ToggleLoading(boolean state)
    {
        // GONE, not INVISIBLE, so the spinner takes up no space while it is hidden.
        if(state) loading.setVisibility(View.VISIBLE);
        else loading.setVisibility(View.GONE);
    }
}
