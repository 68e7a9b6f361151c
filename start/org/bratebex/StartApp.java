package org.bratebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stationapi.StationApiServer;

/**
 * The app's start under Robolectric, the Android host here: starts the station API replacement
 * from stubs/, binds PJSUAService as Android does, launches MainActivity, waits for the first
 * station data and prints what the station screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StationApiServer server = StationApiServer.start(app.getString(R.string.rtapi),
                app.getString(R.string.api_link3), new File("stubs/station.json"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PJSUAService.class),
                Robolectric.setupService(PJSUAService.class).onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Waiting for the station data (refreshed every 15 s)...");
        long end = System.currentTimeMillis() + 40000;
        while (main.titleStr.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Station: " + text(main, R.id.stationname_display));
        System.out.println("Caption: " + text(main, R.id.caption1));
        System.out.println("Info:    " + text(main, R.id.infopanel_str));
        server.stop();
    }

    private static CharSequence text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}
