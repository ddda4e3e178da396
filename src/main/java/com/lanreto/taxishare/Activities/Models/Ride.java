/*
 * Serializable ride record passed between screens in intent extras, with three constructors that
 * fill different subsets of fields. Whatever a constructor skips keeps the Java default of 0,
 * false or null. The exception is Time, which starts as "Unknown" until setTime changes it.
 */
package com.lanreto.taxishare.Activities.Models;

import java.io.Serializable;

public class Ride implements Serializable{
    public int Id,Timestamp,Pick_Timestamp,Drop_Timestamp,CapacityFull;
    public String StartLat,StartLng,EndLat,EndtLng,Start_Address,End_Address,Driverid,Vehicleid,VehicleNo,VehicleColor,Vehicle_Type,VehicleBrand,VehicleModel;
    public String Distance,Duration;
    public String Time="Unknown",Status,Route;
    public boolean Valid;


    /**
     * Full form used by the push receiver. It leaves Pick_Timestamp, Drop_Timestamp and
     * Vehicle_Type unset, and takes vehicleno before the colour, brand and model strings.
     */
    public Ride(int id, String startlat, String startlng, String endlat, String endlng,int timestamp, String start_add, String end_add,boolean valid,String vehicleno,String vehicleColor,String vehicleBrand, String vehicleModel,String driverid, String vehicleId,String status,int capacityFull,String route,String distance,String duration) {
        Id=id;
        StartLat=startlat;
        StartLng=startlng;
        EndLat=endlat;
        EndtLng=endlng;
        Timestamp=timestamp;
        Start_Address=start_add;
        End_Address=end_add;
        Valid=valid;
        Driverid=driverid;
        Vehicleid=vehicleId;
        VehicleNo=vehicleno;
        VehicleColor=vehicleColor;
        VehicleBrand=vehicleBrand;
        VehicleModel=vehicleModel;
        Status=status;
        CapacityFull=capacityFull;
        Route=route;
        Distance=distance;
        Duration=duration;
    }

    /**
     * Form carrying pick and drop timestamps. It leaves VehicleColor, VehicleBrand, VehicleModel,
     * CapacityFull, Distance and Duration at their defaults.
     */
    public Ride(int id, String startlat, String startlng, String endlat, String endlng,int timestamp, String start_add, String end_add,boolean valid,String vehicleno,String driverid, String vehicleId,String status,int pick_time,int drop_time,String route) {
        Id=id;
        StartLat=startlat;
        StartLng=startlng;
        EndLat=endlat;
        EndtLng=endlng;
        Timestamp=timestamp;
        Start_Address=start_add;
        End_Address=end_add;
        Valid=valid;
        Driverid=driverid;
        Vehicleid=vehicleId;
        VehicleNo=vehicleno;
        Status=status;
        Pick_Timestamp=pick_time;
        Drop_Timestamp=drop_time;
        Route=route;
    }

    /**
     * Addresses only: Id is 0, Valid is false, and every other string except Time stays null.
     */
    public Ride(String start_add, String end_add) {
        Start_Address=start_add;
        End_Address=end_add;
    }

    public void setTime(String time){
        Time=time;
    }
}
