/*
 * Tests for the driver's side of a ride, built on the DriverAppTest helpers. openDriverPage or
 * startRide first makes a server-held driver with vehicles and the driver page, then each test
 * drives the UI and checks the result through server calls (call, http) and the pushes queued for
 * passengers (outbox). driverId, page and local() carry state from setup into the checks, so setup
 * must run before any request, pick or initiate.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.google.android.gms.maps.model.Polyline;
import com.lanreto.taxishare.Activities.Activities.DriverRideActivity;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.PassengerInfo;
import com.lanreto.taxishare.Activities.Models.Vehicle;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start a ride as driver, answer the passengers' requests. */
public class DriverJobsTest extends DriverAppTest {

    /** Vehicle chosen, destination picked, another route clicked, InitiateRide, the ride screen on a phone. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void driverStartsRideOnTheChosenRoute() throws Exception {
        // Vehicles are added in order with plates MH01-0 and MH01-1, so the Car is row 0 and the
        // Bike row 1 of the popup.
        openDriverPage("Car", "Bike");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView vehicles = (ListView) popup.getContentView().findViewById(R.id.lv_vehicles);
        assertEquals("MH01-1", ((Vehicle) vehicles.getAdapter().getItem(1)).VehicleNo);
        // Position 1 and id 1 select the Bike; the choice must reach local storage, as the next
        // assertion checks.
        vehicles.performItemClick(null, 1, 1);
        assertEquals("MH01-1", local().getVehicle().VehicleNo);

        // Initiate before the destination's routes came: the driver is asked for the points, and no ride starts.
        synchronized (server) {
            // The test holds the server's lock here, and the tap is expected to come before the
            // routes are drawn, so the page refuses with a toast and no ride starts.
            pick();
            page.getView().findViewById(R.id.btn_initiate_ride).performClick();
            assertEquals("Please pick start and destination points!", ShadowToast.getTextOfLatestToast());
        }
        // pickDestination returns only once two polylines are on the map.
        pickDestination();
        // Polyline 1 is the route with three points, used as the non-default choice.
        Polyline dogLeg = pageMap().getPolylines().get(1);
        assertEquals(3, dogLeg.getPoints().size());
        pageMap().clickPolyline(dogLeg);
        // A destination picked again gets its shortest route again.
        pickDestination();
        assertTrue(pageMap().getPolylines().get(0).getZIndex() > pageMap().getPolylines().get(1).getZIndex());
        // Route 1 is clicked again after the re-pick, so it is the route the ride is started with.
        pageMap().clickPolyline(pageMap().getPolylines().get(1));
        Activity ride = initiate();

        // The test expects Vehicle_Id 2, the second of the two vehicles added, matching the Bike
        // picked above.
        JSONObject held = call("RecoverRideforDriver", "Id", driverId);
        assertEquals("2", held.getString("Vehicle_Id"));
        // The route the server holds must be the encoded polyline of directions route 1, the
        // clicked one, not route 0.
        JSONObject routes = new JSONObject(http("directions/json", "origin", "18.93,72.83", "destination", "19.02,72.85"));
        assertEquals(routes.getJSONArray("routes").getJSONObject(1).getJSONObject("overview_polyline").getString("points"),
                held.getString("Route"));
        // Printed only to show the screen's texts when an assertion below fails.
        System.out.println("Ride screen shows: " + texts(ride));
        assertTrue(texts(ride).contains("MH01-1"));
        assertTrue(texts(ride).contains("18.93, 72.83"));
        assertTrue(texts(ride).contains("19.02, 72.85"));
        // Each of the four panel buttons must be fully on screen at 360x640dp: a visible rect
        // exists, the height is above zero and the visible height equals the full height, so none
        // is clipped.
        Rect shown = new Rect();
        for (int id : new int[]{R.id.frag_rp_fab_seat_availability, R.id.btn_complete, R.id.btn_cancel, R.id.btn_emergency}) {
            View button = ride.findViewById(id);
            assertTrue(button.getGlobalVisibleRect(shown) && button.getHeight() > 0 && shown.height() == button.getHeight());
        }
    }

    /** A driver with one vehicle gets the ride running on the server back on opening the driver page,
     *  and one left and opened again while the server answers keeps no waiting dialog. */
    @Test
    public void driverPageBringsBackTheRunningRide() throws Exception {
        startRide("Car");
        // logIn then sets up the driver's session again from scratch.
        local().clear(); // the app's data is gone, as after a log out; the phone still knows where it is
        logIn(Login_driver.class, "5550000100", "secret1");
        // Clearing the pending starts makes the check below see only a ride screen started by this
        // new home screen.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        ((Spinner) home.get().findViewById(R.id.act_hs_s_user_role)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The driver page, opened with an empty local store, must start the ride screen from the
        // ride the server still holds.
        started(DriverRideActivity.class);

        // Two pause and resume cycles run while the test holds the server's lock; afterwards no
        // progress dialog may stay on screen.
        synchronized (server) {
            home.pause().resume().pause().resume();
        }
        waitFor(AppTest::noProgressShown);
    }

