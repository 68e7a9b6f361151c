package org.bratebex;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the SIP stack's events (registration, incoming calls, call states, buddies).
 */
public interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    void notifyBuddyState(MyBuddy buddy);
}
