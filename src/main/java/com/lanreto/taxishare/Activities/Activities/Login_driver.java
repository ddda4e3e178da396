package com.lanreto.taxishare.Activities.Activities;

/**
 * Login as a driver.
 */
public class Login_driver extends LoginActivity {

    @Override
    String getRole() {
        return "Driver";
    }
}