    /** The Request push's notification opens PassengerInfo: negotiate, confirm; and cancel another request. */
    @Test
    public void requestPushOpensPassengerInfo() throws Exception {
        startRide("Car");
        String ann = passenger("Ann", "5550000201", 18.95);
        request(ann, "50");
        // Exactly one push is delivered to this phone: the ride request.
        assertEquals(1, deliverPushes(token()));
        Activity info = openNotification("New Ride Request");
        System.out.println("PassengerInfo shows: " + texts(info));
        // The screen must show the passenger's id, the asked amount and the pickup position.
        assertTrue(texts(info).containsAll(Arrays.asList(ann, "50", "18.95, 72.84")));

        // Negotiate opens the amount popup; 60 goes back to Ann as her first queued push, titled
        // Response.
        info.findViewById(R.id.btn_negotiate).performClick();
        enterAmount("60");
        waitForToast("Message sent Successfully");
        JSONObject response = new JSONObject(outbox(ann).getString(0));
        assertEquals("Response", response.getString("Title"));
        assertEquals("60", response.getString("Amount"));

        // Confirming returns to the ride screen, and the server lists Ann on the ride with Status
        // 1.
        info.findViewById(R.id.btn_confirm).performClick();
        waitForToast("Passenger added to the ride successfully!");
        started(DriverRideActivity.class);
        JSONObject seated = new JSONArray(http("GetRidePassengers", "Id", "" + local().getRide().Id)).getJSONObject(0);
        assertEquals(ann, seated.getString("Pid"));
        assertEquals("1", seated.getString("Status"));

        // Bob's request is cancelled from its notification; zero requests left means it was
        // removed too, since Ann's was already gone once confirmed.
        String bob = passenger("Bob", "5550000202", 18.96);
        request(bob, "40");
        deliverPushes(token());
        openNotification("New Ride Request").findViewById(R.id.btn_cancel).performClick();
        started(DriverRideActivity.class);
        waitFor(() -> new JSONArray(http("GetRideRequests", "Id", "" + local().getRide().Id)).length() == 0);
    }

    /** The requests list (confirm, negotiate); LimitError once the Bike's one seat is taken. */
    @Test
    public void requestsListConfirmsUntilTheBikeIsFull() throws Exception {
        // A Bike is used so the third confirm in this test hits the capacity limit.
        Activity ride = startRide("Bike");
        String ann = passenger("Ann", "5550000201", 18.95), bob = passenger("Bob", "5550000202", 18.96);
        request(ann, "50");
        request(bob, "45");
        deliverPushes(token());
        ListView requests = (ListView) ride.findViewById(R.id.lv_requests);
        // Both requests must show as rows before any is tapped.
        waitForRows(requests, 2);

        // Confirming row 0 moves one request from the requests list to the passengers list.
        tapRate(requests, 0);
        pressDialog(YES);
        waitForToast("Passenger added to the ride successfully!");
        waitForRows(requests, 1);
        waitForRows((ListView) ride.findViewById(R.id.lv_passengers), 1);

        // The neutral button negotiates; the remaining request is Bob's, so his first push carries
        // 55.
        tapRate(requests, 0);
        pressDialog(NEUTRAL);
        enterAmount("55");
        waitForToast("Message sent Successfully");
        assertEquals("55", new JSONObject(outbox(bob).getString(0)).getString("Amount"));

        // Confirming Bob after Ann took the one seat is refused, and the server still has one
        // passenger.
        tapRate(requests, 0);
        pressDialog(YES);
        waitForToast("Cannot add passenger. Vehicle capacity reached!");
        assertEquals(1, new JSONArray(http("GetRidePassengers", "Id", "" + local().getRide().Id)).length());
    }

    /** Touches the latest notification, which must have this title: the screen it opens. */
    Activity openNotification(String title) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is taken as the one the last push raised.
        Notification n = all.get(all.size() - 1);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's pending intent is not fired; its saved intent builds PassengerInfo as
        // a tap would.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(PassengerInfo.class, intent).setup().get();
    }

    /**
     * Fills and confirms the latest popup, the amount field shared by the notification screen and
     * the negotiate dialog.
     */
    void enterAmount(String amount) {
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.et_enter_amount)).setText(amount);
        popup.findViewById(R.id.btn_ok).performClick();
    }
}
