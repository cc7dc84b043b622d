package com.lorvonor.musicplayer.mp3.hd.player.extras;

/**
 * Holds the answer type that PermissionCallback reports for each permission.
 */
public class PermissionsHelper {

    /**
     * What the user answered for one permission.
     */
    public enum PermissionGrant {
        GRANTED,
        DENIED
    }
}
