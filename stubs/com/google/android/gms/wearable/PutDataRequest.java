// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest (not served by
// the registry): a data item to put with Wearable.DataApi. Wearable.getDataItem(path) gives back
// the last one put, so its values can be read.
package com.google.android.gms.wearable;

public class PutDataRequest {

    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Asset getAsset(String key) {
        return dataMap.getAsset(key);
    }
}
