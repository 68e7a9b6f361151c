// Stand-in for PJSIP's pjsua2 Account (native SIP stack not available): no network; an account
// with a registrar "registers" at once and reports 200 OK through onRegState.
package org.pjsip.pjsua2;

public class Account {
    private static int count = 0;
    private int id = -1;

    public void create(AccountConfig cfg) {
        id = count++;
        System.out.println("pjsua2 stand-in: account " + cfg.getIdUri() + " created");
        if (!cfg.getRegConfig().getRegistrarUri().isEmpty()) {
            // Registration succeeds here inside create, on the caller's thread, with a fixed 200
            // and a 300-second expiry. pjsua2 instead sends a REGISTER and reports the reply
            // later.
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 300));
        }
    }

    public AccountInfo getInfo() {
        return new AccountInfo(id);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public static class AccountInfo {
        private final int id;
        AccountInfo(int id) { this.id = id; }
        public int getId() { return id; }
    }

    public static class OnRegStateParam {
        private final pjsip_status_code code;
        private final String reason;
        private final int expiration;
        OnRegStateParam(pjsip_status_code code, String reason, int expiration) {
            this.code = code;
            this.reason = reason;
            this.expiration = expiration;
        }
        public pjsip_status_code getCode() { return code; }
        public String getReason() { return reason; }
        public int getExpiration() { return expiration; }
    }

    public static class OnIncomingCallParam {
        private final int callId;
        OnIncomingCallParam(int callId) { this.callId = callId; }
        public int getCallId() { return callId; }
    }
}
