/*
 * Validates the mobile and password fields, posts them with the subclass's role to the Login call,
 * and on "Success" stores the returned user and profile in Local before moving to the next screen.
 * onCreate wires the two buttons. btn_login_clk checks the input, shows a blocking dialog and
 * starts ApiManager, whose callback runs on the UI thread, dismisses the dialog and reads the
 * reply. The text helper lets absent profile values become empty strings. The stored profile then
 * decides, through local.isCompleteUserSet, whether the user goes home or to
 * Complete_Registration.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.CompleteUser;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen shared by Login_driver and Login_passanger. Only the role differs: it is sent
 * as Role and stored as the user's Loginas.
 */
public abstract class LoginActivity extends AppCompatActivity {

    /**
     * pd is replaced on each login attempt; the reply callback dismisses whichever dialog is
     * current.
     */
    Button btn_login, btn_register;
    MaterialEditText et_mobile, et_password;
    ProgressDialog pd;
    Local local;

    /**
     * "Driver" or "Passenger".
     */
    abstract String getRole();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The next line copies this title into the on-screen heading, so it reads, for example,
        // "Driver Login".
        setTitle(getRole() + " Login");
        ((TextView) findViewById(R.id.tv_login_title)).setText(getTitle());
        local = new Local(getApplicationContext());

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_register = (Button) findViewById(R.id.btn_register);
        et_mobile = (MaterialEditText) findViewById(R.id.et_mobile);
        et_password = (MaterialEditText) findViewById(R.id.et_password);

        btn_login.setOnClickListener(btn_login_clk);
        btn_register.setOnClickListener(btn_register_clk);
    }

    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), Register.class);
            startActivity(intent);
        }
    };

    View.OnClickListener btn_login_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String mobile = et_mobile.getText().toString();
            final String password = et_password.getText().toString();
            int error = 0;
            // Both fields are checked before returning, so each empty one shows its own error at
            // once. Input of only spaces passes, since it is compared with "" untrimmed.
            if (mobile.equals("")) {
                error++;
                et_mobile.setError("Field is mandatory.");
            }
            if (password.equals("")) {
                error++;
                et_password.setError("Field is mandatory.");
            }
            if (error != 0) return;

            // The dialog can't be cancelled, so it blocks further taps until the reply arrives and
            // a second login can't start meanwhile.
            pd = new ProgressDialog(LoginActivity.this);
            pd.setMessage("Please wait...");
            pd.setTitle("Logging in");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();

            Map<String, String> map = new HashMap<String, String>();
            map.put("MobileNo", mobile);
            map.put("Password", password);
            map.put("Role", getRole());
            ApiManager.createFromBaseUrl("Login", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    pd.dismiss();
                    // null means the request itself failed, so nothing is parsed or stored.
                    if (reply == null) {
                        Toast.makeText(getApplicationContext(), "Could not connect to the server! Check your connection.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(reply);
                        // A reply without Result throws here and ends in the catch below with the
                        // generic message.
                        String result = object.getString("Result");
                        if (result.equals("Success")) {
                            JSONObject data = object.getJSONObject("Data");
                            // Complete_User, Name, Id, Vehicles and Authorized are required: if
                            // any is missing, the catch runs before setUser and nothing is stored.
                            // ISO, CODE and the profile fields go through text and may be absent.
                            JSONObject complete = data.getJSONObject("Complete_User");
                            // Vehicles is kept as the array's JSON text, as All_Vehicles parses it.
                            User user = new User(data.getString("Name"), data.getString("Id"), data.getString("Vehicles"),
                                    password, getRole(), mobile, complete.getInt("Authorized"),
                                    text(data, "ISO"), text(data, "CODE"));
                            // Once the user is stored, the profile values can't throw, because
                            // text returns "" for absent keys.
                            local.setUser(user);
                            CompleteUser completeUser = new CompleteUser(text(complete, "Email"), text(complete, "DOB"),
                                    text(complete, "Gender"), text(complete, "Country"), text(complete, "State"),
                                    text(complete, "City"), text(complete, "Address"), text(complete, "Emer1"),
                                    text(complete, "Emer2"), text(complete, "Image"), text(complete, "Role"),
                                    text(complete, "GovId"), text(complete, "GovIdType"));
                            local.setCompleteUser(completeUser);

                            Intent intent;
                            // finish below removes the login screen, so Back from the next screen
                            // doesn't return here.
                            if (local.isCompleteUserSet()) {
                                intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                            } else {
                                intent = new Intent(getApplicationContext(), Complete_Registration.class);
                            }
                            startActivity(intent);
                            finish();
                        } else if (result.equals("Error")) {
                            Toast.makeText(getApplicationContext(), "Invalid mobile number or password", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // The dialog was already dismissed before parsing, so only the message is
                        // left to show.
                        Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        }
    };

    /**
     * A missing or JSON null value reads as "", so a profile never filled in has an empty Email.
     */
    static String text(JSONObject object, String key) throws JSONException {
        // getString turns any other value into its string form, so a number such as 1 comes back
        // as "1".
        return object.isNull(key) ? "" : object.getString(key);
    }
}
