/*
 * Binds a raw JSONArray of rides to a ListView, parsing each item into a Ride every time its row
 * is drawn. Each row shows vehicle type, registration number and driver gender, and each of these
 * labels is clickable. The type opens RideInfo with the ride, the passenger's selected route and
 * the ride passed in at construction. The number opens a vehicle details dialog, and the gender
 * opens an ETA dialog. changeBase swaps in a new array and refreshes the list; a null array shows
 * as an empty list.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Activities.RideInfo;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Adapter to show items of Rides along with their vehicle type, registration number and driver gender
 */

public class RideAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    JSONArray objects;
    /**
     * Passed unchanged to RideInfo under the extra "RideAdd"; this adapter never reads it
     * otherwise.
     */
    Ride rideAddress;
    String passengerSelectedRoute;
    /**
     * Built from the same context as lInflater and used only for the vehicle dialog layout.
     */
    LayoutInflater inflater;

    public RideAdapter(Context context, JSONArray products, Ride rideAddress, String passengerSelectedRoute) {
        this.context = context;
        objects = products;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rideAddress = rideAddress;
        this.inflater = LayoutInflater.from(context);
        this.passengerSelectedRoute = passengerSelectedRoute;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        // Treats a null array as empty, so the list can be created before any rides arrive.
        return objects == null ? 0 : objects.length();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {

        // Returns null when there is no array or when the element at position is not a JSON
        // object.
        JSONObject json = null;
        if (objects != null) {
            try {
                json = objects.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_ride, parent, false);
        }

        // Every key below is required. One missing or mistyped field throws JSONException, which
        // is printed, and the view is returned with whatever texts and listeners it already had.
        try {
            JSONObject item = objects.getJSONObject(position);

            JSONObject vehicle = item.getJSONObject("VehicleInfo");
            int id = item.getInt("Id");
            String startLat = item.getString("StartLat");
            String startLng = item.getString("StartLng");
            String endLat = item.getString("EndLat");
            String endLng = item.getString("EndLng");
            int timestamp = item.getInt("Timestamp");
            String start_address = item.getString("Start_Add");
            String end_address = item.getString("End_Add");

            String vehicleNo = vehicle.getString("VehicleNo");
            String vehicleColor = vehicle.getString("Color");
            String vehicleBrand = vehicle.getString("Brand");
            String vehicleModel = vehicle.getString("Model");
            String vehicleType = vehicle.getString("Type");
            int vAC = vehicle.getInt("AC");
            int vMedia = vehicle.getInt("Media");

            String status = item.getString("Status");
            int capacityFull = item.getInt("CapacityFull");

            String vehicleid = item.getString("Vehicle_Id");
            String driverid = item.getString("Driverid");

            String time = item.getString("Time");
            String route = item.getString("Route");
            String distance = item.getString("Distance");
            String duration = item.getString("Duration");

            // The Ride is built here so the click handlers below can capture it. Vehicle_Type is
            // filled in after construction.
            final Ride ride = new Ride(id, startLat, startLng, endLat, endLng, timestamp, start_address, end_address,
                    true, vehicleNo, vehicleColor, vehicleBrand, vehicleModel, driverid, vehicleid, status, capacityFull,
                    route, distance, duration);
            ride.Vehicle_Type = vehicleType;

            // DriverInfo must be a nested object holding a Gender string, which is used only for
            // display.
            JSONObject driverInfo = item.getJSONObject("DriverInfo");
            String gender = driverInfo.getString("Gender");

            TextView tvVehicleType = (TextView) view.findViewById(R.id.item_ride_tv_vehicle_type);
            TextView tvRegNo = (TextView) view.findViewById(R.id.item_ride_tv_registration_number);
            TextView tvGender = (TextView) view.findViewById(R.id.item_ride_tv_gender);

            tvVehicleType.setText(vehicleType);
            tvRegNo.setText(vehicleNo);
            tvGender.setText(gender);

            tvVehicleType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, RideInfo.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is
                    // not an Activity, such as an application context.
                    intent.putExtra("Ride", ride).putExtra("passenger_selected_route", passengerSelectedRoute).putExtra("RideAdd", rideAddress).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                }
            });

            tvRegNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inflated with no parent because the dialog supplies its own container.
                    View vehicleDetails = inflater.inflate(R.layout.dialog_vehicle_info, null, false);

                    TextView tvRegNo = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_registration_number);
                    TextView tvBrand = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_brand);
                    TextView tvModel = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_model);
                    TextView tvColor = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_color);
                    TextView tvAC = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_ac);
                    TextView tvMedia = (TextView) vehicleDetails.findViewById(R.id.dialog_vi_tv_media);

                    tvRegNo.setText(ride.VehicleNo);
                    tvColor.setText(ride.VehicleColor);
                    tvBrand.setText(ride.VehicleBrand);
                    tvModel.setText(ride.VehicleModel);

                    //For Bike
                    if (vehicleType.equalsIgnoreCase("Bike")) {
                        // Bikes hide the AC and media rows entirely instead of showing "No".
                        LinearLayout llACMain = (LinearLayout) vehicleDetails.findViewById(R.id.dialog_vi_ll_ac_main);
                        LinearLayout llMediaMain = (LinearLayout) vehicleDetails.findViewById(R.id.dialog_vi_ll_media_main);
                        llACMain.setVisibility(View.GONE);
                        llMediaMain.setVisibility(View.GONE);
                    }


                    else {
                        // AC and Media are integer flags. 0 shows "No", and any other value, such
                        // as 1 or 2, shows "Yes".
                        if (vAC == 0) {
                            tvAC.setText("No");
                        } else {
                            tvAC.setText("Yes");
                        }
                        if (vMedia == 0) {
                            tvMedia.setText("No");
                        } else {
                            tvMedia.setText("Yes");
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(vehicleDetails).create().show();

                }
            });

            tvGender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    // The gender label's click shows the ride's Time field as the ETA, not any
                    // detail about the driver.
                    alertDialog.setMessage("ETA: " + time).create().show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Replaces the array by reference and redraws. Passing null empties the list through getCount.
     */
    public void changeBase(JSONArray rides_list) {
        objects = rides_list;
        notifyDataSetChanged();

    }

}
