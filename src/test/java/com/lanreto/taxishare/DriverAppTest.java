package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Activities.DriverRideActivity;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Login_driver;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** This phone's user made a driver as the server's rules allow, the driver page, and the passengers' phones. */
public abstract class DriverAppTest extends AppTest {
    static final LatLng HOME = new LatLng(18.93, 72.83), DEST = new LatLng(19.02, 72.85);
    String driverId;
    Fragment page;
    final boolean[] pushReady = {false};

    /** Registers the user, applies to drive, is authorized by the back office, adds the vehicles, logs in as driver
     *  and turns the role spinner to the driver page. */
    void openDriverPage(String... vehicleTypes) throws Exception {
        driverId = registerUser("Dan", "5550000100", "secret1");
        call("CompleteRegister", "Id", driverId, "Email", "dan@example.com", "Country", "IN", "DOB", "1990-01-01",
                "State", "MH", "Gender", "Male", "City", "Mumbai", "Address", "1 Marine Dr", "Emer1", "5550000199", "Emer2", "5550000198");
        call("RequestForDriver", "UserId", driverId, "LicenseNo", "DL-100");
        http("admin/authorize", "Id", driverId);
        for (int i = 0; i < vehicleTypes.length; i++)
            call("AddVehicle", "VehicleNo", "MH01-" + i, "Color", "White", "OwnerId", driverId, "Model", "M" + i, "Brand", "B",
                    "Fuel", "Petrol", "Type", vehicleTypes[i], "AC", "1", "Media", "0");
        logIn(Login_driver.class, "5550000100", "secret1");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                pushReady[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        Activity home = Robolectric.buildActivity(HomeScreenActivity.class, started(HomeScreenActivity.class)).setup().get();
        runStartedServices();
        gps(HOME.latitude, HOME.longitude);
        ((Spinner) home.findViewById(R.id.act_hs_s_user_role)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        page = ((HomeScreenActivity) home).getSupportFragmentManager().findFragmentById(R.id.container);
        runStartedServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pushReady[0];
            }
        });
    }

    GoogleMap pageMap() {
        return ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The destination picked through the places field; waits for the routes to be drawn. */
    void pickDestination() throws Exception {
        pick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pageMap().getPolylines().size() == 2;
            }
        });
    }

    void pick() {
        ((SupportPlaceAutocompleteFragment) page.getChildFragmentManager().findFragmentById(R.id.auto_end))
                .pickPlace(new Place(DEST, "Gateway"));
    }

    /** Initiate Ride: the ride screen the app opens once the server holds the ride. */
    Activity initiate() throws Exception {
        page.getView().findViewById(R.id.btn_initiate_ride).performClick();
        Activity ride = Robolectric.buildActivity(DriverRideActivity.class, started(DriverRideActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ride;
    }

    Activity startRide(String vehicleType) throws Exception {
        openDriverPage(vehicleType);
        pickDestination();
        return initiate();
    }

    /** Another phone: a registered passenger at a position, with its own push token. */
    String passenger(String name, String mobile, double lat) throws Exception {
        String id = registerUser(name, mobile, "secret1");
        call("UpdateLocation", "Id", id, "Lat", "" + lat, "Lng", "72.84");
        call("UpdateGCM", "Id", id, "Token", "token-" + id);
        return id;
    }

    /** The passenger's phone asks for a seat on this phone's ride. */
    void request(String pid, String amount) throws Exception {
        call("PassengerRequest", "Amount", amount, "P_Id", pid, "Ride_Id", "" + local().getRide().Id,
                "StartLat", "18.95", "StartLng", "72.84", "EndLat", "19.0", "EndLng", "72.85",
                "Start_Address", "Pickup " + pid, "End_Address", "Drop " + pid);
    }

    /** The pushes the server queued for the passenger's phone. */
    JSONArray outbox(String pid) throws Exception {
        return new JSONArray(http("gcm/outbox", "Token", "token-" + pid));
    }

    /** Waits until the list shows count rows. */
    void waitForRows(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    /** Taps the amount of the request in the row: the confirm-or-negotiate dialog. */
    static void tapRate(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.item_request_tv_rate).performClick();
    }

    /** Waits for the toast, then clears the toasts so a later wait needs a new one. */
    void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    /** Presses a button of the dialog on the screen. */
    static void pressDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
