/*
 * Lets a signed-in user apply to become a driver by entering a license number and choosing a photo
 * of the license. Choosing the photo goes through the system picker, and onActivityResult decodes
 * the image into a Bitmap and shows it as a preview. Registering first posts the user id and
 * license number. Only when that returns Success is the photo compressed, Base64-encoded and
 * posted as a second request, and the progress dialog stays open across both calls. CheckInput
 * must run before sending, because it refreshes both the error count and the license number that
 * the register handler reads.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class RequestForDriverActivity extends AppCompatActivity {

    ProgressDialog pd;
    ImageView iv_backbutton;
    CommonFunctions cf;
    Bitmap yourSelectedLicense;
    Button btn_register, btn_choose_l;
    ImageView iv_license;
    /**
     * Request code for the image picker; onActivityResult handles only this code.
     */
    private static final int SELECT_LICENSE = 200;
    MaterialEditText et_licenseno;
    /**
     * Read once from Local in onCreate; its Id is sent in both server requests.
     */
    User currentUser;
    Local local;

    //VALUES TO BE CHECK
    int c = 0, license_status = 0;
    /**
     * Refreshed from the text field by each CheckInput call, which is the value sent as LicenseNo.
     */
    String licenseno = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_for_driver);

        cf=new CommonFunctions(this);
        pd = new ProgressDialog(this);
        local = new Local(this);
        currentUser = local.getUser();

        btn_register = (Button) findViewById(R.id.btn_register);
        iv_license = (ImageView) findViewById(R.id.iv_license);
        btn_choose_l = (Button) findViewById(R.id.btn_choose_l);

        btn_choose_l.setOnClickListener(btn_choose_l_clk);
        btn_register.setOnClickListener(btn_register_clk);
        et_licenseno = (MaterialEditText) findViewById(R.id.et_licenseno);
        iv_backbutton=(ImageView)findViewById(R.id.iv_backbutton);
        iv_backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    View.OnClickListener btn_choose_l_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_LICENSE);
        }
    };

    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckInput();
            // The dialog is not dismissed on the success path here; UploadImages dismisses it when
            // the second request replies.
            if (c == 0) {
                pd.setTitle("Registering");
                pd.setMessage("Please Wait...");
                pd.show();
                HashMap<String, String> map = new HashMap<>();
                map.put("UserId", currentUser.Id);
                map.put("LicenseNo", licenseno);
                ApiManager api = ApiManager.createFromBaseUrl("RequestForDriver", map, "POST", new Callback() {
                    @Override
                    public void done(String data) {
                        try {
                            JSONObject object = new JSONObject(data);
                            if (object.getString("Result").equals("Success")) {
                                // The photo is uploaded only after the driver request succeeds, so
                                // a failed first call never sends the image.
                                UploadImages();
                            } else {
                                pd.dismiss();
                                String status = object.getString("Status");
                                if (status.equals("Duplicate")) {
                                    Toast.makeText(getApplicationContext(), "Mobile no. is already registered.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception ex) {
                            pd.dismiss();
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                api.execute();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
           case SELECT_LICENSE:
                // A cancelled pick leaves any earlier bitmap and preview in place.
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedImage = imageReturnedIntent.getData();
                        // Any failure while decoding the chosen URI is caught below and leaves
                        // yourSelectedLicense unchanged.
                        yourSelectedLicense = cf.DecodeUri(selectedImage);
                        iv_license.setImageBitmap(yourSelectedLicense);
                        license_status = 1;
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Couldn't select the image! Try again!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Needs yourSelectedLicense to be non-null, which CheckInput ensures before the first request
     * is sent.
     */
    void UploadImages() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 90. Base64.DEFAULT wraps its output with line breaks, and the server
        // receives it that way.
        yourSelectedLicense.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        HashMap<String, String> map = new HashMap<>();
        map.put("Id", currentUser.Id);
        // Both the Image and License fields carry the same encoded license photo.
        map.put("Image", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        map.put("License", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        ApiManager api = ApiManager.createFromBaseUrl("AddUserImages", map, "POST", new Callback() {
            @Override
            public void done(String data) {
                try {
                    pd.dismiss();
                    JSONObject object = new JSONObject(data);
                    if (object.getString("Result").equals("Success")) {
                        // The activity closes on success; the toast still shows because it uses
                        // the application context.
                        finish();
                        Toast.makeText(getApplicationContext(), "Registered Successfully as a Driver!\n Authorization/Verification can take up to 2 days.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        api.execute();
    }

    void CheckInput() {
        // Reset on every call so an earlier failed attempt does not block a later valid one.
        c = 0;
        licenseno = et_licenseno.getText().toString();
        if (licenseno.equals("") || licenseno == null) {
            c++;
            et_licenseno.setError("Please Enter License number.");
        }
        // A missing photo counts as an error and shows a toast, but nothing is marked on the
        // license field.
        if (yourSelectedLicense == null) {
            c++;
            Toast.makeText(this, "Added your license image", Toast.LENGTH_SHORT).show();
        }
    }
}
