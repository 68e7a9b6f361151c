// Stand-in for PJSIP's pjsua2 CallSetting (native SIP stack not available): holds the values.
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 1, videoCount, flag;

    public void setAudioCount(long value) { audioCount = value; }
    public void setVideoCount(long value) { videoCount = value; }
    public void setFlag(long value) { flag = value; }
}
