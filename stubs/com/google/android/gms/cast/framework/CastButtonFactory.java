// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastButtonFactory (not
// served by the registry, nor is the mediarouter library that draws the real route button). It
// shows the menu item that the route button sits on.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null)
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        item.setVisible(true);
        return item;
    }
}
