/*
 * Drives the GooglePayAgent singleton against a GameServer on port 9123: an order number is looked
 * up on the server, a held one launches the billing flow, and a reported purchase is credited by
 * the server and answered with a toast. Each test gets a fresh server holding order A1001 for
 * gold_100.
 */
package com.lorbetro.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lorbetro.googleplay.utils.GooglePayAgent;
import com.lorbetro.ro.client.MainActivity2;
import com.lorbetro.stub.GameServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private GameServer server;
    /**
     * A singleton shared by all tests, so each test sets the product or order it relies on itself.
     */
    private final GooglePayAgent agent = GooglePayAgent.getInstance();

    @Before
    public void start() throws Exception {
        server = new GameServer("127.0.0.1", 9123);
        server.addOrder("A1001", "gold_100");
        Robolectric.setupActivity(MainActivity2.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    // runs the UI thread's queue until the condition holds
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private static long launches() {
        // Counts only launches that returned response code 0.
        return ShadowLog.getLogsForTag("Google Pay").stream().filter(log -> log.msg.contains("launchBillingFlow responseCode: 0")).count();
    }

    private static void buy(String token) throws Exception {
        // Purchase reads only purchaseToken and productIds from this JSON.
        Purchase purchase = new Purchase("{\"purchaseToken\":\"" + token + "\",\"productIds\":[\"gold_100\"]}", "sig");
        // Calls the agent's listener directly, as if billing had reported this purchase as paid.
        GooglePayAgent.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
    }

    @Test
    public void payByOrderNOLaunchesOnlyForAHeldOrder() throws Exception {
        agent.setProductId(null);
        agent.payByOrderNO("A9999");
        // A9999 is unknown to the server, so it answers state 0; waiting for that answer keeps it
        // apart from the next request.
        assertTrue(server.awaitAnswers(1, 10000));
        agent.payByOrderNO("A1001");
        // Only the held order launches the flow, which the billing client then reports as
        // cancelled.
        await(() -> launches() == 1 && ShadowLog.getLogsForTag("Google Pay").stream().anyMatch(log -> log.msg.contains("User canceled")));
        assertEquals("gold_100", agent.getProductId());
    }

    @Test
    public void getProductIdByMinaSetsTheProductId() throws Exception {
        agent.setProductId(null);
        agent.getProductIdByMina("A1001");
        await(() -> "gold_100".equals(agent.getProductId()));
    }

    @Test
    public void paidPurchaseIsCreditedOnceAndConsumed() throws Exception {
        agent.setOrderNO("A1001");
        buy("token-1");
        await(() -> "購買成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the next wait cannot match the toast already shown.
        ShadowToast.reset();
        buy("token-1");
        // The server credits each order only once, so the repeated purchase ends in the failure
        // toast.
        await(() -> "購買失败".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        server.stop();
        buy("token-1");
        // With the server gone the purchase cannot be credited, which also ends in the failure
        // toast.
        await(() -> "購買失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyTokenIsNotConsumed() {
        agent.consumePurchase("");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty token leads to no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
