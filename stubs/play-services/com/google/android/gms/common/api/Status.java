// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// the result of a Play services call. Not the real library.
package com.google.android.gms.common.api;

public final class Status {
}
