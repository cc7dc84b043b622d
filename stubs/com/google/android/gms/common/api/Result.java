// Stand-in for Google Play services' com.google.android.gms.common.api.Result (not served by the
// registry): the outcome of a call made through a GoogleApiClient.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
