/*
 * Runs the speak-to-host flow against StationApiServer. A listener starts the radio, gives a name
 * on Login, waits for an on-air station and queues a message on QueueMessage, which places a SIP
 * call and creates a listener session. Studio actions arrive as ListenerSession update commands
 * over a second websocket client, and the tests check the panels, toasts and audio state that
 * follow. speak must come before queue's steps, because each step needs the state the previous one
 * leaves. Call.lastDestination and Call.lastHeaders record the most recent dial so that tests can
 * inspect it.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.pjsip.pjsua2.Call;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.util.rtapi.RTAPI;

import stationapi.StationApiServer;

public class SpeakToHostTest extends AppTestBase {
    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Sets onAir in the served data, requests a refresh and waits until speakToHostFlag matches
     * and a title has arrived. The flag read afterwards therefore reflects this value and not a
     * stale one.
     */
    private void station(boolean onAir) throws Exception {
        station("onAir", onAir);
        main.rtapi.createWebsocketForUpdate();
        waitFor("station data", 5000, () -> main.speakToHostFlag == onAir && !main.titleStr.isEmpty());
    }

    private QueueMessage speak() throws Exception {
        // Playback has to start first: the play click opens Login, and the sent name yields a
        // session id. Only after that is the on-air station loaded.
        click(R.id.playbutton);
        Login login = started(main, Login.class).get();
        ((EditText) login.findViewById(R.id.first_name)).setText("Ann");
        login.sendName(null);
        waitFor("named", 5000, () -> main.getSessionID() != null);
        station(true);
        // Cleared so that later assertions only see a call dialled after this point.
        Call.lastDestination = null;
        click(R.id.speaktohost);
        // The message screen opens asynchronously, so the method waits for a started intent before
        // reading it.
        waitFor("message screen", 5000, () -> shadowOf(main).peekNextStartedActivity() != null);
        return started(main, QueueMessage.class).get();
    }

    private StationApiServer.Session queue() throws Exception {
        QueueMessage q = speak();
        ((EditText) q.findViewById(R.id.queue_text)).setText("Hello studio");
        q.queue(null);
        // Waits for the queue panel and then for RTAPI to reach SYS_LOGIN. It then takes the last
        // session in the server's list as the one just created.
        waitFor("queue panel", 10000, () -> shown(R.id.queue_panel));
        waitFor("subscribed", 5000, () -> RTAPI.STAGE == RTAPI.RTAPI_STAGE.SYS_LOGIN);
        return server.sessions().get(server.sessions().size() - 1);
    }

    /**
     * Plays the studio's part: a separate client connects to the same rtapi address and sends one
     * ListenerSession update, for example state "onair" or "listen". connectBlocking makes sure
     * the connection is open before the send.
     */
    private void studio(String id, String state) throws Exception {
        WebSocketClient c = new WebSocketClient(new URI(app.getString(R.string.rtapi)), new Draft_10()) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) {}
            public void onClose(int i, String s, boolean b) {}
            public void onError(Exception e) {}
        };
        c.connectBlocking();
        c.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + id + "\",\"state\":\"" + state + "\"}}");
        c.close();
    }

    /**
     * A finished call means three things: the call is inactive, its session is gone from the
     * server, and both panels are hidden with MyCall.am cleared.
     */
    private void callEnded(StationApiServer.Session s) throws Exception {
        waitFor("call ended, session deleted", 5000, () -> !PJSUAService.currentCall.isActive()
                && server.sessions().stream().noneMatch(x -> x.id.equals(s.id)));
        assertFalse(shown(R.id.queue_panel));
        assertFalse(shown(R.id.onairgrid_panel));
        assertNull(MyCall.am);
    }

    @Test
    public void queuedListenerGoesOnAirAndOffAir() throws Exception {
        StationApiServer.Session s = queue();
        // A queued session starts in state "hand". The call goes to sip:<did>@<server> and carries
        // the listener token and the session id as X-ZR headers.
        assertEquals("hand", s.state);
        assertEquals("Hello studio", server.messages().get(0).message);
        assertEquals("sip:" + app.getString(R.string.did) + "@" + app.getString(R.string.server), Call.lastDestination);
        assertEquals(main.getListenerToken(), Call.lastHeaders.get("X-ZR-token"));
        assertEquals(s.id, Call.lastHeaders.get("X-ZR-msid"));

        studio(s.id, "onair");
        waitFor("on air", 5000, () -> shown(R.id.onairgrid_panel));
        assertEquals("You're On Air with the host.", ShadowToast.getTextOfLatestToast());
        // Setting the state back to "listen" takes the listener off air and ends the whole call.
        studio(s.id, "listen");
        waitFor("off air", 5000, () -> "You are no longer on air".equals(ShadowToast.getTextOfLatestToast()));
        callEnded(s);
        // Playback is restarted only if it did not resume by itself, and then the player is
        // checked.
        if (!main.playing) click(R.id.playbutton);
        assertTrue(main.rjPlayer.isPlaying());
    }

    @Test
    public void buttonWantsTheRadioAnOpenStationAndAName() throws Exception {
        // Clicks with the radio off, or with the station off air, must leave loadToQueue false and
        // start nothing. With the radio on and the station on air, the click starts
        // MicNotification.
        shadowOf(main).getNextStartedActivity();
        station(true);
        click(R.id.speaktohost);
        assertFalse(main.loadToQueue);
        click(R.id.playbutton);
        station(false);
        click(R.id.speaktohost);
        assertFalse(main.loadToQueue);
        assertNull(shadowOf(main).getNextStartedActivity());
        station(true);
        click(R.id.speaktohost);
        waitFor("asked", 2000, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MicNotification.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelOnTheMessageScreenStopsTheSpinnerAndSendsNothing() throws Exception {
        QueueMessage q = speak();
        // The loading spinner shows while the message screen is open. Cancel must stop it, finish
        // the screen, send no message and dial nothing, so lastDestination stays null.
        assertTrue(shown(R.id.station_loading));
        q.cancel(null);
        waitFor("spinner stopped", 2000, () -> !shown(R.id.station_loading));
        assertTrue(q.isFinishing());
        assertTrue(server.messages().isEmpty());
        assertNull(Call.lastDestination);
    }

    @Test
    public void volumeSetsTheTransmitLevelAndCancelQueueEndsTheCall() throws Exception {
        StationApiServer.Session s = queue();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // A voice-call volume of 2 maps to a transmit level of 2/(max-1); with a max of 5 that
        // would be 0.5. onChange is called directly instead of waiting for a settings
        // notification.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        main.mSettingsContentObserver.onChange(false);
        assertEquals(2f / (max - 1), MyCall.am.getTxLevel(), 1e-4);
        click(R.id.queue_btn);
        callEnded(s);
    }

    @Test
    public void endOnAirEndsTheCallWithTheOffAirDialog() throws Exception {
        StationApiServer.Session s = queue();
        studio(s.id, "onair");
        waitFor("on air", 5000, () -> shown(R.id.onairgrid_panel));
        ((ViewGroup) main.findViewById(R.id.onairgrid_panel)).getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        callEnded(s);
    }

    @Test
    public void headsetPlugSwitchesTheSpeakerphone() {
        // Speakerphone starts on. A headset plug broadcast with state 1 turns it off, and state 0
        // turns it back on. Idling the main looper lets the receiver run before the check.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        for (int state : new int[] {1, 0}) {
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(state == 0, audio.isSpeakerphoneOn());
        }
    }
}
