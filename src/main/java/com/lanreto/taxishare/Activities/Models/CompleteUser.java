/*
 * Holds a user's full profile as public string fields filled once by the constructor; it is not
 * Serializable, unlike the ride models passed in intents.
 */
package com.lanreto.taxishare.Activities.Models;

public class CompleteUser {
    public String Email,DOB,Gender,Address,Country,State,City,Emer1,Emer2,Image,Role,GovId,GovIdType;

    /**
     * Address comes after city in the parameter list even though it is declared earlier among the
     * fields, so callers must follow this order.
     */
    public CompleteUser(String email, String DOB, String gender, String country, String state, String city,String address, String emer1, String emer2, String image, String role, String govId, String govIdType) {
        Email = email;
        this.DOB = DOB;
        Gender = gender;
        Country = country;
        State = state;
        City = city;
        Address = address;
        Emer1 = emer1;
        Emer2 = emer2;
        Image= image;
        Role = role;
        GovId = govId;
        GovIdType = govIdType;
    }
}
