/*
 * Follows the splash screen. The logo loads and the phase reaches PHASE_INIT; a key moves to
 * PHASE_LOGO and swaps the logo for the two title images; a second key opens the main menu and
 * drops the first title image. Each step releases the previous phase's image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplashTest {

    @Test
    public void logoThenTitleThenAKeyOpensTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitForScene(Midlet.splashScreen);
        GameDriver.waitUntil("the logo", () -> Midlet.splashScreen.phase == SplashScreen.PHASE_INIT);
        assertNotNull(Midlet.splashScreen.logoImage);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(SplashScreen.PHASE_LOGO, Midlet.splashScreen.phase);
        assertNull(Midlet.splashScreen.logoImage);
        assertNotNull(Midlet.splashScreen.titleImage0);
        assertNotNull(Midlet.splashScreen.titleImage1);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(Midlet.menuScreen);
        assertEquals(0, Midlet.menuScreen.menuState);
        assertNull(Midlet.splashScreen.titleImage0);
    }
}
