package org.bratebex;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * A SIP call; reports each state change to MyApp's observer.
 */
public class MyCall extends Call {
    /** The call's audio while it is confirmed, null once it ends. */
    public static AudioMedia am = null;

    public MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState() {
        pjsip_inv_state state = getInfo().getState();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            am = getAudioMedia(-1);
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            am = null;
        }
        MyApp.observer.notifyCallState(this);
    }
}
