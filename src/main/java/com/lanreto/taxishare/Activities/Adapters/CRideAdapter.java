/*
 * Adapts a list of Ride objects for a ListView, showing each ride's start and end address, vehicle
 * number, formatted time and a status icon. The constructor keeps the given list by reference, so
 * getCount and getView reflect its current contents. The row position doubles as the item id.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Custom Adapter to show items of Rides along with their addresses, vehicle, time and status
 */

public class CRideAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    ArrayList<Ride> objects;

    public CRideAdapter(Context context, ArrayList<Ride> products) {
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
            view = lInflater.inflate(R.layout.item_completed_ride, parent, false);
        }

        // Rows are recycled, so every text and the status icon are set on each bind. This keeps a
        // reused view from showing any value from an earlier ride.
        Ride p = getProduct(position);

        ((TextView) view.findViewById(R.id.tv_start)).setText(p.Start_Address);
        ((TextView) view.findViewById(R.id.tv_destination)).setText(p.End_Address);
        ((TextView) view.findViewById(R.id.tv_vehicleno)).setText("Vehicle " + p.VehicleNo);
        // Timestamp is in seconds. Widening to long before multiplying by 1000 avoids int
        // overflow: 3,000,000 s becomes 3,000,000,000 ms, which is above the int maximum of
        // 2,147,483,647.
        long ts= (long) p.Timestamp;
        ts *= 1000;
        Log.e("ASA","Ts is "+ts);
        Date date = new Date(ts);
        // Formats in the device's default time zone and locale. H, m and s are not zero-padded, so
        // 9 hours, 5 minutes and 3 seconds appear as 9:5:3.
        SimpleDateFormat f = new SimpleDateFormat("EEE, MMM d, yyyy  H:m:s");
        String dateFormatted = f.format(date);
        ((TextView) view.findViewById(R.id.tv_time)).setText(dateFormatted);

        // Only the exact, case-sensitive status "Completed" gets the green tick; every other value
        // gets the red cross.
        if(p.Status.equals("Completed"))
        {
            // The themed getDrawable overload exists from Lollipop on, so older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {((ImageView)view.findViewById(R.id.iv_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.greentick,context.getTheme()));}

            else{((ImageView)view.findViewById(R.id.iv_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.greentick));}
        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {((ImageView)view.findViewById(R.id.iv_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.redcross,context.getTheme()));}
            else{
                ((ImageView)view.findViewById(R.id.iv_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.redcross));

            }

        }

        return view;
    }

    /**
     * Typed accessor over getItem, which BaseAdapter declares as returning Object.
     */
    Ride getProduct(int position) {
        return ((Ride) getItem(position));
    }

}
