/*
 * Shows the ride requests for the ride saved on the device, fetched from the server. Loading is
 * driven only by a "RequestRefresh" broadcast: onCreateView builds the filter, onResume registers
 * the receiver with it and onPause unregisters it, so refreshes are heard only while the fragment
 * is resumed. On each broadcast getList posts the ride Id, shows the loading overlay, turns the
 * JSON reply into Request objects and shows either the list or the empty label.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Adapters.RideRequestAdapter;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Request;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Passenger_Requests extends Fragment {
    ListView lvRequests;
    private static final String TAG = "Passenger_Requests";
    TextView tv_list_empty;
    ArrayList<Request> list;
    RideRequestAdapter adapter;
    Local local;
    RelativeLayout loading;

    /**
     * Built in onCreateView, which runs before onResume uses it to register the receiver.
     */
    IntentFilter intentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);
        tv_list_empty = (TextView) view.findViewById(R.id.tv_list_empty);
        lvRequests = (ListView) view.findViewById(R.id.lv_requests);
        loading = (RelativeLayout) view.findViewById(R.id.loading);
        local = new Local(getContext());
        intentFilter = new IntentFilter();
        // The filter admits only this action, and the receiver checks the same string, so both
        // must change together.
        intentFilter.addAction("RequestRefresh");
        return view;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RequestRefresh")) {
                getList();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getContext().registerReceiver(receiver, intentFilter);
    }

    void getList() {
        ToggleLoading(true);
        Map<String, String> map = new HashMap<>();
        // The ride Id is read from local storage on every call, so a newly saved ride is picked up
        // on the next refresh; it is sent as a string.
        map.put("Id", local.getRide().Id + "");
        ApiManager.createFromBaseUrl("GetRideRequests", map, "POST", new Callback() {
            @Override
            public void done(String reply) {
                // Hidden before parsing, so the overlay is cleared even when the reply fails to
                // parse.
                ToggleLoading(false);
                try {
                    Log.e(TAG, "GetRideRequests: " + reply);
                    // A fresh list is built for each reply, so earlier results are replaced rather
                    // than appended.
                    list = new ArrayList<>();
                    JSONArray array = new JSONArray(reply);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String rid = jsonObject.getString("Rid");
                        String pid = jsonObject.getString("Pid");
                        String amount = jsonObject.getString("Amount");
                        // Location arrives as a JSON-encoded string rather than an object, so it
                        // is parsed a second time; e.g. the string
                        // {"Address":"A","Lat":"1","Lng":"2"} yields address A, lat 1 and lng 2.
                        String locationString = jsonObject.getString("Location");
                        JSONObject location = new JSONObject(locationString);

                        String address = location.getString("Address");
                        String lat = location.getString("Lat");
                        String lng = location.getString("Lng");

                        String startlat = jsonObject.getString("StartLat");
                        String startlng = jsonObject.getString("StartLng");
                        String endlat = jsonObject.getString("EndLat");
                        String endlng = jsonObject.getString("EndLng");
                        String start_add = jsonObject.getString("Start_Add");
                        String end_add = jsonObject.getString("End_Add");

                        // PassengerInfo, unlike Location, is a nested object and is read directly.
                        JSONObject PassengerInfo = jsonObject.getJSONObject("PassengerInfo");
                        String gender = PassengerInfo.getString("Gender");
                        String govId = PassengerInfo.getString("GovId");

                        Request request = new Request(rid, pid, amount, address, lat, lng, startlat, startlng, endlat, endlng, start_add, end_add, gender, govId);
                        list.add(request);
                    }
                    // An empty array reply ("[]") shows the empty label and hides the list; any
                    // adapter from an earlier load stays attached but invisible.
                    if (list.isEmpty()) {
                        tv_list_empty.setVisibility(View.VISIBLE);
                        lvRequests.setVisibility(View.INVISIBLE);
                    } else {
                        tv_list_empty.setVisibility(View.INVISIBLE);
                        lvRequests.setVisibility(View.VISIBLE);
                        // A new adapter is built on every non-empty load, and it is also handed
                        // the ListView.
                        adapter = new RideRequestAdapter(getContext(), list, lvRequests);
                        lvRequests.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e("ASA", Log.getStackTraceString(e));
                }
            }
        }).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Hiding uses GONE, so the overlay takes no layout space when off.
     */
    void ToggleLoading(boolean state) {
        if (state) loading.setVisibility(View.VISIBLE);
        else loading.setVisibility(View.GONE);
    }
}
