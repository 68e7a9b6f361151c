// Stand-in for PJSIP's pjsua2 SipHeader (native SIP stack not available): a name and a value.
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName, hValue;

    public void setHName(String value) { hName = value; }
    public String getHName() { return hName; }
    public void setHValue(String value) { hValue = value; }
    public String getHValue() { return hValue; }
}
