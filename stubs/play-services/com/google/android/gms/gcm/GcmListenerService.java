// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// the service that push messages are handed to. Whatever plays the phone's push connection calls
// onMessageReceived. Not the real library.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
