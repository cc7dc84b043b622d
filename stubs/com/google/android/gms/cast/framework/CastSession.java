// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastSession (not served
// by the registry): the session with one connected receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    private final String deviceName;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The name the device was connected with (Play services has it as the device's friendly name). */
    public String getDeviceName() {
        return deviceName;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
