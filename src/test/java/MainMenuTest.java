/*
 * Drives the main menu's cursor with the arrow keys and the numeric keys '8' and '2' (MIDP codes
 * 56 and 50). It checks that the cursor wraps over six items and that moving it never changes the
 * top-level menu state from 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void theCursorWrapsRoundTheSixItems() throws Exception {
        GameDriver.toMenu();
        assertEquals(0, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(GameDriver.UP);
        assertEquals(5, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(56);
        GameDriver.press(56);
        assertEquals(2, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(50);
        assertEquals(1, Midlet.menuScreen.selector.getIndex());
        assertEquals(0, Midlet.menuScreen.menuState);
    }
}
