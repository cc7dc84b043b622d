/*
 * Single-method callback that receives a HashMap of PermissionsHelper.PermissionGrant values keyed
 * by string.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import java.util.HashMap;

public interface PermissionCallback {
    void onResponseReceived(HashMap<String, PermissionsHelper.PermissionGrant> permissionGrantArrayList);
}
