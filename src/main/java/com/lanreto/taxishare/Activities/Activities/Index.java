package com.lanreto.taxishare.Activities.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanreto.taxishare.Activities.Data.Local;

/**
 * Launcher. A stored user goes home, or to Complete_Registration while the profile is missing;
 * anyone else goes to the login choice.
 */
public class Index extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Local local = new Local(this);
        Intent intent;
        if (local.isUserSet()) {
            if (!local.isCompleteUserSet()) {
                intent = new Intent(getApplicationContext(), Complete_Registration.class);
            } else {
                intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            }
        } else {
            intent = new Intent(getApplicationContext(), Loginas.class);
        }
        startActivity(intent);
        finish();
    }
}
