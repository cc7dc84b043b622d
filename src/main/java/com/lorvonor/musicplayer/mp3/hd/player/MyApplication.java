/*
 * Runs once per process at start-up and sets shared state. It enables AppCompat vector drawables
 * from resources and initializes the ImageLoader singleton with abyutils.options as the default
 * display options. It also keeps a primary and a secondary color in static fields that any code
 * can read or replace. Both colors begin at the same fixed value, and changes live only in memory.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
    private static int primaryColor;
    private static int secondaryColor;

    static {
        primaryColor = 15345408;
        secondaryColor = 15345408;
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int getSecondaryColor() {
        return secondaryColor;
    }

    public static void setPrimaryColor(final int primaryColor) {
        MyApplication.primaryColor = primaryColor;
    }

    public static void setSecondaryColor(final int secondaryColor) {
        MyApplication.secondaryColor = secondaryColor;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions( abyutils.options)
                .threadPriority(Thread.NORM_PRIORITY)
                .build();
        // The ImageLoader must be initialized before any display call. Application.onCreate runs
        // before any activity or service, so it meets that need.
        ImageLoader.getInstance().init(config);

    }

}
