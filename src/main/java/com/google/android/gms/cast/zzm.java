package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

/**
 * Result carrying only a status. Metadata, application status and session id are null, and
 * getWasLaunched is false.
 */
final class zzm implements Cast.ApplicationConnectionResult {
    private Status a;

    zzm(Status status) {
        this.a = status;
    }

    public final ApplicationMetadata getApplicationMetadata() {
        return null;
    }

    public final String getApplicationStatus() {
        return null;
    }

    public final String getSessionId() {
        return null;
    }

    public final Status getStatus() {
        return this.a;
    }

    public final boolean getWasLaunched() {
        return false;
    }
}
