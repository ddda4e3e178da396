/*
 * Robolectric tests of the passenger's side of a ride. The driver is the other phone: driverRide()
 * sets that driver up through server calls (registration, authorization, vehicle, position, a ride
 * on a route taken from the directions endpoint, and a push token), and later driver moves are
 * further server calls. passenger() and home() log this phone in, open the home screen, run the
 * services it started, give the GPS a fix and wait for push registration. The tests cover
 * searching and filtering rides, requesting a seat, accepting a counter-offer, riding in and out
 * with ratings, abort and emergency, and ride history, checking both the screens and what the
 * server stored or queued for the driver. Shared state the tests change and restore: the
 * registered flag, CurrentLocation.status and ApiManager.BASE_URL.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.lanreto.taxishare.Activities.Activities.Available_Rides;
import com.lanreto.taxishare.Activities.Activities.Driver_Response;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.Login_passanger;
import com.lanreto.taxishare.Activities.Activities.RideInfo;
import com.lanreto.taxishare.Activities.Activities.Ride_Details;
import com.lanreto.taxishare.Activities.Activities.Ride_confirm_passenger;
import com.lanreto.taxishare.Activities.Activities.Your_Rides;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passenger's side of a ride, against a driver played through the server. */
public class PassengerJobsTest extends AppTest {
    /**
     * The passenger's position; PLNG is also every driver's longitude, so drivers differ only in
     * latitude.
     */
    static final double PLAT = 51.5, PLNG = -0.12;
    /**
     * The destination the places field picks, named "Museum".
     */
    static final LatLng DEST = new LatLng(51.52, -0.09);
    /**
     * Set by home()'s receiver and never cleared, so a later home() in the same test passes its
     * wait at once.
     */
    boolean registered;

    /** The other phone: an authorized driver with a vehicle, a position and a running ride. Answers {driver, ride}. */
    String[] driverRide(String mobile, String gender, String type, String no, double lat) throws Exception {
        // Register, complete the profile, ask to become a driver, and have the admin endpoint
        // authorize it, in that order.
        String id = registerUser("Driver " + no, mobile, "secret");
        call("CompleteRegister", "Id", id, "Email", mobile + "@example.com", "Gender", gender);
        call("RequestForDriver", "UserId", id, "LicenseNo", "L" + mobile);
        http("admin/authorize", "Id", id);
        // The server's Id for the vehicle is what InitiateRide gets as VehicleId.
        String vehicle = call("AddVehicle", "VehicleNo", no, "Color", "Red", "OwnerId", id, "Model", "Swift", "Brand", "Suzuki",
                "Fuel", "Petrol", "Type", type, "AC", "1", "Media", "0").getString("Id");
        call("UpdateLocation", "Id", id, "Lat", "" + lat, "Lng", "" + PLNG);
        // The first route from the driver's position to the ride's end supplies the polyline, and
        // its first leg the addresses, distance and duration.
        JSONObject route = routes(new LatLng(lat, PLNG), new LatLng(51.53, -0.08)).getJSONObject(0);
        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
        // The lookahead regex puts a backslash before each character of the bracketed set ([, ],
        // +, &, |, !, brackets, braces, ^, ", ~, *, ?, :, backslash, -) in the polyline before it
        // is sent as Route.
        call("InitiateRide", "DriverId", id, "StartLat", "" + lat, "StartLng", "" + PLNG, "EndLat", "51.53", "EndLng", "-0.08",
                "Start_Address", leg.getString("start_address"), "End_Address", leg.getString("end_address"), "VehicleId", vehicle,
                "Simno", "", "Route", route.getJSONObject("overview_polyline").getString("points")
                        .replaceAll("(?=[]\\[+&|!(){}^\"~*?:\\\\-])", "\\\\"),
                "Distance", leg.getJSONObject("distance").getString("text"), "Duration", leg.getJSONObject("duration").getString("text"));
        // The "token-" prefix is the one driverPushes() reads the outbox with.
        call("UpdateGCM", "Id", id, "Token", "token-" + id);
        // The ride's id comes from RecoverRideforDriver, since the ride call's own response is not
        // read.
        return new String[]{id, call("RecoverRideforDriver", "Id", id).getString("Id")};
    }

