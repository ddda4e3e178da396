// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// says whether Play services can be used. This stand-in always can. Not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error ever comes from this stand-in, so none is resolvable. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** As the real one answers for an error it has no dialog for. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
