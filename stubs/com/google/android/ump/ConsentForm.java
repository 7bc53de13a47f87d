/*
 * Stand-in for the User Messaging Platform, which cannot run here. Consent is not required here:
 * an update succeeds, after which ads may be requested, and no form is ever shown.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
