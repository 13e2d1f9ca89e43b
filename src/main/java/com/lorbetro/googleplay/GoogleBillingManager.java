/*
 * Wraps one process-wide BillingClient. getInstance returns the shared manager, createClient
 * builds the client and starts connecting, and purchase updates go to whichever
 * GoogleBillingListener is registered when they arrive. createClient must run first: until it
 * does, getBillingClient returns null and isReady returns false. endConn closes the connection.
 */
package com.lorbetro.googleplay;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class GoogleBillingManager {
    private static GoogleBillingManager instance;
    private BillingClient billingClient;
    private GoogleBillingListener billingListener;

    private GoogleBillingManager() {
    }

    public static GoogleBillingManager getInstance() {
        if (instance == null) {
            synchronized (GoogleBillingManager.class) {
                if (instance == null) {
                    instance = new GoogleBillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null context returns early and leaves any existing client in place; the client is built
     * from the application context rather than the context passed in.
     */
    public void createClient(Context context) {
        if (context == null) return;
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {

                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // The listener field is read when each update arrives, so
                        // setBillingListener may be called before or after createClient; with no
                        // listener set, updates are dropped.
                        if (billingListener != null) {
                            billingListener.onPurchasesUpdated(billingResult, list);
                        }
                    }
                }).build();
        startConn();
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingListener(GoogleBillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    private void startConn() {
        // A client that is already connected is not connected again. Setup success and
        // disconnection are only logged and nothing retries here, so callers must check isReady
        // themselves.
        if (isReady()) return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("TAG", "连接成功，可以开始操作了~~~");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("TAG", "连接失败");
            }
        });

    }

    public void endConn() {
        if (billingClient != null)
            billingClient.endConnection();
    }

}
