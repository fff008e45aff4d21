/*
 * Choosing main menu item 5 ends the MIDlet, which shows once the current MIDlet is no longer a
 * Midlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(5);
        GameDriver.waitUntil("the MIDlet to end", () -> !GameDriver.midletRunning());
        assertFalse(GameDriver.midletRunning());
    }
}
