package com.lorvonor.musicplayer.mp3.hd.player.utils;

/**
 * The outcome of a billing call of {@link IabHelper}: a response code (0, BILLING_RESPONSE_RESULT_OK,
 * is success) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
