/*
 * Collects the profile details and photo that finish a user's registration, then sends them to the
 * server in two steps. Pressing Continue runs CheckInput, which copies every field into the string
 * fields and counts failures in c; only when c is zero is the CompleteRegister request sent. A
 * Success reply triggers UploadImage, which posts the chosen bitmap to AddUserImage. Its Success
 * reply supplies the image URL, after which the details are stored locally as a CompleteUser and
 * HomeScreenActivity is started. The photo comes from the system picker and is handled in
 * onActivityResult.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.CompleteUser;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Complete_Registration extends AppCompatActivity {
    /**
     * Request code that ties the picker's result back to this screen in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    MaterialEditText et_email, et_dob, et_country, et_city, et_state, et_address, et_emer1, et_emer2;
    Spinner s_gender;
    CircleImageView iv_userimage;
    Button btn_continue, btn_choose;
    /**
     * Filled with Male then Female in onCreate, so when the value is read back by position,
     * spinner position 0 maps to Male and 1 to Female.
     */
    List<String> list_gender = new ArrayList<String>();
    /**
     * Decoded photo from the picker; UploadImage compresses it, so it must be set before that
     * method runs.
     */
    Bitmap yourSelectedImage;
    Local local;
    CommonFunctions cf;
    /**
     * image_status becomes 1 only after a photo is decoded and shown. c is the failure count
     * written by CheckInput and read right after it by the Continue handler.
     */
    int image_status = 0, c = 0;
    /**
     * Snapshots of the form taken by CheckInput; image later holds the URL returned by
     * AddUserImage.
     */
    String email = "", dob = "",country="", state = "", city = "", address = "", emer1 = "", emer2 = "", image = "";

    View.OnClickListener btn_continue_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Must run first, because it both validates the form and refreshes the string fields
            // that the map below reads.
            CheckInput();
            if (c == 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Id", local.getUser().Id);
                map.put("Email", email);
                map.put("Country",country);
                map.put("DOB", dob);
                map.put("State", state);
                // Gender is looked up in the list by the spinner's selected position rather than
                // taken from the spinner item.
                map.put("Gender", list_gender.get(s_gender.getSelectedItemPosition()));
                map.put("City", city);
                map.put("Address", address);
                map.put("Emer1", emer1);
                map.put("Emer2", emer2);
                ApiManager.createFromBaseUrl("CompleteRegister", map, "POST", new Callback() {
                    @Override
                    public void done(String reply) {
                        // A null or non-JSON reply, or one without Result, lands in the catch and
                        // shows the same message as a failed Result.
                        try {
                            JSONObject jsonObject = new JSONObject(reply);
                            if (jsonObject.getString("Result").equals("Success")) {
                                // The image upload starts only after the details are accepted.
                                // Because c is zero only when image_status is set,
                                // yourSelectedImage holds a decoded bitmap here.
                                UploadImage();
                                Toast.makeText(getApplicationContext(), "Details updated Successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
        }
    };
    View.OnClickListener btn_choose_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_registration);
        local = new Local(getApplicationContext());
        cf = new CommonFunctions(getApplicationContext());
        et_email = (MaterialEditText) findViewById(R.id.et_email);
        et_dob = (MaterialEditText) findViewById(R.id.et_dob);
        et_country=(MaterialEditText) findViewById(R.id.et_country) ;
        et_city = (MaterialEditText) findViewById(R.id.et_city);
        et_state = (MaterialEditText) findViewById(R.id.et_state);
        et_address = (MaterialEditText) findViewById(R.id.et_address);
        et_emer1 = (MaterialEditText) findViewById(R.id.et_emer1);
        et_emer2 = (MaterialEditText) findViewById(R.id.et_emer2);
        s_gender = (Spinner) findViewById(R.id.s_gender);
        iv_userimage = (CircleImageView) findViewById(R.id.iv_userimage);
        btn_continue = (Button) findViewById(R.id.btn_continue);
        btn_choose = (Button) findViewById(R.id.btn_choose);
        btn_continue.setOnClickListener(btn_continue_clk);
        btn_choose.setOnClickListener(btn_choose_clk);
        list_gender.add("Male");
        list_gender.add("Female");
        // The adapter is built after the list is filled, so the spinner shows both entries.
        ArrayAdapter<String> ad_types = new ArrayAdapter<String>(this, R.layout.spinner_item, list_gender);
        s_gender.setAdapter(ad_types);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick leaves the previous image and image_status untouched. If
                // decoding throws, the error is logged and shown and image_status keeps its old
                // value, so a failed first pick still blocks Continue.
                if (resultCode == RESULT_OK) {
                    try {
                        Uri imageUri = imageReturnedIntent.getData();
                        yourSelectedImage = cf.DecodeUri(imageUri);
                        iv_userimage.setImageBitmap(yourSelectedImage);
                        image_status = 1;
                    } catch (Exception e) {
                        Log.e("ASA", Log.getStackTraceString(e));
                        Toast.makeText(getApplicationContext(), "Couldn't select the image! Try again!", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    void UploadImage() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 90 in memory. The bytes are then Base64-encoded with
        // DEFAULT flags, which wrap lines, and sent as the Image string parameter.
        yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        Map<String, String> map = new HashMap<String, String>();
        map.put("Id", local.getUser().Id);
        map.put("Image", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
        ApiManager.createFromBaseUrl("AddUserImage", map, "POST", new Callback() {
            @Override
            public void done(String reply) {
                try {
                    JSONObject jsonObject = new JSONObject(reply);
                    if (jsonObject.getString("Result").equals("Success")) {
                        image = jsonObject.getString("URL");
                        // Saved only after both requests succeed, using the field snapshots from
                        // the last CheckInput, the spinner's current gender and the returned URL.
                        CompleteUser user = new CompleteUser(email, dob, list_gender.get(s_gender.getSelectedItemPosition()),country, state, city, address, emer1, emer2, image, "","","");
                        local.setCompleteUser(user);
                        login();
                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Every check runs, not just the first to fail, so all invalid fields show an error at once,
     * and each failure adds one to c. Email must match Patterns.EMAIL_ADDRESS and emer1 must be
     * exactly 10 characters (a 9-digit entry adds one to c). Country, state, city, address and
     * date of birth must be non-empty, a photo must be chosen, and emer2 is not checked.
     */
    void CheckInput() {
        // Reset so that failures from a previous attempt do not block this one.
        c = 0;
        email = et_email.getText().toString();
        country=et_country.getText().toString();
        state = et_state.getText().toString();
        city = et_city.getText().toString();
        address = et_address.getText().toString();
        emer1 = et_emer1.getText().toString();
        emer2 = et_emer2.getText().toString();
        dob = et_dob.getText().toString();
        if (email.equals("") || email == null) {
            c++;
            et_email.setError("Please enter your email address");
        } else {
            if (!isValidEmail(email)) {
                c++;
                et_email.setError("Please enter valid email address");
            }
        }
        if(country.equals("") || country==null){
            c++;
            et_country.setError("Please enter name of your country");
        }
        if (state.equals("") || state == null) {
            c++;
            et_state.setError("Please enter name of your state");
        }
        if (city.equals("") || city == null) {
            c++;
            et_city.setError("Please enter name of your city");
        }
        if (address.equals("") || address == null) {
            c++;
            et_address.setError("Please enter your address");
        }

        if (emer1.equals("") || emer1 == null) {
            c++;
            et_emer1.setError("Please enter Emergency contact No.");
        } else {
            if (emer1.length() != 10) {
                c++;
                et_emer1.setError("Please enter valid Emergency contact No.");
            }
        }
        if (dob.equals("") || dob == null) {
            c++;
            et_dob.setError("Please enter your date of birth");
        }
        if (image_status == 0) {
            c++;
            Toast.makeText(getApplicationContext(), "Please choose your picture", Toast.LENGTH_SHORT).show();
        }
    }

    void login() {
        Intent nextScreen = new Intent(getApplicationContext(), HomeScreenActivity.class);
        startActivity(nextScreen);
    }

    /**
     * Returns false for null before matching against the platform email pattern.
     */
    static boolean isValidEmail(String target) {
        return target != null
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
