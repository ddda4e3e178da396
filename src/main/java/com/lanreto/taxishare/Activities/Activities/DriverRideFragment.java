package com.lanreto.taxishare.Activities.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanreto.taxishare.Activities.Fragments.Passenger_Requests;
import com.lanreto.taxishare.Activities.Fragments.Ride_Panel;
import com.lanreto.taxishare.Activities.Fragments.Ride_Passengers;
import com.lanreto.taxishare.R;

/**
 * The driver's running ride: Ride_Panel, the open requests (Passenger_Requests) and the seated
 * passengers (Ride_Passengers). The two lists load only on the broadcasts "RequestRefresh" and
 * "ConfirmRequest", which this fragment sends when it resumes and whenever a push or the
 * requests list reports a change ("DriverRequest", "DriverConfirm", "PassengerOut").
 */
public class DriverRideFragment extends Fragment {

    IntentFilter intentFilter;
    Handler handler = new Handler();

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLists(context);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_ride, container, false);
        intentFilter = new IntentFilter();
        intentFilter.addAction("DriverRequest");
        intentFilter.addAction("DriverConfirm");
        intentFilter.addAction("PassengerOut");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On re-creation the child fragment manager restores the three fragments itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frag_dr_fl_ride_panel, new Ride_Panel())
                    .add(R.id.frag_dr_fl_requests, new Passenger_Requests())
                    .add(R.id.frag_dr_fl_passengers, new Ride_Passengers())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The senders use the context's sendBroadcast, so this registers for global broadcasts.
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lists register their receivers in their own onResume, which runs after this one
        // returns; posting the broadcasts lets them be registered first.
        final Context context = getContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLists(context);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);
    }

    void refreshLists(Context context) {
        context.sendBroadcast(new Intent("RequestRefresh"));
        context.sendBroadcast(new Intent("ConfirmRequest"));
    }
}
