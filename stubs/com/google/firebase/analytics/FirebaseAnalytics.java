/*
 * Stand-in for Firebase Analytics, which cannot run here. One instance; while collection is on,
 * events and screens are kept in the log instead of being sent.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private boolean m_Enabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        m_Enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (m_Enabled) {
            Log.i("Analytics", name + " " + params);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (m_Enabled) {
            Log.i("Analytics", "screen " + screenName);
        }
    }
}
