/*
 * Adapts a list of Passenger objects for a ListView, showing each passenger's id, amount and
 * status in one row. The constructor keeps the caller's list by reference, so the list view
 * follows its current contents. Positions serve as item ids.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Models.Passenger;
import com.lanreto.taxishare.R;

import java.util.ArrayList;

/**
 * Custom Adapter to show the passengers of a ride along with their id, amount and status
 */

public class RidePassengerAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    ArrayList<Passenger> objects;

    public RidePassengerAdapter(Context context, ArrayList<Passenger> products) {
        this.context = context;
        objects = products;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_passenger, parent, false);
        }

        // Every field is set on each bind, so recycled rows never keep an earlier passenger's
        // values.
        Passenger passenger = getProduct(position);

        TextView tvUserId = (TextView) view.findViewById(R.id.item_passenger_tv_user_id);
        TextView tvRate = (TextView) view.findViewById(R.id.item_passenger_tv_rate);
        TextView tvStatus = (TextView) view.findViewById(R.id.item_passenger_tv_status);

        // The id is shown with a leading hash, so a Pid of 42 reads "#42".
        tvUserId.setText("#" + passenger.Pid);
        tvRate.setText(passenger.Amount);
        tvStatus.setText(passenger.Status);

        return view;
    }

    /**
     * Casts the stored item back to Passenger, because getItem returns Object as BaseAdapter
     * requires.
     */
    Passenger getProduct(int position) {
        return ((Passenger) getItem(position));
    }

}
