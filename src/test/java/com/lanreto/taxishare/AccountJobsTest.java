/*
 * Drives the account screens with Robolectric against the stub server that AppTest starts for each
 * test, one account flow per test. Tests type with fill, press with click and read errors, toasts
 * and the next started screen; form checks answer at once, while server replies are awaited with
 * waitFor because the app's HTTP calls finish on other threads. Server state is prepared or
 * checked by calling the server directly.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Activities.ChangePasswordActivity;
import com.lanreto.taxishare.Activities.Activities.Complete_Registration;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Index;
import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.Login_passanger;
import com.lanreto.taxishare.Activities.Activities.Loginas;
import com.lanreto.taxishare.Activities.Activities.Register;
import com.lanreto.taxishare.Activities.Activities.RequestForDriverActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, complete the profile, apply to drive, change the password. */
public class AccountJobsTest extends AppTest {

    /**
     * Validation runs before any request, so the empty-form errors are readable right after the
     * click without waiting.
     */
    @Test
    public void registerScreenChecksRegistersAndRefusesDuplicate() throws Exception {
        Activity screen = Robolectric.buildActivity(Register.class).setup().get();
        click(screen, R.id.btn_register);
        assertEquals("Please fill the form carefully", ShadowToast.getTextOfLatestToast());
        assertEquals("Field is mandatory.", error(screen, R.id.et_name));
        assertEquals("Please enter 10 digit mobile no.", error(screen, R.id.et_mobile));

        // The mobile number has nine digits, so it is still refused, and the two passwords differ.
        fill(screen, R.id.et_name, "Ann", R.id.et_mobile, "555000000", R.id.et_password, "secret1", R.id.et_confirm_password, "secret2");
        click(screen, R.id.btn_register);
        assertEquals("Please enter 10 digit mobile no.", error(screen, R.id.et_mobile));
        assertEquals("Passwords do not match.", error(screen, R.id.et_confirm_password));

        // Ten digits and a matching confirmation pass validation, so this time a Register request
        // reaches the server.
        fill(screen, R.id.et_mobile, "5550000001", R.id.et_confirm_password, "secret1");
        click(screen, R.id.btn_register);
        // The toast comes from the reply, so the test polls the main looper until it appears.
        waitFor(() -> "Registered Successfully! Please Login!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Index.class.getName(), lastStarted());
        // Logging in straight on the server proves the account exists, independent of what the app
        // stored.
        assertEquals("Success", login("5550000001", "secret1", "Passenger").getString("Result"));

        // The fields still hold the same number, so a second press sends a duplicate registration
        // that the server refuses.
        click(screen, R.id.btn_register);
        waitFor(() -> "Mobile No. is already registered!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The Loginas form has its own wording and, on success, returns to Loginas rather than Index.
     */
    @Test
    public void registerFromTheLoginChoice() throws Exception {
        Activity loginas = Robolectric.buildActivity(Loginas.class).setup().get();
        fill(loginas, R.id.et_name, "Ann", R.id.et_mobile, "5550000001", R.id.et_password, "secret1", R.id.et_confirm_password, "secret2");
        click(loginas, R.id.btn_register);
        assertTrue(ShadowToast.showedToast("Passwords are not matching!"));

        fill(loginas, R.id.et_confirm_password, "secret1");
        click(loginas, R.id.btn_register);
        waitFor(() -> "Registered Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Loginas.class.getName(), lastStarted());
        assertEquals("Success", login("5550000001", "secret1", "Passenger").getString("Result"));
    }

    /**
     * A wrong password must leave no user in Local; the right one finishes the login screen and
     * saves the Id and role.
     */
    @Test
    public void logInAsPassengerFromTheLoginChoiceWrongPasswordRefused() throws Exception {
        String id = registerUser("Ann", "5550000001", "secret1");
        Activity login = loginScreen(R.id.btn_passanger, Login_passanger.class);
        fill(login, R.id.et_mobile, "5550000001", R.id.et_password, "secret9");
        click(login, R.id.btn_login);
        waitFor(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(local().isUserSet());

        fill(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(Complete_Registration.class.getName(), lastStarted());
        assertEquals(id, local().getUser().Id);
        assertEquals("Passenger", local().getUser().Loginas);
    }

    /**
     * Driver login is refused until a RequestForDriver record exists; the test adds it, with a
     * profile email, directly on the server, then presses login again.
     */
    @Test
    public void logInAsDriverOnlyOnceAppliedToDrive() throws Exception {
        String id = registerUser("Ann", "5550000001", "secret1");
        Activity login = loginScreen(R.id.btn_driver, Login_driver.class);
        assertEquals("Driver Login", ((TextView) login.findViewById(R.id.tv_login_title)).getText().toString());
        fill(login, R.id.et_mobile, "5550000001", R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        waitFor(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));

        call("RequestForDriver", "UserId", id, "LicenseNo", "DL-1");
        call("CompleteRegister", "Id", id, "Email", "ann@example.com");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(HomeScreenActivity.class.getName(), lastStarted());
        assertEquals("Driver", local().getUser().Loginas);
        assertEquals(0, local().getUser().Authorized);
        assertEquals("Both", local().getCompleteUser().Role);
    }

    /**
     * Covers the profile form empty, filled but invalid, then valid with a picture, and reads the
     * result back from the server.
     */
    @Test
    public void completeProfileWithPicture() throws Exception {
        registerUser("Ann", "5550000001", "secret1");
        logIn(Login_passanger.class, "5550000001", "secret1");
        Activity screen = Robolectric.buildActivity(Complete_Registration.class).setup().get();
        click(screen, R.id.btn_continue);
        assertEquals("Please choose your picture", ShadowToast.getTextOfLatestToast());
        assertEquals("Please enter your email address", error(screen, R.id.et_email));
        assertEquals("Please enter Emergency contact No.", error(screen, R.id.et_emer1));

        // The email lacks a domain and the first emergency number has only five digits, so both
        // are refused.
        fill(screen, R.id.et_email, "ann@", R.id.et_dob, "01/02/1990", R.id.et_country, "UK", R.id.et_state, "London",
                R.id.et_city, "London", R.id.et_address, "1 High St", R.id.et_emer1, "12345", R.id.et_emer2, "5550000009");
        click(screen, R.id.btn_continue);
        assertEquals("Please enter valid email address", error(screen, R.id.et_email));
        assertEquals("Please enter valid Emergency contact No.", error(screen, R.id.et_emer1));

        fill(screen, R.id.et_email, "ann@example.com", R.id.et_emer1, "5550000008");
        pickPicture(screen, R.id.btn_choose);
        click(screen, R.id.btn_continue);
        waitFor(() -> lastStarted().equals(HomeScreenActivity.class.getName()));

        JSONObject profile = login("5550000001", "secret1", "Passenger").getJSONObject("Data").getJSONObject("Complete_User");
        assertEquals("ann@example.com", profile.getString("Email"));
        assertEquals("5550000008", profile.getString("Emer1"));
        assertEquals(profile.getString("Image"), local().getCompleteUser().Image);
        // pickPicture supplies PNG bytes, yet the file behind the URL must start as a JPEG.
        assertJpeg(profile.getString("Image"));
    }

    /**
     * The profile email is set straight on the server and the login goes through the app, so the
     * request screen opens with a user in Local.
     */
    @Test
    public void applyToDriveWithLicence() throws Exception {
        String id = registerUser("Ann", "5550000001", "secret1");
        call("CompleteRegister", "Id", id, "Email", "ann@example.com");
        logIn(Login_passanger.class, "5550000001", "secret1");
        Activity screen = Robolectric.buildActivity(RequestForDriverActivity.class).setup().get();
        click(screen, R.id.btn_register);
        assertEquals("Please Enter License number.", error(screen, R.id.et_licenseno));
        // With nothing filled, the licence field gets an error and the missing image is reported
        // by a toast.
        assertEquals("Added your license image", ShadowToast.getTextOfLatestToast());

        fill(screen, R.id.et_licenseno, "DL-42");
        pickPicture(screen, R.id.btn_choose_l);
        click(screen, R.id.btn_register);
        waitFor(screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registered Successfully as a Driver!"));

        JSONObject profile = login("5550000001", "secret1", "Passenger").getJSONObject("Data").getJSONObject("Complete_User");
        assertEquals("Both", profile.getString("Role"));
        // The server reports Authorized as a string, so the comparison uses "0" rather than 0.
        assertEquals("0", profile.getString("Authorized"));
        assertEquals("DL-42", profile.getString("GovId"));
        assertJpeg(profile.getString("Image"));
    }

    /**
     * The screen reads the user Id from the USER_ID extra, so no login is needed first.
     */
    @Test
    public void changePasswordChecksThenNewPasswordLogsIn() throws Exception {
        String id = registerUser("Ann", "5550000001", "secret1");
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("USER_ID", id)).setup().get();
        // Seven characters are rejected as too short.
        fill(screen, R.id.act_cp_met_new_password, "short12");
        click(screen, R.id.act_cp_b_change_password);
        assertEquals("Password too short", error(screen, R.id.act_cp_met_new_password));

        // The retyped password differs only in the case of its last letter, so the comparison is
        // case-sensitive.
        fill(screen, R.id.act_cp_met_new_password, "longsecret", R.id.act_cp_met_retype_password, "longsecreT");
        click(screen, R.id.act_cp_b_change_password);
        assertEquals("Password does not match", error(screen, R.id.act_cp_met_retype_password));

        fill(screen, R.id.act_cp_met_retype_password, "longsecret");
        click(screen, R.id.act_cp_b_change_password);
        waitFor(screen::isFinishing);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // Logging in through the app with the new password stores the same Id, proving the server
        // changed it.
        logIn(Login_passanger.class, "5550000001", "longsecret");
        assertEquals(id, local().getUser().Id);
    }

    /**
     * Checks that the role button starts the expected screen, then builds that screen from the
     * same intent so its extras arrive too.
     */
    private Activity loginScreen(int button, Class<? extends Activity> expected) {
        Activity loginas = Robolectric.buildActivity(Loginas.class).setup().get();
        click(loginas, button);
        Intent next = shadowOf(loginas).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A picture picked in the gallery comes back as a content Uri that the ContentResolver serves. */
    private void pickPicture(Activity screen, int chooseButton) {
        click(screen, chooseButton);
        // The choose button must start an ACTION_PICK activity for result; the reply is later
        // addressed to that same intent.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 64 by 48 single-colour bitmap, PNG-encoded, is the image the gallery returns.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each call, so the app may open the Uri more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // RESULT_OK with the Uri as data is what a gallery pick returns.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Fetches the URL over the network and checks the first two bytes, 0xFF 0xD8, the JPEG
     * start-of-image marker.
     */
    private void assertJpeg(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
    }

    private JSONObject login(String mobile, String password, String role) throws Exception {
        return call("Login", "MobileNo", mobile, "Password", password, "Role", role);
    }

    /** The screen the app opened last. */
    static String lastStarted() {
        // peek leaves the intent queued, so repeated calls inside waitFor see the same screen;
        // empty string when none or no component.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? "" : next.getComponent().getClassName();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void fill(Activity screen, Object... idsAndTexts) {
        // Arguments alternate a view id and its text, so the count must be even.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into the text null, so callers compare strings.
        return String.valueOf(((TextView) screen.findViewById(id)).getError());
    }
}
