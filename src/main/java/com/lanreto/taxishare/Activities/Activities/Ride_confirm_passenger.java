/*
 * Shows a passenger's booked ride on a map and lets them board, finish, abort or raise an
 * emergency alert, each through a POST via ApiManager keyed by ride and passenger id. onCreate
 * reads the Ride and fare from the launching intent, picks which action buttons show from the ride
 * status, draws the route and starts a two-second timer. Each tick asks the server for the
 * driver's position; the callback stores it in taxilocation and signals a Handler that moves the
 * taxi marker and extends a trail line. Finishing opens a rating popup whose OK button sends
 * feedback. The timer and a receiver for driver cancellation or removal run only between onResume
 * and onPause.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Ride_confirm_passenger extends AppCompatActivity {
    private static final String TAG = "Ride_confirm_passenger";

    FloatingActionButton btn_in,btn_out,btn_abort,btn_emergency;
    TextView tv_in,tv_out,tv_abort,tv_start,tv_end,tv_amount,tv_vehicleno;
    /**
     * Fare text passed in by the launching intent under "Amount"; it is shown as received, with no
     * parsing or formatting.
     */
    String amount;
    GoogleMap map;
    ProgressDialog pd;
    Local local;
    CommonFunctions cf;
    Ride ride;

    /**
     * Polling timer; onPause cancels it and onResume replaces it with a fresh one, so the field
     * always holds the latest timer.
     */
    Timer mTimer;
    /**
     * Created in onCreate, so its messages are handled on the UI thread, where the map may be
     * touched; network callbacks reach the map only through it.
     */
    Handler handler;
    /**
     * Stays null until the first successful location fix, which is what tells the handler to add
     * the marker rather than move it.
     */
    Marker taxi;
    /**
     * taxilocation is written by the location callback and read by the handler; lastPoint is the
     * end of the trail drawn so far.
     */
    LatLng taxilocation,lastPoint;

    /**
     * Built once in onCreate and reused by every registerReceiver call in onResume.
     */
    IntentFilter intentFilter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_confirm);

        local=new Local(getApplicationContext());
        cf=new CommonFunctions(getApplicationContext());
        pd=new ProgressDialog(this);

        // The intent must carry a Ride under "Ride"; its fields are dereferenced below without a
        // null check.
        ride=(Ride)getIntent().getSerializableExtra("Ride");
        amount=getIntent().getStringExtra("Amount");

        btn_in=(FloatingActionButton)findViewById(R.id.btn_in);
        btn_out=(FloatingActionButton)findViewById(R.id.btn_out);
        btn_abort=(FloatingActionButton)findViewById(R.id.btn_abort);

        tv_in=(TextView)findViewById(R.id.tv_in);
        tv_out=(TextView)findViewById(R.id.tv_out);
        tv_abort=(TextView)findViewById(R.id.tv_abort);

        btn_in.setOnClickListener(btn_in_clk);
        btn_out.setOnClickListener(btn_out_clk);
        btn_abort.setOnClickListener(btn_abort_clk);

        tv_start=(TextView)findViewById(R.id.tv_start);
        tv_end=(TextView)findViewById(R.id.tv_end);
        tv_vehicleno=(TextView)findViewById(R.id.tv_vehicleno);
        tv_amount=(TextView)findViewById(R.id.tv_amount);

        btn_emergency=(FloatingActionButton)findViewById(R.id.btn_emergency);
        btn_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildAlertMessage();
            }
        });

        tv_start.setText(ride.Start_Address);
        tv_end.setText(ride.End_Address);
        tv_vehicleno.setText(ride.VehicleNo);
        tv_amount.setText(amount);

        intentFilter=new IntentFilter();
        intentFilter.addAction("DriverCanceledRide");
        intentFilter.addAction("Remove");

        // Status decides the starting buttons: "1" or "0" hide only End, "In" hides only Board,
        // and "Out" or "Abort" hide all three actions with their labels. Any other status leaves
        // the layout's visibility untouched. The comparison ignores case.
        if(ride.Status.equalsIgnoreCase("1") || ride.Status.equalsIgnoreCase("0"))
        {
            btn_out.setVisibility(View.GONE);
            tv_out.setVisibility(View.GONE);
        }
        else if(ride.Status.equalsIgnoreCase("In")){
            btn_in.setVisibility(View.GONE);
            tv_in.setVisibility(View.GONE);
        }
        else if(ride.Status.equalsIgnoreCase("Out") || ride.Status.equalsIgnoreCase("Abort")){
            btn_in.setVisibility(View.GONE);
            btn_out.setVisibility(View.GONE);
            btn_abort.setVisibility(View.GONE);

            tv_in.setVisibility(View.GONE);
            tv_out.setVisibility(View.GONE);
            tv_abort.setVisibility(View.GONE);
        }

        // The map must be in hand before setupmap, which places markers and the route on it, and
        // before the handler can run.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        setupmap();
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only message code 1 is used; getVehicleLocation sends it after storing a new
                // taxilocation.
                if(message.what==1)
                {
                    // Trace: a first fix at A adds the marker and sets lastPoint to A; a later fix
                    // at B moves the marker, draws a segment from A to B and makes B the new
                    // lastPoint. Each poll thus adds one segment, so the trail grows with every
                    // update.
                    if(taxi==null)
                    {
                        taxi=map.addMarker(new MarkerOptions().position(taxilocation).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));
                        lastPoint=taxilocation;
                    }
                    else {
                        taxi.setPosition(taxilocation);
                        LatLng src=lastPoint;
                        LatLng dest=taxilocation;
                        map.addPolyline(new PolylineOptions()
                                .add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude))
                                .width(12)//Line width
                                .color(Color.parseColor("#FF5722"))
                                .geodesic(true));
                        lastPoint=dest;
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well; the default
                // one does nothing.
                return false;
            }
        });

        // The first poll fires after 2000 ms and then every 2000 ms; any exception from scheduling
        // is swallowed, leaving no polling for this timer.
        mTimer = new Timer();
        try {
            mTimer.schedule(task,2000,2000);
        }
        catch (Exception ex){}
    }

    /**
     * Scheduled in onCreate; onResume swaps in a new instance because a TimerTask can be scheduled
     * only once.
     */
    TimerTask task=new TimerTask() {
        @Override
        public void run() {
            getVehicleLocation();
        }
    };

    View.OnClickListener btn_in_clk=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String,String> data=new HashMap<>();
            // Concatenating with an empty string turns the ride id into the text the request map
            // needs.
            data.put("Rid",""+ride.Id);
            data.put("Pid",local.getUser().Id);

            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();

            // The buttons switch to the boarded state once the server has recorded it, so the
            // passenger can only end or abort from here on.
            ApiManager.createFromBaseUrl("PassengerIn",data,"POST", new Callback() {
                @Override
                public void done(String result) {
                    pd.dismiss();
                    boolean boarded = false;
                    try{
                        // A missing key, malformed JSON or any Result other than "Success" leaves
                        // boarded false.
                        boarded = new JSONObject(result).getString("Result").equals("Success");
                    }
                    catch (Exception ex){
                    }
                    if (!boarded) {
                        Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    btn_in.setVisibility(View.GONE);
                    btn_out.setVisibility(View.VISIBLE);

                    tv_in.setVisibility(View.GONE);
                    tv_out.setVisibility(View.VISIBLE);

                    // Relabels the abort action once the passenger is aboard.
                    tv_abort.setText("Abort");
                }
            }).execute();
        }
    };
    View.OnClickListener btn_out_clk=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String,String> data=new HashMap<>();
            data.put("Rid",""+ride.Id);
            data.put("Pid",local.getUser().Id);

            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();

            ApiManager.createFromBaseUrl("PassengerOut",data,"POST", new Callback() {
                @Override
                public void done(String result) {
                    pd.dismiss();
                    try{
                        JSONObject jObject=new JSONObject(result);
                        String res=jObject.getString("Result");

                        // Success hides End and Abort together, so the ride can't be ended twice,
                        // then asks for a rating; the screen stays open until the rating is sent.
                        if(res.equals("Success")) {
                            Toast.makeText(getApplicationContext(),"Ride completed!",Toast.LENGTH_SHORT).show();

                            btn_out.setVisibility(View.GONE);
                            tv_out.setVisibility(View.GONE);

                            btn_abort.setVisibility(View.GONE);
                            tv_abort.setVisibility(View.GONE);

                            showrating_popup();
                        }
                        else
                            Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex){
                        // Parse errors and server failures end the same way: the toast shows and
                        // the buttons stay as they were, so the passenger can retry.
                        Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        }
    };
    View.OnClickListener btn_abort_clk=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String,String> data=new HashMap<>();
            data.put("Rid",""+ride.Id);
            data.put("Pid",local.getUser().Id);

            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();

            ApiManager.createFromBaseUrl("PassengerAbort",data,"POST", new Callback() {
                @Override
                public void done(String result) {
                    pd.dismiss();
                    try{
                        JSONObject jObject=new JSONObject(result);
                        String res=jObject.getString("Result");

                        // On success the buttons are hidden and the activity finishes, returning
                        // to whatever screen is below it.
                        if(res.equals("Success")) {
                            Toast.makeText(getApplicationContext(),"Ride aborted!",Toast.LENGTH_SHORT).show();

                            btn_out.setVisibility(View.GONE);
                            tv_out.setVisibility(View.GONE);

                            btn_abort.setVisibility(View.GONE);
                            tv_abort.setVisibility(View.GONE);
                            finish();
                        }
                        else
                            Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex){
                        Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        }
    };
    /**
     * Sends the same PassengerAbort request as the Abort button but, on success, opens
     * HomeScreenActivity instead of finishing; it is called once an emergency alert is accepted.
     */
    void CancelRide(){
        Map<String,String> data=new HashMap<>();
        data.put("Rid",""+ride.Id);
        data.put("Pid",local.getUser().Id);

        pd.setMessage("Please wait...");
        pd.setTitle("Processing");
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        ApiManager.createFromBaseUrl("PassengerAbort",data,"POST", new Callback() {
            @Override
            public void done(String result) {
                pd.dismiss();
                try{
                    JSONObject jObject=new JSONObject(result);
                    String res=jObject.getString("Result");

                    if(res.equals("Success")) {
                        Toast.makeText(getApplicationContext(),"Ride aborted!",Toast.LENGTH_SHORT).show();

                        btn_out.setVisibility(View.GONE);
                        tv_out.setVisibility(View.GONE);

                        Intent intent= new Intent(getApplicationContext(),HomeScreenActivity.class);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex){
                    Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    void setupmap(){
        // Unlike the check in onCreate, this match is case-sensitive, so only the exact text "In"
        // hides Board here.
        if(ride.Status.equals("In")){
            btn_in.setVisibility(View.GONE);
            tv_in.setVisibility(View.GONE);
        }

        // Markers and route are drawn only for a valid ride; coordinates are stored as strings and
        // must parse as decimals, or parseDouble throws out of onCreate.
        if(ride.Valid){
            LatLng start=new LatLng(Double.parseDouble(ride.StartLat),Double.parseDouble(ride.StartLng));
            LatLng end=new LatLng(Double.parseDouble(ride.EndLat),Double.parseDouble(ride.EndtLng));

            map.addMarker(new MarkerOptions().position(start).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
            map.addMarker(new MarkerOptions().position(end).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));

            // The passenger's position comes from Local, not a live location request, so it is
            // whatever value Local last held.
            LatLng mylocation=local.getCurrentLocation();
            map.addMarker(new MarkerOptions().position(mylocation).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation)));

            // The camera jumps to the passenger at zoom 15, then a one-second zoom animation to 15
            // runs.
            map.moveCamera( CameraUpdateFactory.newLatLngZoom(mylocation,15));
            map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);

            cf.drawPathWithColor(ride.Route,map,0,1);
        }
    }
    /**
     * Runs on the timer thread on every tick and only starts the request; the callback does the
     * work.
     */
    void getVehicleLocation(){
        Map<String,String> data=new HashMap<>();
        // Looks up the driver by the ride's driver id.
        data.put("Id",ride.Driverid);

        ApiManager.createFromBaseUrl("GetLocation",data,"POST", new Callback() {
            @Override
            public void done(String result) {

                try{
                    JSONObject jObject=new JSONObject(result);
                    String res=jObject.getString("Result");

                    // Any other result, or a parse error in the catch below, drops this tick
                    // silently; the marker keeps its last position until a later poll succeeds.
                    if(res.equals("Success")) {

                        String lat,lng;
                        lat=jObject.getString("Lat");
                        lng=jObject.getString("Lng");

                        taxilocation=new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
                        handler.sendEmptyMessage(1);
                    }
                }
                catch (Exception ex){
                }
            }
        }).execute();
    }


    /**
     * Set by showrating_popup and read by btn_ok_clk, so the OK handler works only after the popup
     * has been built.
     */
    PopupWindow popupWindow;
    RatingBar ratingBar,rb_rate_v,rb_rate_d;
    void showrating_popup(){
        View layout = getLayoutInflater().inflate(R.layout.popup_ride_rating,null);

        popupWindow =new PopupWindow(layout, WebView.LayoutParams.WRAP_CONTENT,WebView.LayoutParams.WRAP_CONTENT);
        // Focusable so the rating bars and OK button get touch and key input; outside touches
        // don't close it, so the passenger leaves only through OK.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WebView.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WebView.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(layout);

        ratingBar=(RatingBar)layout.findViewById(R.id.rb_rate);
        rb_rate_v=(RatingBar)layout.findViewById(R.id.rb_rate_v);
        rb_rate_d=(RatingBar)layout.findViewById(R.id.rb_rate_d);
        Button btn_ok=(Button)layout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(btn_ok_clk);

        popupWindow.setOutsideTouchable(false);
        // tv_start serves as the anchor for the window token; Gravity.CENTER with zero offsets
        // centres the popup on screen.
        popupWindow.showAtLocation(tv_start, Gravity.CENTER,0,0);
    }
    View.OnClickListener btn_ok_clk=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An untouched RatingBar reports 0, which is read here as not yet rated.
            float rating= ratingBar.getRating();
            float rating_v= rb_rate_v.getRating();
            float rating_d= rb_rate_d.getRating();

            // Checked in order ride, vehicle, driver, and only the first zero is reported: ride 4,
            // vehicle 0, driver 5 shows "Rate Vehicle" and keeps the popup open.
            if(rating==0){
                Toast.makeText(Ride_confirm_passenger.this,"Rate Ride",Toast.LENGTH_SHORT).show();
            }
            else if(rating_v==0){
                Toast.makeText(Ride_confirm_passenger.this,"Rate Vehicle",Toast.LENGTH_SHORT).show();
            }
            else if(rating_d==0){
                Toast.makeText(Ride_confirm_passenger.this,"Rate Driver",Toast.LENGTH_SHORT).show();
            }
            else{
                popupWindow.dismiss();
                Map<String,String> data=new HashMap<>();
                data.put("Rid",""+ride.Id);
                data.put("Pid",local.getUser().Id);
                data.put("Message","");
                // String.valueOf on a float gives text such as "4.0" for four stars; the message
                // field is always sent empty.
                data.put("Rating",String.valueOf(rating));
                data.put("Rating_v",String.valueOf(rating_v));
                data.put("Rating_d",String.valueOf(rating_d));

                ApiManager.createFromBaseUrl("PassengerFeedback",data,"POST", new Callback() {
                    @Override
                    public void done(String result) {
                        Toast.makeText(getApplicationContext(),"Thanks for your feedback!",Toast.LENGTH_SHORT).show();
                    }
                }).execute();

                // Navigation doesn't wait for the feedback reply; the thank-you toast uses the
                // application context, so it can still appear after this activity has finished.
                Intent intent= new Intent(getApplicationContext(),HomeScreenActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    private void buildAlertMessage() {
        // The dialog can't be cancelled, so only Ok or No close it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Emergency Alert!");
        alertDialogBuilder
                .setMessage("This is emergency alert service which will contact our back office for emergency conditions. Please press OK for any emergency.")
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Map<String,String> data=new HashMap<>();
                        // The passenger id is read through a new Local rather than the activity's
                        // field.
                        data.put("Id",new Local(getApplicationContext()).getUser().Id);

                        ApiManager.createFromBaseUrl("Emergency",data,"POST", new Callback() {
                            @Override
                            public void done(String result) {
                                // Only an alert the server took is reported as sent and followed by
                                // aborting the ride; otherwise the passenger can try again.
                                boolean alerted = false;
                                try{
                                    alerted = new JSONObject(result).getString("Result").equals("Success");
                                }
                                catch (Exception ex){
                                }
                                if (!alerted) {
                                    Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast.makeText(getApplicationContext(),"Emergency services alerted successfully!",Toast.LENGTH_SHORT).show();
                                // The alert succeeded, so the ride is aborted on the server and
                                // the app moves to the home screen.
                                CancelRide();
                            }
                        }).execute();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Registered in onResume and unregistered in onPause, so driver cancellation or removal is
     * handled only while this screen is in the foreground.
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            // Only the two actions added to intentFilter arrive here; both lead to
            // HomeScreenActivity, and this activity is not finished.
            if(action.equals("DriverCanceledRide")){
                Toast.makeText(getApplicationContext(),"Driver Cancelled Ride",Toast.LENGTH_SHORT).show();

                Intent intent1= new Intent(getApplicationContext(),HomeScreenActivity.class);
                startActivity(intent1);

            }

            else if (action.equals("Remove")) {
                Toast.makeText(getApplicationContext(),"Driver removed you from ride",Toast.LENGTH_SHORT).show();

                Intent intent1= new Intent(getApplicationContext(),HomeScreenActivity.class);
                startActivity(intent1);

            }
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume; the two must stay balanced.
        unregisterReceiver(receiver);
        // Stops future polls; a request already started can still finish and post to the handler.
        mTimer.cancel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);

        // The timer it replaces is cancelled, and a scheduled TimerTask can't be scheduled again.
        mTimer.cancel();
        // On first start this replaces the timer onCreate just scheduled, so polling restarts its
        // two-second cycle from the resume.
        mTimer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                getVehicleLocation();
            }
        };
        try {
            mTimer.schedule(task,2000,2000);
        }
        catch (Exception ex){}
    }
}
