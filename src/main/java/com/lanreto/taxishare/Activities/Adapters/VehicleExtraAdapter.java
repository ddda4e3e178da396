/*
 * Lists vehicles and gives each row an overflow icon that opens a popup menu with view, set and
 * edit actions. View opens VehicleInfo with the vehicle passed as the "Vehicle" extra. Set stores
 * the vehicle through Local, then opens HomeScreenActivity. Edit also stores the vehicle, then
 * opens Edit_Vehicle with the same extra. Every start uses FLAG_ACTIVITY_NEW_TASK, which Android
 * requires when the context passed in is not an Activity.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Activities.Edit_Vehicle;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.VehicleInfo;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.R;

import java.util.ArrayList;

public class VehicleExtraAdapter extends BaseAdapter {
    Context context;
    ArrayList<Vehicle> objects;
    LayoutInflater lInflater;
    Local local;

    public VehicleExtraAdapter(Context context, ArrayList<Vehicle> products) {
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
        // The row position serves as the id.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // используем созданные, но не используемые view
        View view = convertView;
        // Reuses a recycled row when one is offered; the click listener below is reset, so the
        // menu always acts on the current vehicle.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_vehicle_extra, parent, false);
        }

        // Declared final so the menu listener captures this row's vehicle.
        final Vehicle vehicle = getProduct(position);
        ((TextView)view.findViewById(R.id.tv_vehicle)).setText(vehicle.VehicleNo);

        ImageView icons = (ImageView) view.findViewById(R.id.icons);
        // Any Type other than "car", in any case, shows the bike icon.
        if (vehicle.Type.equalsIgnoreCase("Car"))
            icons.setImageResource(R.drawable.car_icon);
        else
            icons.setImageResource(R.drawable.ic_vehicle_bike);


        // Declared final because the popup menu anchors to this icon inside the listener.
        final ImageView extra = (ImageView) view.findViewById(R.id.iv_extra);
        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on each tap and anchored to the tapped icon.
                PopupMenu popup = new PopupMenu(context, extra);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.vehicle_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.menu_view:
                                Intent i=new Intent(context,VehicleInfo.class);
                                // Putting the Vehicle into the Intent compiles only because
                                // Vehicle is Serializable or Parcelable.
                                i.putExtra("Vehicle",vehicle);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                break;
                            case R.id.menu_set:
                                // The vehicle is stored before the activity starts, so it is
                                // already saved when the home screen opens.
                                local.setVehicle(vehicle);
                                Toast.makeText(context,"Vehicle set successfully!",Toast.LENGTH_SHORT).show();
                                Intent i1=new Intent(context, HomeScreenActivity.class);
                                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i1);
                                break;
                            case R.id.menu_edit:
                                // Edit stores the vehicle through Local and also passes it as an
                                // extra, so Edit_Vehicle gets it both ways.
                                local.setVehicle(vehicle);
                                Intent i2=new Intent(context, Edit_Vehicle.class);
                                i2.putExtra("Vehicle",vehicle);
                                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i2);
                                break;
                        }
                        // Returns true for every item, including ids no case matches, so every
                        // click counts as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

        return view;
    }

    // товар по позиции
    Vehicle getProduct(int position) {
        return ((Vehicle) getItem(position));
    }
}
