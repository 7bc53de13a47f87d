/*
 * Stand-in for Google Mobile Ads, which cannot run here. No ad is fetched; AdView shows a plain
 * placeholder banner once an ad is loaded.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
