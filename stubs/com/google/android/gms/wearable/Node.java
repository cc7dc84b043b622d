// Stand-in for Google Play services' com.google.android.gms.wearable.Node (not served by the
// registry): a connected watch, known by its id. Nodes exist only once Wearable.addNode adds them.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
