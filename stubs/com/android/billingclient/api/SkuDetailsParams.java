/*
 * Stand-in for Google Play Billing, which cannot run here. It answers as a store in which the
 * user owns nothing: unpaid.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final List<String> m_Skus;

    private SkuDetailsParams(List<String> skus) {
        m_Skus = skus;
    }

    public List<String> getSkusList() {
        return m_Skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> m_Skus;

        public Builder setSkusList(List<String> skus) {
            m_Skus = skus;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(m_Skus);
        }
    }
}
