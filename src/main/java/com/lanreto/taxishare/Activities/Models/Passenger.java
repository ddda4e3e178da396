/*
 * Serializable record of one passenger within a ride, with coordinates, amount and status kept as
 * strings as received. The constructor leaves Rating and BRating null for callers to fill.
 */
package com.lanreto.taxishare.Activities.Models;

import java.io.Serializable;

public class Passenger implements Serializable{
    public String Pid,Rid,Amount,Address,StartLat,StartLng,EndLat,EndtLng,Start_Address,End_Address,Status,BRating;
    public String Rating,Lat,Lng;

    /**
     * Parameter order starts rid then pid, the reverse of the field declarations.
     */
    public Passenger(String rid, String pid, String amount, String address,String lat,String lng,String startlat,String startlng,String endlat,String endlng,String start_add,String end_add,String status) {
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
        Status=status;
    }
}
