// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// push messaging; only the scope that a push token is asked for. Not the real library.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
