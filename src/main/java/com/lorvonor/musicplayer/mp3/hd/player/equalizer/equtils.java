package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class equtils {

    /**
     * A missing key yields "", for which Gson returns null. Malformed JSON also gives null. Other
     * exceptions propagate.
     */
    public static EqualizerActivity.obj_preset getSavedEqObject(SharedPreferences paramContext, String paramString) {
        EqualizerActivity.obj_preset localObj = null;

        Gson gson = new Gson();
        try {
            String json = paramContext.getString(paramString, "");
            EqualizerActivity.obj_preset preset = gson.fromJson(json, EqualizerActivity.obj_preset.class);
            localObj = preset;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return localObj;
    }

    /**
     * Returns -1 if prefs are null or the stored name matches no preset. With duplicate names, the
     * first match wins.
     */
    public static int getSeletedEqPresetIndex(EqualizerHelperClass paramEqualizerHelperClass, SharedPreferences paramSharedPreferences) {
        int i = -1;
        if (paramSharedPreferences != null) {
            ArrayList<String> localList = paramEqualizerHelperClass.getSystemPresetNames();
            String str = paramSharedPreferences.getString("preset_selected", "null");
            if (localList.contains(str)) {
                i = localList.indexOf(str);
            }
        }

        return i;
    }
}
