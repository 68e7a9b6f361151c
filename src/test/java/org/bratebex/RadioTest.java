/*
 * Tests playback on the main screen against the API replacement and Robolectric's MediaPlayer
 * shadow. It covers play and pause states, presence sessions on the server, rebuilding the player
 * when RadioJar is off, the no-network message, the back key, resyncing when the station goes off
 * air, and the other player classes under invalid-state emulation. Private fields are read by
 * reflection where no public accessor exists.
 */
package org.bratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.util.exoplayer.DemoPlayer;

public class RadioTest extends AppTestBase {
    /**
     * Reads a declared field of class c from o, even if it is private; the name must match
     * exactly, or NoSuchFieldException is thrown.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The MediaPlayer under RadioJarPlayer's DemoPlayer (private, no public path). */
    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field(DemoPlayer.class, field(RadioJarPlayer.class, main.rjPlayer, "playerEx"), "player");
    }

    /**
     * Returns the resource id that the view's background drawable was created from, which tells
     * the play and pause images apart.
     */
    private int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Chronometer has no public started state; its window is not shown under Robolectric, so it never ticks. */
    private boolean stopwatchRuns() throws Exception {
        return (Boolean) field(Chronometer.class, main.stopwatch, "mStarted");
    }

    @Test
    public void playHoldsAPresenceSessionAndPauseDropsIt() throws Exception {
        // The default source is the RadioJar stream URL built from the mount resource.
        assertEquals(DataSource.toDataSource("http://stream.radiojar.com/" + app.getString(R.string.radiojar_mount)),
                shadowOf(player()).getDataSource());
        View button = play();
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertEquals(R.drawable.pausebutton1, background(button));
        assertTrue(stopwatchRuns());
        // The session reaches the server asynchronously, so this polls for up to three seconds.
        waitFor("presence session", 3000, () -> server.sessions().size() == 1);
        assertEquals("1", server.sessions().get(0).contentId);
        assertEquals("listen", server.sessions().get(0).state);

        play();
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        assertEquals(R.drawable.playbutton1, background(button));
        assertFalse(stopwatchRuns());
        // The session is dropped only at a later update, so this waits up to six seconds.
        waitFor("session gone within the next update", 6000, () -> server.sessions().isEmpty());
    }

    @Test
    public void radioJarOffRebuildsThePlayerOnTheMediaUrl() throws Exception {
        // Turns RadioJar off and sets a media URL in the served data; the update socket makes main
        // fetch it.
        station("radioJarEnabled", false, "media", new JSONObject().put("url", "http://localhost/alt.mp3"));
        main.rtapi.createWebsocketForUpdate();
        waitFor("player rebuilt", 3000, () -> {
            try {
                return DataSource.toDataSource("http://localhost/alt.mp3").equals(shadowOf(player()).getDataSource());
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        play();
        assertEquals(State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void withNoNetworkTheMessageShowsAndNothingPlays() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app treats the network as unavailable, so play shows the
        // message and keeps the play image.
        shadowOf(cm).setActiveNetworkInfo(null);
        View button = play();
        assertEquals(app.getString(R.string.network_con), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.playbutton1, background(button));
        assertFalse(main.rjPlayer.isPlaying());
    }

    @Test
    public void backWhilePlayingKeepsTheActivityElseFinishesIt() throws Exception {
        play();
        // While playing, back is consumed, the activity stays and playback continues.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        assertTrue(main.rjPlayer.isPlaying());
        play();
        // Once paused, back finishes the activity and unbinds the service.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void theStationGoingOffAirResyncsThePlayingStream() throws Exception {
        main.rtapi.createWebsocketForUpdate();
        // Waits for on-air data first, so the off-air change below is a real transition.
        waitFor("on air", 5000, () -> main.speakToHostFlag);
        play();
        MediaPlayer before = player();
        station("onAir", false);
        main.rtapi.createWebsocketForUpdate();
        waitFor("resynced", 5000, () -> !main.speakToHostFlag);
        // A new MediaPlayer instance shows the stream was rebuilt; it must play at once with the
        // loading view hidden.
        assertTrue(player() != before);
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertEquals(View.GONE, main.findViewById(R.id.station_loading).getVisibility());
    }

    /** These players are given calls in the wrong state as Android gives them: exceptions and error reports. */
    @Test
    public void theMediaPlayerVariantsPlayAfterPrepareStopAndResync() throws Exception {
        // EMULATE makes the shadow act as Android does on calls in the wrong state; the property
        // is cleared in finally so other tests keep the default.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            String mount = app.getString(R.string.radiojar_mount);
            RadioJarPlayer3 synchronous = new RadioJarPlayer3(main, mount);
            synchronous.play();
            assertTrue(synchronous.isPlaying());
            synchronous.restart();
            assertTrue(synchronous.isPlaying());

            // Main's player is started before RadioJarPlayer2 is made, and the main.playing check
            // below relies on it.
            play();
            RadioJarPlayer2 asynchronous = new RadioJarPlayer2(main, mount);
            // Runs one looper step before play, for the variant this test calls asynchronous.
            idle(1);
            asynchronous.play();
            waitFor("playing", 1000, asynchronous::isPlaying);
            assertTrue(main.playing);
            // Stop, then pause, then play: play must still work after a stop.
            asynchronous.stop();
            asynchronous.pause();
            asynchronous.play();
            waitFor("playing again", 1000, asynchronous::isPlaying);
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }
}
