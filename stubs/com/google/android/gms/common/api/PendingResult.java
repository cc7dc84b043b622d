// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
// by the registry). The stand-in APIs answer at once, so the result is already there: await()
// returns it and a callback gets it on the main thread, as in Play services.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
