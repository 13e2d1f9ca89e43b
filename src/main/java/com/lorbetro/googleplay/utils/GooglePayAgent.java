/*
 * Runs in-app purchases through Google Play Billing and the game server. payByOrderNO asks the
 * server for the order's product id, and payByProductId finds that SKU and opens the Play purchase
 * screen. onPurchasesUpdated passes each bought Purchase to giveGoodsByMina, which asks the server
 * to deliver the goods and, on success, consumes the purchase so onConsumeResponse can show the
 * result. After setup succeeds, queryPurchases sends owned purchases down the same delivery path.
 * The singleton's orderNO and money fields and the Activity given to initialize are shared by
 * every step.
 */
package com.lorbetro.googleplay.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorbetro.mina.MinaManager;
import com.lorbetro.ro.client.MainActivity2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object acts as the purchase, consume, connection and purchase-query listener, so every
 * billing callback lands in the methods below.
 */
public class GooglePayAgent implements PurchasesUpdatedListener, ConsumeResponseListener, BillingClientStateListener, PurchasesResponseListener {
    /**
     * Must be set with setOrderNO before a purchase because giveGoods sends it; payByOrderNO takes
     * its order number as a parameter and does not store it here.
     */
    private String orderNO;
    /**
     * Sent to the server as its string form, so a value of 6 is sent as "6.0".
     */
    private double money;
    private String productId;
    private String appName;
    private static GooglePayAgent instance;
    /**
     * True only after a setup that returned OK; any failed setup or disconnection clears it.
     */
    public boolean isBillingSetupFinished = false;
    /**
     * Must be a MainActivity2, because progress and messages are shown by casting to it.
     */
    private Activity _activity;
    private BillingClient billingClient;
    private String TAG = "Google Pay";

    public String getOrderNO() {
        return orderNO;
    }

