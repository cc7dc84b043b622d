package com.lorvonor.musicplayer.mp3.hd.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's in-app billing client, written as a stand-in for the store's billing service, which
 * this build does not have. It answers unpaid: setup succeeds, the inventory holds no purchase,
 * and a purchase flow ends unpaid (a failure result, no purchase). The only way a purchase is
 * owned is a test's own call to {@link #recordPurchaseForTest}; no app code calls it.
 * <p>
 * As with the store's service, results come back later on the main thread, and only one
 * asynchronous operation (inventory query or purchase flow) runs at a time; starting a second one
 * throws {@link IabAsyncInProgressException}. After dispose no listener is called.
 * <p>
 * No signed data comes from the stand-in, so the public key given to the constructor has nothing
 * to verify and is not kept.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final String TAG = "IabHelper";

    // Purchases recorded by tests, by sku. Shared by every helper, as the store's account is.
    private static final Map<String, Purchase> recordedPurchases = new HashMap<String, Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private boolean setupStarted = false;
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean disposeAfterAsync = false;
    private String asyncOperation = null;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: the user now owns sku, bought with this developer payload. Every later
     * inventory query lists it.
     */
    public static void recordPurchaseForTest(String sku, String developerPayload) {
        synchronized (recordedPurchases) {
            recordedPurchases.put(sku, new Purchase(sku, developerPayload));
        }
    }

    /** For tests only: forgets every recorded purchase (the record outlives a single test). */
    public static void clearPurchasesForTest() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupStarted) throw new IllegalStateException("IAB helper is already set up.");
        setupStarted = true;
        logDebug("Starting in-app billing setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                setupDone = true;
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (recordedPurchases) {
                    for (Purchase purchase : recordedPurchases.values()) inventory.addPurchase(purchase);
                }
                flagEndAsync();
                if (!disposed && listener != null)
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * There is no store to pay at, so the flow ends unpaid: the listener gets a failure result
     * (BILLING_RESPONSE_RESULT_USER_CANCELED) and no purchase.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: inapp");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null)
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                            "Purchase of " + sku + " ended unpaid: no store to pay at"), null);
            }
        });
    }

    /**
     * True if the result belonged to a purchase flow of this helper. Its flows end without
     * starting the store's screen, so none waits on an activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Disposes now, or once the running asynchronous operation ends. */
    public void disposeWhenFinished() {
        synchronized (this) {
            if (asyncOperation != null) {
                logDebug("Will dispose after async operation finishes.");
                disposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    private void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (this) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = null;
            disposeNow = disposeAfterAsync;
        }
        if (disposeNow) dispose();
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
