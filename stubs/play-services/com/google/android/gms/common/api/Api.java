// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// names a Play services API that a GoogleApiClient may use. Not the real library.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
