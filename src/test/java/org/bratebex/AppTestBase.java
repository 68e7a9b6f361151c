package org.bratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallOpParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stationapi.StationApiServer;

/**
 * Starts the app as its start does: the API replacement on a copy of stubs/station.json,
 * PJSUAService bound as Android binds it, and MainActivity launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected File data;
    protected StationApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected PJSUAService service;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = File.createTempFile("station", ".json");
        Files.copy(new File("stubs/station.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = StationApiServer.start(app.getString(R.string.rtapi), app.getString(R.string.api_link3), data);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        service = Robolectric.setupService(PJSUAService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PJSUAService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        controller.destroy();
        if (PJSUAService.currentCall != null && PJSUAService.currentCall.isActive()) {
            PJSUAService.currentCall.hangup(new CallOpParam());
        }
        server.stop();
        data.delete();
    }

    /** Runs what the WebSocket threads post to the main thread until the condition holds. */
    protected void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(what, condition.getAsBoolean());
    }

    /** Taps the main screen's play button and runs what the tap posts to the main thread. */
    protected View play() {
        View button = main.findViewById(R.id.playbutton);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return button;
    }

    /** Runs the main looper for this many 50 ms steps, letting other threads run between them. */
    protected void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    protected void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    /**
     * Holds and moves a finger on the text: its scroll view scrolls, with no thread sleeping in the
     * app's code (as a scroll loop off the UI thread does), and goes back on release.
     */
    protected void scrollsWhilePressed(View text, HorizontalScrollView scroll) throws InterruptedException {
        touch(text, MotionEvent.ACTION_DOWN, 5);
        for (int move = 0; move < 3; move++) touch(text, MotionEvent.ACTION_MOVE, 5);
        idle(10);
        assertTrue(scroll.getScrollX() > 0);
        assertEquals(0, Thread.getAllStackTraces().values().stream()
                .filter(frames -> Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith("org.bratebex."))
                        && Arrays.stream(frames).anyMatch(f -> f.getMethodName().equals("sleep")))
                .count());
        touch(text, MotionEvent.ACTION_UP, 5);
        idle(20);
        assertEquals(0, scroll.getScrollX());
    }

    /** Sets these keys of the station's content in the data file that the API replacement serves. */
    protected void station(Object... keyValues) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < keyValues.length; i += 2) all.getJSONObject("1").put((String) keyValues[i], keyValues[i + 1]);
        Files.write(data.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Builds the activity that {@code from} started last, as Android would, checking its class. */
    protected <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup();
    }
}