    public void setOrderNO(String orderNO) {
        this.orderNO = orderNO;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized GooglePayAgent getInstance() {
        if (instance == null) {
            instance = new GooglePayAgent();
        }
        return instance;
    }

    /**
     * Each call builds a new client and replaces the old one; the reconnect paths call this again
     * with the stored Activity. Connecting is asynchronous, and its result arrives in
     * onBillingSetupFinished.
     */
    public void initialize(Activity activity) {
        _activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        Log.d(TAG,"billingClient: " + billingClient.isReady());
        // then start the connection
        if (!billingClient.isReady()) {
            Log.d(TAG,"BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    // google play billing override
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String billingResultDesc = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResultDesc);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG,"onBillingSetupFinished");
            isBillingSetupFinished = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "init");
                jsonObject.put("ok", true);
                jsonObject.put("msg", billingResultDesc);
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
            // On OK, owned purchases are fetched at once, so anything paid for but not yet
            // consumed goes through giveGoodsByMina again.
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            // SERVICE_DISCONNECTED rebuilds the client through initialize and reconnects; any
            // other failing code is only logged and nothing retries.
            isBillingSetupFinished = false;
            initialize(_activity);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "init");
                jsonObject.put("ok", false);
                jsonObject.put("msg", "Google IAB Init diSConnected");
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
        } else {
            isBillingSetupFinished = false;
            Log.e(TAG,"onBillingSetupFinished Fail: " + billingResultDesc);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG,"onBillingServiceDisconnected");
        // The flag is cleared first, so it stays false until the rebuilt client reports OK; an
        // exception from initialize is logged instead of escaping the callback.
        isBillingSetupFinished = false;
        try {
            initialize(_activity);
        } catch (Exception e) {
            Log.e(TAG + "BillingDisconnected: ", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        String billingResultDesc = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, billingResultDesc));

        // Delivery runs only for OK with a non-null list. OK with a null list matches none of the
        // branches below and is logged as other error.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase p : list) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "purchase");
                    jsonObject.put("ok", true);
                    jsonObject.put("msg", billingResultDesc);
                    if (p != null) {
                        jsonObject.put("originalJson", p.getOriginalJson());
                        jsonObject.put("signature", p.getSignature());
                        jsonObject.put("sku", p.getPurchaseToken());
                    }
                } catch (JSONException e) {
                    Log.e("google pay callback", e.getMessage(), e);
                }
                // Each purchase in the list starts its own server request thread.
                giveGoodsByMina(p);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
            // An already-owned item is one that was never consumed; querying purchases sends it
            // through delivery and consumption again.
            queryPurchases();

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
        } else {
            Log.e(TAG, "onPurchasesUpdated: other error");
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Every returned in-app purchase is passed on, whatever its purchase state; the
            // server's giveGoods reply decides whether it gets consumed.
            for (int i = 0; i < list.size(); i++) {
                giveGoodsByMina(list.get(i));
            }
        }
    }

    /**
     * The server exchange runs on a new thread; if connect returns false, nothing is sent and no
     * message is shown.
     */
    public void payByOrderNO(String orderNO) {
        new Thread() {
            public void run() {
                MinaManager sm = new MinaManager();
                if (sm.connect(MainActivity2.gameMainServerIp, 9123)) {//连接游戏主服务器
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("orderNO", orderNO);
                    String _param = new JSONObject(params).toString();

                    // The inner map becomes a JSON string under key d, so order A1 is sent as
                    // {"type":"getOrderInfo","d":"{\"orderNO\":\"A1\"}"}, with d a string and not
                    // a nested object.
                    params = new HashMap<String, String>();
                    params.put("type", "getOrderInfo");
                    params.put("d", _param);

                    sm.writeToServer(new JSONObject(params).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String msg = arg.toString();
                            try {
                                JSONObject json = new JSONObject(msg);
                                int state = json.getInt("state");
                                if (state == 1) {//获取产品Id成功
                                    // Only the first element of data is read. Its payID becomes
                                    // productId, and the Play flow is launched with it; any other
                                    // state or a missing field ends without launching.
                                    JSONObject data = json.getJSONArray("data").getJSONObject(0);
                                    setProductId(data.getString("payID"));
                                    payByProductId(getProductId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The session is closed after handling, whether parsing succeeded or
                            // threw.
                            sm.closeSession();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The parameter, not the field, chooses the SKU. The query is asynchronous, and the flow
     * launches only for a returned INAPP SKU whose id equals productId exactly; a null or empty
     * result launches nothing and logs nothing.
     */
    public void payByProductId(String productId) {
        ArrayList<String> inAppSkuList = new ArrayList<>();
        inAppSkuList.add(productId);

        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(inAppSkuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("Google pay", "Unsuccessful query .Error code:" + billingResult.getResponseCode());
                } else {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            Log.e(TAG, "google pay skuDetailsList: " + skuDetails.toString());
                            if (productId.equals(skuDetails.getSku())) {
                                BillingFlowParams lBillingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                // The Play purchase screen opens over _activity. The purchase
                                // outcome arrives later in onPurchasesUpdated, and the code
                                // returned here is only logged.
                                BillingResult lBillingResult = billingClient.launchBillingFlow(_activity, lBillingFlowParams);
                                int responseCode = lBillingResult.getResponseCode();
                                Log.e(TAG, "google pay launchBillingFlow responseCode: " + responseCode);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A null or empty token returns before the client is used; the result arrives in
     * onConsumeResponse, because this object is the ConsumeResponseListener.
     */
    public void consumePurchase(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            Log.d(TAG, "ConsumePurchase: purchaseToken null");
            return;
        }

        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(consumeParams, this);
            Log.d(TAG, "ConsumePurchase");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // OK shows the success message through MainActivity2.showMsg, and any other code shows the
        // failure message.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        if (billingResult == null) {
            Log.d(TAG, "onConsumeResponse: null BillingResult");
            return;
        }
        ((MainActivity2) _activity).showMsg(1, "購買成功");
        } else{
            ((MainActivity2) _activity).showMsg(0, "購買失败");

        }

    }


    /**
     * Only in-app purchases are queried, not subscriptions; results arrive in
     * onQueryPurchasesResponse.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            initialize(_activity);
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    //销毁连接
    public void disConnect() {
        // The connection is ended only when ready; a client still connecting is left alone.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Makes the same getOrderInfo exchange as payByOrderNO but only stores payID in productId,
     * without launching a purchase. synchronized covers only starting the thread, so the field is
     * set after this method has returned.
     */
    public synchronized void getProductIdByMina(String orderNO) {
        new Thread() {
            public void run() {
                MinaManager sm = new MinaManager();
                if (sm.connect(MainActivity2.gameMainServerIp, 9123)) {//连接游戏主服务器
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("orderNO", orderNO);
                    String _param = new JSONObject(params).toString();

                    params = new HashMap<String, String>();
                    params.put("type", "getOrderInfo");
                    params.put("d", _param);

                    sm.writeToServer(new JSONObject(params).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String msg = arg.toString();
                            try {
                                JSONObject json = new JSONObject(msg);
                                int state = json.getInt("state");
                                if (state == 1) {//获取产品Id成功
                                    JSONObject data = json.getJSONArray("data").getJSONObject(0);
                                    setProductId(data.getString("payID"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sm.closeSession();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Shows the progress indicator before the request and hides it on every outcome. The request
     * carries money and orderNO as read from the fields when the thread runs, plus the purchase
     * token, the first product id and the package name, all wrapped as a string under d with type
     * giveGoods.
     */
    public synchronized void giveGoodsByMina(Purchase purchase) {
        ((MainActivity2) _activity).showProgress(1);
        new Thread() {
            public void run() {
                MinaManager sm = new MinaManager();
                if (sm.connect(MainActivity2.gameMainServerIp, 9123)) {//连接游戏主服务器
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("money", money + "");
                    params.put("purchaseToken", purchase.getPurchaseToken());
                    params.put("orderNO", orderNO);
                    // Only the purchase's first product is sent.
                    params.put("productId", purchase.getProducts().get(0));
                    params.put("pkg", _activity.getPackageName());
                    params.put("appName", "部落征途");
                    String _param = new JSONObject(params).toString();
                    params = new HashMap<String, String>();
                    params.put("type", "giveGoods");
                    params.put("d", _param);

                    sm.writeToServer(new JSONObject(params).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String msg = arg.toString();
                            // state starts at 0, so a reply that cannot be parsed counts as
                            // failure. State 1 consumes the purchase and state 0 shows the failure
                            // message; any other value only hides the progress and leaves the
                            // purchase unconsumed, so a later queryPurchases returns it again.
                            int state = 0;
                            try {
                                JSONObject json = new JSONObject(msg);
                                state = json.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((MainActivity2) _activity).showProgress(0);
                            if (state == 1) {
                                // The purchase is consumed only after the server confirms
                                // delivery, so an undelivered purchase stays owned and is retried
                                // through queryPurchases at the next setup.
                                consumePurchase(purchase.getPurchaseToken());

                            } else if (state == 0) {
                                ((MainActivity2) _activity).showMsg(0, "購買失败");
                            }
                            sm.closeSession();
                        }
                    });
                } else {
                    ((MainActivity2) _activity).showProgress(0);
                    ((MainActivity2) _activity).showMsg(0, "購買失败");
                }
            }
        }.start();
    }
}
