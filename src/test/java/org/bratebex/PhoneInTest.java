/*
 * Tests the voice-call button. Tapping it stops playback and has ListeningMethod ask how to call;
 * a phone answer dials the station's number, while the other answer dials nothing but makes later
 * taps dial at once. A stored option three dials at once from the next start. While a background
 * SIP call is being set up the tap only shows a toast; once the call is up, the tap ends it first.
 * A call the service deleted is followed by a fresh one.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PhoneInTest extends AppTestBase {
    @Before
    public void skipLogIn() {
        // Drops the Login intent the app starts at launch, so tap() reads only the voice-call
        // intent.
        shadowOf(main).clearNextStartedActivities();
    }

    private Intent tap() {
        main.findViewById(R.id.voicecall).performClick();
        // Returns null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers the question on a ListeningMethod built from the started intent; hands its result back. */
    private Intent answer(Intent asked, int button) {
        assertEquals(ListeningMethod.class.getName(), asked.getComponent().getClassName());
        ListeningMethod lm = Robolectric.buildActivity(ListeningMethod.class, asked).setup().get();
        ((ViewGroup) ((ViewGroup) lm.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        assertTrue(lm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lm).getResultCode());
        // Delivers ListeningMethod's result to main, as Android does when the activity returns.
        shadowOf(main).receiveResult(asked, shadowOf(lm).getResultCode(), shadowOf(lm).getResultIntent());
        return shadowOf(lm).getResultIntent();
    }

    private void assertDialled(Intent i) {
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:" + main.getString(R.string.phoneno), i.getDataString());
    }

    @Test
    public void phoneAnswerDialsTheStation() {
        play();
        assertTrue(main.rjPlayer.isPlaying());
        Intent asked = tap();
        assertFalse(main.rjPlayer.isPlaying());
        Intent result = answer(asked, 1);
        // The phone answer returns true, and main then dials.
        assertTrue(result.getBooleanExtra("result", false));
        assertDialled(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void otherAnswerDialsNothingAndLaterTapsDialAtOnce() {
        Intent result = answer(tap(), 2);
        assertFalse(result.getBooleanExtra("result", true));
        // Nothing is dialled right after the other answer.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The second tap dials without asking again.
        assertDialled(tap());
    }

    @Test
    public void optionThreeStoredDialsAtOnceFromTheNextStart() {
        PreferenceSettings prefs = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
        // Option 3 is chosen in PreferenceSettings and MainActivity is then rebuilt, so the stored
        // choice is read at its start.
        prefs.findViewById(R.id.option3).performClick();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).clearNextStartedActivities();
        assertDialled(tap());
    }

    @Test
    public void sipCallIsStoppedFirstAndABusyServiceOnlySaysSo() throws Exception {
        main.makeBGSIPCall();
        // processing is true right after the call starts, so the tap below shows the toast and
        // starts nothing.
        assertTrue(main.processing);
        assertNull(tap());
        assertEquals(main.getString(R.string.processing_message), ShadowToast.getTextOfLatestToast());
        waitFor("call confirmed", 3000, () -> !main.processing && PJSUAService.currentCall.isActive());
        assertTrue(main.playing);
        Intent asked = tap();
        // The tap hangs up the SIP call and clears playing before asking how to listen.
        assertFalse(PJSUAService.currentCall.isActive());
        assertFalse(main.playing);
        assertEquals(ListeningMethod.class.getName(), asked.getComponent().getClassName());
    }

    @Test
    public void theNextCallAfterTheServiceDeletedOneIsMadeAfresh() throws Exception {
        main.makeBGSIPCall();
        waitFor("call confirmed", 3000, () -> !main.processing && PJSUAService.currentCall.isActive());
        // After the service deletes the call, the next makeBGSIPCall must still reach a confirmed
        // call.
        service.destroyCall();
        main.makeBGSIPCall();
        waitFor("new call confirmed", 3000, () -> !main.processing && PJSUAService.currentCall.isActive());
    }
}
