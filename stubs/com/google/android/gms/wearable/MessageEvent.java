// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent (not served by
// the registry): a message from a watch, of which the app reads the path.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
