/*
 * Stand-in for Firebase Crashlytics, which cannot run here. One instance that only holds whether
 * collection is on; no report is sent.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean m_Enabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        m_Enabled = enabled;
    }
}
