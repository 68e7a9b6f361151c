// Stand-in for PJSIP's pjsua2 AudioMedia (native media stack not available): no audio; it logs and
// keeps the last transmit level it was given.
package org.pjsip.pjsua2;

public class AudioMedia {
    private float txLevel = 1f;

    public void adjustTxLevel(float level) {
        txLevel = level;
        System.out.println("pjsua2 stand-in: tx level " + level);
    }

    public float getTxLevel() { return txLevel; }
}
