/*
 * Checks the launch gate. With the payment check set to unpaid, launching ends the MIDlet before
 * any story screen exists. After GameDriver.start the MIDlet runs, the splash scene shows, and its
 * logo loads later, so the test polls for it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void unpaidEndsTheMidletBeforeAnyScreenAndPaidShowsTheSplash() throws Exception {
        GameDriver.setPaid(false);
        GameDriver.launch();
        assertNull(Midlet.storyScreen);
        assertFalse(GameDriver.midletRunning());

        GameDriver.start();
        GameDriver.waitForScene(Midlet.splashScreen);
        assertTrue(GameDriver.midletRunning());
        GameDriver.waitUntil("the logo", () -> Midlet.splashScreen.logoImage != null);
    }
}
