/*
 * Supplies rows to a vehicle list by inflating item_vehicle for each Vehicle. Each row shows the
 * vehicle number with either a car icon or a bike icon, chosen by the vehicle's Type.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.R;

import java.util.ArrayList;

public class VehicleAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor is held by reference, and getCount and getItem read it
     * directly.
     */
    Context context;
    ArrayList<Vehicle> objects;
    LayoutInflater lInflater;
    CommonFunctions cf;
    Local local;

    public VehicleAdapter(Context context, ArrayList<Vehicle> products) {
        this.context = context;
        local=new Local(context);
        objects = products;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // используем созданные, но не используемые view
        View view = convertView;
        // Inflation happens only when no recycled row is offered; otherwise the old row is rebound
        // to this position.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_vehicle, parent, false);
        }

        Vehicle vehicle = getProduct(position);

        ImageView icons = (ImageView) view.findViewById(R.id.icons);
        // The match ignores case, so "CAR" or "car" gets the car icon, and any other value such as
        // "Bike" or "Van" gets the bike icon. Type must be non-null because equalsIgnoreCase is
        // called on it.
        if (vehicle.Type.equalsIgnoreCase("Car"))
            icons.setImageResource(R.drawable.car_icon);
        else
            icons.setImageResource(R.drawable.ic_vehicle_bike);
        ((TextView) view.findViewById(R.id.tv_vehicle)).setText(vehicle.VehicleNo);
        return view;
    }

    // товар по позиции
    Vehicle getProduct(int position) {
        // Casts the Object from getItem back to Vehicle.
        return ((Vehicle) getItem(position));
    }
}
