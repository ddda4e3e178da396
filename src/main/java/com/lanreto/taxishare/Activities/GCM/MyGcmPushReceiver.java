/*
 * Handles incoming GCM push messages for the ride-sharing flow. The payload's "message" extra is
 * parsed as JSON. Its "From" field picks a passenger, driver or admin branch, and its "Title"
 * picks the event within that branch. Each event rebuilds model objects such as Request or Ride
 * from the JSON. It then shows a system notification that opens a screen, sends a global broadcast
 * whose action names the event for screens already running, or does both. After the branch, a
 * local "pushNotification" broadcast is sent. Any parse or lookup failure is logged and ends
 * handling, so that final broadcast is skipped.
 */
package com.lanreto.taxishare.Activities.GCM;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.lanreto.taxishare.Activities.Activities.DriverRideActivity;
import com.lanreto.taxishare.Activities.Activities.Driver_Response;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.PassengerInfo;
import com.lanreto.taxishare.Activities.Activities.Ride_confirm_passenger;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Request;
import com.lanreto.taxishare.Activities.Models.Ride;

import org.json.JSONObject;

/**
 * The platform calls onMessageReceived once per delivered message. Both fields below are rewritten
 * on each call rather than relied on between messages.
 */
public class MyGcmPushReceiver extends GcmListenerService {
    /**
     * Recreated on every message; here it is only used to read the logged-in user's Loginas for
     * the log line.
     */
    Local local;
    private static final String TAG = "GCM";
    /**
     * Replaced with a new instance on every showNotificationMessage call.
     */
    private NotificationUtils notificationUtils;
    @Override
    public void onMessageReceived(String fromid, Bundle bundle) {
        local=new Local(getApplicationContext());
        // The push carries all its data as one JSON string under "message". If that key is absent,
        // msg is null and the JSONObject constructor throws, which the catch at the bottom logs.
        String msg=bundle.getString("message");
        Log.e(TAG, "GCM is  "+msg);
        try {
            JSONObject object = new JSONObject(msg);
            // From is mandatory because getString throws when the key is missing. Title uses
            // optString, which yields an empty string when absent. In the Passenger and Driver
            // branches an empty title matches no case, so only the final pushNotification
            // broadcast happens.
            String from=object.getString("From");
            String title=object.optString("Title");
            String loginas=  local.getUser().Loginas;
            Log.e(TAG,"Push received From "+from+", and title is "+title+" Logged in as "+loginas);
            // From values are compared case-sensitively against "Passenger", "Driver" and "ADMIN".
            // Any other value goes straight to the final broadcast.
            if(from.equals("Passenger")){
                // lat, lng and address start as empty strings, and these are what the Request
                // receives when the embedded location result is not a success.
                String pid,rid,amount,location,lat="",lng="",address="",startlat,startlng,endlat,endlng,start_add,end_add;
                Request request;
                Intent resultIntent;
                JSONObject locationjson;
                switch (title){
                    case "Request":
                        pid=object.getString("P_id");
                        rid=object.getString("R_id");
                        amount=object.getString("Amount");
                        location=object.getString("Location");
                        startlat=object.getString("StartLat");
                        startlng=object.getString("StartLng");
                        endlat=object.getString("EndLat");
                        endlng=object.getString("EndLng");
                        start_add=object.getString("Start_Add");
                        end_add=object.getString("End_Add");
                        // Location is itself a JSON-encoded string inside the payload, so it is
                        // parsed a second time. Only a Result equal to "Success" fills lat, lng
                        // and address.
                        locationjson= new JSONObject(location);
                        if(locationjson.getString("Result").equals("Success")){
                            lat=locationjson.getString("Lat");
                            lng=locationjson.getString("Lng");
                            address=locationjson.getString("Address");
                        }

                        String gender ="";
                        String govId="";
                        // PassengerInfo is optional, and when absent gender and govId reach the
                        // Request as empty strings. When it is present, both Gender and GovId must
                        // exist or getString throws.
                        if (object.has("PassengerInfo")) {
                            JSONObject passengerInfo = object.getJSONObject("PassengerInfo");
                            gender = passengerInfo.getString("Gender");
                            govId = passengerInfo.getString("GovId");
                        }

                        // Argument order is rid then pid, matching the Request constructor rather
                        // than its field declaration order.
                        request= new Request(rid, pid, amount, address, lat, lng,startlat,startlng,endlat,endlng,start_add,end_add,gender, govId);
                        resultIntent = new Intent(getApplicationContext(), PassengerInfo.class);
                        resultIntent.putExtra("Request", request);
                        // Reassigning title is harmless here because the switch has already chosen
                        // its case; from now on it is only notification text.
                        title = "New Ride Request";
                        String message = "New Request for your ride!";
                        showNotificationMessage(getApplicationContext(), title, message, resultIntent);
                        // The "DriverRequest" broadcast carries no extras; the Request object
                        // travels only inside the notification's intent.
                        Intent intent1 = new Intent("DriverRequest");
                        sendBroadcast(intent1);
                        break;

                    // message is the variable declared in the Request case. Java gives all cases
                    // one switch scope, and it is assigned here before use because that case's
                    // initialiser does not run when control jumps to this label.
                    case "PassengerConfirm":
                        resultIntent = new Intent(getApplicationContext(), DriverRideActivity.class);
                        pid=object.getString("P_id");
                        title = "Passenger accepted ride!";
                        message = "Passenger #"+pid+" accepted ride!";
                        showNotificationMessage(getApplicationContext(), title, message, resultIntent);
                        Intent intent = new Intent("DriverConfirm");
                        sendBroadcast(intent);
                        break;

                    // PassengerOut only informs running screens through the broadcast extras
                    // Start, End, Pid and Rid; no system notification is shown.
                    case "PassengerOut":
                        pid=object.getString("P_id");
                        rid=object.getString("R_id");
                        String start=object.getString("Start");
                        String end=object.getString("End");
                        Intent intent2 = new Intent("PassengerOut");
                        intent2.putExtra("Start", start);
                        intent2.putExtra("End", end);
                        intent2.putExtra("Pid", pid);
                        intent2.putExtra("Rid", rid);
                        sendBroadcast(intent2);
                        break;

                    // AbortedRide reads PassengerId rather than P_id and only shows a notification
                    // that opens HomeScreenActivity, with no broadcast.
                    case "AbortedRide":
                        String PassengerId=object.getString("PassengerId");
                        Intent i;
                        i= new Intent(this, HomeScreenActivity.class);
                        showNotificationMessage(getApplicationContext(), "Passenger Aborted", "#"+PassengerId+" Aborted the ride.", i);
                        break;
                }
            }
            else if(from.equals("Driver")){
                Log.e(TAG,"Inside DP");
                switch (title){
                    case "Response":
                        Log.e(TAG,"Inside response");
                        int id;
                        String startlat, startlng, endlat, endlng, start_add, end_add, vehicleNo, route, vehicleid, driverid, status, amount;
                        int timestamp;
                        int capacityFull;
                        Ride ride;
                        Intent resultIntent;
                        String message;
                        Log.e(TAG,"Object: "+object.toString());
                        // RideInfo and its nested VehicleInfo are both required here, as are
                        // Distance and Duration. A missing key throws and aborts the whole
                        // message.
                        JSONObject rideinfo = object.getJSONObject("RideInfo");
                            id = rideinfo.getInt("Id");
                            startlat = rideinfo.getString("StartLat");
                            startlng = rideinfo.getString("StartLng");
                            endlat = rideinfo.getString("EndLat");
                            endlng = rideinfo.getString("EndLng");
                            start_add = rideinfo.getString("Start_Add");
                            end_add = rideinfo.getString("End_Add");
                            timestamp = rideinfo.getInt("Timestamp");
                            vehicleNo = rideinfo.getString("VehicleNo");
                            vehicleid = rideinfo.getString("Vehicle_Id");
                            route = rideinfo.getString("Route");
                        JSONObject vehicleinfo = rideinfo.getJSONObject("VehicleInfo");
                            String vehicleColor=vehicleinfo.getString("Color");
                            String vehicleBrand=vehicleinfo.getString("Brand");
                            String vehicleModel=vehicleinfo.getString("Model");
                            driverid = rideinfo.getString("Driverid");
                            status = rideinfo.getString("Status");
                            capacityFull = rideinfo.getInt("CapacityFull");
                            // Amount comes from the top-level object, not from RideInfo.
                            amount = object.getString("Amount");
                            String distance = rideinfo.getString("Distance");
                            String duration = rideinfo.getString("Duration");
                            // The true argument fills Ride.Valid; the vehicle colour, brand and
                            // model from VehicleInfo follow vehicleNo.
                            ride = new Ride(id, startlat, startlng, endlat, endlng, timestamp, start_add, end_add, true, vehicleNo, vehicleColor,vehicleBrand,vehicleModel,driverid, vehicleid, status, capacityFull, route, distance, duration);
                        resultIntent = new Intent(getApplicationContext(), Driver_Response.class);
                        resultIntent.putExtra("Ride", ride);
                        resultIntent.putExtra("Amount", amount);
                        title = "Response from Driver ";
                        message = "Driver has suggested different amount!";
                        showNotificationMessage(getApplicationContext(), title, message, resultIntent);
                        // The same Ride and Amount go both into the notification intent, used when
                        // the user taps it, and into the PassengerResponse broadcast for a screen
                        // that is already open.
                        Intent intent2 = new Intent("PassengerResponse");
                        intent2.putExtra("Ride", ride);
                        intent2.putExtra("Amount", amount);
                        sendBroadcast(intent2);
                        break;

                    case "DriverConfirm":
                        // rideinfo, distance and duration are the variables declared in the
                        // Response case. Each must be assigned here because that case's
                        // initialisers are skipped when control enters at this label.
                        rideinfo= object.getJSONObject("RideInfo");
                        id = rideinfo.getInt("Id");
                        startlat = rideinfo.getString("StartLat");
                        startlng = rideinfo.getString("StartLng");
                        endlat = rideinfo.getString("EndLat");
                        endlng = rideinfo.getString("EndLng");
                        start_add = rideinfo.getString("Start_Add");
                        end_add = rideinfo.getString("End_Add");
                        timestamp = rideinfo.getInt("Timestamp");
                        String vehicleno = rideinfo.getString("VehicleNo");
                        vehicleid = rideinfo.getString("Vehicle_Id");
                        driverid = rideinfo.getString("Driverid");
                        status = rideinfo.getString("Status");
                        capacityFull = rideinfo.getInt("CapacityFull");
                        route = rideinfo.getString("Route");
                        amount = object.getString("Amount");
                        // Unlike Response, Distance and Duration are optional in this payload and
                        // default to empty strings.
                        distance = duration ="";
                        if (rideinfo.has("Distance"))
                            distance = rideinfo.getString("Distance");
                        if (rideinfo.has("Duration"))
                            duration = rideinfo.getString("Duration");
                        // Vehicle colour, brand and model are passed as empty strings because
                        // VehicleInfo is not read for this event.
                        ride = new Ride(id, startlat, startlng, endlat, endlng, timestamp, start_add, end_add, true, vehicleno,"","","",driverid, vehicleid, status, capacityFull, route,distance,duration);
                        resultIntent = new Intent(getApplicationContext(), Ride_confirm_passenger.class);
                        resultIntent.putExtra("Ride", ride);
                        resultIntent.putExtra("Amount", amount);
                        title = "Driver Confirmation";
                        message = "Driver has confirmed your seat!";
                        showNotificationMessage(getApplicationContext(), title, message, resultIntent);
                        Intent intent3 = new Intent("PassengerConfirm");
                        intent3.putExtra("Ride", ride);
                        intent3.putExtra("Amount", amount);
                        sendBroadcast(intent3);
                        showNotificationMessage(getApplicationContext(), title, message, resultIntent);
                        break;

                    // Remove broadcasts first so open screens can react, then shows a notification
                    // that opens HomeScreenActivity.
                    case "Remove":
                        Intent intent = new Intent("Remove");
                        sendBroadcast(intent);
                        Intent i= new Intent(getApplicationContext(), HomeScreenActivity.class);
                        showNotificationMessage(getApplicationContext(), "Attention", "Driver Removed you from ride!", i);
                        break;

                    // DriverCanceledRide is broadcast-only, with no extras and no notification.
                    case "DriverCanceledRide":
                        sendBroadcast(new Intent("DriverCanceledRide"));
                        break;
                }

            }
            else if(from.equals("ADMIN")){
                // ADMIN messages ignore Title. msg_title, msg_message and msg_timestamp must all
                // be present, since getString throws on a missing key even where the value is not
                // kept.
                String msg_title=object.getString("msg_title");
                String msg_message=object.getString("msg_message");
                object.getString("msg_timestamp");
                Intent intent=new Intent(getApplicationContext(), HomeScreenActivity.class);
                showNotificationMessage(getApplicationContext(), msg_title, msg_message, intent);
            }

            // Sent through LocalBroadcastManager, so only receivers registered inside this app
            // process see it, unlike the global sendBroadcast calls above. It runs only when no
            // exception was thrown earlier.
            Intent pushNotification = new Intent("pushNotification");
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        } catch (Exception e) {
            // Every exception, including a JSONException from a missing key, ends here after
            // logging and is not rethrown.
            Log.e(TAG,Log.getStackTraceString(e));
        }
    }


    /**
     * setFlags replaces any flags already on the intent with NEW_TASK plus CLEAR_TASK. NEW_TASK is
     * needed to start an activity from a service context, and together they clear the existing
     * task so the target screen opens on its own.
     */
    private void showNotificationMessage(Context context, String title, String message, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationUtils.showNotificationMessage(title, message, intent);
    }
}
