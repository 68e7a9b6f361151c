/*
 * Covers the main station screen's own controls: share, favourite, the info panel, scrolling
 * texts, the SIP address dialog and the data option. Tests that need a restart destroy the
 * controller, build a new MainActivity and reassign main, so later lookups go to the new activity.
 * enterSip wraps one round trip through the SIP dialog, and tests chain several calls to it.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.junit.Test;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StationScreenTest extends AppTestBase {
    /**
     * Opens the SIP dialog, notes the address it shows, types address and presses button. It idles
     * the looper so the button's handler has run, then returns the address that was shown, which
     * lets a caller check what the previous entry left behind.
     */
    private String enterSip(String address, int button) {
        main.showSip(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(d).getView();
        String shown = field.getText().toString();
        field.setText(address);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void shareSendsTheStoreLinkWithTheStationName() {
        shadowOf(main).clearNextStartedActivities();
        // Sharing starts a chooser around a plain-text ACTION_SEND, with the store link as its
        // text and the station name as its subject.
        main.showPopup(null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=org.bratebex", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(main.getString(R.string.stationname), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void favouriteIsSavedAndCheckedAtTheNextStart() {
        // The favourite is stored under "like" and is checked again after a full restart; clicking
        // it then stores false.
        main.findViewById(R.id.favorite).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("like", false));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ToggleButton favorite = main.findViewById(R.id.favorite);
        assertTrue(favorite.isChecked());
        favorite.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("like", true));
    }

    @Test
    public void infoPanelOpensAsTallAsThePanelsAndClosesByButtonOrLongSwipeDown() {
        View info = main.findViewById(R.id.info_panel);
        assertEquals(View.GONE, info.getVisibility());
        main.showInfo((View) null);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The open info panel is as tall as the caption panel and the bottom panel combined.
        assertEquals(main.findViewById(R.id.caption_panel).getHeight() + main.findViewById(R.id.bottom_panel).getHeight(),
                info.getLayoutParams().height);
        main.closeInfo(null);
        assertEquals(View.GONE, info.getVisibility());
        main.showInfo((View) null);
        // A downward swipe from 100 to 150 (50 px) and an upward swipe to 20 both leave the panel
        // open. Only 100 to 151, which is 51 px down, closes it.
        touch(info, MotionEvent.ACTION_DOWN, 100);
        touch(info, MotionEvent.ACTION_UP, 150);
        touch(info, MotionEvent.ACTION_DOWN, 100);
        touch(info, MotionEvent.ACTION_UP, 20);
        assertEquals(View.VISIBLE, info.getVisibility());
        touch(info, MotionEvent.ACTION_DOWN, 100);
        touch(info, MotionEvent.ACTION_UP, 151);
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void titleAndCaptionScrollWhilePressedAndBackOnRelease() throws Exception {
        // Forty repeats make both texts longer than 400 characters, so each must scroll.
        station("onAirTitle", "Morning show ".repeat(40), "name", "Bratebex Radio ".repeat(40));
        main.rtapi.createWebsocketForUpdate();
        waitFor("long title and caption", 5000, () -> ((TextView) main.findViewById(R.id.stationname_display)).length() > 400
                && ((TextView) main.findViewById(R.id.caption1)).length() > 400);
        // Each pair is a text view and the scroll container that holds it.
        for (int[] ids : new int[][] {{R.id.stationname_display, R.id.title_scroll}, {R.id.caption1, R.id.caption_scroll}}) {
            scrollsWhilePressed(main.findViewById(ids[0]), main.findViewById(ids[1]));
        }
    }

    @Test
    public void theNextSipCallDialsTheAddressEnteredInTheSipDialog() {
        // A confirmed address replaces the default studio destination for the next background SIP
        // call.
        enterSip("sip:studio@localhost", DialogInterface.BUTTON_POSITIVE);
        main.makeBGSIPCall();
        assertEquals("sip:studio@localhost", Call.lastDestination);
    }

    @Test
    public void sipDialogShowsTheLastAddressAndCancelOrEmptyKeepsOrRestoresTheStudio() throws Exception {
        // Cancel keeps the first address, so the dialog shows it again. Confirming an empty entry
        // restores the default sip:<did>@<server>.
        enterSip("sip:first@localhost", DialogInterface.BUTTON_POSITIVE);
        assertEquals("sip:first@localhost", enterSip("sip:other@localhost", DialogInterface.BUTTON_NEGATIVE));
        assertEquals("sip:first@localhost", enterSip("", DialogInterface.BUTTON_POSITIVE));
        main.makeBGSIPCall();
        assertEquals("sip:" + main.getString(R.string.did) + "@" + main.getString(R.string.server), Call.lastDestination);
    }

    @Test
    public void dataOptionUnchecksThePlayButton() {
        // The data option must uncheck the play button and stop playback.
        ToggleButton play = main.findViewById(R.id.playbutton);
        play.performClick();
        assertTrue(play.isChecked());
        assertTrue(main.playing);
        main.makeDataCall(play);
        assertFalse(play.isChecked());
        assertFalse(main.playing);
    }
}
