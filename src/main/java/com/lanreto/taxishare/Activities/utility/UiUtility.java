package com.lanreto.taxishare.Activities.utility;

import android.app.Activity;
import android.content.Intent;

import com.lanreto.taxishare.Activities.Activities.Index;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Services.CurrentLocation;

public class UiUtility {

    /**
     * Logs out: wipes everything stored in Local, stops following the position and opens the
     * launcher as a new task in place of the current screens.
     */
    public static void destroyCurrentDataAndLogout(Local local, Activity activity) {
        local.clear();
        CurrentLocation.status = 0;
        activity.stopService(new Intent(activity, CurrentLocation.class));
        Intent intent = new Intent(activity, Index.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
