/*
 * Main menu item 2 opens STATE_LOAD on a result screen of seven pages, whose items array has four
 * entries; right and left page through them, wrapping both ways, and the right soft key returns to
 * the menu with the cursor still on item 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void sevenPagesPagedBothWaysThenBack() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(2);
        assertEquals(MenuScreen.STATE_LOAD, Midlet.menuScreen.menuState);
        assertEquals(0, Midlet.resultScreen.getSelection());
        assertEquals(4, Midlet.resultScreen.items.length);

        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, Midlet.resultScreen.getSelection());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(6, Midlet.resultScreen.getSelection());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, Midlet.resultScreen.getSelection());

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, Midlet.menuScreen.menuState);
        assertEquals(2, Midlet.menuScreen.selector.getIndex());
    }
}
