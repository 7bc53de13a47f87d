/*
 * Stand-in for Google Play Billing, which cannot run here. It answers as a store in which the
 * user owns nothing: unpaid.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
