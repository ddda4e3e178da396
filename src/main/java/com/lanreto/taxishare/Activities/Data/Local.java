/*
 * Keeps the signed-in session in one SharedPreferences file: the user, the profile, the vehicle,
 * the current ride, the last location, the role and the phone-verification flag. Each setter
 * writes its keys in a single editor and calls apply(), so the values are visible to readers at
 * once, while the disk write happens in the background. Getters return a default for each missing
 * key. The isXSet methods test one sentinel field of the object they rebuild. clear() wipes
 * everything, but clearRide only resets the ride Id.
 */
package com.lanreto.taxishare.Activities.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.lanreto.taxishare.Activities.Models.CompleteUser;
import com.lanreto.taxishare.Activities.Models.Ride;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Models.Vehicle;

public class Local {

    SharedPreferences local;
    Context context;


    public Local(Context context) {
        this.context = context;
        // All accessors below share this one private "local" file.
        this.local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
    }

    /**
     * Passing a null string to putString removes that key, so a null field reads back later as "".
     */
    public void setUser(User user) {
        SharedPreferences.Editor editor = local.edit();
        editor.putString("User_Name", user.Name);
        editor.putString("User_Id", user.Id);
        editor.putString("User_Vehicles", user.Vehicles);
        editor.putString("User_Password", user.Password);
        editor.putString("User_Loginas", user.Loginas);
        editor.putString("User_Mobile", user.Mobile);
        editor.putInt("User_Authorized", user.Authorized);
        editor.putString("User_ISO", user.ISO);
        editor.putString("User_CODE", user.CODE);
        editor.apply();
    }

     public User getUser() {
        String Name = local.getString("User_Name","");
         String Id = local.getString("User_Id","");
         String Vehicles = local.getString("User_Vehicles","");
         String Password = local.getString("User_Password","");
         String Loginas = local.getString("User_Loginas","");
         String Mobile = local.getString("User_Mobile","");
         // Authorized defaults to 1 when it was never stored, unlike the string fields, which
         // default to "".
         int Authorized = local.getInt("User_Authorized", 1);
         String ISO = local.getString("User_ISO", "");
         String CODE = local.getString("User_CODE", "");
         return new User(Name, Id, Vehicles, Password, Loginas, Mobile, Authorized,ISO,CODE);
     }

     /**
      * Signed-in state depends only on Loginas being non-empty; after clear() it is false.
      */
     public boolean isUserSet()
     {
         User user = getUser();
         if(!user.Loginas.equals("")) return true;
         else return false;
     }


    /**
     * The profile keys are separate from the ones setUser writes, so saving either object leaves
     * the other's values untouched.
     */
    public void setCompleteUser(CompleteUser user) {
        SharedPreferences.Editor editor = local.edit();
        editor.putString("User_Email", user.Email);
        editor.putString("User_DOB", user.DOB);
        editor.putString("User_Gender", user.Gender);
        editor.putString("User_Country", user.Country);
        editor.putString("User_State", user.State);
        editor.putString("User_City", user.City);
        editor.putString("User_Address", user.Address);
        editor.putString("User_Emer1", user.Emer1);
        editor.putString("User_Emer2", user.Emer2);
        editor.putString("User_Image", user.Image);
        editor.putString("User_Role", user.Role);
        editor.putString("User_GovId", user.GovId);
        editor.putString("User_GovIdType", user.GovIdType);
        editor.apply();
    }

    public CompleteUser getCompleteUser() {
        String Email = local.getString("User_Email","");
        String DOB = local.getString("User_DOB","");
        String Gender = local.getString("User_Gender","");
        String Country = local.getString("User_Country","");
        String State = local.getString("User_State","");
        String City = local.getString("User_City","");
        String Address = local.getString("User_Address","");
        String Emer1 = local.getString("User_Emer1","");
        String Emer2 = local.getString("User_Emer2","");
        String Image = local.getString("User_Image","");
        String Role = local.getString("User_Role","");
        String GovId = local.getString("User_GovId","");
        String GovIdType = local.getString("User_GovIdType","");
        return new CompleteUser(Email,DOB,Gender,Country,State,City,Address,Emer1,Emer2,Image,Role,GovId,GovIdType);
    }

    public boolean isCompleteUserSet() {
        CompleteUser user = getCompleteUser();
        if(!user.Email.equals("")) return true;
        else return false;
    }

    public void setVehicle(Vehicle vehicle) {
        SharedPreferences.Editor editor = local.edit();
        editor.putString("Vehicle_Id", vehicle.Id);
        editor.putString("Vehicle_VehicleNo", vehicle.VehicleNo);
        editor.putString("Vehicle_VehicleType", vehicle.Type);
        editor.apply();
    }

    public Vehicle getVehicle() {
        String id = local.getString("Vehicle_Id","");
        // VehicleNo and Type default to the sentinel "Not Found" while id defaults to "", and
        // isVehicleSet tests for that sentinel.
        String vehicleno = local.getString("Vehicle_VehicleNo","Not Found");
        String vehicleType = local.getString("Vehicle_VehicleType","Not Found");
        return new Vehicle(id, vehicleno, vehicleType);
    }

    public boolean isVehicleSet() {
        Vehicle vehicle = getVehicle();
        if(!vehicle.VehicleNo.equals("Not Found")) return true;
        else return false;
    }

