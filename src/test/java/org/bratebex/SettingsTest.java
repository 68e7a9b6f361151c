/*
 * Drives the settings screens of a running MainActivity under Robolectric. Each test opens
 * SettingMain from the main screen's settings button and goes on to LanguageSettings or
 * PreferenceSettings from there. It then checks that each choice reaches the default shared
 * preferences, MainActivity's fields and the texts of both screens. The helpers chain: find
 * locates a view by its visible text, click fires it and returns the activity it started, and the
 * screen helpers build on both. The @After hook switches back to English, because a chosen
 * language is kept and would otherwise carry into the next test.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    /**
     * Found once and then reused; it belongs to the activity it was found in, so it must be set
     * back to null whenever main is rebuilt.
     */
    private View settingsButton;

    @After
    public void english() {
        main.updateLanguage("en");
    }

    /**
     * Depth-first search, starting from an activity's decor view or from a given view, for the
     * first TextView whose text equals text exactly. Buttons match too, since they are TextViews.
     * Returns null when nothing matches, so a caller that clicks the result fails with a
     * NullPointerException at that point.
     */
    private static View find(Object o, String text) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The loop condition repeats the ViewGroup check, so a leaf view ends the loop before any
        // cast is made.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private <T extends Activity> T click(Activity from, View v, Class<T> type) {
        // Drains any pending started intent first, so the activity returned afterwards is the one
        // this click opens and not one left from an earlier click.
        shadowOf(from).getNextStartedActivity();
        v.performClick();
        return started(from, type).get();
    }

    private SettingMain openSettings() {
        // Looked up by its label only once, so later calls keep working even after a language
        // change has altered that label's text.
        if (settingsButton == null) settingsButton = find(main, main.getString(R.string.action_settings));
        return click(main, settingsButton, SettingMain.class);
    }

    private void chooseLanguage(SettingMain s, String name) {
        // The click goes to the row holding the language label, found as the label's parent,
        // rather than to the label itself.
        LanguageSettings l = click(s, (View) s.findViewById(R.id.language_str).getParent(), LanguageSettings.class);
        find(l, name).performClick();
        // Picking a language must close LanguageSettings at once.
        assertTrue(l.isFinishing());
    }

    private PreferenceSettings openPreference(SettingMain s) {
        return click(s, find(s, s.getString(R.string.preference)), PreferenceSettings.class);
    }

    /**
     * Encodes which of the three option checkmarks is visible as a three-character string, x for
     * visible and - otherwise; with option 3 selected it gives "--x".
     */
    private static String marked(PreferenceSettings p) {
        String m = "";
        for (View c : new View[] {p.option1Chk, p.option2Chk, p.option3Chk}) m += c.getVisibility() == View.VISIBLE ? "x" : "-";
        return m;
    }

    /**
     * Joins the texts of the given views with single spaces, and substring(1) drops the leading
     * space. At least one id is needed, otherwise substring(1) on the empty string throws.
     */
    private static String text(Activity a, int... ids) {
        String t = "";
        for (int id : ids) t += " " + ((TextView) a.findViewById(id)).getText();
        return t.substring(1);
    }

    @Test
    public void settingsFromTheStart() throws Exception {
        // Requests fresh station data and waits for the title, so the settings header shows the
        // station name rather than an empty title.
        main.rtapi.createWebsocketForUpdate();
        waitFor("station data", 5000, () -> "Bratebex Radio".equals(main.titleStr));
        SettingMain s = openSettings();
        assertEquals("Bratebex Radio", text(s, R.id.login_instruction));
        // With no downloaded station image, the thumbnail uses the bundled logo resource.
        assertEquals(R.drawable.station_logo, shadowOf(s.findViewById(R.id.thumbnail).getBackground()).getCreatedFromResId());
        // The background-play control stays hidden while nothing plays; it appears later, once
        // playback has started.
        assertEquals(View.GONE, s.findViewById(R.id.background_play).getVisibility());
        // Location starts enabled; one click stores false under "location" and shows a toast.
        s.findViewById(R.id.location_switch).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("location", true));
        assertEquals("Location detection disabled", ShadowToast.getTextOfLatestToast());

        // Choosing Spanish relabels the open settings screen and the main screen without reopening
        // either.
        chooseLanguage(s, "Español");
        assertEquals("Ajustes Ubicación Idioma Español", text(s, R.id.setting_title, R.id.location_str, R.id.language_str, R.id.language_sub));
        assertEquals("Bienvenido a Bratebex Radio", text(main, R.id.caption1));
        find(s, s.getString(R.string.back)).performClick();
        assertTrue(s.isFinishing());

        // The reopened settings screen keeps both the language and the unchecked location switch.
        s = openSettings();
        assertEquals("Ajustes Español", text(s, R.id.setting_title, R.id.language_sub));
        assertFalse(((ToggleButton) s.findViewById(R.id.location_switch)).isChecked());

        PreferenceSettings p = openPreference(s);
        // Selecting option 3 marks only the third checkmark, stores 3 under "option" and copies it
        // into main.option.
        p.findViewById(R.id.option3).performClick();
        assertEquals("--x", marked(p));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("option", 0));
        assertEquals(3, main.option);

        // Starting playback on the main screen makes the settings screen show its play bar, whose
        // toggle pauses and resumes the same player.
        main.findViewById(R.id.playbutton).performClick();
        s = openSettings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.background_play).getVisibility());
        s.findViewById(R.id.playbutton).performClick();
        assertFalse(main.playing || main.rjPlayer.isPlaying());
        s.findViewById(R.id.playbutton).performClick();
        assertTrue(main.playing && main.rjPlayer.isPlaying());
    }

    @Test
    public void preferenceShowsTheStoredOptionAndItsTogglePausesAndPlays() {
        // In this setup the stored option starts at 2. A new choice shows when the preference
        // screen is opened again.
        SettingMain s = openSettings();
        PreferenceSettings p = openPreference(s);
        assertEquals("-x-", marked(p));
        assertEquals(2, main.option);
        p.findViewById(R.id.option1).performClick();
        assertEquals("x--", marked(openPreference(s)));

        main.findViewById(R.id.playbutton).performClick();
        // toggle is the preference screen's play button and bar is the settings screen's. Toggling
        // the first must also change the second's checked state and the player.
        ToggleButton toggle = openPreference(s).findViewById(R.id.playbutton), bar = s.findViewById(R.id.playbutton);
        toggle.performClick();
        assertFalse(main.rjPlayer.isPlaying() || bar.isChecked());
        toggle.performClick();
        assertTrue(main.rjPlayer.isPlaying() && bar.isChecked());
    }

    @Test
    public void thumbnailShowsTheLoadedStationImage() throws Exception {
        // Serves the bundled logo PNG from a local HTTP server on a free port (port 0) and sets it
        // as the station background URL. assertSame then requires the thumbnail to hold the very
        // Bitmap that MainActivity loaded.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/station_logo.png").toPath());
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/bg.png", x -> { x.sendResponseHeaders(200, png.length); x.getResponseBody().write(png); x.close(); });
        http.start();
        station("playerBackgroundUrl", "http://localhost:" + http.getAddress().getPort() + "/bg.png");
        main.rtapi.createWebsocketForUpdate();
        waitFor("station image", 5000, () -> main.getBackground() != null);
        http.stop(0);
        assertSame(main.getBackground(), ((BitmapDrawable) openSettings().findViewById(R.id.thumbnail).getBackground()).getBitmap());
    }

    @Test
    public void languageIsKeptAfterARestartAndEnglishRestoresIt() {
        chooseLanguage(openSettings(), "Français");
        // Destroying and rebuilding the activity acts as a restart. settingsButton is cleared
        // because it belonged to the destroyed activity.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settingsButton = null;
        assertEquals("Bienvenue sur Bratebex Radio", text(main, R.id.caption1));
        SettingMain s = openSettings();
        assertEquals("Paramètres Français", text(s, R.id.setting_title, R.id.language_sub));

        chooseLanguage(s, "English");
        assertEquals("Settings English", text(s, R.id.setting_title, R.id.language_sub));
        assertEquals("Welcome to Bratebex Radio", text(main, R.id.caption1));
    }

    @Test
    @Config(qualifiers = "fr")
    public void theFirstStartShowsTheDevicesLanguage() {
        assertEquals("fr", main.lang);
        assertEquals("Bienvenue sur Bratebex Radio", main.getString(R.string.caption1));
    }

    @Test
    public void theTitleScrollsOnTheUiThreadWhilePressed() throws Exception {
        // Forty repeats of the 15-character name give 600 characters, well over the 400 that the
        // wait requires, so the title must scroll.
        station("name", "Bratebex Radio ".repeat(40));
        main.rtapi.createWebsocketForUpdate();
        waitFor("long title", 5000, () -> main.titleStr.length() > 400);
        SettingMain s = openSettings();
        scrollsWhilePressed(s.findViewById(R.id.login_instruction), s.findViewById(R.id.title_scroll));
    }
}
