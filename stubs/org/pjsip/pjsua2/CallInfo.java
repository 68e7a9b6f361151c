// Stand-in for PJSIP's pjsua2 CallInfo (native SIP stack not available): a snapshot of a call.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;

    CallInfo(int id, pjsip_inv_state state, String remoteUri) {
        this.id = id;
        this.state = state;
        this.remoteUri = remoteUri;
    }

    public int getId() { return id; }
    public pjsip_inv_state getState() { return state; }
    public String getRemoteUri() { return remoteUri; }

    @Override
    public String toString() {
        return "CallInfo{id=" + id + ", state=" + state + ", remoteUri=" + remoteUri + "}";
    }
}
