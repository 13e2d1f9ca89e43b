/*
 * Runs the app in Robolectric against a local GameServer and pays each order from the orders
 * property in turn, printing whether a billing flow was launched and which toasts appeared.
 */
package com.lorbetro.ro.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorbetro.googleplay.utils.GooglePayAgent;
import com.lorbetro.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The host's part: starts MainActivity2 and pays the orders of -Dorders=NO=payID,... as the game would. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static long launches() {
        // Counts every launchBillingFlow log line, whatever its response code.
        return ShadowLog.getLogsForTag("Google Pay").stream().filter(log -> log.msg.contains("launchBillingFlow")).count();
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log to the console with the rest of the output.
        ShadowLog.stream = System.out;
        GameServer server = new GameServer("127.0.0.1", 9123);
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
        GooglePayAgent agent = GooglePayAgent.getInstance();
        int toasts = 0;
        // With no property the split gives one empty entry, which is skipped, so no order is paid.
        for (String order : System.getProperty("orders", "").split(",")) {
            String[] parts = order.split("=");
            // An entry without =payID, such as B2 in A1=gold_100,B2, is not given to the server
            // but is still paid, so the server answers it as unknown.
            if (parts.length == 2) {
                server.addOrder(parts[0], parts[1]);
            }
            if (parts[0].isEmpty()) {
                continue;
            }
            long launched = launches();
            agent.setOrderNO(parts[0]);
            agent.payByOrderNO(parts[0]);
            // The result is ignored; at most 10 s is waited.
            server.awaitAnswers(1, 10000);
            // At most 50 rounds of 20 ms, about 1 s.
            for (int i = 0; i < 50 && launches() == launched; i++) { // the answer reaches the agent
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle(); // the billing flow reports
            System.out.println("order " + parts[0] + ": " + (launches() > launched ? "billing flow launched for " + agent.getProductId() : "nothing launched"));
            // toasts carries over between orders, so only toasts shown since the last order are
            // printed.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        controller.destroy();
        server.stop();
    }
}
