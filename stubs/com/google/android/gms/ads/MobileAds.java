/*
 * Stand-in for Google Mobile Ads, which cannot run here. No ad is fetched; AdView shows a plain
 * placeholder banner once an ad is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
