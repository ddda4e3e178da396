/*
 * Lets a user set a new password. The screen reads the user id passed in the launching intent and
 * checks the two typed passwords when the button is pressed. It then posts the id and password to
 * the ChangePassword endpoint through ApiManager. A non-cancelable progress dialog blocks the
 * screen until the callback runs, and the callback closes the activity only when the reply's
 * Result field reads Success. The toolbar's up arrow also closes the screen.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private static final String TAG = "ChangePasswordActivity";
    Toolbar toolbar;
    /**
     * Read from the USER_ID extra in onCreate and sent as the UserId parameter; it stays null when
     * the intent carries no extras.
     */
    String USER_ID;
    MaterialEditText metNewPassword;
    MaterialEditText metRetypePassword;
    Button bChangePassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            toolbar.setTitle("Change password");

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                USER_ID = b.getString("USER_ID");
            }
        }

        metNewPassword = (MaterialEditText) findViewById(R.id.act_cp_met_new_password);
        metRetypePassword = (MaterialEditText) findViewById(R.id.act_cp_met_retype_password);
        bChangePassword = (Button) findViewById(R.id.act_cp_b_change_password);

        bChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass1 = metNewPassword.getText().toString().trim();
                String pass2 = metRetypePassword.getText().toString().trim();

                // The checks run in order, and only the first one that fails sets an error: empty,
                // then shorter than 8 characters after trimming, then different from the retyped
                // field. For example, "abc1234" (7 characters) fails as too short, while
                // "abc12345" against "abc12346" fails the match check.
                if (pass1.length() == 0)
                    metNewPassword.setError("Enter new password");
                else if (pass1.length() < 8)
                    metNewPassword.setError("Password too short");
                else if (!pass1.equals(pass2))
                    metRetypePassword.setError("Password does not match");
                else {
                    // Non-cancelable, so the user cannot act again until the callback dismisses
                    // it.
                    final ProgressDialog progressDialog = new ProgressDialog(ChangePasswordActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Updating password");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Map<String, String> map = new HashMap<>();
                    map.put("UserId", USER_ID);
                    map.put("Password", pass1);
                    Log.e(TAG, "param: UserId=" + USER_ID);
                    ApiManager.createFromBaseUrl("ChangePassword", map, "POST", new Callback() {
                        @Override
                        public void done(String reply) {
                            // Dismissed first so the dialog closes on every outcome below,
                            // including a null or unparseable reply.
                            progressDialog.dismiss();
                            Log.e(TAG, "ChangePassword: " + reply);
                            if (reply != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(reply);
                                    // Only an exact Success value finishes the activity. Any other
                                    // Result, a missing Result key (getString throws
                                    // JSONException) or bad JSON shows the generic error string
                                    // and keeps the screen open.
                                    if (jsonObject.getString("Result").equals("Success")) {
                                        Toast.makeText(ChangePasswordActivity.this, "Password changed successfully", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.unknown_error_occurred), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.unknown_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(ChangePasswordActivity.this, getString(R.string.unknown_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
                }
            }
        });
    }

    /**
     * The home item is the up arrow enabled in onCreate; it closes the screen and reports the
     * event as handled, while any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
