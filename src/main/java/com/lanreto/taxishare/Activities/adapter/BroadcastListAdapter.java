/*
 * Binds a list of Broadcast objects to item_broadcast rows, filling a recycled row when one is
 * offered instead of inflating a new one. The list reference is kept as given and swapped by
 * changeBase; getItem and getView index it directly and rely on being asked only for positions
 * below getCount.
 */
package com.lanreto.taxishare.Activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanreto.taxishare.Activities.pojo.dynamic.Broadcast;
import com.lanreto.taxishare.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * List adapter for admin broadcasts: each row shows the title, the message and the date sent.
 * A null list shows no rows.
 */
public class BroadcastListAdapter extends BaseAdapter {
    Context context;
    List<Broadcast> objects;
    LayoutInflater lInflater;

    public BroadcastListAdapter(Context context, List<Broadcast> objects) {
        this.context = context;
        this.objects = objects;
        // The inflater is fetched once here and reused for every new row.
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the rows with the given list.
     */
    public void changeBase(List<Broadcast> objects) {
        this.objects = objects;
        // Tells the attached list to call getCount and getView again for the new data.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever changeBase reorders or replaces the
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list adds the returned view itself.
            view = lInflater.inflate(R.layout.item_broadcast, parent, false);
        }
        Broadcast broadcast = objects.get(position);
        ((TextView) view.findViewById(R.id.item_b_tv_title)).setText(broadcast.getTitle());
        ((TextView) view.findViewById(R.id.item_b_tv_message)).setText(broadcast.getMessage());
        // The timestamp is in seconds; Date takes milliseconds.
        String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(broadcast.getTimestamp() * 1000L));
        ((TextView) view.findViewById(R.id.item_b_tv_time)).setText(time);
        return view;
    }
}
