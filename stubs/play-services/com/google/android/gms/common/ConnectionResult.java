// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// the outcome of connecting to Play services. Not the real library.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
