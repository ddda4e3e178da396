/*
 * Robolectric tests of the app's messaging: an admin broadcast that is sent, pushed and listed;
 * the refusal of a non-admin sender; the tips screen; and each kind of push handled by
 * MyGcmPushReceiver. home() logs in, builds the home screen from the intent the login started,
 * runs the GcmIntentService it asked for, and waits for the "registrationComplete" local
 * broadcast. delivered() resets the notifications, the recorded broadcasts and the
 * pushNotifications counter, delivers exactly one queued push, then reduces what appeared to one
 * string through shown(). The push test counts "pushNotification" local broadcasts in a field, so
 * its receiver must be registered before the first push is delivered.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Activities.BroadcastListActivity;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Login_passanger;
import com.lanreto.taxishare.Activities.Activities.SendAdminBroadcast;
import com.lanreto.taxishare.Activities.Activities.TipsActivity;
import com.lanreto.taxishare.Activities.GCM.GcmIntentService;
import com.lanreto.taxishare.Activities.GCM.MyGcmPushReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Admin broadcasts, tips and every push the app handles. */
public class MessagingJobsTest extends AppTest {
    /**
     * The tests register a user with this mobile and expect that user's home screen to show the
     * send-broadcast entry; a user with any other number gets it as GONE.
     */
    static final String ADMIN = "5550001234";

