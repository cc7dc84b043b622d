// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastStateListener (not
// served by the registry): told each new CastState.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
