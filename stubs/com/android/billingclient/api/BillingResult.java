/*
 * Stand-in for Google Play Billing, which cannot run here. It answers as a store in which the
 * user owns nothing: unpaid.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int m_ResponseCode;
    private final String m_DebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_ResponseCode = responseCode;
        m_DebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_ResponseCode;
    }

    public String getDebugMessage() {
        return m_DebugMessage;
    }
}
