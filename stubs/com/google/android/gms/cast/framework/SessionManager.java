// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionManager (not
// served by the registry): holds the session of the device CastContext.connectDevice connected.
package com.google.android.gms.cast.framework;

public class SessionManager {

    private volatile CastSession currentCastSession;

    SessionManager() {
    }

    /** The session with the connected device, or null while none is connected. */
    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    void setCurrentCastSession(CastSession session) {
        currentCastSession = session;
    }
}
