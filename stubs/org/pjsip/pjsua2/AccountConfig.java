// Stand-in for PJSIP's pjsua2 AccountConfig (native SIP stack not available): plain holders, no network.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AccountConfig {
    private String idUri = "";
    private final AccountCallConfig callConfig = new AccountCallConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String value) { idUri = value; }
    public String getIdUri() { return idUri; }
    public AccountCallConfig getCallConfig() { return callConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }

    /**
     * The session-timer and ICE values are only stored, and nothing here reads them, whereas
     * pjsua2 applies them to the account's calls.
     */
    public static class AccountCallConfig {
        private long timerMinSESec;
        private long timerSessExpiresSec;
        public void setTimerMinSESec(long value) { timerMinSESec = value; }
        public void setTimerSessExpiresSec(long value) { timerSessExpiresSec = value; }
    }

    public static class AccountNatConfig {
        private boolean iceEnabled;
        public void setIceEnabled(boolean value) { iceEnabled = value; }
    }

    public static class AccountRegConfig {
        private String registrarUri = "";
        public void setRegistrarUri(String value) { registrarUri = value; }
        public String getRegistrarUri() { return registrarUri; }
    }

    public static class AccountSipConfig {
        private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
        public AuthCredInfoVector getAuthCreds() { return authCreds; }
    }

    public static class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
    }
}
