/*
 * Opens the menu's fourth item, turns the sound option off with RIGHT, and leaves with SOFT_RIGHT.
 * The option record store then holds the new value, and loadRecord(0) restores it over statics
 * that were changed in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundIsToggledKeptInTheOptionRecordAndReadAtTheNextStart() throws Exception {
        GameDriver.toMenu();
        assertEquals(1, GameScreen.optionValue);
        GameDriver.choose(3);
        assertEquals(MenuScreen.STATE_SAVE, Midlet.menuScreen.menuState);

        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameScreen.optionValue);
        assertFalse(GameScreen.soundEnabled);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, Midlet.menuScreen.menuState);

        RecordStore store = RecordStore.openRecordStore("option", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // The value read at index 1 matches optionValue, which is 0 after the toggle.
        assertEquals(12, GameScreen.readInt(0, record));
        assertEquals(0, GameScreen.readInt(1, record));

        GameScreen.optionValue = 1;
        GameScreen.soundEnabled = true;
        GameScreen.loadRecord(0);
        assertEquals(0, GameScreen.optionValue);
        assertFalse(GameScreen.soundEnabled);
    }
}
