// Stand-in for Google Play services' com.google.android.gms.wearable.Asset (not served by the
// registry): a blob (such as album art) sent with a data item.
package com.google.android.gms.wearable;

public class Asset {

    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) throw new IllegalArgumentException("Asset data cannot be null");
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return data.clone();
    }
}
