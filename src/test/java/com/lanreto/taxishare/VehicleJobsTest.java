/*
 * Drives the driver's vehicle screens under Robolectric against the server: a driver is
 * registered, made a driver, authorized and logged in, then vehicles are registered, listed,
 * viewed, set as current, edited, given a document picture and stripped of it, and a bad or
 * duplicate number is refused. Each step acts through views, menus and dialogs, then checks the
 * screen and what the server holds, read back by vehicles() logging in again. Server replies come
 * later, so each step waits on a visible condition before asserting.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Activities.All_Vehicles;
import com.lanreto.taxishare.Activities.Activities.Edit_Vehicle;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.VehicleInfo;
import com.lanreto.taxishare.Activities.Activities.Vehicle_Register;
import com.lanreto.taxishare.Activities.CustomViews.DocEditImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's vehicles, from the list through registering, the row menu, editing and documents. */
public class VehicleJobsTest extends AppTest {
    /**
     * Shared by driver() and vehicles(), so the read-back login is the same account the screens
     * use.
     */
    static final String MOBILE = "5550000011";

    /** A driver the back office authorized, logged in through the app (All_Vehicles logs in again as Driver). */
    private String driver() throws Exception {
        // Order matters: the user exists, then asks to drive with a licence, is authorized, and
        // only then logs in as Driver.
        String id = registerUser("Dan", MOBILE, "pw1234");
        call("RequestForDriver", "UserId", id, "LicenseNo", "L-77");
        http("admin/authorize", "Id", id);
        logIn(Login_driver.class, MOBILE, "pw1234");
        // Drops the start that login triggered, so later reads of the next started activity see
        // only what each test causes.
        shadowOf(app).clearNextStartedActivities();
        return id;
    }

