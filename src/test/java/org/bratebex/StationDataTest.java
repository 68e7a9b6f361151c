/*
 * Checks that MainActivity shows what the station API serves (name, caption, info text and
 * background image). It also checks that the caption and the background URL are stored in shared
 * preferences and reused after a restart. Native graphics mode gives real Bitmap pixels, so logoIs
 * can compare colours. A local HTTP server generates solid red or blue PNGs on request and counts
 * them, which lets a test tell a cached image from a fresh download.
 */
package org.bratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationDataTest extends AppTestBase {
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads pixel (1,1) of the logo bitmap and accepts it when the red and blue channel
     * differences add up to less than 40. Solid red against blue gives 255+255=510, far above that
     * limit. The result is false while the logo is not yet a BitmapDrawable, so the check can be
     * polled.
     */
    private boolean logoIs(int color) {
        Drawable d = ((ImageView) main.findViewById(R.id.station_logo)).getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        int p = ((BitmapDrawable) d).getBitmap().getPixel(1, 1);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    @Test
    public void everyRefreshShowsTheStationFromTheApi() throws Exception {
        waitFor("first refresh", 20000, () -> text(R.id.caption1).equals("Morning show"));
        assertEquals("Bratebex Radio", text(R.id.stationname_display));
        assertTrue(text(R.id.infopanel_str).startsWith("Bratebex Radio plays music"));
        // New served data followed by a refresh must replace every shown field; onAir set to false
        // also clears speakToHostFlag.
        station("name", "Radio Two", "onAirTitle", "Evening news", "info", "News at six.", "onAir", false);
        main.rtapi.createWebsocketForUpdate();
        waitFor("next refresh", 20000, () -> text(R.id.caption1).equals("Evening news"));
        assertEquals("Radio Two", text(R.id.stationname_display));
        assertEquals("News at six.", text(R.id.infopanel_str));
        assertEquals("Radio Two", main.getStationName());
        assertFalse(main.speakToHostFlag);
    }

    @Test
    public void anEmptyOrNullCaptionShowsTheMetadataSentenceWithTheName() throws Exception {
        // The literal string "null" counts as missing. A "null" name falls back to Bratebex Radio,
        // a "null" or empty caption becomes a sentence built from the name, and empty info shows
        // info_str.
        station("name", "null", "onAirTitle", "null", "info", "");
        main.rtapi.createWebsocketForUpdate();
        waitFor("null caption", 20000, () -> text(R.id.caption1).equals("You are listening to Bratebex Radio live"));
        assertEquals("Bratebex Radio", text(R.id.stationname_display));
        assertEquals(app.getString(R.string.info_str), text(R.id.infopanel_str));
        station("name", "Radio Two", "onAirTitle", "");
        main.rtapi.createWebsocketForUpdate();
        waitFor("empty caption", 20000, () -> text(R.id.caption1).equals("You are listening to Radio Two live"));
    }

    @Test
    public void theBackgroundIsDownloadedShownCachedAndShownAtTheNextStart() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            fetches.incrementAndGet();
            // Each request gets a fresh 4x4 PNG: red for the path /red.png and blue for any other
            // path.
            Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            b.eraseColor(ex.getRequestURI().getPath().equals("/red.png") ? Color.RED : Color.BLUE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        try {
            station("playerBackgroundUrl", base + "/red.png");
            main.rtapi.createWebsocketForUpdate();
            waitFor("red background", 20000, () -> logoIs(Color.RED));
            // After the download, the background URL is stored under "station_bg" and the caption
            // under "metadata".
            assertEquals(base + "/red.png", PreferenceManager.getDefaultSharedPreferences(app).getString("station_bg", ""));
            assertEquals("Morning show", PreferenceManager.getDefaultSharedPreferences(app).getString("metadata", ""));

            // After a restart, the caption and the red background come from storage before any
            // refresh. A refresh with the same URL must not download again, so fetches stays at 1.
            // The half-second sleep gives any second download time to show up.
            controller.destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            assertEquals("Morning show", text(R.id.caption1));
            assertTrue(logoIs(Color.RED));
            main.rtapi.createWebsocketForUpdate();
            waitFor("refresh", 20000, () -> main.imgURL.equals(base + "/red.png"));
            Thread.sleep(500);
            assertEquals(1, fetches.get());

            // A new URL triggers a new download, and the new caption replaces the stored one.
            station("onAirTitle", "Evening news", "playerBackgroundUrl", base + "/blue.png");
            main.rtapi.createWebsocketForUpdate();
            waitFor("blue background", 20000, () -> logoIs(Color.BLUE));
            assertEquals("Evening news", text(R.id.caption1));
            assertEquals("Evening news", PreferenceManager.getDefaultSharedPreferences(app).getString("metadata", ""));
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            http.stop(0);
        }
    }
}
