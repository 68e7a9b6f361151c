package org.bratebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = File.createTempFile("station", ".json");
        Files.copy(new File("stubs/station.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = StationApiServer.start(app.getString(R.string.rtapi), app.getString(R.string.api_link3), data);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PJSUAService.class),
                Robolectric.setupService(PJSUAService.class).onBind(null));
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
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(what, condition.getAsBoolean());
    }
}
