/*
 * Offers a choice between driver and passenger login. onCreateView inflates the layout, finds the
 * two buttons and attaches one click listener to each, and each listener starts its own login
 * activity. The listeners are field initializers, so they already exist when onCreateView attaches
 * them.
 */
package com.lanreto.taxishare.Activities.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanreto.taxishare.Activities.Activities.Login_driver;
import com.lanreto.taxishare.Activities.Activities.Login_passanger;
import com.lanreto.taxishare.R;

public class Login_Frag extends Fragment {
    Button btn_driver, btn_passanger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loginas, container, false);
        btn_driver = (Button) view.findViewById(R.id.btn_driver);
        btn_passanger = (Button) view.findViewById(R.id.btn_passanger);
        btn_driver.setOnClickListener(btn_driver_clk);
        btn_passanger.setOnClickListener(btn_passanger_clk);
        return view;
    }

    View.OnClickListener btn_driver_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No extras are added to the intent, so the login screen receives nothing from this
            // one.
            Intent intent = new Intent(getContext(),Login_driver.class);
            startActivity(intent);
        }
    };
    View.OnClickListener btn_passanger_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(),Login_passanger.class);
            startActivity(intent);
        }
    };
}
