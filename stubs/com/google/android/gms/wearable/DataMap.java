// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap (not served by the
// registry): the keyed values of a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> values;

    public DataMap() {
        this(new HashMap<String, Object>());
    }

    private DataMap(Map<String, Object> values) {
        this.values = values;
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    /** The asset stored under key, or null if there is none. */
    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    /** The long stored under key, or 0 if there is none. */
    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    DataMap copy() {
        return new DataMap(new HashMap<String, Object>(values));
    }
}
