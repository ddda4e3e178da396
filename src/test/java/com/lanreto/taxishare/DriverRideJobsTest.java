/*
 * Tests for running a started ride from the ride screen: seat availability, passenger markers,
 * emergency, cancel, completion, and each ride passenger's screen. Every test starts with
 * startRide, seats passengers with seat, then acts on the screen and checks the server through
 * GetRidePassengers, GetDriverRides or the passengers' pushes. seat needs its passenger's request
 * to be the first row, so passengers are seated one at a time.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.RidePassenger;
import com.lanreto.taxishare.Activities.Models.Passenger;
import com.lanreto.taxishare.Activities.Models.Request;
import com.lanreto.taxishare.Activities.Services.ApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Run the ride from Ride_Panel, and the ride's passengers. */
public class DriverRideJobsTest extends DriverAppTest {

    /** Seat availability, a passenger's marker on UpdateMarkers, complete refused (RateError), cancel. */
    @Test
    public void driverRunsTheRideFromThePanel() throws Exception {
        Activity ride = startRide("Car");
        String ann = passenger("Ann", "5550000201", 18.95);
        // Ann is seated at 50 and then marked as picked up.
        seat(ride, ann);
        call("PassengerIn", "Rid", rideId(), "Pid", ann);

        // The button toggles availability; the screen shows Full and the server holds CapacityFull
        // 1.
        ride.findViewById(R.id.frag_rp_fab_seat_availability).performClick();
        waitFor(shows(ride, "Full"));
        assertEquals(1, call("RecoverRideforDriver", "Id", driverId).getInt("CapacityFull"));

        // A new GPS fix triggers the marker update; Ann's marker sits at 18.95, 72.84, the
        // position and pickup both given for her.
        gps(18.94, 72.83);
        waitFor(shown(map(ride), "Passenger #ID" + ann));
        assertEquals(new LatLng(18.95, 72.84), marker(map(ride), "Passenger #ID" + ann).getPosition());

        // Completion is refused while Ann is unrated, and the ride keeps Status 1.
        ride.findViewById(R.id.btn_complete).performClick();
        waitForToast("Please rate all passengers before completing ride.");
        assertEquals("1", call("RecoverRideforDriver", "Id", driverId).getString("Status"));

        // Cancel finishes the screen, marks the ride Cancelled and queues DriverCanceledRide as
        // Ann's latest push.
        ride.findViewById(R.id.btn_cancel).performClick();
        waitForToast("Ride cancelled successfully!");
        assertTrue(ride.isFinishing());
        assertEquals("Cancelled", driverRide().getString("Status"));
        JSONArray pushes = outbox(ann);
        assertEquals("DriverCanceledRide", new JSONObject(pushes.getString(pushes.length() - 1)).getString("Title"));
    }

