/*
 * Lets the user edit a vehicle passed in through the launching Intent and attach new document
 * images to it. onCreate binds the form, fills it from that Vehicle through setup, then resets the
 * static documents map and count. Each picked image arrives in onActivityResult and is stored
 * under the current value of count before count is incremented. The register button validates the
 * fields and posts them to UpdateVehicle. Only a Success result leads to uploadImages, which posts
 * each stored image to AddImage. The progress dialog pd is built in the click handler and
 * dismissed on an Error result, on a parse failure, or at the end of uploadImages.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

import com.lanreto.taxishare.Activities.CustomViews.DocEditImage;
import com.lanreto.taxishare.Activities.CustomViews.DocImage;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Models.Vehicle;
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

public class Edit_Vehicle extends AppCompatActivity {
    /**
     * Request code given to the image picker and matched again in onActivityResult to recognise
     * its result.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Next key for a picked image and the upper bound that uploadImages scans; it is static, so
     * onCreate resets it to 0 for each new screen.
     */
    static int count = 0;
    Local local;
    CommonFunctions cf;
    ProgressDialog pd;
    List<String> list_vehicle_types = new ArrayList<>();
    List<String> list_vehicle_fuels = new ArrayList<>();

    /**
     * Picked images keyed by the decimal string of count at pick time, such as "0" and "1";
     * onCreate replaces it with a new map. Documents loaded from the server in setup are never
     * stored here.
     */
    public static Map<String,DocImage> documents;

    MaterialEditText et_vehiclecolor, et_vehicleno, et_vehicle_brand, et_vehicle_model, et_vehicle_capacity;
    Button btn_register;
    ImageView iv_backbutton;
    RadioGroup rg_ac,rg_music;
    Button btn_add_document;
    LinearLayout rl_rv_holder;

    Spinner s_vehicle_fuel, s_vehicle_type;

    /**
     * The vehicle being edited, read from the "Vehicle" extra; its Id keys both the update request
     * and every image upload.
     */
    Vehicle vehicle;

    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.e("ASA", "Counter " + count);

            // The dialog is built on every click, before validation, so the request callback and
            // uploadImages can later dismiss the one that is showing.
            pd = new ProgressDialog(Edit_Vehicle.this);
            pd.setMessage("Please wait...");
            pd.setTitle("Uploading Data");
            pd.setIndeterminate(false);
            pd.setCancelable(false);

            boolean docstatus = CheckDocs();

            String vehicleno = et_vehicleno.getText().toString();
            String vehiclecolor = et_vehiclecolor.getText().toString();
            String brand = et_vehicle_brand.getText().toString();
            String model = et_vehicle_model.getText().toString();
            String type = s_vehicle_type.getSelectedItem().toString();
            String capacity = et_vehicle_capacity.getText().toString();
            String fuel = s_vehicle_fuel.getSelectedItem().toString();

            int ac_id = rg_ac.getCheckedRadioButtonId();
            int media_id = rg_music.getCheckedRadioButtonId();

            // Radio choices become "0" or "1": only the yes button gives 1, so a no choice, or no
            // selection at all (id -1), sends 0.
            int ac = 0;
            int media = 0;
            if(ac_id == R.id.rb_ac_yes){
                ac = 1;
            }

            if(media_id == R.id.rb_music_yes){
                media = 1;
            }

            // All five text fields must be non-empty and docstatus must be true; the spinner
            // values are sent as selected without a check.
            if (!vehicleno.equals("") && !vehiclecolor.equals("") && docstatus && !brand.equals("") && !model.equals("") && !capacity.equals("")) {
                pd.show();
                User user = local.getUser();
                Map<String,String> map = new HashMap<>();
                map.put("Id", vehicle.Id);
                map.put("VehicleNo", vehicleno);
                map.put("Color", vehiclecolor);
                map.put("OwnerId", user.Id);
                map.put("Model", model);
                map.put("Brand", brand);
                map.put("Capacity", capacity);
                map.put("Fuel", fuel);
                map.put("Type", type);
                map.put("AC", ac+"");
                map.put("Media", media+"");

                // Only a Result of Success moves on to the image uploads; an Error result or an
                // unparsable reply dismisses pd and shows a toast instead.
                ApiManager.createFromBaseUrl("UpdateVehicle", map, "POST", new Callback() {
                    @Override
                    public void done(String reply) {

                        try {
                            JSONObject object = new JSONObject(reply);
                            String result = object.getString("Result");

                            if(result.equals("Success")){

                                uploadImages();
                            }
                            else if(result.equals("Error")){
                                pd.dismiss();
                                Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                            }

                        }
                        catch (Exception e){
                            pd.dismiss();
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
            else if(docstatus == false){
                Toast.makeText(getApplicationContext(), "Please provide title for all added documents!", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Please fill the form carefully", Toast.LENGTH_SHORT).show();

            }
        }
    };
    View.OnClickListener btn_add_document_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicle);

        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());
        et_vehiclecolor = (MaterialEditText) findViewById(R.id.et_vehiclecolor);
        et_vehicleno = (MaterialEditText) findViewById(R.id.et_vehicleno);
        btn_register = (Button) findViewById(R.id.btn_register);

        s_vehicle_fuel = (Spinner) findViewById(R.id.s_vehicle_fuel);
        s_vehicle_type = (Spinner) findViewById(R.id.s_vehicle_type);

        et_vehicle_brand = (MaterialEditText)findViewById(R.id.et_vehicle_brand);
        et_vehicle_model = (MaterialEditText) findViewById(R.id.et_vehicle_model);
        et_vehicle_capacity = (MaterialEditText) findViewById(R.id.et_vehicle_capacity);

        rg_music = (RadioGroup) findViewById(R.id.rg_music);
        rg_ac= (RadioGroup) findViewById(R.id.rg_ac);

        btn_add_document = (Button)findViewById(R.id.btn_add_document);
        rl_rv_holder = (LinearLayout) findViewById(R.id.rl_rv_holder);
        btn_add_document.setOnClickListener(btn_add_document_clk);
        btn_register.setOnClickListener(btn_register_clk);

        iv_backbutton = (ImageView) findViewById(R.id.iv_backbutton);
        iv_backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        s_vehicle_fuel.setPrompt("Fuel Type");
        s_vehicle_type.setPrompt("Vehicle Type");

        // Copies the resource arrays into lists so that setup can call indexOf on the same
        // entries, in the same order, that the spinners display.
        list_vehicle_types = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vehicle_type)));
        list_vehicle_fuels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vehicle_fuel_type)));

        ArrayAdapter<String> ad_fuels = new ArrayAdapter<String>(this, R.layout.spinner_item, list_vehicle_fuels);
        ArrayAdapter<String> ad_types = new ArrayAdapter<String>(this, R.layout.spinner_item, list_vehicle_types);
        s_vehicle_fuel.setAdapter(ad_fuels);
        s_vehicle_type.setAdapter(ad_types);

        // Must come before setup, which reads every field of vehicle; a missing extra makes setup
        // throw at its first line, leaving the form empty with the error only logged.
        vehicle = (Vehicle)getIntent().getSerializableExtra("Vehicle");
        setup();

        // Reset after setup, which does not use documents; because the map and counter are static,
        // they would otherwise still hold images picked on an earlier instance of this screen.
        documents = new HashMap<>();
        count = 0;
    }

    /**
     * Fills the form from vehicle. All steps share one try, so the first failure, such as a null
     * Fuel or Type or a malformed Docs string, skips every later step and is only logged.
     */
    void setup(){

        try {
            et_vehicleno.setText(vehicle.VehicleNo);
            et_vehicle_brand.setText(vehicle.Brand);
            et_vehicle_capacity.setText(vehicle.Capacity+"");
            et_vehiclecolor.setText(vehicle.Color);
            et_vehicle_model.setText(vehicle.Model);

            // Diesel is at 1 in the vehicle_fuel_type array; any other fuel is selected at its own
            // index there, and at 0 when it is absent.
            if(vehicle.Fuel.equals("Diesel")){
                s_vehicle_fuel.setSelection(1);
            }
            else {
                s_vehicle_fuel.setSelection(Math.max(0, list_vehicle_fuels.indexOf(vehicle.Fuel)));
            }

            // Sedan is at 1 and SUV at 2 in the vehicle_type array; any other type is selected at
            // its own index there, and at 0 when it is absent.
            if(vehicle.Type.equals("Sedan")){
                s_vehicle_type.setSelection(1);
            }
            else if(vehicle.Type.equals("SUV")){
                s_vehicle_type.setSelection(2);
            }
            else {
                s_vehicle_type.setSelection(Math.max(0, list_vehicle_types.indexOf(vehicle.Type)));
            }

            if(vehicle.Ac){
                rg_ac.check(R.id.rb_ac_yes);
            }
            else {
                rg_ac.check(R.id.rb_ac_no);
            }
            if(vehicle.Media){
                rg_music.check(R.id.rb_music_yes);
            }
            else {
                rg_music.check(R.id.rb_music_no);
            }

            // Docs holds a JSON array of objects with Id and URL; each becomes a DocEditImage
            // shown in the holder but kept out of documents, so uploadImages never sends these
            // again.
            JSONArray object = new JSONArray(vehicle.Docs);
            for (int i = 0; i < object.length(); i++) {
                JSONObject item = object.getJSONObject(i);
                String id = item.getString("Id");
                DocEditImage docEditImage = new DocEditImage(this,id,null);
                docEditImage.setImage(item.getString("URL"));
                rl_rv_holder.addView(docEditImage);
            }

        }
        catch (Exception e){
            Log.e("ASA", Log.getStackTraceString(e));
        }

    }

    boolean CheckDocs(){
        boolean reply = true;

        // Documents are looked up but not validated, so this always passes
        for(int i=0;i<documents.size();i++){

            if(documents.containsKey(i+"")){
                DocImage image = documents.get(i+"");
            }
        }

        return reply;
    }
    /**
     * Walks the keys "0" up to count-1 and skips any that are missing, so gaps in the numbering
     * are tolerated; with count 3 and only "0" and "2" present, two AddImage requests are made.
     */
    void uploadImages(){
        Log.e("ASA", "Counter is " + count);
        for(int i=0;i<count;i++){
                if (documents.containsKey(i + "")) {
                    DocImage docImage = documents.get(i + "");

                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    // Each bitmap is JPEG-compressed at quality 90 and sent Base64-encoded
                    // together with the vehicle Id, one request per image.
                    docImage.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOS);

                    Map<String,String> map = new HashMap<>();
                    map.put("Id", vehicle.Id);
                    map.put("Image", Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT));

                    ApiManager.createFromBaseUrl("AddImage", map, "POST", new Callback() {
                        @Override
                        public void done(String reply) {

                            try {
                                JSONObject object = new JSONObject(reply);
                                String result = object.getString("Result");

                                if (result.equals("Success")) {
                                    Toast.makeText(getApplicationContext(), "Image uploaded successfully!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Failed to upload an Image!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Failed to upload an Image!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).execute();

                }
        }
        // pd is dismissed once the loop has started the requests; each upload reports its own
        // outcome in a separate toast from its callback.
        pd.dismiss();
        Toast.makeText(getApplicationContext(), "Vehicle details updated successfully!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick returns a code other than RESULT_OK and is ignored; a null
                // Intent or a decode failure lands in the catch and shows a toast.
                if(resultCode == RESULT_OK){
                    try {
                        Uri selectedImage = imageReturnedIntent.getData();
                        final Bitmap yourSelectedImage = cf.DecodeUri(selectedImage);
                        DocImage docImage = new DocImage(getApplicationContext(),"Edit_Vehicle",null);
                        docImage.setImage(yourSelectedImage);
                        // The image keeps its own key number; with count at 2 it is stored under
                        // "2" and count becomes 3, so the next pick gets "3".
                        docImage.counter = count;
                        documents.put(count + "", docImage);

                        rl_rv_holder.addView(docImage);
                        count++;

                    } catch (Exception e) {
                        Log.e("ASA", Log.getStackTraceString(e));
                        Toast.makeText(getApplicationContext(), "Couldn't select the image! Try again!", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }
}
