// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
// served by the registry). In this build Play services count as available: the stand-ins in
// stubs/com/google/android/gms take their place.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always ConnectionResult.SUCCESS: the stand-ins are part of the app. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be fixed by the user, since there is no Play Store to update from. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Null, as for any error that is not user-resolvable. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
