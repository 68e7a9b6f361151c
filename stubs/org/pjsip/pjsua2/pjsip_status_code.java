// Stand-in for PJSIP's pjsua2 pjsip_status_code (native SIP stack not available): the codes used here.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_OK(200);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
