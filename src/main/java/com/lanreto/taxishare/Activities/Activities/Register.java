/*
 * Collects a name, mobile number and password, checks them on the device, and posts them to the
 * server's Register action. Focus listeners show field errors as the user leaves a field, and the
 * register click runs its own checks again before sending anything. The progress dialog is created
 * on each click and dismissed in the response callback, which either opens Index on success or
 * reports a duplicate number or a general failure.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registration activity
 * For the new user to register with the application.
 */
public class Register extends AppCompatActivity {

    Button btn_register;
    MaterialEditText et_name, et_mobile, et_password, et_confirm_password;
    /**
     * Created inside the register click, so it is null until the button has been pressed.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Views
        btn_register = (Button) findViewById(R.id.btn_register);
        et_name = (MaterialEditText) findViewById(R.id.et_name);
        et_mobile = (MaterialEditText) findViewById(R.id.et_mobile);
        et_password = (MaterialEditText) findViewById(R.id.et_password);
        et_confirm_password = (MaterialEditText) findViewById(R.id.et_confirm_password);

        btn_register.setOnClickListener(btn_register_clk);
        et_mobile.setOnFocusChangeListener(f_mobile);
        et_password.setOnFocusChangeListener(f_pass);
        et_confirm_password.setOnFocusChangeListener(f_pass_con);
    }

    /**
     * Event of the register button
     */
    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new dialog is made on each click; the callback dismisses the dialog created by
            // that click.
            pd = new ProgressDialog(Register.this);
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            final String name = et_name.getText().toString();
            final String mobile = et_mobile.getText().toString();
            final String password = et_password.getText().toString();
            final String password_confim = et_confirm_password.getText().toString();
            // Counts failed checks. Every check runs even after one fails, so each bad field gets
            // its own error. For example, an empty name with mobile "98765" gives error = 2: one
            // for the empty-field group and one for the length.
            int error = 0;

            if (!password.equals(password_confim)) {
                error++;
                et_confirm_password.setError("Passwords do not match.");
            }

            // An empty confirm field raises the count here but gets no message of its own; it is
            // flagged only through the mismatch check above when the passwords differ.
            if (name.equals("") || mobile.equals("") || password.equals("") || password_confim.equals("")) {
                error++;
                if (name.equals("")) {
                    et_name.setError("Field is mandatory.");
                }

                if (mobile.equals("")) {
                    et_mobile.setError("Field is mandatory.");
                }

                if (password.equals("")) {
                    et_password.setError("Field is mandatory.");
                }
            }

            // Checks only that the text is exactly 10 characters long, not that each character is
            // a digit.
            if (mobile.length() != 10) {
                error++;
                et_mobile.setError("Please enter 10 digit mobile no.");
            }

            // The server is called only when every check passed; otherwise a single summary toast
            // is shown.
            if (error == 0) {
                pd.show();
                HashMap<String, String> map = new HashMap<>();
                map.put("Name", name);
                map.put("MobileNo", mobile);
                map.put("Password", password);
                ApiManager api = ApiManager.createFromBaseUrl("Register", map, "POST", new Callback() {
                    @Override
                    public void done(String data) {
                        pd.dismiss();
                        try {
                            JSONObject object = new JSONObject(data);
                            String result = object.getString("Result");
                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "Registered Successfully! Please Login!", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(getApplicationContext(), Index.class);
                                startActivity(intent);
                            } else if (result.equals("Error")) {
                                String status = object.getString("Status");
                                if (status.equals("Duplicate")) {
                                    Toast.makeText(getApplicationContext(), "Mobile No. is already registered!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                api.execute();
            } else {
                Toast.makeText(getApplicationContext(), "Please fill the form carefully", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Input events
     */
    View.OnFocusChangeListener f_mobile = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // b is the new focus state, so the check runs when the field loses focus.
            if (!b) {
                if (et_mobile.getText().toString().length() != 10) {
                    et_mobile.setError("Please enter 10 digit mobile no.");
                }
            }
        }
    };

    View.OnFocusChangeListener f_pass = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {
                String pass = et_password.getText().toString();
                String cpass = et_confirm_password.getText().toString();
                // The 5-character minimum is shown only when the field loses focus; the register
                // click does not check password length.
                if (et_password.getText().toString().length() < 5) {
                    et_password.setError("Min. password length is 5.");
                }

                // Clears a stale mismatch error on the confirm field once both passwords match and
                // are non-empty.
                if (pass.equals(cpass) && pass.length() > 0) {
                    et_confirm_password.setError(null);
                }
            }
        }
    };

    View.OnFocusChangeListener f_pass_con = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {
                String pass = et_password.getText().toString();
                String cpass = et_confirm_password.getText().toString();
                // Reports a mismatch when the confirm field loses focus; the error is cleared by
                // the password field's listener.
                if (!pass.equals(cpass)) {
                    et_confirm_password.setError("Passwords do not match!");
                }
            }
        }
    };
}