    /** Logs in through the app and opens the home screen it goes to, running the push registration it starts. */
    private HomeScreenActivity home(String mobile, String password) throws Exception {
        // The login must start HomeScreenActivity, and the home screen is built from that very
        // intent so it gets whatever extras the login put in it.
        logIn(Login_passanger.class, mobile, password);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        // A one-element array, because the anonymous receiver may only capture effectively final
        // locals yet has to change the flag.
        final boolean[] registered = {false};
        // Registered before the service runs, so a completion broadcast sent while handleIntent
        // runs is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                registered[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        // Robolectric records started services without running them; every recorded
        // GcmIntentService intent is handled here on the test thread.
        for (Intent service : shadowOf(app).getAllStartedServices())
            if (service.getComponent().getClassName().equals(GcmIntentService.class.getName()))
                Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // The flag may be set after handleIntent returns, so the test polls for it instead of
        // checking it once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered[0];
            }
        });
        return home;
    }

    private String user(String name, String mobile) throws Exception {
        // Password pw1234 is what every home() call in this file logs in with.
        String id = registerUser(name, mobile, "pw1234");
        call("CompleteRegister", "Id", id, "Email", name + "@example.com", "Gender", "Female");
        return id;
    }

    private List<Notification> notifications() {
        // Every notification posted so far through the shadowed NotificationManager, in posting
        // order.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The admin sends from the home screen; the one other user with a token, Ann, gets the message
     * queued, this phone shows it, and the broadcast list lists it.
     */
    @Test
    public void adminSendsABroadcastThatEveryoneGetsAndTheListShows() throws Exception {
        user("Admin", ADMIN);
        String ann = user("Ann", "5550000002");
        // Without a token Ann would have nothing queued, and the outbox check below would find no
        // message.
        call("UpdateGCM", "Id", ann, "Token", "ann-token");
        HomeScreenActivity home = home(ADMIN, "pw1234");
        View entry = home.findViewById(R.id.ll_send_broadcast);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SendAdminBroadcast.class.getName(), next.getComponent().getClassName());
        final Activity send = Robolectric.buildActivity(SendAdminBroadcast.class, next).setup().get();
        ((TextView) send.findViewById(R.id.act_sab_met_title)).setText("Road works");
        ((TextView) send.findViewById(R.id.act_sab_met_message)).setText("Main Street is closed today.");
        // The send screen finishes only after the send succeeds, so the test waits for isFinishing
        // before it reads the toast.
        send.findViewById(R.id.act_sab_b_send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        });
        assertEquals("Broadcast sent", ShadowToast.getTextOfLatestToast());

        // Exactly one message is waiting in the push outbox for Ann's token.
        assertEquals(1, new JSONArray(http("gcm/outbox", "Token", "ann-token")).length());
        // One push is delivered for this phone's own token; the first notification must carry the
        // title and message typed above.
        assertEquals(1, deliverPushes(token()));
        Notification shown = notifications().get(0);
        assertEquals("Road works", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Main Street is closed today.", shown.extras.getString(Notification.EXTRA_TEXT));

        // The list fills asynchronously; the test waits until the adapter holds one row.
        final Activity list = Robolectric.buildActivity(BroadcastListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.act_bl_lv_main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter().getCount() == 1;
            }
        });
        // Advances the main looper's clock by 100 ms so work posted after the adapter filled runs
        // before the screen's texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(texts(list).containsAll(Arrays.asList("Road works", "Main Street is closed today.")));
    }

    /**
     * Ann, who is not the admin, logs in; the entry is hidden, and a send screen opened directly
     * is refused by the server.
     */
    @Test
    public void onlyTheAdminGetsTheEntryAndOnlyTheAdminMaySend() throws Exception {
        user("Admin", ADMIN);
        user("Ann", "5550000002");
        HomeScreenActivity home = home("5550000002", "pw1234");
        assertEquals(View.GONE, home.findViewById(R.id.ll_send_broadcast).getVisibility());
        // Started anyway (e.g. from an old shortcut), the server refuses a user who is not the admin.
        final Activity send = Robolectric.buildActivity(SendAdminBroadcast.class).setup().get();
        ((TextView) send.findViewById(R.id.act_sab_met_title)).setText("Hello");
        ((TextView) send.findViewById(R.id.act_sab_met_message)).setText("Everyone");
        send.findViewById(R.id.act_sab_b_send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Failed to send broadcast.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the refusal the server's broadcast list is still empty.
        assertEquals("[]", call("GetBroadcastMessages").getJSONArray("BroadcastMessage").toString());
    }

    @Test
    public void tipsScreenShowsTheTips() {
        Activity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
        assertEquals("Tips", tips.getTitle().toString());
        // The tips text shown is the string resource tips_text.
        assertTrue(texts(tips).contains(app.getString(R.string.tips_text)));
    }

    /** What one delivery showed: each notification's title and the screen it opens, then each broadcast. */
    private String delivered(String token) throws Exception {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Only notifications, broadcasts and counts from this one delivery may reach the summary,
        // so everything left from earlier deliveries is cleared first.
        shadowOf(app).clearBroadcastIntents();
        pushNotifications = 0;
        // Exactly one push must be waiting for the token; zero or two fail the test here.
        assertEquals(1, deliverPushes(token));
        // Running the main looper lets the local broadcasts posted by the receiver reach their
        // receivers before shown() reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private String shown() {
        // A set: DriverConfirm shows its notification twice, under two ids when the clock moved on between them.
        Set<String> seen = new LinkedHashSet<>();
        // Each notification becomes "Title > Screen", for example "New Ride Request >
        // PassengerInfo".
        for (Notification n : notifications())
            seen.add(n.extras.getString(Notification.EXTRA_TITLE) + " > "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            // Amount wins over Pid: PassengerResponse carrying Amount 150 gives
            // "PassengerResponse(150)"; a broadcast with neither extra shows only its action.
            String extra = b.hasExtra("Amount") ? b.getStringExtra("Amount") : b.hasExtra("Pid") ? b.getStringExtra("Pid") : "";
            seen.add(b.getAction() + (extra.isEmpty() ? "" : "(" + extra + ")"));
        }
        // The summary is the set's toString followed by the counter, as in "[PassengerOut(7)] 1".
        return seen + " " + pushNotifications;
    }

    /**
     * Counts "pushNotification" local broadcasts; delivered() and the broken-message block set it
     * back to zero.
     */
    int pushNotifications;

    /** A passenger with a position and a push token, who asks for a seat in the ride. */
    private String request(String ride, String name, String mobile, String amount) throws Exception {
        // Each passenger's token is "t" plus the passenger id, the token delivered("t" + id) asks
        // for.
        String id = registerUser(name, mobile, "pw1234");
        call("UpdateLocation", "Id", id, "Lat", "12.95", "Lng", "77.6");
        call("UpdateGCM", "Id", id, "Token", "t" + id);
        call("PassengerRequest", "Amount", amount, "P_Id", id, "Ride_Id", ride, "StartLat", "12.95", "StartLng", "77.6",
                "EndLat", "13.0", "EndLng", "77.7", "Start_Address", "12.95, 77.6", "End_Address", "13.0, 77.7");
        return id;
    }

    /**
     * One driver and one ride (id "1") take four passengers through negotiation, confirmation,
     * abort, removal and cancellation, checking what each resulting push shows; then three
     * malformed pushes must show nothing.
     */
    @Test
    public void everyPushGivesItsNotificationAndBroadcastAndABrokenOneIsDropped() throws Exception {
        // Registered before any push is delivered, so every pushNotification broadcast is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                pushNotifications++;
            }
        }, new IntentFilter("pushNotification"));
        String driver = registerUser("Dan", "5550000011", "pw1234");
        call("UpdateGCM", "Id", driver, "Token", "driver-token");
        call("AddVehicle", "VehicleNo", "MH12AB1234", "Color", "Red", "OwnerId", driver, "Model", "Swift",
                "Brand", "Maruti", "Fuel", "Petrol", "Type", "Car", "AC", "1", "Media", "0");
        // Every later call refers to this ride as "1".
        call("InitiateRide", "DriverId", driver, "StartLat", "12.9", "StartLng", "77.5", "EndLat", "13.1", "EndLng", "77.8",
                "Start_Address", "12.9, 77.5", "End_Address", "13.1, 77.8", "VehicleId", "1", "Simno", "",
                "Route", "_p~iF~ps|U_ulLnnqC", "Distance", "40 km", "Duration", "1 hour");

        String p1 = request("1", "Pia", "5550000021", "100");
        // A request reaches the driver as a notification opening PassengerInfo, one DriverRequest
        // broadcast and one pushNotification broadcast.
        assertEquals("[New Ride Request > PassengerInfo, DriverRequest] 1", delivered("driver-token"));
        call("DriverResponseNegotiate", "Amount", "150", "Pid", p1, "Rid", "1");
        // The notification title ends in a space, which is why two spaces come before the ">".
        assertEquals("[Response from Driver  > Driver_Response, PassengerResponse(150)] 1", delivered("t" + p1));
        call("PassengerResponseConfirm", "Pid", p1, "Rid", "1", "Amount", "150");
        assertEquals("[Passenger accepted ride! > DriverRideActivity, DriverConfirm] 1", delivered("driver-token"));
        call("PassengerIn", "Rid", "1", "Pid", p1);
        call("PassengerOut", "Rid", "1", "Pid", p1);
        // PassengerIn is not delivered and checked here; PassengerOut gives the driver only a
        // broadcast carrying the passenger's id, with no notification.
        assertEquals("[PassengerOut(" + p1 + ")] 1", delivered("driver-token"));

        String p2 = request("1", "Raj", "5550000022", "90");
        // Drains Raj's request push from the driver's queue without checking it, so the next
        // delivery holds only the confirmation.
        delivered("driver-token");
        call("DriverResponseConfirm", "Amount", "90", "Pid", p2, "Rid", "1");
        assertEquals("[Driver Confirmation > Ride_confirm_passenger, PassengerConfirm(90)] 1", delivered("t" + p2));
        call("PassengerAbort", "Rid", "1", "Pid", p2);
        // An abort gives the driver only a notification that opens the home screen, with no
        // broadcast.
        assertEquals("[Passenger Aborted > HomeScreenActivity] 1", delivered("driver-token"));

        String p3 = request("1", "Sam", "5550000023", "80");
        call("DriverResponseConfirm", "Amount", "80", "Pid", p3, "Rid", "1");
        // Drains Sam's confirmation push, so the removal push is the only one in the next
        // delivery.
        delivered("t" + p3);
        call("RemovePassenger", "Pid", p3, "Rid", "1");
        assertEquals("[Attention > HomeScreenActivity, Remove] 1", delivered("t" + p3));

        String p4 = request("1", "Tia", "5550000024", "70");
        call("DriverResponseConfirm", "Amount", "70", "Pid", p4, "Rid", "1");
        delivered("t" + p4);
        call("DriverCancelRide", "Rid", "1");
        // A cancelled ride reaches the passenger as a broadcast alone.
        assertEquals("[DriverCanceledRide] 1", delivered("t" + p4));

        // Broken messages: not JSON, no From, a Request without its keys. Each is dropped: nothing shown or sent.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The same reset delivered() does, because these messages bypass the server and go
        // straight to the receiver.
        shadowOf(app).clearBroadcastIntents();
        pushNotifications = 0;
        // Three malformed messages: text that is not JSON, JSON without From, and a Passenger
        // Request missing keys the receiver reads.
        for (String broken : new String[]{"not json", "{\"Title\":\"Remove\"}", "{\"From\":\"Passenger\",\"Title\":\"Request\",\"P_id\":\"1\"}"}) {
            Bundle bundle = new Bundle();
            bundle.putString("message", broken);
            // Each message goes to a freshly created receiver's onMessageReceived, with "gcm" as
            // the sender argument.
            Robolectric.buildService(MyGcmPushReceiver.class).create().get().onMessageReceived("gcm", bundle);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // "[] 0": no notification, no broadcast and no pushNotification count for any of the
        // three.
        assertEquals("[] 0", shown());
    }
}
