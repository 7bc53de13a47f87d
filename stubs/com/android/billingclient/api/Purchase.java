/*
 * Stand-in for Google Play Billing, which cannot run here. It answers as a store in which the
 * user owns nothing: unpaid.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String m_Sku;
    private final String m_PurchaseToken;

    public Purchase(String sku, String purchaseToken) {
        m_Sku = sku;
        m_PurchaseToken = purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(m_Sku);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return m_PurchaseToken;
    }
}
