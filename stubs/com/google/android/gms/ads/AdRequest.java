/*
 * Stand-in for Google Mobile Ads, which cannot run here. No ad is fetched; AdView shows a plain
 * placeholder banner once an ad is loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
