package com.lorvonor.musicplayer.mp3.hd.player.utils;

/**
 * An in-app item the user owns: its sku and the developer payload given when it was bought.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + ", payload:" + developerPayload + ")";
    }
}
