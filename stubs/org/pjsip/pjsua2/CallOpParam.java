// Stand-in for PJSIP's pjsua2 CallOpParam (native SIP stack not available): call settings and request options.
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public CallSetting getOpt() { return opt; }
    public void setTxOption(SipTxOption value) { txOption = value; }
    public SipTxOption getTxOption() { return txOption; }
}
