/*
 * Tests for the home screen: following the phone's position, push registration, the role spinner
 * and the drawer's feedback and log out. Each test signs in through signIn, builds
 * HomeScreenActivity and checks screen state, local storage and server replies. startedService and
 * settle wait on the app's services and calls, so they run after the screen has started them.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Index;
import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.Login_passanger;
import com.lanreto.taxishare.Activities.Fragments.InitiateRideFragment;
import com.lanreto.taxishare.Activities.Fragments.SearchRidesFragment;
import com.lanreto.taxishare.Activities.GCM.GcmIntentService;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, feedback and log out from the drawer. */
public class HomeJobsTest extends AppTest {

    @Test
    public void homeFollowsThePositionAndRegistersForPushes() throws Exception {
        // A passenger, so the role spinner is not involved here.
        String id = signIn("5550000001", false);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();
        openDrawer(home);
        assertTrue(texts(home).contains("Welcome Ann"));

        // The push registration service the home screen started is run by hand; settle then waits
        // until its token reaches the server.
        Robolectric.buildIntentService(GcmIntentService.class, startedService(GcmIntentService.class)).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // A broadcast from another user must queue exactly one push for this phone's token.
        String adminId = registerUser("Admin", "5550001234", "admin12");
        call("SendBroadcastMessage", "UserId", adminId, "msg_title", "Hello", "msg_message", "Welcome aboard");
        JSONArray outbox = new JSONArray(http("gcm/outbox", "Token", token()));
        assertEquals(1, outbox.length());
        assertTrue(outbox.getString(0).contains("Welcome aboard"));

        // Left and opened again while it waits for a position: it stops asking while away, and
        // once the position comes no waiting dialog is left.
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Pausing removes one location listener, so the screen stops asking while away.
        int asking = shadowOf(gps).getLocationUpdateListeners().size();
        controller.pause();
        assertEquals(asking - 1, shadowOf(gps).getLocationUpdateListeners().size());
        // Back on screen with no position yet, the acquiring dialog shows again.
        controller.resume();
        Dialog acquiring = ShadowDialog.getLatestDialog();
        assertTrue(acquiring.isShowing());
        // The location service is started with flags 0 and start id 1; the fix at 51.5, -0.12 then
        // closes the dialog.
        Robolectric.buildService(CurrentLocation.class, startedService(CurrentLocation.class)).create().startCommand(0, 1);
        gps(51.5, -0.12);
        assertFalse(acquiring.isShowing());
        waitFor(AppTest::noProgressShown);
        // The fix is stored locally and then reaches the server.
        assertEquals(new LatLng(51.5, -0.12), local().getCurrentLocation());
        waitFor(() -> "51.5".equals(call("GetLocation", "Id", id).optString("Lat")));
        assertEquals("-0.12", call("GetLocation", "Id", id).getString("Lng"));
    }

    @Test
    public void roleSpinnerOpensTheDriverPageOnlyOnceAuthorized() throws Exception {
        // Applied to drive but not authorized: choosing the driver role shows a refusal and keeps
        // the passenger page.
        String id = signIn("5550000001", true);
        ActivityController<HomeScreenActivity> first = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        chooseRole(first.get(), 1);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) refused.findViewById(android.R.id.message)).getText().toString().contains("authorize your account"));
        assertTrue(page(first.get()) instanceof SearchRidesFragment);

        // A new home screen after authorization reloads the user until Authorized is 1, and only
        // then is the role chosen.
        http("admin/authorize", "Id", id);
        ActivityController<HomeScreenActivity> second = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        waitFor(() -> local().getUser().Authorized == 1);
        chooseRole(second.get(), 1);
        assertTrue(page(second.get()) instanceof InitiateRideFragment);
        // Role 1 is stored as the current role.
        assertEquals(1, local().getCurrentRoleInApp());
        // Turned (re-created), the screen keeps the driver page.
        second.recreate();
        // The recreated activity still shows the driver page.
        assertTrue(page(second.get()) instanceof InitiateRideFragment);
    }

    @Test
    public void feedbackFromTheDrawerRefusesEmptyAndTooLong() throws Exception {
        signIn("5550000001", false);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        openDrawer(home);
        home.findViewById(R.id.ll_feedback).performClick();
        final Dialog form = ShadowDialog.getLatestDialog();
        EditText feedback = (EditText) form.findViewById(R.id.partial_ff_et_feedback);
        // An empty feedback is refused with an error on the field.
        form.findViewById(R.id.partial_ff_b_add).performClick();
        assertEquals("Add feedback", String.valueOf(feedback.getError()));
        // 1001 zero chars turned into x's: 1001 characters, refused as too large.
        feedback.setText(new String(new char[1001]).replace('\0', 'x'));
        form.findViewById(R.id.partial_ff_b_add).performClick();
        assertEquals("Content too large", String.valueOf(feedback.getError()));

        // Valid text is sent and the form closes.
        feedback.setText("Friendly drivers");
        form.findViewById(R.id.partial_ff_b_add).performClick();
        waitFor(() -> !form.isShowing());
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        signIn("5550000001", false);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // settle first, so replies to the calls home made do not arrive after log out.
        settle();
        openDrawer(home);
        home.findViewById(R.id.ll_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Log out clears both user records, starts Index as a new cleared task and finishes home.
        assertFalse(local().isUserSet());
        assertFalse(local().isCompleteUserSet());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(home.isFinishing());
    }

    /** A user with a complete profile, logged in through the app (as driver: applied to drive, not yet authorized). */
    private String signIn(String mobile, boolean driver) throws Exception {
        // Only Id and Email complete the profile; as driver, a licence is applied for without
        // authorization.
        String id = registerUser("Ann", mobile, "secret1");
        call("CompleteRegister", "Id", id, "Email", "ann@example.com");
        if (driver) call("RequestForDriver", "UserId", id, "LicenseNo", "DL-1");
        logIn(driver ? Login_driver.class : Login_passanger.class, mobile, "secret1");
        return id;
    }

    private Intent startedService(Class<?> service) {
        // Started services are consumed until the wanted one; those before it are dropped, so each
        // call needs its own start.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (next.getComponent().getClassName().equals(service.getName())) return next;
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private void openDrawer(Activity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the replies to the calls the screen has made so far arrived (the app's calls run one after another). */
    private void settle() throws Exception {
        // A one-element array lets the reply lambda set the flag.
        final boolean[] done = {false};
        // A GET with no parameters; its reply marks done once every call queued before it has been
        // answered.
        ApiManager.createFromBaseUrl("GetBroadcastMessages", null, "GET", reply -> done[0] = true).execute();
        waitFor(() -> done[0]);
    }

    private void chooseRole(Activity home, int position) {
        ((Spinner) home.findViewById(R.id.act_hs_s_user_role)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment in the container is the page the role selects.
     */
    private static Object page(AppCompatActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
