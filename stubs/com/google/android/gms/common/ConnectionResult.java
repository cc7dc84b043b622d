// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// the registry). Holds only the status code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
