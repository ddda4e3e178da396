/*
 * Plain holder for an account, including Password and the Loginas value the push receiver logs. It
 * is not Serializable, and Authorized is stored as an int.
 */
package com.lanreto.taxishare.Activities.Models;

public class User{
    public String Name,Loginas,Mobile,CODE,ISO;
    public String Id,Vehicles,Password;
    public int Authorized;

    public User( String name, String id, String vehicles, String password,String loginas,String mobile,int Authorized,String ISO,String CODE) {
        Name = name;
        Id = id;
        Vehicles = vehicles;
        Password = password;
        Loginas=loginas;
        Mobile=mobile;
        this.Authorized =Authorized;
        this.ISO=ISO;
        this.CODE=CODE;
    }
}
