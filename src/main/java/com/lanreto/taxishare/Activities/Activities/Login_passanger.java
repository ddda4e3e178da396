package com.lanreto.taxishare.Activities.Activities;

/**
 * Login as a passenger.
 */
public class Login_passanger extends LoginActivity {

    @Override
    String getRole() {
        return "Passenger";
    }
}
