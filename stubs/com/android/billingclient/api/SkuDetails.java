/*
 * Stand-in for Google Play Billing, which cannot run here. It answers as a store in which the
 * user owns nothing: unpaid.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String m_Sku;
    private final long m_PriceAmountMicros;
    private final String m_PriceCurrencyCode;

    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        m_Sku = sku;
        m_PriceAmountMicros = priceAmountMicros;
        m_PriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return m_Sku;
    }

    public long getPriceAmountMicros() {
        return m_PriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return m_PriceCurrencyCode;
    }
}
