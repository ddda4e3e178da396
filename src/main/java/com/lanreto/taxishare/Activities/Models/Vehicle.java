/*
 * Serializable vehicle record. The three-argument constructor sets only Id, VehicleNo and Type,
 * leaving the other strings null, Capacity 0, and Ac and Media false. The full constructor sets
 * every field.
 */
package com.lanreto.taxishare.Activities.Models;

import java.io.Serializable;

public class Vehicle  implements Serializable{
    public String Id,VehicleNo,Type,Color,Brand,Model,Fuel,Docs;
    public int Capacity;
    public boolean Ac,Media;
    public Vehicle(String id, String vehicleNo, String vehicleType) {
        Id=id;
        VehicleNo=vehicleNo;
        Type=vehicleType;
    }

    public Vehicle(String id, String vehicleNo, String type, String color, String brand, String model, int capacity, String fuel, boolean ac, boolean media,String docs) {
        Id = id;
        VehicleNo = vehicleNo;
        Type = type;
        Color = color;
        Brand = brand;
        Model = model;
        Capacity = capacity;
        Fuel = fuel;
        Ac = ac;
        Media = media;
        Docs= docs;
    }
}
