// Stand-in for PJSIP's pjsua2 SipHeaderVector (native SIP stack not available): a plain list.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector extends ArrayList<SipHeader> {
}