    /** The driver's vehicles as the server holds them. */
    private JSONArray vehicles() throws Exception {
        // A fresh Login reply holds the driver's vehicles under Data.Vehicles, which makes it the
        // server-side check.
        return call("Login", "MobileNo", MOBILE, "Password", "pw1234", "Role", "Driver")
                .getJSONObject("Data").getJSONArray("Vehicles");
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails here if navigation went to the wrong screen, before the activity is built with
        // that intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The list's rows once the app's Login reply has been shown. */
    private ListView rows(final All_Vehicles list) throws Exception {
        final ListView lv = (ListView) list.findViewById(R.id.lv_vehicles);
        // The list becomes visible with an adapter only once the Login reply is shown; until then
        // it has no rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null;
            }
        });
        // Lets queued main-thread work run, so getChildAt returns row views and not null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lv;
    }

    private void menu(ListView lv, int item) {
        // Opens the first row's popup through its extra icon, then calls the popup's listener
        // directly with the item of the given id.
        lv.getChildAt(0).findViewById(R.id.iv_extra).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void registerAVehicleThenViewSetAndEditItFromTheList() throws Exception {
        driver();
        ActivityController<All_Vehicles> controller = Robolectric.buildActivity(All_Vehicles.class).setup();
        final All_Vehicles list = controller.get();
        // With no vehicles the list shows its empty layout rather than rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(R.id.rl_list_empty).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(list).contains("No vehicles added yet"));

        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        ((Spinner) home.get().findViewById(R.id.act_hs_s_user_role)).setSelection(1);
        // Runs the spinner's selection handling so the prompt dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The prompt's positive button must start Vehicle_Register.
        final Vehicle_Register register = open(Vehicle_Register.class, started(Vehicle_Register.class));
        type(register, R.id.et_vehicleno, "MH12AB1234");
        type(register, R.id.et_vehicle_brand, "Maruti");
        type(register, R.id.et_vehicle_model, "Swift");
        type(register, R.id.et_vehiclecolor, "Red");
        ((RadioGroup) register.findViewById(R.id.rg_ac)).check(R.id.rb_ac_yes);
        ((Spinner) register.findViewById(R.id.s_vehicle_type)).setSelection(3);
        ((Spinner) register.findViewById(R.id.s_vehicle_fuel)).setSelection(2);
        // The type and fuel spinner positions chosen above come back from the server as Bike and
        // CNG in the check below.
        register.findViewById(R.id.btn_register).performClick();
        // Waits for a new AlertDialog distinct from the prompt, the success dialog, since the
        // latest dialog is the prompt until the reply arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog registered = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vehicle registered successfully!",
                ((TextView) registered.findViewById(android.R.id.message)).getText().toString());
        registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog closes the register screen.
        assertTrue(register.isFinishing());
        JSONObject held = vehicles().getJSONObject(0);
        // One joined string compares seven fields at once: AC 1 from the yes button, Media 0 and
        // Capacity 1.
        assertEquals("MH12AB1234 Bike CNG Red 1 0 1", held.getString("VehicleNo") + " " + held.getString("Type") + " " + held.getString("Fuel")
                + " " + held.getString("Color") + " " + held.getString("AC") + " " + held.getString("Media") + " " + held.getString("Capacity"));
        // Once home resumes, the locally stored vehicle is the one just registered.
        home.pause().resume();
        assertEquals(held.getString("Id"), local().getVehicle().Id);

        // Resuming the list makes it load again, now with the new vehicle.
        controller.pause().resume();
        ListView lv = rows(list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("MH12AB1234", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_vehicle)).getText().toString());

        menu(lv, R.id.menu_view);
        // The menu starts VehicleInfo through the application, so the intent is read from app, not
        // from the list.
        VehicleInfo info = open(VehicleInfo.class, shadowOf(app).getNextStartedActivity());
        System.out.println("VehicleInfo shows: " + texts(info));
        assertTrue(texts(info).containsAll(Arrays.asList("MH12AB1234", "Bike", "Maruti", "Swift", "Red", "1", "Available", "Unavailable")));
        // Setting the vehicle shows a toast, stores it locally and returns home.
        info.findViewById(R.id.btn_set).performClick();
        assertEquals("Vehicle set successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(held.getString("Id"), local().getVehicle().Id);
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        menu(lv, R.id.menu_edit);
        Edit_Vehicle edit = open(Edit_Vehicle.class, shadowOf(app).getNextStartedActivity());
        // The edit form opens filled from the held vehicle, spinners included.
        assertEquals("Red", ((TextView) edit.findViewById(R.id.et_vehiclecolor)).getText().toString());
        assertEquals("1", ((TextView) edit.findViewById(R.id.et_vehicle_capacity)).getText().toString());
        assertEquals("CNG Bike", ((Spinner) edit.findViewById(R.id.s_vehicle_fuel)).getSelectedItem()
                + " " + ((Spinner) edit.findViewById(R.id.s_vehicle_type)).getSelectedItem());
        type(edit, R.id.et_vehiclecolor, "Blue");
        edit.findViewById(R.id.btn_register).performClick();
        // Saving is asynchronous, so the server is polled until the new color shows; type and fuel
        // must stay unchanged.
        waitFor(() -> "Blue".equals(vehicles().getJSONObject(0).getString("Color")));
        assertEquals("Bike CNG", vehicles().getJSONObject(0).getString("Type") + " " + vehicles().getJSONObject(0).getString("Fuel"));
    }

    @Test
    public void editAddsADocumentPictureAndTheDocumentCanBeDeleted() throws Exception {
        String id = driver();
        // This vehicle is added straight on the server, skipping the register form.
        call("AddVehicle", "VehicleNo", "KA01XY9876", "Color", "White", "OwnerId", id, "Model", "Innova",
                "Brand", "Toyota", "Fuel", "Diesel", "Type", "SUV", "AC", "1", "Media", "0");
        ActivityController<All_Vehicles> controller = Robolectric.buildActivity(All_Vehicles.class).setup();
        // A plain row click, unlike the menu, opens Edit_Vehicle.
        shadowOf(rows(controller.get())).performItemClick(0);
        final Edit_Vehicle edit = open(Edit_Vehicle.class, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Diesel SUV", ((Spinner) edit.findViewById(R.id.s_vehicle_fuel)).getSelectedItem()
                + " " + ((Spinner) edit.findViewById(R.id.s_vehicle_type)).getSelectedItem());

        // A 64×48 PNG is served behind a media URI, so the picked document has real image bytes to
        // read.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Adding a document starts an activity for a result; the test answers with RESULT_OK and
        // the URI, as a gallery pick would.
        edit.findViewById(R.id.btn_add_document).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        type(edit, R.id.et_vehiclecolor, "Silver");
        edit.findViewById(R.id.btn_register).performClick();
        // The upload finishes after the save click, so the test waits for the server to list one
        // document.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return vehicles().getJSONObject(0).getJSONArray("Docs").length() == 1;
            }
        });
        assertEquals("Silver", vehicles().getJSONObject(0).getString("Color"));
        assertTrue(ShadowToast.showedToast("Vehicle details updated successfully!"));

        // The old adapter is kept so the wait below can tell when the resumed list has loaded
        // again, this time with the document.
        final Object stale = rows(controller.get()).getAdapter();
        controller.pause().resume();
        waitFor(() -> rows(controller.get()).getAdapter() != stale);
        shadowOf(rows(controller.get())).performItemClick(0);
        Edit_Vehicle again = open(Edit_Vehicle.class, shadowOf(controller.get()).getNextStartedActivity());
        // The first view in the document holder is the uploaded picture; its clear button asks for
        // confirmation first.
        DocEditImage doc = (DocEditImage) ((ViewGroup) again.findViewById(R.id.rl_rv_holder)).getChildAt(0);
        doc.findViewById(R.id.btn_clear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is reported by toast only after the server replies, and then the server holds
        // no documents.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Document Deleted Successfully!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, vehicles().getJSONObject(0).getJSONArray("Docs").length());
    }

    @Test
    public void registerFormRefusesABadNumberAndADuplicate() throws Exception {
        String id = driver();
        // The number is already held, so the valid retry below must be refused as a duplicate.
        call("AddVehicle", "VehicleNo", "MH12AB1234", "Color", "Red", "OwnerId", id, "Model", "Swift",
                "Brand", "Maruti", "Fuel", "Petrol", "Type", "Car", "AC", "0", "Media", "0");
        final Vehicle_Register register = Robolectric.buildActivity(Vehicle_Register.class).setup().get();
        type(register, R.id.et_vehicleno, "MH 12 AB 123");
        type(register, R.id.et_vehicle_brand, "Maruti");
        type(register, R.id.et_vehicle_model, "Swift");
        // One click reports both faults: the spaced, short number by toast, and the empty color by
        // a field error.
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(ShadowToast.showedToast("Vehicle number isn't correct"));
        assertEquals("Field is mandatory", ((TextView) register.findViewById(R.id.et_vehiclecolor)).getError().toString());

        type(register, R.id.et_vehiclecolor, "Red");
        // A lowercase copy of the held number still counts as the same vehicle.
        type(register, R.id.et_vehicleno, "mh12ab1234");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "This vehicle has already been added.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refused duplicate added nothing, so the server still holds one vehicle.
        assertEquals(1, vehicles().length());
    }
}