    public boolean isPhoneNumberVerified() {
        return local.getBoolean("IS_PHONE_NUMBER_VERIFIED", false);
    }

    public void setPhoneVerified(boolean phoneVerified) {
        SharedPreferences.Editor editor = local.edit();
        editor.putBoolean("IS_PHONE_NUMBER_VERIFIED", phoneVerified);
        editor.apply();
    }

    /**
     * This removes every key in the file, including the ride, the location, the role and the
     * phone-verification flag, not just the user.
     */
    public void clear() {
        SharedPreferences.Editor editor = local.edit();
        editor.clear();
        editor.apply();

    }

    /**
     * The end longitude is read from the Ride field named EndtLng. The timestamp is kept as an
     * int.
     */
    public void setRide(Ride ride) {
        SharedPreferences.Editor editor = local.edit();
        editor.putInt("Ride_Id", ride.Id);
        editor.putString("Ride_StartLat", ride.StartLat);
        editor.putString("Ride_StartLng", ride.StartLng);
        editor.putString("Ride_EndLat", ride.EndLat);
        editor.putString("Ride_EndLng", ride.EndtLng);
        editor.putInt("Ride_Timestamp", ride.Timestamp);
        editor.putString("Ride_Start_Address", ride.Start_Address);
        editor.putString("Ride_End_Address", ride.End_Address);
        editor.putBoolean("Ride_Valid", ride.Valid);
        editor.putString("Ride_VehicleNo", ride.VehicleNo);
        editor.putString("Ride_Status", ride.Status);
        editor.putInt("Ride_CapacityFull", ride.CapacityFull);
        editor.putString("Ride_Driverid", ride.Driverid);
        editor.putString("Ride_Vehicleid", ride.Vehicleid);
        editor.putString("Ride_Route", ride.Route);
        editor.putString("Ride_Distance", ride.Distance);
        editor.putString("Ride_Duration", ride.Duration);
        editor.apply();
    }

    /**
     * Only Ride_Id is reset to the -1 sentinel. The other ride keys stay, so getRide still returns
     * the old coordinates and addresses with Id -1.
     */
    public void clearRide() {
        SharedPreferences.Editor editor = local.edit();
        editor.putInt("Ride_Id", -1);
        editor.apply();

    }

    /**
     * A stored Id of -1 is treated as "no ride", whether it came from clearRide or from a ride
     * that was never saved.
     */
    public boolean isRideSet() {
        int Id = local.getInt("Ride_Id",-1);
        if(Id!=-1) return true;

        else return false;
    }

    public Ride getRide() {
        int Id = local.getInt("Ride_Id", -1);
        String StartLat = local.getString("Ride_StartLat", "");
        String StartLng = local.getString("Ride_StartLng", "");
        String EndLat = local.getString("Ride_EndLat", "");
        String EndLng = local.getString("Ride_EndLng", "");
        int Timestamp = local.getInt("Ride_Timestamp", 0);
        String Start_Address = local.getString("Ride_Start_Address", "");
        String End_Address = local.getString("Ride_End_Address", "");
        Boolean Valid = local.getBoolean("Ride_Valid", false);
        String VehicleNo = local.getString("Ride_VehicleNo", "");
        String Status = local.getString("Ride_Status", "");
        int CapacityFull = local.getInt("Ride_CapacityFull", 0);
        String Driverid = local.getString("Ride_Driverid", "");
        String Vehicleid = local.getString("Ride_Vehicleid", "");
        String Route = local.getString("Ride_Route", "");
        String Distance = local.getString("Ride_Distance", "");
        String Duration = local.getString("Ride_Duration", "");

        // The three empty strings fill constructor slots for which no key is read. Status is
        // passed after Vehicleid, which differs from the order setRide writes.
        return new Ride(Id, StartLat, StartLng, EndLat, EndLng, Timestamp, Start_Address, End_Address, Valid, VehicleNo, "", "", "", Driverid, Vehicleid, Status, CapacityFull, Route, Distance, Duration);

    }

    public void setCurrentLocation(LatLng latLng) {
        // A null location is ignored, and the previously stored coordinates stay.
        if(latLng!=null) {
            SharedPreferences.Editor editor = local.edit();
            // The coordinates are stored as decimal text; for example, latitude 18.5 becomes
            // "18.5", and getCurrentLocation parses it back.
            editor.putString("C_Lat", "" + latLng.latitude);
            editor.putString("C_Lng", "" + latLng.longitude);
            editor.apply();
        }
    }

    public LatLng getCurrentLocation() {
        // These fixed coordinates are returned when no location has been saved yet.
        // setCurrentLocation writes the only values that replace them.
        String lat = local.getString("C_Lat","18.9689");
        String lng = local.getString("C_Lng","72.8204");
        return new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
    }

    public void saveCurrentRoleInApp(int currentRole) {
        SharedPreferences.Editor editor = local.edit();
        editor.putInt("CURRENT_USER_ROLE", currentRole);
        editor.apply();
    }

    public int getCurrentRoleInApp() {
        // The role defaults to 0 when none has been saved, including after clear().
        return local.getInt("CURRENT_USER_ROLE", 0);
    }


}
