/*
 * Registers this device for push messages. onHandleIntent runs on the IntentService's worker
 * thread, where the blocking token request is made. The UpdateGCM call is then started from the
 * main looper, so ApiManager's callback also runs there. The "registrationComplete" local
 * broadcast, carrying the token, is sent whether or not UpdateGCM succeeded.
 */
package com.lanreto.taxishare.Activities.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Started with extra key=register: gets this device's push token, sends it to the server
 * (UpdateGCM), then sends the local broadcast "registrationComplete".
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other intent, or one without key=register, is ignored. The constant comes first, so
        // a missing extra is a plain false.
        if (intent != null && "register".equals(intent.getStringExtra("key"))) {
            registerGCM();
        }
    }

    private void registerGCM() {
        final String token;
        try {
            // getToken blocks, which is acceptable on this worker thread. On failure nothing is
            // sent to the server and no broadcast follows.
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get the push token: " + Log.getStackTraceString(e));
            return;
        }
        final Map<String, String> map = new HashMap<>();
        // A stored user is needed here, because getUser().Id is read without a check.
        map.put("Id", new Local(getApplicationContext()).getUser().Id);
        map.put("Token", token);
        // The call is started on the main thread, where its reply arrives too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ApiManager.createFromBaseUrl("UpdateGCM", map, "POST", new Callback() {
                    @Override
                    public void done(String reply) {
                        // A failed update is only logged. Listeners still get the broadcast, so
                        // they are not left waiting.
                        if (reply == null) Log.e(TAG, "UpdateGCM failed");
                        Intent registrationComplete = new Intent("registrationComplete");
                        registrationComplete.putExtra("token", token);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationComplete);
                    }
                }).execute();
            }
        });
    }
}
