/*
 * Saves a SharedPreferences editor through apply when Editor has that method, which is looked up
 * once by reflection at class load. It falls back to commit when the method is missing or the
 * reflective call throws.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {

    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
        }
        // A null result here makes every apply call use commit.
        return null;
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException | IllegalAccessException ignored) {
            }
        }
        editor.commit();
    }
}
