/*
 * Collects a name, mobile number and password and registers them with the server. On click the two
 * password fields are compared. Only when they match are Name, MobileNo and Password posted to
 * "Register" while a progress dialog is shown. The reply's Result, and on Error its Status, picks
 * the toast, and success opens the Loginas screen.
 */
package com.lanreto.taxishare.Activities.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Activities.Loginas;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Register_Frag extends Fragment {
    /*
    * Fields Declaration
    * */
    Button btn_register;

    /*
    * Controls Declaration
    * */
    EditText et_name, et_mobile, et_password, et_confirm_password;

    /**
     * Recreated on each click; the reply callback dismisses whatever dialog this field holds when
     * the reply arrives.
     */
    ProgressDialog pd;

    /*
    * Fragment Overrides
    * */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        /*
        * Initializing Controls
        * */

        btn_register = (Button) view.findViewById(R.id.btn_register);
        et_name = (EditText) view.findViewById(R.id.et_name);
        et_mobile = (EditText) view.findViewById(R.id.et_mobile);
        et_password = (EditText) view.findViewById(R.id.et_password);
        et_confirm_password = (EditText) view.findViewById(R.id.et_confirm_password);

        btn_register.setOnClickListener(btn_register_clk);
        return view;
    }

    View.OnClickListener btn_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            // Not cancelable, so the back key can't close the dialog while the request is pending.
            pd.setCancelable(false);
            String name, mobile, password, password_confim;
            name = et_name.getText().toString();
            mobile = et_mobile.getText().toString();
            password = et_password.getText().toString();
            password_confim = et_confirm_password.getText().toString();
            // Counts failed checks; the password match is the only check, so this ends as 0 or 1.
            int errors = 0;
            // The comparison is exact and case-sensitive: "Secret" against "secret" adds one
            // error.
            if (!password.equals(password_confim)) {
                errors++;
                Toast.makeText(getContext(), "Passwords are not matching!", Toast.LENGTH_SHORT).show();
            }
            if (errors == 0) {
                pd.show();
                Map<String, String> params = new HashMap<>();
                params.put("Name", name);
                params.put("MobileNo", mobile);
                params.put("Password", password);
                ApiManager.createFromBaseUrl("Register", params, "POST", new Callback() {
                    @Override
                    public void done(String reply) {
                        Log.d("ASA", "Result " + reply);
                        // Dismissed before parsing, so the dialog closes even when the reply is
                        // unusable.
                        pd.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(reply);
                            String Result = jsonObject.getString("Result");

                            if (Result.equals("Success")) {
                                Toast.makeText(getContext(), "Registered Successfully!", Toast.LENGTH_SHORT).show();
                                // A new Loginas activity is started; this fragment's activity is
                                // not finished here.
                                Intent intent = new Intent(getContext(), Loginas.class);
                                startActivity(intent);
                            } else if (Result.equals("Error")) {
                                String status = jsonObject.getString("Status");
                                if (status.equals("Duplicate")) {
                                    Toast.makeText(getContext(), "Mobile No. is already registered!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception ex) {
                            // Reached for a non-JSON reply, a missing Result, or a missing Status
                            // on Error, and shows the same generic message.
                            Toast.makeText(getContext(), "Something went wrong! Try again later!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();

            } else {
                // With one error, two toasts follow each other: the mismatch message and this form
                // message.
                Toast.makeText(getContext(), "Please fill the form carefully", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
