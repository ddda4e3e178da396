/*
 * Shows a driver one passenger's ride request on a map and lets the driver confirm it, offer a
 * different fare or cancel it. onCreate reads the Request from the launching intent, fills the
 * labels, places the passenger marker and, when a stored ride is valid, draws the driver's route
 * and the passenger's route. Each of the three buttons posts to a different server action with the
 * shared progress dialog showing, and most outcomes then open DriverRideActivity. The fare offer
 * goes through a popup whose amount field is kept in a member so the OK listener can read it
 * later.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.GCM.NotificationUtils;
import com.lanreto.taxishare.Activities.Models.Request;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is used to give request details to the driver
 * and to make confirmation/negotiation on the ride.
 */
@Deprecated
public class PassengerInfo extends AppCompatActivity {

    /**
     * Listeners are assigned in onCreate from field initializers, so these listener fields exist
     * before onCreate runs.
     */
    Button btn_confirm, btn_negotiate;
    GoogleMap map;
    /**
     * Set once in onCreate from the intent and read by the map setup and by every button handler.
     */
    Request request;
    TextView tv_location, tv_pid, tv_amount;
    CommonFunctions cf;
    /**
     * Assigned only when the fare popup is built, so it stays null until the negotiate button has
     * been pressed once.
     */
    EditText et_enter_amount;
    Local local;
    /**
     * One dialog is shared by all three actions; each handler sets it up, shows it, and dismisses
     * it in its response callback.
     */
    ProgressDialog pd;
    Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_info);

        // Context
        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());

        // Views
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_negotiate = (Button) findViewById(R.id.btn_negotiate);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        tv_pid = (TextView) findViewById(R.id.tv_pid);
        tv_amount = (TextView) findViewById(R.id.tv_amount);
        tv_location = (TextView) findViewById(R.id.tv_location);

        // The caller must put a serializable Request under the key "Request"; without it the next
        // line fails on a null request.
        request = (Request) getIntent().getSerializableExtra("Request");
        tv_pid.setText(request.Pid);
        tv_amount.setText(request.Amount);
        tv_location.setText(request.Address);
        pd = new ProgressDialog(this);

        // Click listener events
        btn_negotiate.setOnClickListener(btn_negotiate_clk);
        btn_confirm.setOnClickListener(btn_confirm_clk);
        btn_cancel.setOnClickListener(btn_cancel_clk);

        // Google Map Setup
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        // Lat and Lng must be numeric strings; parseDouble throws otherwise, and this line is
        // outside the try below, so it is not caught there.
        LatLng start = new LatLng(Double.parseDouble(request.Lat), Double.parseDouble(request.Lng));
        map.addMarker(new MarkerOptions()
                .position(start)
                .title("Passenger #ID" + request.Pid)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_passanger)));
        // Jumps straight to zoom 15 on the passenger, then animates to the same zoom over 1000 ms.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
        map.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);

        // Failures while drawing the ride routes or clearing notifications are caught here, so the
        // screen still opens with the passenger marker shown.
        try {
            setupmap();

            // Clearing any Notification
            NotificationUtils.clearNotifications(getApplicationContext());
        } catch (Exception ex) {
        }
    }

    /***
     * Setting Map of the ride
     */
    void setupmap() {
        // Everything below runs only when the locally stored ride is marked valid; otherwise only
        // the passenger marker from onCreate appears.
        Ride ride = local.getRide();
        if (ride.Valid == true) {
            LatLng start = new LatLng(Double.parseDouble(ride.StartLat), Double.parseDouble(ride.StartLng));

            LatLng l1 = new LatLng(Double.parseDouble(ride.EndLat), Double.parseDouble(ride.EndtLng));
            map.addMarker(new MarkerOptions().position(start).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.greenflag)));
            map.addMarker(new MarkerOptions().position(l1).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag)));
            // The driver's own marker uses the last location held by Local, not a fresh location
            // reading.
            LatLng current = local.getCurrentLocation();
            map.addMarker(new MarkerOptions().position(current).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));

            // First route request: the driver's ride from its start to its destination, drawn when
            // the response arrives by drawPolylineWithShortTime with -1 as its third argument.
            DirectionAPI dapi1 = new DirectionAPI(start, l1, new Callback() {
                @Override
                public void done(String data) {
                    cf.drawPolylineWithShortTime(data, map, -1);
                }
            });
            dapi1.execute();

            // Second route request: the passenger's requested start and end, drawn with drawPath.
            // The two requests run independently, so either route may appear first.
            LatLng l2 = new LatLng(Double.parseDouble(request.StartLat), Double.parseDouble(request.StartLng));
            LatLng l3 = new LatLng(Double.parseDouble(request.EndLat), Double.parseDouble(request.EndtLng));
            DirectionAPI dapi2 = new DirectionAPI(l2, l3, new Callback() {
                @Override
                public void done(String data) {
                    cf.drawPath(data, map);
                }
            });
            dapi2.execute();
        }
    }

    /**
     * Confirms the passenger at the requested fare. Success and any unrecognised Result or
     * unparsable reply open DriverRideActivity. LimitError only shows a toast and leaves the
     * driver on this screen.
     */
    View.OnClickListener btn_confirm_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            Map<String, String> map = new HashMap<>();
            map.put("Amount", request.Amount);
            map.put("Pid", request.Pid);
            // Confirm and cancel send the request's own Rid, while the negotiate handler sends the
            // id of the locally stored ride.
            map.put("Rid", request.Rid);
            ApiManager api = ApiManager.createFromBaseUrl("DriverResponseConfirm", map, "POST", new Callback() {
                @Override
                public void done(String data) {
                    // The dialog is dismissed before parsing, so it closes even when the reply is
                    // not valid JSON.
                    pd.dismiss();
                    try {
                        JSONObject object = new JSONObject(data);
                        String result = object.getString("Result");
                        if (result.equals("Success")) {
                            Toast.makeText(getApplicationContext(), "Passenger added to the ride successfully!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                            startActivity(intent);
                        } else if (result.equals("LimitError")) {
                            Toast.makeText(getApplicationContext(), "Cannot add passenger. Vehicle capacity reached!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong! try again later!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again later!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                        startActivity(intent);
                    }
                }
            });
            api.execute();
        }
    };

    /**
     * Pressing negotiate builds a new popup each time instead of reusing an earlier one.
     */
    View.OnClickListener btn_negotiate_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popup_enteramount();
        }
    };

    /**
     * Popup window to make negotiation on the fare
     */
    void popup_enteramount() {
        // Inflating layout of the popup
        View layout = getLayoutInflater().inflate(R.layout.popup_enter_amount, null);

        // Creating new popup
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup's EditText receive keyboard input and lets a touch outside
        // close the window.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(layout);

        // Views of the popup window
        final Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
        // The OK listener is the shared btn_ok_clk field, which reads et_enter_amount; the field
        // is assigned two lines below, before the popup is shown.
        btn_ok.setOnClickListener(btn_ok_clk);
        Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
        et_enter_amount = (EditText) layout.findViewById(R.id.et_enter_amount);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Showing the popup in the centre of the screen
        popupWindow.showAtLocation(tv_location, Gravity.CENTER, 0, 0);
    }

    /**
     * Button "Ok" in the popup window
     * Used to add the negotiation in the API
     */
    View.OnClickListener btn_ok_clk = new View.OnClickListener() {
        // Sends a counter-offer for the fare. The amount is trimmed, so input made only of spaces
        // counts as empty and no request is sent.
        @Override
        public void onClick(View view) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            // Only emptiness is checked; any non-empty text, numeric or not, is posted as the
            // amount.
            final String amount = et_enter_amount.getText().toString().trim();
            Log.e("ASA", "Amount is " + amount);
            if (amount.equals("")) {
                Toast.makeText(getApplicationContext(), "Please enter amount!", Toast.LENGTH_LONG).show();
            } else {
                // The dialog is shown only after validation passes, so empty input never leaves it
                // on screen.
                pd.show();
                HashMap<String, String> map = new HashMap<>();
                map.put("Amount", amount);
                map.put("Pid", request.Pid);
                // The ride id comes from the stored ride rather than from the request, and is
                // turned into a string by concatenation.
                map.put("Rid", "" + local.getRide().Id);
                ApiManager api = ApiManager.createFromBaseUrl("DriverResponseNegotiate", map, "POST", new Callback() {
                    @Override
                    public void done(String data) {
                        pd.dismiss();
                        Log.e("ASA", "request response is " + data);
                        try {
                            JSONObject object = new JSONObject(data);
                            String result = object.getString("Result");
                            // Success and failure differ only in the toast text; both, and a parse
                            // error, navigate to DriverRideActivity.
                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "Message sent Successfully", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), "Request failure! Try again later!", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Request failure! Try again later!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                api.execute();
            }
        }
    };

    /**
     * Event to cancel the passenger request of the ride
     */
    View.OnClickListener btn_cancel_clk = new View.OnClickListener() {
        // Cancels the passenger's request. The reply is not parsed: any response goes on to
        // DriverRideActivity.
        @Override
        public void onClick(View view) {
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            Map<String, String> map = new HashMap<>();
            map.put("Pid", request.Pid);
            map.put("Rid", request.Rid);
            ApiManager api = ApiManager.createFromBaseUrl("cancelRequest", map, "POST", new Callback() {
                @Override
                public void done(String data) {
                    pd.dismiss();
                    Intent intent = new Intent(getApplicationContext(), DriverRideActivity.class);
                    startActivity(intent);
                }
            });
            api.execute();
        }
    };
}
