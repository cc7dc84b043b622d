// Stand-in for Flurry's analytics com.flurry.android.FlurryAgent (the version the app was written
// for is not served). Analytics are not part of this build: the stand-in sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }
}
