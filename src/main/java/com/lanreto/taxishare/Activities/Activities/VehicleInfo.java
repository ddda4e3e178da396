/*
 * Shows the details of one Vehicle received in the launching Intent under "Vehicle" and lets the
 * user make it the locally stored vehicle. onCreate binds every view first and then calls setup,
 * which writes the vehicle's fields into the text views. setup shows the Ac and Media flags as
 * "Available" or "Unavailable" and turns the Docs JSON text into one DocShowImage per entry. The
 * set button saves the vehicle through Local, shows a toast and opens HomeScreenActivity. Any
 * exception inside setup is only logged, so the views it had not reached yet keep their layout
 * text.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.CustomViews.DocShowImage;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleInfo extends AppCompatActivity {

    Local local;
    Vehicle vehicle;
    ImageView iv_backbutton;
    Button btn_set;
    ProgressDialog pd;

    View.OnClickListener btn_set_clk = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            local.setVehicle(vehicle);

            Toast.makeText(getApplicationContext(), "Vehicle set successfully!", Toast.LENGTH_SHORT).show();

            // finish() is not called and no intent flags are set, so this screen is not closed by
            // the button.
            Intent intent1 = new Intent(getApplicationContext(),HomeScreenActivity.class);
            startActivity(intent1);

        }
    };


    TextView tv_vehicle_type,tv_vehicle_fuel,tv_vehicle_model,tv_vehicle_brand,tv_vehicleno,tv_vehiclecolor,tv_music,tv_ac,tv_vehicle_capacity;
    LinearLayout rl_rv_holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicleinfo);

        local = new Local(getApplicationContext());
        // If the extra is missing, vehicle is null. setup then throws on its first field access,
        // and its catch logs the error, leaving every field blank.
        vehicle = (Vehicle) getIntent().getSerializableExtra("Vehicle");

        btn_set = (Button) findViewById(R.id.btn_set);
        btn_set.setOnClickListener(btn_set_clk);

        tv_vehiclecolor = (TextView) findViewById(R.id.tv_vehiclecolor);
        tv_vehicleno = (TextView) findViewById(R.id.tv_vehicleno);
        tv_vehicle_fuel = (TextView) findViewById(R.id.tv_vehicle_fuel);
        tv_vehicle_type = (TextView) findViewById(R.id.tv_vehicle_type);
        tv_vehicle_brand = (TextView) findViewById(R.id.tv_vehicle_brand);
        tv_vehicle_model = (TextView) findViewById(R.id.tv_vehicle_model);
        tv_vehicle_capacity = (TextView) findViewById(R.id.tv_vehicle_capacity);
        rl_rv_holder = (LinearLayout) findViewById(R.id.rl_rv_holder);

        tv_music = (TextView) findViewById(R.id.tv_music);
        tv_ac = (TextView) findViewById(R.id.tv_ac);

        iv_backbutton = (ImageView) findViewById(R.id.iv_backbutton);
        iv_backbutton.setOnClickListener( new View.OnClickListener(){


            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Must run after all findViewById calls, because setup writes into those views.
        setup();
    }

    void setup(){
        try{

            tv_vehicleno.setText(vehicle.VehicleNo);
            tv_vehicle_brand.setText(vehicle.Brand);
            // Capacity is turned into a String first, because passing a number straight to setText
            // would pick the overload that takes a string resource id.
            tv_vehicle_capacity.setText(vehicle.Capacity+"");
            tv_vehiclecolor.setText(vehicle.Color);
            tv_vehicle_model.setText(vehicle.Model);
            tv_vehicle_fuel.setText(vehicle.Fuel);
            tv_vehicle_type.setText(vehicle.Type);

            if(vehicle.Ac){
                tv_ac.setText("Available");
            }
            else
            {
                tv_ac.setText("Unavailable");
            }

            if(vehicle.Media){
                tv_music.setText("Available");
            }
            else
            {
                tv_music.setText("Unavailable");
            }

            // Docs must hold a JSON array whose objects each carry "Id", "Title" and "URL"
            // strings, since getString throws on a missing key. For example, with three entries
            // where the second lacks "Title", the first is shown, and the catch drops the second
            // and third.
            JSONArray object = new JSONArray(vehicle.Docs);
            for(int i = 0; i<object.length();i++)
            {
                JSONObject item = object.getJSONObject(i);
                item.getString("Id");

                // No attribute set is passed because the view is built in code. Views are appended
                // in array order.
                DocShowImage docShowImage = new DocShowImage(getApplicationContext(),null);
                docShowImage.setTitle(item.getString("Title"));
                docShowImage.setImage(item.getString("URL"));
                rl_rv_holder.addView(docShowImage);
            }



        }
        catch (Exception e)
        {
            Log.e("ASA", Log.getStackTraceString(e));
        }
    }
}
