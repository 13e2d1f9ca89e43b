/*
 * Robolectric tests of billing set-up: the activity's lifecycle drives GooglePayAgent's connect
 * and disconnect, and GoogleBillingManager wraps one billing client that forwards purchase updates
 * to its listener. The billing client here finishes its connection at once and reports every
 * purchase flow as cancelled.
 */
package com.lorbetro.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.lorbetro.googleplay.utils.GooglePayAgent;
import com.lorbetro.ro.client.MainActivity2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Searches the log lines Robolectric captured under the agent's tag for the given text.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Google Pay").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void startSetsUpBillingAndDestroyDisconnects() {
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
        GooglePayAgent agent = GooglePayAgent.getInstance();
        assertEquals("127.0.0.1", MainActivity2.gameMainServerIp);
        // True as soon as setup returns, because the billing client reports setup finished during
        // startConnection.
        assertTrue(agent.isBillingSetupFinished);

        agent.onBillingServiceDisconnected();
        // A service disconnect does not clear the flag.
        assertTrue(agent.isBillingSetupFinished);

        controller.destroy();
        // destroy disconnected the agent, so its client is no longer ready and queryPurchases only
        // logs.
        agent.queryPurchases();
        assertTrue(logged("queryPurchases: BillingClient is not ready"));
    }

    @Test
    public void billingManagerConnectsForwardsUpdatesAndEnds() {
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        GoogleBillingManager manager = GoogleBillingManager.getInstance();
        manager.createClient(activity);
        assertTrue(manager.isReady());

        List<BillingResult> updates = new ArrayList<>();
        manager.setBillingListener(new GoogleBillingListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                updates.add(result);
            }
        });
        manager.getBillingClient().launchBillingFlow(activity, BillingFlowParams.newBuilder().build());
        // The cancel is posted to the main looper, so idling it delivers the update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updates.get(0).getResponseCode());

        manager.endConn();
        assertFalse(manager.isReady());
        BillingClient client = manager.getBillingClient();
        manager.createClient(null);
        // After endConn, createClient keeps the existing client instead of building another, even
        // when given no context.
        assertSame(client, manager.getBillingClient());
    }
}