    JSONArray routes(LatLng from, LatLng to) throws Exception {
        // The test's directions endpoint, queried with "lat,lng" for origin and destination.
        return new JSONObject(http("directions/json", "origin", from.latitude + "," + from.longitude,
                "destination", to.latitude + "," + to.longitude)).getJSONArray("routes");
    }

    /** This phone's user, logged in as passenger. */
    String passenger() throws Exception {
        // The tests use this id as the passenger id pid in their requests.
        String id = registerUser("Pat", "5550000010", "secret");
        call("CompleteRegister", "Id", id, "Email", "pat@example.com", "Gender", "Male");
        logIn(Login_passanger.class, "5550000010", "secret");
        return id;
    }

    /** The home screen; Android starts the services it asks for, and the GPS has a fix. */
    HomeScreenActivity home() throws Exception {
        // Registered before the home screen is built, so a registrationComplete sent while it
        // starts is seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                registered = true;
            }
        }, new IntentFilter("registrationComplete"));
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The services the home screen started are run before the GPS fix is given.
        runStartedServices();
        gps(PLAT, PLNG);
        waitFor(() -> registered);
        return home;
    }

    <T extends Activity> T open(Class<T> screen) throws Exception {
        // Built from the intent that started the screen, so that screen must have been started
        // just before.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    static String dialogText(int id) {
        // Reads a TextView from whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** This phone's request on the ride, as the server gets it. */
    void request(String pid, String ride, String amount) throws Exception {
        // Starts at PLAT/PLNG and ends at DEST, with fixed address texts.
        call("PassengerRequest", "Amount", amount, "P_Id", pid, "Ride_Id", ride, "StartLat", "" + PLAT, "StartLng", "" + PLNG,
                "EndLat", "" + DEST.latitude, "EndLng", "" + DEST.longitude, "Start_Address", "Home", "End_Address", "Museum");
    }

    /** The request, and the driver's confirmation: the passenger is seated. */
    void seated(String pid, String ride) throws Exception {
        // A request for 50 followed by the driver's DriverResponseConfirm for 50.
        request(pid, ride, "50");
        call("DriverResponseConfirm", "Amount", "50", "Pid", pid, "Rid", ride);
    }

    JSONObject seat(String ride) throws Exception {
        // The ride's first passenger; after a second seat on the same ride, index 1 is the newer
        // one.
        return new JSONArray(http("GetRidePassengers", "Id", ride)).getJSONObject(0);
    }

    /** The titles of the pushes waiting for the driver's phone. */
    List<String> driverPushes(String driver) throws Exception {
        // The outbox holds JSON strings, and each message's Title is collected in queue order.
        JSONArray queue = new JSONArray(http("gcm/outbox", "Token", "token-" + driver));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++)
            titles.add(new JSONObject(queue.getString(i)).getString("Title"));
        return titles;
    }

    /** The museum picked in the places field of the search page; answers the page's map once the routes are drawn. */
    GoogleMap pickMuseum(HomeScreenActivity home) throws Exception {
        // The search page sits in R.id.container; its map is a child fragment.
        Fragment search = home.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap map = ((SupportMapFragment) search.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        pick(search);
        // Two polylines mean both routes to the museum are drawn.
        waitFor(() -> map.getPolylines().size() == 2);
        return map;
    }

    static void pick(Fragment search) {
        ((SupportPlaceAutocompleteFragment) search.getChildFragmentManager().findFragmentById(R.id.auto_end))
                .pickPlace(new Place(DEST, "Museum"));
    }

    static View row(Activity rides) {
        // The first row the rides list has laid out.
        return ((ListView) rides.findViewById(R.id.lv_rides)).getChildAt(0);
    }

    /**
     * Two drivers, a female one with a car at 51.505 and a male one with a bike at 51.52; the
     * passenger searches, chooses a route, inspects and filters the rides and opens the car's
     * ride.
     */
    @Test
    public void searchRides() throws Exception {
        String car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505)[1];
        driverRide("5550000003", "Male", "Bike", "BIKE-2", 51.52);
        passenger();
        HomeScreenActivity home = home();
        // Counts the receivers for PassengerResponse whose class names start with the search
        // fragment's class name; exactly one must be registered.
        Fragment search = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The search page hears each of its broadcasts once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("PassengerResponse")).stream()
                .filter(r -> r.getClass().getName().startsWith(search.getClass().getName())).count());
        // Search before the destination's routes came: the passenger is asked for the destination.
        synchronized (server) {
            // Picked and clicked while the test holds the server's monitor, and the search is
            // expected to ask for the destination.
            pick(search);
            home.findViewById(R.id.btn_search_rides).performClick();
            assertEquals("Please choose your destination.", ShadowToast.getTextOfLatestToast());
        }
        GoogleMap map = pickMuseum(home);
        assertTrue(texts(home).contains("Museum"));
        // The straight route, the shorter in time, stands above the other; a click on the other selects that one,
        // until a destination is picked again.
        assertTrue(map.getPolylines().get(0).getZIndex() > map.getPolylines().get(1).getZIndex());
        map.clickPolyline(map.getPolylines().get(1));
        assertTrue(map.getPolylines().get(1).getZIndex() > map.getPolylines().get(0).getZIndex());
        pickMuseum(home);
        assertTrue(map.getPolylines().get(0).getZIndex() > map.getPolylines().get(1).getZIndex());
        // The second route is selected again, and its polyline must reach Available_Rides as
        // passenger_selected_route.
        map.clickPolyline(map.getPolylines().get(1));

        home.findViewById(R.id.btn_search_rides).performClick();
        Intent found = started(Available_Rides.class);
        assertEquals(routes(new LatLng(PLAT, PLNG), DEST).getJSONObject(1).getJSONObject("overview_polyline").getString("points"),
                found.getStringExtra("passenger_selected_route"));
        Available_Rides rides = Robolectric.buildActivity(Available_Rides.class, found).setup().get();
        // The car's row comes first, then the bike's; each row gives type, number and the driver's
        // gender.
        assertEquals(Arrays.asList("Car", "CAR-1", "Female", "Bike", "BIKE-2", "Male"), rows(rides));
        View row = row(rides);
        row.findViewById(R.id.item_ride_tv_gender).performClick();
        // The ETA dialog shows the first ride's Time from GetRides.
        String eta = new JSONArray(http("GetRides", "Lat1", "" + PLAT, "Lng1", "" + PLNG)).getJSONObject(0).getString("Time");
        assertEquals("ETA: " + eta, dialogText(android.R.id.message));
        row.findViewById(R.id.item_ride_tv_registration_number).performClick();
        // "Yes No" comes from the vehicle's AC 1 and Media 0 given in driverRide.
        assertEquals("Suzuki Swift Red Yes No", dialogText(R.id.dialog_vi_tv_brand) + " " + dialogText(R.id.dialog_vi_tv_model) + " "
                + dialogText(R.id.dialog_vi_tv_color) + " " + dialogText(R.id.dialog_vi_tv_ac) + " " + dialogText(R.id.dialog_vi_tv_media));

        // The filters hold together: a female driver on a bike is nobody here.
        filter(rides, R.id.menu_ride_sop_filter_gender, 2);
        // The traces give the choices: gender 2 keeps the female car only; adding vehicle 2 leaves
        // nothing, so 2 is Bike; gender 0 then shows the male bike, so 0 is any; vehicle 1 gives
        // the car back.
        assertEquals(Arrays.asList("Car", "CAR-1", "Female"), rows(rides));
        filter(rides, R.id.menu_ride_sop_filter_vehicle, 2);
        assertTrue(rides.findViewById(R.id.tv_list_empty).getVisibility() == View.VISIBLE);
        filter(rides, R.id.menu_ride_sop_filter_gender, 0);
        assertEquals(Arrays.asList("Bike", "BIKE-2", "Male"), rows(rides));
        filter(rides, R.id.menu_ride_sop_filter_vehicle, 1);
        assertEquals(Arrays.asList("Car", "CAR-1", "Female"), rows(rides));

        row(rides).findViewById(R.id.item_ride_tv_vehicle_type).performClick();
        // The ride handed to RideInfo is the car's ride.
        assertEquals(car, "" + ((Ride) started(RideInfo.class).getSerializableExtra("Ride")).Id);
    }

    /** The filter menu of Available_Rides, and the choice in its list. */
    void filter(Activity rides, int menuItem, int choice) {
        // Opens the filter menu, clicks the given position in the latest dialog's list, and runs
        // the main looper so the list refreshes.
        shadowOf(rides).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows' texts, without the column labels. */
    static List<String> rows(Activity rides) {
        // Column labels contain "(tap for" and are dropped, leaving the row values only.
        List<String> out = texts(rides);
        out.removeIf(t -> t.contains("(tap for"));
        return out;
    }

    /**
     * From the search to the car's RideInfo: its routes and the driver's marker, an empty and a
     * valid amount, what the server stored, the driver's push, and a repeat request.
     */
    @Test
    public void requestASeat() throws Exception {
        String[] car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505);
        String pid = passenger();
        HomeScreenActivity home = home();
        pickMuseum(home);
        home.findViewById(R.id.btn_search_rides).performClick();
        row(open(Available_Rides.class)).findViewById(R.id.item_ride_tv_vehicle_type).performClick();
        Intent rideInfo = started(RideInfo.class);
        RideInfo info = Robolectric.buildActivity(RideInfo.class, rideInfo).setup().get();
        // The ride's vehicle line and its start and end given as coordinates.
        assertTrue(texts(info).containsAll(Arrays.asList("CAR-1 Car Red Suzuki Swift", "51.505, -0.12", "51.53, -0.08")));
        // Both routes: the passenger's to the museum, the driver's to the ride's end; then the driver's live position.
        GoogleMap map = map(info);
        // The first polyline is the passenger's straight route to DEST, the second the driver's
        // ride route.
        assertEquals(Arrays.asList(new LatLng(PLAT, PLNG), DEST), map.getPolylines().get(0).getPoints());
        assertEquals(Arrays.asList(new LatLng(51.505, PLNG), new LatLng(51.53, -0.08)), map.getPolylines().get(1).getPoints());
        waitFor(() -> marker(map, "Driver") != null);
        assertEquals(new LatLng(51.505, PLNG), marker(map, "Driver").getPosition());

        // The empty amount is rejected; 50 is sent and the screen finishes.
        assertEquals("Please enter amount!", ask(info, ""));
        assertEquals("Requested Successfully!", ask(info, "50"));
        assertTrue(info.isFinishing());
        JSONObject request = new JSONArray(http("GetRideRequests", "Id", car[1])).getJSONObject(0);
        // The stored request keeps the museum as its end: EndLat 51.52, and End_Add as the
        // coordinates "51.52, -0.09".
        assertEquals(pid + " 50 51.52 51.52, -0.09", request.getString("Pid") + " " + request.getString("Amount") + " "
                + request.getString("EndLat") + " " + request.getString("End_Add"));
        // A second RideInfo from the same intent, asked for 60 while the request is still open, is
        // told to wait.
        assertTrue(driverPushes(car[0]).contains("Request"));
        // Asked again while the driver has not answered.
        assertEquals("Please wait until previous request gets response from driver.",
                ask(Robolectric.buildActivity(RideInfo.class, rideInfo).setup().get(), "60"));
    }

    /** Request ride, the amount typed in the popup, OK: answers the message shown. */
    String ask(Activity info, String amount) throws Exception {
        // Request ride opens a popup; the amount goes into its field.
        info.findViewById(R.id.btn_hire).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.et_enter_amount)).setText(amount);
        // Cleared so the wait below sees only the toast this OK causes.
        ShadowToast.reset();
        popup.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void acceptACounterOffer() throws Exception {
        String[] car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505);
        String pid = passenger();
        home();
        request(pid, car[1], "50");
        call("DriverResponseNegotiate", "Amount", "80", "Pid", pid, "Rid", car[1]);
        // One push for this phone's token; its notification has the title ending in a space and
        // opens Driver_Response.
        assertEquals(1, deliverPushes(token()));
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Response from Driver ", shadowOf(note).getContentTitle());
        assertEquals(Driver_Response.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        // The home screen heard the broadcast.
        ActivityController<Driver_Response> screen = Robolectric.buildActivity(Driver_Response.class, started(Driver_Response.class)).setup();
        // Built from the intent the broadcast made the app start, not from the notification.
        Driver_Response response = screen.get();
        assertTrue(texts(response).contains("Driver #" + car[0] + " wants to charge 80. Confirm?"));
        // Left and opened again, the screen still follows the driver.
        screen.pause().resume();
        waitFor(() -> marker(map(response), "Driver") != null);
        // The latest dialog before the click, so the processing dialog can be told apart as a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        response.findViewById(R.id.btn_confirm).performClick();
        Dialog processing = ShadowDialog.getLatestDialog();
        assertTrue(processing != before && processing.isShowing());
        Ride_confirm_passenger ride = open(Ride_confirm_passenger.class);
        // Opening the next screen has dismissed the processing dialog.
        assertFalse(processing.isShowing());
        assertTrue(texts(ride).containsAll(Arrays.asList("CAR-1", "80")));
        // The seat's Status is "1" with Amount 80, and the driver has a PassengerConfirm push.
        assertEquals("1 80", seat(car[1]).getString("Status") + " " + seat(car[1]).getString("Amount"));
        assertTrue(driverPushes(car[0]).contains("PassengerConfirm"));
    }

    @Test
    public void rideAsPassenger() throws Exception {
        String[] car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505);
        String pid = passenger();
        seated(pid, car[1]);
        home();
        ActivityController<Ride_confirm_passenger> screen =
                Robolectric.buildActivity(Ride_confirm_passenger.class, started(Ride_confirm_passenger.class)).setup();
        // Before boarding the screen offers In and Cancel and shows the fare 50, but no Out.
        Ride_confirm_passenger ride = screen.get();
        assertTrue(texts(ride).containsAll(Arrays.asList("In", "Cancel", "50")));
        assertFalse(texts(ride).contains("Out"));
        // The driver's trail: each new position of the taxi adds a line from the one before.
        GoogleMap map = map(ride);
        // After the first marker the driver moves to 51.51; the marker follows and a new last
        // polyline joins 51.505 to 51.51.
        waitFor(() -> marker(map, "Driver") != null);
        call("UpdateLocation", "Id", car[0], "Lat", "51.51", "Lng", "" + PLNG);
        LatLng moved = new LatLng(51.51, PLNG);
        waitFor(() -> moved.equals(marker(map, "Driver").getPosition()));
        List<Polyline> lines = map.getPolylines();
        assertEquals(Arrays.asList(new LatLng(51.505, PLNG), moved), lines.get(lines.size() - 1).getPoints());
        // While the screen is left it stops asking where the driver is, and starts again on return.
        screen.pause();
        // The move to 51.515 happens while paused; after 3 s of real time and an idle looper the
        // marker must still be at 51.51, and only resume brings it there.
        call("UpdateLocation", "Id", car[0], "Lat", "51.515", "Lng", "" + PLNG);
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved, marker(map, "Driver").getPosition());
        screen.resume();
        waitFor(() -> new LatLng(51.515, PLNG).equals(marker(map, "Driver").getPosition()));

        // In replaces itself with Out, and the server's Status becomes "In".
        ride.findViewById(R.id.btn_in).performClick();
        waitFor(() -> texts(ride).contains("Out"));
        assertFalse(texts(ride).contains("In"));
        assertEquals("In", seat(car[1]).getString("Status"));
        // After a restart, the seated passenger's ride comes back.
        CurrentLocation.status = 0;
        // With CurrentLocation.status set to 0, a fresh home screen must start
        // Ride_confirm_passenger again with Out showing.
        home();
        Ride_confirm_passenger back = open(Ride_confirm_passenger.class);
        assertTrue(texts(back).contains("Out"));
        assertFalse(texts(back).contains("In"));

        back.findViewById(R.id.btn_out).performClick();
        waitFor(() -> "Ride completed!".equals(ShadowToast.getTextOfLatestToast()));
        // The rating popup that appears after "Ride completed!".
        View rating = shadowOf(app).getLatestPopupWindow().getContentView();
        int[] bars = {R.id.rb_rate, R.id.rb_rate_v, R.id.rb_rate_d};
        String[] missing = {"Rate Ride", "Rate Vehicle", "Rate Driver"};
        // Each OK with a bar unset names the first missing one, in order ride, vehicle, driver;
        // that bar then gets 4 for the next round.
        for (int i = 0; i < 3; i++) {
            rating.findViewById(R.id.btn_ok).performClick();
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
            ((RatingBar) rating.findViewById(bars[i])).setRating(4);
        }
        rating.findViewById(R.id.btn_ok).performClick();
        // The last OK must start the home screen, and the server stores Out with Rating 4.0.
        started(HomeScreenActivity.class);
        waitFor(() -> "Thanks for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Out 4.0", seat(car[1]).getString("Status") + " " + seat(car[1]).getString("Rating"));
        assertTrue(driverPushes(car[0]).contains("PassengerOut"));
    }

    @Test
    public void abortAndEmergency() throws Exception {
        // A seated passenger aborts; then, seated a second time, raises an emergency first out of
        // the server's reach and then within it.
        String[] car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505);
        String pid = passenger();
        seated(pid, car[1]);
        home();
        Ride_confirm_passenger ride = open(Ride_confirm_passenger.class);
        // Abort finishes the screen, sets the seat to Abort and queues an AbortedRide push for the
        // driver.
        ride.findViewById(R.id.btn_abort).performClick();
        waitFor(ride::isFinishing);
        assertEquals("Ride aborted!", ShadowToast.getTextOfLatestToast());
        assertEquals("Abort", seat(car[1]).getString("Status"));
        assertTrue(driverPushes(car[0]).contains("AbortedRide"));

        // A second seat on the same ride, which is why the final check reads index 1.
        seated(pid, car[1]);
        CurrentLocation.status = 0;
        home();
        Ride_confirm_passenger again = open(Ride_confirm_passenger.class);
        // Out of the server's reach, the alert is not told as sent, and the ride goes on.
        ApiManager.BASE_URL = unreachable();
        again.findViewById(R.id.btn_emergency).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button confirms the alert.
        waitFor(() -> "Something went wrong! Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("Emergency services alerted successfully!"));
        // With the server's URL back, the same alert succeeds.
        ApiManager.BASE_URL = server.baseUrl();
        again.findViewById(R.id.btn_emergency).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful alert returns to home, and its last toast "Ride aborted!" comes after the
        // success toast.
        started(HomeScreenActivity.class);
        assertTrue(ShadowToast.showedToast("Emergency services alerted successfully!"));
        assertEquals("Ride aborted!", ShadowToast.getTextOfLatestToast());
        assertEquals("Abort", new JSONArray(http("GetRidePassengers", "Id", car[1])).getJSONObject(1).getString("Status"));
    }

    @Test
    public void rideHistory() throws Exception {
        String[] car = driverRide("5550000002", "Female", "Car", "CAR-1", 51.505);
        String pid = passenger();
        seated(pid, car[1]);
        call("PassengerIn", "Rid", car[1], "Pid", pid);
        call("PassengerOut", "Rid", car[1], "Pid", pid);
        call("RatePassenger", "Rid", car[1], "Pid", pid, "Rating", "5", "Behaviour", "Good");
        call("DriverCompleteRide", "Rid", car[1]);
        assertEquals(Arrays.asList("51.505, -0.12", "51.53, -0.08", "Vehicle CAR-1", "Completed"), history());
        // Same phone, now the driver's login; the history must give the same four values.
        logIn(Login_driver.class, "5550000002", "secret");
        assertEquals(Arrays.asList("51.505, -0.12", "51.53, -0.08", "Vehicle CAR-1", "Completed"), history());
    }

    /** Your_Rides of the user logged in: its one row, then that ride's details; answers what the details show. */
    List<String> history() throws Exception {
        // The history list fills asynchronously; the test waits for its adapter, then idles so the
        // rows are laid out.
        Activity rides = Robolectric.buildActivity(Your_Rides.class).setup().get();
        ListView list = rides.findViewById(R.id.lv_rides);
        waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView status = list.getChildAt(0).findViewById(R.id.iv_status);
        // A completed ride shows the greentick drawable.
        assertEquals(R.drawable.greentick, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertTrue(texts(rides).containsAll(Arrays.asList("51.505, -0.12", "51.53, -0.08", "Vehicle CAR-1")));
        // Clicking the row must start Ride_Details, whose map has two polylines once loaded.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity details = open(Ride_Details.class);
        waitFor(() -> map(details).getPolylines().size() == 2);
        // Pickup, drop, vehicle and status, in that order.
        return Arrays.asList(text(details, R.id.tv_pickup), text(details, R.id.tv_drop), text(details, R.id.tv_vehicle),
                text(details, R.id.tv_status));
    }

    static String text(Activity activity, int id) {
        // The text of a TextView of the activity, as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
