// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastContext (not served
// by the registry). A Cast receiver is a device, so this is a plain in-process stand-in: there is
// no device until connectDevice connects one, which starts a CastSession and tells the
// CastStateListeners CastState.CONNECTED; disconnectDevice ends it and tells them NOT_CONNECTED.
// Call both on the main thread, where Play services calls the listeners.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static CastContext sharedInstance;

    private final List<CastStateListener> listeners = new ArrayList<CastStateListener>();
    private final SessionManager sessionManager = new SessionManager();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public synchronized void addCastStateListener(CastStateListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** A receiver called deviceName connects: a new session starts. */
    public void connectDevice(String deviceName) {
        sessionManager.setCurrentCastSession(new CastSession(deviceName));
        setCastState(CastState.CONNECTED);
    }

    /** The receiver goes away: the session ends. */
    public void disconnectDevice() {
        if (sessionManager.getCurrentCastSession() == null) return;
        sessionManager.setCurrentCastSession(null);
        setCastState(CastState.NOT_CONNECTED);
    }

    private void setCastState(int state) {
        List<CastStateListener> toTell;
        synchronized (this) {
            castState = state;
            toTell = new ArrayList<CastStateListener>(listeners);
        }
        for (CastStateListener listener : toTell) listener.onCastStateChanged(state);
    }
}
