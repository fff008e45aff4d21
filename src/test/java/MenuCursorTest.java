/*
 * Unit-tests MenuCursor on its own. handleKey moves the index along the cursor's axis and returns
 * 1, returns -1 for -6 or '5' and -2 for -7, and returns -3 for a key off its axis, leaving the
 * index alone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuCursorTest {

    @Test
    public void verticalCursorWrapsAndAnswersChooseAndBack() {
        MenuCursor cursor = new MenuCursor(-1, 3);
        assertEquals(0, cursor.getIndex());
        assertEquals(1, cursor.handleKey(-1));
        assertEquals(2, cursor.getIndex());
        assertEquals(1, cursor.handleKey(56));
        assertEquals(0, cursor.getIndex());
        assertEquals(-3, cursor.handleKey(-4));
        assertEquals(-1, cursor.handleKey(-6));
        assertEquals(-2, cursor.handleKey(-7));
        assertEquals(0, cursor.getIndex());
    }

    @Test
    public void horizontalCursorUsesLeftAndRight() {
        // With two items, '6' (code 54) takes the cursor from index 1 and wraps it to 0.
        MenuCursor cursor = new MenuCursor(1, 2, 1);
        assertEquals(1, cursor.handleKey(54));
        assertEquals(0, cursor.getIndex());
        assertEquals(1, cursor.handleKey(-3));
        assertEquals(1, cursor.getIndex());
        assertEquals(-3, cursor.handleKey(-2));
        assertEquals(-1, cursor.handleKey(53));
    }
}
