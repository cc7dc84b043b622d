// Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer (not served by
// the registry): the data changes handed to WearableListenerService.onDataChanged. The app reads
// none of its members.
package com.google.android.gms.wearable;

public class DataEventBuffer {
}
