/*
 * Serializable record of a ride request, built by the push receiver from a "Request" message and
 * sent to PassengerInfo as an intent extra. Coordinates and amount stay strings.
 */
package com.lanreto.taxishare.Activities.Models;

import java.io.Serializable;

public class Request implements Serializable{
    public String Pid,Rid,Amount,Address,Lat,Lng,StartLat,StartLng,EndLat,EndtLng,Start_Address,End_Address,Gender,GovId;

    /**
     * Gender and GovId arrive as empty strings when the message had no PassengerInfo block.
     */
    public Request(String rid, String pid, String amount, String address, String lat, String lng, String startlat, String startlng, String endlat, String endlng, String start_add, String end_add,String gender,String govId) {
        Rid = rid;
        Pid = pid;
        Amount = amount;
        Address = address;
        Lat=lat;
        Lng=lng;
        StartLat=startlat;
        StartLng=startlng;
        EndLat=endlat;
        EndtLng=endlng;
        Start_Address=start_add;
        End_Address=end_add;
        Gender=gender;
        GovId=govId;
    }
}
