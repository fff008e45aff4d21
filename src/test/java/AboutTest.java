/*
 * Choosing main menu item 4 opens the About state, which stays put on fire and returns to menu
 * state 0 only on the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutIsLeftWithItsSoftKeyOnly() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(4);
        assertEquals(MenuScreen.STATE_ABOUT, Midlet.menuScreen.menuState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreen.STATE_ABOUT, Midlet.menuScreen.menuState);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, Midlet.menuScreen.menuState);
    }
}
