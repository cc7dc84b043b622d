package com.lorvonor.musicplayer.mp3.hd.player.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as {@link IabHelper#queryInventoryAsync} found them.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The purchase of this sku, or null if the user does not own it. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
