/*
 * Shows the driver's current ride on a map owned by the hosting activity and lets the driver
 * complete or cancel it, mark seats as full or free, or raise an emergency. onCreateView reads the
 * stored ride and current location, places the driver marker, route and start and end flags, and
 * wires the buttons. An "UpdateMarkers" broadcast, handled only between onResume and onPause,
 * makes UpdateMarkers fetch passenger positions into pids and locations. The handler then redraws
 * one marker per passenger from those collections. Complete, cancel and emergency each POST an id,
 * and on a Success reply the stored ride is cleared and the activity finishes, directly or through
 * CancelRide.
 */
package com.lanreto.taxishare.Activities.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ride_Panel extends Fragment {
    /**
     * Static, so one inflated view outlives any single fragment instance; onCreateView must detach
     * it from its old parent before it can be used again.
     */
    private static View view;
    LinearLayout ll_anim_panel;
    RelativeLayout rl_anim_toggle;
    ImageView iv_anim_panel;
    TextView tv_vehicleno, tv_start, tv_end;
    GoogleMap map;
    CommonFunctions cf;
    FloatingActionButton btn_emergency;
    FloatingActionButton btn_complete;
    FloatingActionButton btn_cancel;

    FloatingActionButton fabSeatAvailability;
    TextView tvSeatAvailability;

    Local local;
    Ride ride;

    Handler handler;
    /**
     * Driver marker, created once per fragment instance and moved to the stored current location
     * on each handler message 1.
     */
    Marker mylocation;
    /**
     * Seeded in onCreateView and advanced to the current location on every handler message 1.
     */
    LatLng lastpoint;

    /**
     * Passenger positions keyed by passenger id; UpdateMarkers clears and refills it together with
     * pids, so the two hold the same ids.
     */
    Map<String, LatLng> locations = new HashMap<String, LatLng>();
    /**
     * Passenger markers now on the map; removeMarkers takes each one off the map and replaces the
     * list before a redraw.
     */
    ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Passenger ids in the order the server listed them, which is the order the handler adds their
     * markers.
     */
    ArrayList<String> pids = new ArrayList<String>();

    IntentFilter intentFilter;

    /**
     * 0 means the panel is shown and 1 means it is hidden; only rl_anim_toggle_clk reads or
     * changes it.
     */
    int anim_status = 0;


    /**
     * Starts false, so the first screen shows "Seat Available"; it is flipped only after the
     * server accepts a change.
     */
    boolean isCapacityFull = false;

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
    }

    /**
     * Registered in onResume and unregistered in onPause, so "UpdateMarkers" broadcasts sent while
     * the fragment is paused are not handled.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("UpdateMarkers")) {
                UpdateMarkers();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        if (view != null) {
            // If inflate below throws InflateException, the exception is dropped and view keeps
            // the earlier inflation, which is why it is detached from its parent first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.activity_ride_panel, container, false);
        } catch (InflateException e) {

        }
        local = new Local(getContext());
        cf = new CommonFunctions(getContext());
        ride = local.getRide();
        // The map comes from a MapFragment in the activity's framework fragment manager, not from
        // this fragment's layout, so every marker added here lands on the activity's map.
        map = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();
        tv_vehicleno = (TextView) view.findViewById(R.id.tv_vehicleno);
        tv_start = (TextView) view.findViewById(R.id.tv_start);
        tv_end = (TextView) view.findViewById(R.id.tv_end);

        ll_anim_panel = (LinearLayout) view.findViewById(R.id.ll_anim_panel);
        rl_anim_toggle = (RelativeLayout) view.findViewById(R.id.rl_anim_toggle);
        rl_anim_toggle.setOnClickListener(rl_anim_toggle_clk);
        iv_anim_panel = (ImageView) view.findViewById(R.id.iv_anim_toggle);
        btn_emergency = (FloatingActionButton) view.findViewById(R.id.btn_emergency);
        btn_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildAlertMessage();
            }
        });
        btn_cancel = (FloatingActionButton) view.findViewById(R.id.btn_cancel);
        btn_complete = (FloatingActionButton) view.findViewById(R.id.btn_complete);
        btn_cancel.setOnClickListener(btn_cancel_clk);
        btn_complete.setOnClickListener(btn_complete_clk);

        // A new fragment instance starts with a null marker; the guard only skips creation when
        // onCreateView runs again on the same instance.
        if (mylocation == null) {
            mylocation = map.addMarker(new MarkerOptions()
                            .position(local.getCurrentLocation())
                            .title("Your Location")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi))
            );
        }

        fabSeatAvailability = ((FloatingActionButton) view.findViewById(R.id.frag_rp_fab_seat_availability));
        tvSeatAvailability = ((TextView) view.findViewById(R.id.frag_rp_tv_seat_availability));

        view.findViewById(R.id.frag_rp_fab_seat_availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRideCapacity();
            }
        });

        // Brings the icon and label in line with isCapacityFull before the first tap.
        updateSeatCapacityValueOnUI();

        // Jumps to zoom 15 centred on the driver, then animates to zoom 16 over 1000 ms.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mylocation.getPosition(), 15));
        map.animateCamera(CameraUpdateFactory.zoomTo(16), 1000, null);
        lastpoint = local.getCurrentLocation();
        setupMap();
        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), ride.Start_Address, Toast.LENGTH_LONG).show();
            }
        });
        tv_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), ride.End_Address, Toast.LENGTH_LONG).show();
            }
        });

        // Built here so it exists before onResume, the only place it is used.
        intentFilter = new IntentFilter();

        intentFilter.addAction("UpdateMarkers");

        // Created during onCreateView, so messages are handled on the thread that built the view,
        // where map markers are changed. Returning false passes the message on to
        // Handler.handleMessage, which does nothing in the base class.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    mylocation.setPosition(local.getCurrentLocation());
                    LatLng lastPoint = lastpoint;
                    LatLng dest = lastpoint = local.getCurrentLocation();

                    // Adds one marker per id in pids. An id with no stored position is skipped;
                    // for example, pids [7, 9] with both positions stored gives markers titled
                    // "Passenger #ID7" and "Passenger #ID9".
                    for (int i = 0; i < pids.size(); i++) {
                        String pid = pids.get(i);
                        LatLng latLng = locations.get(pid);
                        if (latLng != null) {
                            Marker newmarker = map.addMarker(new MarkerOptions().position(latLng)
                                            .title("Passenger #ID" + pid)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_passanger))
                            );
                            markers.add(newmarker);
                        }
                    }
                }
                return false;
            }
        });
        return view;
    }

    /**
     * POSTs the ride id as Rid and acts on the "Result" field of the reply.
     */
    View.OnClickListener btn_complete_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> map = new HashMap<>();
            map.put("Rid", "" + ride.Id);

            ApiManager api = ApiManager.createFromBaseUrl("DriverCompleteRide", map, "POST", new Callback() {
                @Override
                public void done(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only a Success reply clears the stored ride before the activity is
                        // finished.
                        if ((json.getString("Result").equals("Success")))
                        {
                            local.clearRide();
                            Toast.makeText(getContext(), "Ride completed successfully!", Toast.LENGTH_SHORT).show();
                            Ride_Panel.this.getActivity().finish();
                        }
                        else if (json.getString("Result").equals("RateError")) {
                            Toast.makeText(getContext(), "Please rate all passengers before completing ride.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();

                    }
                }
            });
            api.execute();
        }
    };
    View.OnClickListener btn_cancel_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CancelRide();
        }
    };

    /**
     * Takes each marker off the map, then starts a new empty list so the handler can add the next
     * set.
     */
    void removeMarkers() {
        for (int i = 0; i < markers.size(); i++) {
            Marker tmp = markers.get(i);
            tmp.remove();
        }
        markers = new ArrayList<Marker>();
    }

    /**
     * Updates capacity of the ride.
     */
    private void updateRideCapacity() {
        // Requests the opposite of the current state. For example, isCapacityFull false sends
        // CapacityFull=1, and true sends 0.
        final int capacityFull = isCapacityFull ? 0 : 1;
        // Display progresDialog
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("Updating...");
        pd.setIndeterminate(true);
        // The non-cancelable dialog blocks further taps until the reply arrives. done dismisses it
        // first, so it closes even when the reply cannot be parsed.
        pd.setCancelable(false);
        pd.show();
        Map<String, String> map = new HashMap<>();
        map.put("RideId", String.valueOf(ride.Id));
        map.put("CapacityFull", String.valueOf(capacityFull));

        ApiManager api = ApiManager.createFromBaseUrl("UpdateRideCapacity", map, "POST", new Callback() {
            @Override
            public void done(String result) {
                pd.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if ((json.getString("Result").equals("Success"))) {
                        // Flipped only on Success, so the local flag and the label follow what the
                        // server accepted.
                        isCapacityFull = isCapacityFull ? false : true;
                        updateSeatCapacityValueOnUI();
                    } else if (json.getString("Result").equals("RateError")) {
                        Toast.makeText(getContext(), "Please rate all passengers before completing ride.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        api.execute();
    }

    /**
     * Called by the cancel button and after a successful emergency alert. Only a Success reply
     * clears the stored ride and finishes the activity.
     */
    void CancelRide() {
        Map<String, String> map = new HashMap<>();
        map.put("Rid", "" + ride.Id);

        ApiManager api = ApiManager.createFromBaseUrl("DriverCancelRide", map, "POST", new Callback() {
            @Override
            public void done(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String res = json.getString("Result");
                    if (res.equals("Success")) {
                        local.clearRide();
                        Toast.makeText(getContext(), "Ride cancelled successfully!", Toast.LENGTH_SHORT).show();
                        Ride_Panel.this.getActivity().finish();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();

                }
            }
        });
        api.execute();
    }

    /** Update seat capacity text on UI based on flag it is full or has free seat.
     */
    private void updateSeatCapacityValueOnUI() {
        if (isCapacityFull) {
            fabSeatAvailability.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_action_seat_not_available));
            tvSeatAvailability.setText("Full");
        } else {
            fabSeatAvailability.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_action_seat_available));
            tvSeatAvailability.setText("Seat Available");
        }
    }

    /**
     * Draws nothing and leaves the labels unset unless ride.Valid is true. The coordinate strings
     * go through Double.parseDouble, which throws NumberFormatException on text that is not a
     * number.
     */
    void setupMap() {
        if (ride.Valid) {
            tv_start.setText(ride.Start_Address);
            tv_end.setText(ride.End_Address);
            tv_vehicleno.setText(ride.VehicleNo);
            LatLng start = new LatLng(Double.parseDouble(ride.StartLat), Double.parseDouble(ride.StartLng));
            LatLng end = new LatLng(Double.parseDouble(ride.EndLat), Double.parseDouble(ride.EndtLng));
            // Becomes the two-line destination snippet: distance on the first line and duration on
            // the second.
            String strText = ride.Distance + "\n" + ride.Duration;
            cf.drawPathWithColor(ride.Route, map, 0, 1);
            map.addMarker(new MarkerOptions().position(start)
                            .title("Start")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag))
            );
            map.addMarker(new MarkerOptions().position(end)
                            .title("Destination").snippet(strText)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag))
            );
        }
    }

    /**
     * POSTs the ride id and expects a JSON array of objects, each with "Pid" and a "Location"
     * string.
     */
    void UpdateMarkers() {
        Map<String, String> map = new HashMap<>();
        map.put("Id", "" + ride.Id);
        ApiManager api = ApiManager.createFromBaseUrl("RidePassengerLocations", map, "POST", new Callback() {
            @Override
            public void done(String result) {
                try {
                    // Cleared before parsing. If parsing fails partway, the collections keep the
                    // entries read so far, and the old markers stay because the redraw steps come
                    // after the loop.
                    pids.clear();
                    locations.clear();

                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String pid = object.getString("Pid");
                        String locationstring = object.getString("Location");

                        // "Location" holds JSON text inside a string field, so it is parsed a
                        // second time to read "Lat" and "Lng".
                        JSONObject locationjson = new JSONObject(locationstring);
                        String lat = locationjson.getString("Lat");
                        String lng = locationjson.getString("Lng");

                        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        pids.add(pid);
                        locations.put(pid, latLng);
                    }
                    // Old markers come off first; message 1 then makes the handler add markers
                    // from the new pids and locations.
                    removeMarkers();
                    handler.sendEmptyMessage(1);
                } catch (Exception ex) {
                    // The raw reply is logged, and the markers drawn earlier stay on the map.
                    Log.e("ASA", "Ride Passenger exception for reply " + result);
                }
            }
        });
        api.execute();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so the receiver is registered only while the
        // fragment is resumed.
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }

    View.OnClickListener rl_anim_toggle_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);

            // From state 0, the panel fades to alpha 0 and is set GONE when the animation ends.
            // From state 1, it is shown again at once, with no animation.
            if (anim_status == 0) {
                anim_status = 1;
                iv_anim_panel.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_white_24dp));
                ll_anim_panel.animate()
                        .translationY(0)
                        .alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                ll_anim_panel.setVisibility(View.GONE);
                            }
                        });
            } else {
                anim_status = 0;
                iv_anim_panel.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up_white_24dp));
                ll_anim_panel.setVisibility(View.VISIBLE);
                // Resets the alpha that the hide animation left at 0; without this the panel would
                // be visible but fully transparent.
                ll_anim_panel.setAlpha(1.0f);
            }

        }
    };

    /**
     * The dialog cannot be dismissed by tapping outside. On Ok, the user id is posted to
     * "Emergency"; only a Success reply shows the success toast and cancels the ride.
     */
    private void buildAlertMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Emergency Alert!");
        builder.setMessage("This is emergency alert service which will contact our back office for emergency conditions. Please press OK for emergency")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Map<String, String> map = new HashMap<>();
                                // Sends the stored user's id, not the ride id.
                                map.put("Id", new Local(getContext()).getUser().Id);

                                ApiManager api = ApiManager.createFromBaseUrl("Emergency", map, "POST", new Callback() {
                                    @Override
                                    public void done(String result) {
                                        // Stays false when the reply is not JSON or has no
                                        // "Result" field, so those cases show the failure toast.
                                        boolean alerted = false;
                                        try {
                                            alerted = new JSONObject(result).getString("Result").equals("Success");
                                        } catch (Exception ex) {
                                        }
                                        if (!alerted) {
                                            Toast.makeText(getContext(), "Something went wrong! Try again!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toast.makeText(getContext(), "Emergency services alerted successfully!", Toast.LENGTH_SHORT).show();
                                        // The ride is cancelled only after the alert succeeds; a
                                        // failed cancel shows its own toast and leaves the
                                        // activity open.
                                        CancelRide();
                                    }
                                });
                                api.execute();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
