// Stand-in for PJSIP's pjsua2 SipTxOption (native SIP stack not available): the extra headers of a request.
package org.pjsip.pjsua2;

public class SipTxOption {
    private SipHeaderVector headers = new SipHeaderVector();

    public void setHeaders(SipHeaderVector value) { headers = value; }
    public SipHeaderVector getHeaders() { return headers; }
}
