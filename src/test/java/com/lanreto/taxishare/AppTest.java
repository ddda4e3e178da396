package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.GCM.MyGcmPushReceiver;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;
import com.lanreto.taxishare.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement server for each test, points the app at it, and plays the phone's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        ApiManager.BASE_URL = server.baseUrl();
        DirectionAPI.URL = server.baseUrl() + "directions/json";
        app = RuntimeEnvironment.getApplication();
        CurrentLocation.status = 0;
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The address of a server that has stopped: the network as a phone out of reach sees it. */
    protected static String unreachable() throws Exception {
        StubServer down = StubServer.start(0);
        down.stop();
        return down.baseUrl();
    }

    /** No progress dialog is left on the screen. */
    protected static boolean noProgressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return false;
        return true;
    }

    /** A request straight to the server, as another phone or the back office would send it. */
    protected JSONObject call(String name, String... keysAndValues) throws Exception {
        return new JSONObject(http(name, keysAndValues));
    }

    protected String http(String name, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + name).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toString("UTF-8");
    }

    /** Registers a user on the server and answers its Id. */
    protected String registerUser(String name, String mobile, String password) throws Exception {
        call("Register", "Name", name, "MobileNo", mobile, "Password", password);
        return call("Login", "MobileNo", mobile, "Password", password, "Role", "Passenger")
                .getJSONObject("Data").getString("Id");
    }

    /** Runs the main looper until the condition holds (the app's HTTP calls run on real threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Logs in through the app's login screen (Login_driver or Login_passanger), as a person would. */
    protected void logIn(Class<? extends Activity> loginScreen, String mobile, String password) throws Exception {
        final Activity login = Robolectric.buildActivity(loginScreen).setup().get();
        ((TextView) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Waits until the app starts the screen; answers the intent it was started with. */
    protected Intent started(final Class<? extends Activity> screen) throws Exception {
        final Intent[] found = {null};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                        found[0] = i;
                return found[0] != null;
            }
        });
        return found[0];
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Plays the system's part for the services the app started: each is created once, then handed each start. */
    protected void runStartedServices() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            services.get(name).withIntent(i).startCommand(0, services.size());
        }
    }

    /** The map a screen shows. */
    protected static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The marker with this title on the map, or null. */
    protected static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle())) return m;
        return null;
    }

    protected Local local() {
        return new Local(app);
    }

    /** This phone's push token, as the app's GCM registration gets it. */
    protected String token() throws Exception {
        return InstanceID.getInstance(app).getToken("0", "GCM");
    }

    /** Plays the phone's push connection: hands each queued push for the token to MyGcmPushReceiver. */
    protected int deliverPushes(String token) throws Exception {
        JSONArray queue = new JSONArray(http("gcm/outbox", "Token", token));
        for (int i = 0; i < queue.length(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("message", queue.getString(i));
            Robolectric.buildService(MyGcmPushReceiver.class).create().get().onMessageReceived("gcm", bundle);
        }
        return queue.length();
    }

    /** A GPS fix, as the phone's LocationManager reports it. */
    protected void gps(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Fixes come a second apart on the phone's clock, so a listener asking for one a second takes each.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen, buttons marked as [text]. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                out.add(view instanceof android.widget.Button ? "[" + text + "]" : text.toString());
            else if (hint != null && hint.length() > 0) out.add("(" + hint + ")");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
