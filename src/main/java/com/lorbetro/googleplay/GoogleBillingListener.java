/*
 * Defines the billing callbacks with empty default bodies, so an implementer overrides only the
 * ones it needs; GoogleBillingManager forwards only purchase updates, through onPurchasesUpdated.
 */
package com.lorbetro.googleplay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Description: 监听Google支付，查询产品详情等
 */
public interface GoogleBillingListener {

    default void onProductDetailsSus(List<ProductDetails> productDetailsList) {
    }

    default void onPurchasesUpdated(BillingResult result, List<Purchase> purchases){

    }

    default void onConsumeSus(String purchaseToken) {

    }

}
