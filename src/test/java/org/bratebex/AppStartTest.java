/*
 * Checks the state right after AppTestBase starts the app: MainActivity set itself as
 * MainActivity.main, the station screen's play button exists, Login was the activity started over
 * it, and exactly one service connection is bound.
 */
package org.bratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
    @Test
    public void startShowsTheStationScreenWithTheLogInScreenOverIt() {
        assertSame(main, MainActivity.main);
        assertNotNull(main.findViewById(R.id.playbutton));
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
