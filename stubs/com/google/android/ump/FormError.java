/*
 * Stand-in for the User Messaging Platform, which cannot run here. Consent is not required here:
 * an update succeeds, after which ads may be requested, and no form is ever shown.
 */
package com.google.android.ump;

public class FormError {
    private final int m_ErrorCode;
    private final String m_Message;

    public FormError(int errorCode, String message) {
        m_ErrorCode = errorCode;
        m_Message = message;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public String getMessage() {
        return m_Message;
    }
}
