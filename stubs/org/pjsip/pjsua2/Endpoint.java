// Stand-in for PJSIP's pjsua2 Endpoint (native SIP stack not available): starting and stopping only log.
package org.pjsip.pjsua2;

public class Endpoint {
    public void libCreate() {
        System.out.println("pjsua2 stand-in: library created");
    }

    public void libInit() {
    }

    public void libStart() {
        System.out.println("pjsua2 stand-in: library started");
    }

    public void libDestroy() {
        System.out.println("pjsua2 stand-in: library destroyed");
    }
}