    /** The emergency alert, confirmed, reaches the server and cancels the ride; one that fails is told. */
    @Test
    public void emergencyAlertCancelsTheRide() throws Exception {
        Activity ride = startRide("Car");
        // BASE_URL is static; pointing it at an unreachable server makes the first alert fail, and
        // it is set back before the second try.
        ApiManager.BASE_URL = unreachable();
        ride.findViewById(R.id.btn_emergency).performClick();
        pressDialog(YES);
        waitFor(() -> ShadowToast.showedToast("Something went wrong! Try again!"));
        // The failed alert must show neither success nor close the screen.
        assertTrue(!ShadowToast.showedToast("Emergency services alerted successfully!") && !ride.isFinishing());
        // Toasts are cleared so the checks below see only the second attempt.
        ShadowToast.reset();
        ApiManager.BASE_URL = server.baseUrl();
        ride.findViewById(R.id.btn_emergency).performClick();
        pressDialog(YES);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("Ride cancelled successfully!");
            }
        });
        // The successful alert shows both its own toast and the cancel toast, closes the screen
        // and cancels the ride.
        assertTrue(ShadowToast.showedToast("Emergency services alerted successfully!"));
        assertTrue(ride.isFinishing());
        assertEquals("Cancelled", driverRide().getString("Status"));
    }

    /** The passengers list → RidePassenger: position, rate with behaviour, remove; then the ride completes. */
    @Test
    public void ridePassengersArePositionedRatedAndRemoved() throws Exception {
        Activity ride = startRide("Car");
        String ann = passenger("Ann", "5550000201", 18.95), bob = passenger("Bob", "5550000202", 18.96);
        seat(ride, ann);
        seat(ride, bob);
        // Ann is in and then out, which is why her screen offers Rate and not Remove.
        call("PassengerIn", "Rid", rideId(), "Pid", ann);
        call("PassengerOut", "Rid", rideId(), "Pid", ann);
        // Delivering the pushes lets the passengers list refresh until Ann's row reads Out.
        deliverPushes(token());
        final ListView list = (ListView) ride.findViewById(R.id.lv_passengers);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && ((Passenger) list.getAdapter().getItem(0)).Status.equals("Out");
            }
        });

        Activity rider = openPassenger(list, 0);
        System.out.println("RidePassenger shows: " + texts(rider));
        assertTrue(texts(rider).containsAll(Arrays.asList(ann, "50", "Pickup " + ann, "Out", "[Rate]")));
        assertTrue(!texts(rider).contains("[Remove]"));
        waitFor(shown(map(rider), "Passenger #ID" + ann));
        assertEquals(new LatLng(18.95, 72.84), marker(map(rider), "Passenger #ID" + ann).getPosition());

        // A rating of 4 with behaviour item 2 is sent; the server stores it as 4.0.
        rider.findViewById(R.id.btn_rate).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((RatingBar) popup.findViewById(R.id.rb_rate)).setRating(4);
        ((Spinner) popup.findViewById(R.id.s_behaviour)).setSelection(2);
        popup.findViewById(R.id.btn_ok).performClick();
        waitForToast("Thanks for your feedback!");
        assertEquals("4.0", passengers().getJSONObject(0).getString("BRating"));

        // Bob, in row 1, is removed; the app returns to the home screen, one passenger stays and
        // his latest push is Remove.
        Activity other = openPassenger(list, 1);
        other.findViewById(R.id.btn_remove).performClick();
        pressDialog(YES);
        waitForToast("Passenger Removed Successfully!");
        started(HomeScreenActivity.class);
        assertEquals(1, passengers().length());
        JSONArray pushes = outbox(bob);
        assertEquals("Remove", new JSONObject(pushes.getString(pushes.length() - 1)).getString("Title"));

        // With Ann rated and Bob removed, completion now succeeds and the ride is Completed.
        ride.findViewById(R.id.btn_complete).performClick();
        waitForToast("Ride completed successfully!");
        assertEquals("Completed", driverRide().getString("Status"));
    }

    /** The passenger asks for a seat at 50 and the driver confirms it in the requests list. */
    void seat(Activity ride, String pid) throws Exception {
        // Every seat is requested at 50, the amount the passenger screen test expects.
        request(pid, "50");
        deliverPushes(token());
        final ListView requests = (ListView) ride.findViewById(R.id.lv_requests);
        final String shown = pid;
        // Waits until row 0 is this passenger's request, so the tap below never confirms an
        // earlier one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests.getAdapter() != null && ((Request) requests.getAdapter().getItem(0)).Pid.equals(shown);
            }
        });
        tapRate(requests, 0);
        pressDialog(YES);
        waitForToast("Passenger added to the ride successfully!");
    }

    Activity openPassenger(ListView list, int row) throws Exception {
        // The row click starts RidePassenger; the started intent is reused to build it.
        list.performItemClick(null, row, row);
        return Robolectric.buildActivity(RidePassenger.class, started(RidePassenger.class)).setup().get();
    }

    String rideId() {
        return "" + local().getRide().Id;
    }

    JSONArray passengers() throws Exception {
        return new JSONArray(http("GetRidePassengers", "Id", rideId()));
    }

    /**
     * The driver's first listed ride is taken as the current one.
     */
    JSONObject driverRide() throws Exception {
        return new JSONArray(http("GetDriverRides", "Id", driverId)).getJSONObject(0);
    }

    /**
     * Condition for waitFor: true once the map has a marker with this title.
     */
    static Callable<Boolean> shown(final GoogleMap map, final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, title) != null;
            }
        };
    }

    /**
     * Condition for waitFor: true once any text on the screen equals this text.
     */
    static Callable<Boolean> shows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity).contains(text);
            }
        };
    }
}
