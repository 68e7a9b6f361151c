// Stand-in for PJSIP's pjsua2 Call (native SIP and media stack not available): no network, no audio.
// makeCall logs the destination and headers, keeps them in lastDestination/lastHeaders, and reports
// CALLING then CONFIRMED through onCallState on the caller's thread; hangup reports DISCONNECTED.
// delete frees the call, as the native object is freed: using it afterwards throws.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Call {
    /** The destination and the headers (name to value, in order) of the last makeCall. */
    public static String lastDestination;
    public static Map<String, String> lastHeaders = new LinkedHashMap<>();

    private final int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri = "";
    private AudioMedia media;
    private boolean deleted;

    public Call(Account acc, int callId) {
        id = callId;
    }

    public void makeCall(String dst, CallOpParam prm) {
        if (isActive()) throw new IllegalStateException("call " + id + " is already active");
        Map<String, String> headers = new LinkedHashMap<>();
        for (SipHeader h : prm.getTxOption().getHeaders()) headers.put(h.getHName(), h.getHValue());
        lastDestination = dst;
        lastHeaders = headers;
        System.out.println("pjsua2 stand-in: call " + id + " to " + dst + " headers " + headers);
        remoteUri = dst;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        media = new AudioMedia();
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    public void hangup(CallOpParam prm) {
        if (!isActive()) return;
        System.out.println("pjsua2 stand-in: hang up call " + id);
        media = null;
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public boolean isActive() {
        if (deleted) throw new IllegalStateException("call " + id + " was deleted");
        return state == pjsip_inv_state.PJSIP_INV_STATE_CALLING || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    public CallInfo getInfo() {
        return new CallInfo(id, state, remoteUri);
    }

    public AudioMedia getAudioMedia(int medIdx) {
        return media;
    }

    public void setHold(CallOpParam prm) {
        if (isActive()) System.out.println("pjsua2 stand-in: hold call " + id);
    }

    public void reinvite(CallOpParam prm) {
        if (isActive()) System.out.println("pjsua2 stand-in: re-invite call " + id);
    }

    public void dialDtmf(String digits) {
        if (isActive()) System.out.println("pjsua2 stand-in: DTMF " + digits + " on call " + id);
    }

    /** Frees the call; an active call ends without a state report. */
    public void delete() {
        System.out.println("pjsua2 stand-in: delete call " + id);
        media = null;
        state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        deleted = true;
    }

    public void onCallState() {
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        onCallState();
    }
}
