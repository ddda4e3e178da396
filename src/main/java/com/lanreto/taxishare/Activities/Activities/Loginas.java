package com.lanreto.taxishare.Activities.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanreto.taxishare.Activities.Fragments.Login_Frag;
import com.lanreto.taxishare.Activities.Fragments.Register_Frag;
import com.lanreto.taxishare.R;

/**
 * The login choice: Login_Frag (driver or passenger login) above Register_Frag (sign-up).
 */
public class Loginas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginas);
        setTitle("Login");
        // On re-creation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.act_la_fl_login, new Login_Frag())
                    .add(R.id.act_la_fl_register, new Register_Frag())
                    .commit();
        }
    }
}
