// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataMapRequest (not served
// by the registry): builds a data item for a path from a DataMap.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/"))
            throw new IllegalArgumentException("A data item path must start with '/': " + path);
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** A snapshot: later changes to the DataMap do not reach the request. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }
}
