/*
 * Drives the identity flows end to end against the StationApiServer replacement: skipping, logging
 * in by name and by Facebook from the account screen, logging out, the name needed to speak to the
 * host, and which saved token a sign-in sends as the cookie. Activities are built from the intents
 * their starters recorded, and buttons are found by their visible text. Results are checked in app
 * state, preferences and the listeners the server recorded.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stationapi.StationApiServer.Listener;

public class IdentityTest extends AppTestBase {
    /**
     * Finds the window's views whose text contains the string, then clicks the first whose text
     * equals it exactly; if none matches it fails with that text, so a changed label breaks the
     * test at this step.
     */
    private static void tap(Activity a, int id) {
        ArrayList<View> vs = new ArrayList<>();
        String t = a.getString(id);
        a.getWindow().getDecorView().findViewsWithText(vs, t, View.FIND_VIEWS_WITH_TEXT);
        for (View v : vs) if (((TextView) v).getText().toString().equals(t)) { v.performClick(); return; }
        fail(t);
    }

    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }

    /**
     * Returns the first listener the server recorded with a Facebook uid (fb true) or a first name
     * (fb false), or null if there is none yet.
     */
    private Listener listener(boolean fb) {
        for (Listener l : server.listeners()) if ((fb ? l.fbUid : l.firstName) != null) return l;
        return null;
    }

    private static String status(ActivityController<AccountSetting> a) {
        return ((TextView) a.get().findViewById(R.id.account_status)).getText().toString();
    }

    /**
     * Starts Login from main as a new request and builds it from the recorded intent, for a second
     * sign-in in the same test.
     */
    private Login again() {
        main.startActivity(new Intent(main, Login.class));
        return started(main, Login.class).get();
    }

    /**
     * A null name means Facebook sign-in; otherwise the name is typed and sent. Either way this
     * waits up to two seconds for Login to finish.
     */
    private void signIn(Login login, String name) throws Exception {
        if (name != null) ((EditText) login.findViewById(R.id.first_name)).setText(name);
        tap(login, name == null ? R.string.login_facebook : R.string.send_name);
        waitFor("login", 2000, login::isFinishing);
    }

    @Test
    public void logInByNameAndFacebookSkipAndLogOut() throws Exception {
        // The app opens Login over the station screen at start; skipping finishes it and stores
        // the skip flag.
        Login login = started(main, Login.class).get();
        tap(login, R.string.login_skip);
        assertTrue(login.isFinishing());
        assertTrue(prefs().getBoolean("skip", false));

        tap(main, R.string.action_settings);
        SettingMain settings = started(main, SettingMain.class).get();
        tap(settings, R.string.account);
        ActivityController<AccountSetting> account = started(settings, AccountSetting.class);
        tap(account.get(), R.string.account_log_in);
        signIn(started(account.get(), Login.class).get(), "Ana");
        // The name reaches the server asynchronously, so this polls for up to five seconds.
        waitFor("name listener", 5000, () -> listener(false) != null);
        assertEquals("Ana", listener(false).firstName);
        // Pausing and resuming the account screen runs onResume, which refreshes its status text.
        account.pause().resume();
        assertEquals(app.getString(R.string.account_name, "Ana"), status(account));
        // Playback is started so the log-out below can be seen to stop it.
        play();
        assertTrue(main.rjPlayer.isPlaying());
        tap(account.get(), R.string.account_log_out);
        // Runs what the log-out posted to the main thread before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(main.rjPlayer.isPlaying());
        assertFalse(main.isUserDataLogged());
        // The default here is true, so this passes only if log-out stored skip as false.
        assertFalse(prefs().getBoolean("skip", true));
        assertEquals(app.getString(R.string.account_none), status(account));

        play();
        assertEquals(main.getString(R.string.play_pause), ((TextView) main.findViewById(R.id.playbutton)).getText().toString());
        tap(account.get(), R.string.account_log_in);
        signIn(started(account.get(), Login.class).get(), null);
        // Right after the Facebook sign-in finishes, the loading label shows the sending text
        // while the station loading view is gone.
        assertEquals(app.getString(R.string.sending_fb), ((TextView) main.findViewById(R.id.loadlabel)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.station_loading).getVisibility());
        waitFor("fb listener", 5000, () -> listener(true) != null);
        // The uid and the token the server received must match the active Facebook session's.
        assertEquals("100000000000001", listener(true).fbUid);
        assertEquals(Session.getActiveSession().getAccessToken(), listener(true).fbToken);
        account.pause().resume();
        assertEquals(app.getString(R.string.account_facebook), status(account));
        // Stores a Facebook user id in preferences so the log-out can be seen to remove it.
        prefs().edit().putString("fbUser", "100000000000001").commit();
        tap(account.get(), R.string.account_log_out);
        // Waits both for the server to mark the listener signed out and for fbUser to leave
        // preferences.
        waitFor("fb log-out", 5000, () -> listener(true).signedOut && prefs().getString("fbUser", null) == null);
        assertFalse(main.rjPlayer.isPlaying());
        // Waits for the log-out's loading to end before the voice-call tap is checked.
        waitFor("log-out loading ended", 2000, () -> !main.processing);
        // Drops intents started earlier so the next intent read comes from the voice-call tap.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.voicecall).performClick();
        started(main, ListeningMethod.class);
    }

    @Test
    public void speakingToTheHostNeedsAName() throws Exception {
        Login login = started(main, Login.class).get();
        ((EditText) login.findViewById(R.id.first_name)).setText("  ");
        tap(login, R.string.send_name);
        assertEquals(app.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The rejected name is not stored on main.
        assertNull(main.firstname);

        // Opens the update socket so station data arrives; speakToHostFlag turning true shows that
        // it did.
        main.rtapi.createWebsocketForUpdate();
        waitFor("station data", 5000, () -> main.speakToHostFlag);
        // Taps the view labelled with the play_pause string before asking to speak.
        tap(main, R.string.play_pause);
        main.findViewById(R.id.speaktohost).performClick();
        // The notice may be started after the click returns, so this polls for it.
        waitFor("asked", 2000, () -> shadowOf(main).peekNextStartedActivity() != null);
        MicNotification notice = started(main, MicNotification.class).get();
        // Not now only closes the notice; the next tap asks again.
        tap(notice, R.string.mic_not_now);
        assertTrue(notice.isFinishing());
        main.findViewById(R.id.speaktohost).performClick();
        waitFor("asked again", 2000, () -> shadowOf(main).peekNextStartedActivity() != null);
        notice = started(main, MicNotification.class).get();
        tap(notice, R.string.account_log_in);
        // After a name log-in from the notice's Login, the app is expected to start QueueMessage.
        signIn(started(notice, Login.class).get(), "Ben");
        waitFor("queue", 5000, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(QueueMessage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenListsGiveSignInsTheSavedToken() throws Exception {
        // The saved preference holds entries split by <zeno>; the Facebook sign-in must send tokA
        // from the first entry, as the token followed by a bar, while the other entries are not
        // used.
        prefs().edit().putString(app.getString(R.string.fb_preference), "100000000000001-tokA<zeno>x-y-z<zeno>junk").commit();
        main.retrieveFBToken();
        signIn(started(main, Login.class).get(), null);
        assertEquals("tokA|", main.cookie);

        // External files are read with storage mounted; after retrieveFBToken the cookie comes
        // from the Facebook file's entry for 100000000000001, tokB, rather than from the
        // preference.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        Files.writeString(new File(dir, app.getString(R.string.fb_filename)).toPath(), "other-x<zeno>100000000000001-tokB");
        Files.writeString(new File(dir, app.getString(R.string.survey_filename)).toPath(), "Cy-tokC<zeno>Di-tokD");
        main.retrieveFBToken();
        signIn(again(), null);
        assertEquals("tokB|", main.cookie);
        // After a short wait, the server has still recorded no Facebook listener in this flow.
        Thread.sleep(300);
        assertNull(listener(true));

        // A fresh MainActivity is built; signing in as Di gives tokD from the survey file, which
        // also goes into rtapi_data as persistenceCookie.
        controller.destroy();
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        signIn(started(main, Login.class).get(), "Di");
        assertEquals("tokD|", main.cookie);
        assertEquals("tokD|", main.rtapi_data.getString("persistenceCookie"));
        // A name with no saved entry clears both the cookie and persistenceCookie.
        signIn(again(), "Ed");
        assertNull(main.cookie);
        assertFalse(main.rtapi_data.has("persistenceCookie"));
    }
}
