/*
 * Reads a saved preset and the selected system preset from SharedPreferences.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

import java.util.ArrayList;

public class equtils {

    /**
     * Deserializes the JSON stored under key with Gson. Malformed JSON is caught, and null is
     * returned in that case.
     */
    public static EqualizerActivity.obj_preset getSavedEqObject(SharedPreferences prefs, String key) {
        EqualizerActivity.obj_preset savedPreset = null;

        Gson gson = new Gson();
        try {
            String json = prefs.getString(key, "");
            savedPreset = gson.fromJson(json, EqualizerActivity.obj_preset.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return savedPreset;
    }

    /**
     * Returns the stored preset name's position in the system preset list, which equals its
     * equalizer preset number. It returns -1 when prefs is null or the name is absent. If a name
     * appears twice, the first match is used.
     */
    public static int getSelectedEqPresetIndex(EqualizerHelperClass eqHelper, SharedPreferences prefs) {
        int index = -1;
        if (prefs != null) {
            ArrayList<String> presetNames = eqHelper.getSystemPresetNames();
            String selected = prefs.getString(abyutils.preset_selected, "null");
            if (presetNames.contains(selected)) {
                index = presetNames.indexOf(selected);
            }
        }

        return index;
    }
}
