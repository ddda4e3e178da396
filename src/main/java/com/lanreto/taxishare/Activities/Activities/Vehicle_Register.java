/*
 * Lets the signed-in user register a vehicle and then upload images of its documents. Each image
 * returned for request SELECT_PHOTO is decoded into a DocImage, stored in the static documents map
 * under the text of the running count, and added to the layout. The register button validates the
 * form and posts AddVehicle. On "Success" it appends the new vehicle to the stored user's Vehicles
 * and calls uploadImages with the returned Id. uploadImages posts each document to AddImage and
 * uses the pending counter so that the success dialog opens only after every upload has answered.
 * The dialog's OK button finishes the activity.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.CustomViews.DocImage;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vehicle_Register extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult; results for any other code are ignored.
     */
    private static final int SELECT_PHOTO = 100;
    private static final String TAG = "Vehicle_Register";

    Local local;
    Button btn_register;
    MaterialEditText et_vehicleno, et_vehiclecolor, et_vehicle_brand,et_vehicle_model;
    ImageView iv_backbutton;
    ProgressDialog pd;
    RadioGroup rg_ac, rg_music;
    Spinner s_vehicle_fuel, s_vehicle_type;

    List<String> list_vehicle_types = new ArrayList<>();
    List<String> list_vehicle_fuels = new ArrayList<>();
    LinearLayout rl_rv_holder;

    /**
     * Static, so one map is shared by every instance and is reachable without one. onCreate
     * replaces it with an empty map. Keys are "0", "1", … as assigned from count.
     */
    public static Map<String,DocImage> documents;
    /**
     * AddImage requests not yet answered, plus one held by uploadImages while its loop is still
     * running.
     */
    int pending;

    CommonFunctions cf;


    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A fresh dialog is built on each click but is shown only when validation passes.
            // uploadImages later retitles and reuses this same dialog.
            pd = new ProgressDialog(Vehicle_Register.this);
            pd.setMessage("Please wait...");
            pd.setTitle("Uploading Data");
            pd.setIndeterminate(false);
            pd.setCancelable(false);

            boolean docstatus = CheckDocs();

            // Spaces and dashes are stripped before the length check, so "MH 12 AB 1234" and
            // "MH-12-AB-1234" pass as the 10-character "MH12AB1234".
            String vehicleno = et_vehicleno.getText().toString().replace(" ", "").replace("-", "").toUpperCase();
            String vehiclecolor = et_vehiclecolor.getText().toString();
            String brand = et_vehicle_brand.getText().toString();
            String model = et_vehicle_model.getText().toString();
            // Both spinners are filled from string-array resources in onCreate, and the selected
            // text is sent unchanged.
            String type = s_vehicle_type.getSelectedItem().toString();
            String fuel = s_vehicle_fuel.getSelectedItem().toString();

            int ac = 0;
            int media = 0;

            // Returns -1 when nothing in the group is checked, which leaves the flag at 0. The
            // flags travel as "0" or "1".
            int ac_id = rg_ac.getCheckedRadioButtonId();
            int media_id = rg_music.getCheckedRadioButtonId();

            if(ac_id == R.id.rb_ac_yes)
                ac = 1;

            if(media_id == R.id.rb_music_yes)
                media = 1;

            // Every condition must hold. For example, "MH12AB123" has length 9 and goes to the
            // error branch even if all other fields are filled.
            if (!vehicleno.equals("") && vehicleno.length() == 10 && !vehiclecolor.equals("") && docstatus && !brand.equals("") && !model.equals("")) {

                pd.show();

                User user = local.getUser();
                Map<String, String> params = new HashMap<>();
                params.put("VehicleNo", vehicleno);
                params.put("Color", vehiclecolor);
                params.put("OwnerId", user.Id);
                params.put("Model", model);
                params.put("Brand", brand);
                params.put("Fuel", fuel);
                params.put("Type", type);
                params.put("AC",ac+"");
                params.put("Media",media+"");

                ApiManager.createFromBaseUrl("AddVehicle", params, "POST", new Callback() {
                    @Override
                    public void done(String reply) {
                        // Dismissed before anything else so that uploadImages can show the dialog
                        // again with its new title.
                        pd.dismiss();

                        Log.e(TAG, "reply: " + reply);

                        try {
                            // The reply must be JSON with "Result"; "Success" also carries "Id"
                            // and "Error" carries "Status". A parse failure or missing key gives
                            // the generic toast, and any other Result value shows nothing.
                            JSONObject object = new JSONObject(reply);
                            String result = object.getString("Result");

                            if (result.equals("Success")) {

                                // The stored user's Vehicles, which the driver page reads, hears of the new vehicle.
                                User stored = local.getUser();
                                JSONArray vehicles = new JSONArray(stored.Vehicles);
                                // new JSONObject(params) takes the same strings that were posted,
                                // so AC and Media are stored as "0" or "1". Docs starts empty and
                                // is not filled by the uploads that follow.
                                vehicles.put(new JSONObject(params).put("Id", object.getString("Id")).put("Docs", new JSONArray()));
                                stored.Vehicles = vehicles.toString();
                                local.setUser(stored);
                                uploadImages(object.getString("Id"));
                            } else if (result.equals("Error")) {
                                String status = object.getString("Status");
                                // Only the "Duplicate" status gets its own message; every other
                                // status gets the generic one.
                                if (status.equals("Duplicate"))
                                    Toast.makeText(getApplicationContext(), "This vehicle has already been added.", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                        }

                    }
                }).execute();

            } else {
                if(!docstatus){
                    Toast.makeText(getApplicationContext(),"Please provide title for all added documents!", Toast.LENGTH_SHORT).show();
                }

                // Stops the color, brand and model checks from each showing the same "Field is
                // mandatory" toast. The vehicle number checks toast on their own: an empty number
                // shows both "Field is mandatory" and "Vehicle number isn't correct", because
                // length 0 is not 10.
                boolean bShowedMessage = false;

                if (vehicleno.equals("")) {
                    et_vehicleno.setError("Field is mandatory");
                    Toast.makeText(Vehicle_Register.this,"Field is mandatory",Toast.LENGTH_SHORT).show();
                    bShowedMessage = true;
                }
                if(vehicleno.length()!=10)
                {
                    et_vehicleno.setError("Vehicle number isn't correct");
                    Toast.makeText(Vehicle_Register.this,"Vehicle number isn't correct",Toast.LENGTH_SHORT).show();
                }
                if (vehiclecolor.equals("")) {
                    et_vehiclecolor.setError("Field is mandatory");
                    if (!bShowedMessage) {
                        bShowedMessage = true;
                        Toast.makeText(Vehicle_Register.this,"Field is mandatory",Toast.LENGTH_SHORT).show();
                    }
                }
                if(brand.equals("")){
                    et_vehicle_brand.setError("Field is mandatory");
                    if(!bShowedMessage)
                    {
                        bShowedMessage = true;
                        Toast.makeText(Vehicle_Register.this,"Field is mandatory",Toast.LENGTH_SHORT).show();
                    }
                }
                if(model.equals("")){
                    et_vehicle_model.setError("Field is mandatory");
                    // No flag update is needed here, since this is the last check.
                    if(!bShowedMessage)
                    {
                        Toast.makeText(Vehicle_Register.this,"Field is mandatory",Toast.LENGTH_SHORT).show();
                    }
                }

            }


        }
    };

    /**
     * Next key for documents, which is also the upper bound the loops scan over. It is static like
     * the map and is reset to 0 in onCreate.
     */
    static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_vehicle);


        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());

        et_vehiclecolor = (MaterialEditText) findViewById(R.id.et_vehiclecolor);
        et_vehicleno = (MaterialEditText) findViewById(R.id.et_vehicleno);
        btn_register = (Button) findViewById(R.id.btn_register);
        s_vehicle_fuel = (Spinner) findViewById(R.id.s_vehicle_fuel);
        s_vehicle_type = (Spinner) findViewById(R.id.s_vehicle_type);
        et_vehicle_brand = (MaterialEditText) findViewById(R.id.et_vehicle_brand);
        et_vehicle_model = (MaterialEditText) findViewById(R.id.et_vehicle_model);
        rg_music = (RadioGroup) findViewById(R.id.rg_music);
        rg_ac = (RadioGroup) findViewById(R.id.rg_ac);
        rl_rv_holder = (LinearLayout) findViewById(R.id.rl_rv_holder);


        btn_register.setOnClickListener(btn_register_clk);

        iv_backbutton = (ImageView) findViewById(R.id.iv_backbutton);
        iv_backbutton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        s_vehicle_fuel.setPrompt("Fuel Type");
        s_vehicle_type.setPrompt("Vehicle Type");

        list_vehicle_types = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vehicle_type)));
        list_vehicle_fuels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vehicle_fuel_type)));

        ArrayAdapter<String> ad_fuels = new ArrayAdapter<String>(this, R.layout.spinner_item,list_vehicle_fuels);
        ArrayAdapter<String> ad_types = new ArrayAdapter<String>(this, R.layout.spinner_item,list_vehicle_types);

        s_vehicle_fuel.setAdapter(ad_fuels);
        s_vehicle_type.setAdapter(ad_types);

        documents = new HashMap<>();
        count = 0;

    }

    boolean CheckDocs(){

        boolean reply = true;

        for(int i = 0; i<count; i++){
            if(documents.containsKey(i+"")){
                DocImage docImage = documents.get(i+"");

                Log.e("ASA","counter is "+ docImage.counter);
            }
        }

        return reply;
    }

    /**
     * Expects pd to have been created by the register click. Id is the vehicle id returned by
     * AddVehicle.
     */
    void uploadImages(String Id){

        pd.setTitle("Uploading Documents");
        pd.show();
        // The uploads still to answer, plus one for this loop: the popup comes once the last has answered.
        pending = 1;

        // Keys run up to count-1 with gaps where a document was removed, as in CheckDocs.
        for(int i = 0; i< count; i++){

            if(documents.containsKey(i+"")){
                DocImage docImage = documents.get(i+"");



                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Each bitmap is re-encoded as JPEG at quality 90. Base64.DEFAULT inserts line
                // breaks into the encoded text.
                docImage.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                Map<String,String> map = new HashMap<>();
                map.put("Id",Id);
                map.put("Image", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                // Counted before execute so that a reply arriving early cannot bring pending to
                // zero while later documents are still unsent.
                pending++;

                ApiManager.createFromBaseUrl("AddImage", map, "POST", new Callback() {
                    @Override
                    public void done(String reply) {

                        try {
                            JSONObject object = new JSONObject(reply);
                            String result = object.getString("Result");

                            if(result.equals("Success")){
                                Toast.makeText(getApplicationContext(),"Image uploaded successfully!",Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(),"Failed to upload an Image!",Toast.LENGTH_SHORT).show();
                            }

                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(),"Failed to upload an Image!",Toast.LENGTH_SHORT).show();
                        }
                        // Both successful and failed replies count down, so one failed image does
                        // not hold back the dialog.
                        if (--pending == 0) {
                            pd.dismiss();
                            popup_success();
                        }
                    }
                }).execute();


            }
        }

        // Drops the loop's own unit. With no documents, pending goes from 1 to 0 here and the
        // dialog shows at once. With two documents it peaks at 3, and whichever decrement reaches
        // 0 last opens the dialog.
        if (--pending == 0) {
            pd.dismiss();
            popup_success();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes this activity.
     */
    void popup_success() {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Success");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.vehicle_register_success);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Vehicle_Register.this.finish();
            }
        });

        alertDialogBuilder.create().show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri selectedImage = imageReturnedIntent.getData();
                        Bitmap yourSelectedImage = cf.DecodeUri(selectedImage);

                        DocImage docImage = new DocImage(getApplicationContext(),TAG,null);
                        docImage.setImage(yourSelectedImage);
                        // The view keeps the same number that is used as its map key.
                        docImage.counter = count;
                        documents.put(count+"",docImage);
                        rl_rv_holder.addView(docImage);

                        // Incremented only after a successful put, so a failed pick does not use
                        // up a key and keys stay 0 to count-1.
                        count++;

                    } catch (Exception e) {
                        Log.e("ASA", Log.getStackTraceString(e));
                        Toast.makeText(getApplicationContext(), "Couldn't select the image! Try again!", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

}
