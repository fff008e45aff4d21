/*
 * Checks GameScreen's static helpers with the game started: big-endian int slots in a byte buffer,
 * save records kept per story name, text wrapping and value scaling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenRulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void slotsAreBigEndianFourByteInts() {
        byte[] buffer = new byte[12];
        // Slot n covers bytes 4n to 4n+3, high byte first, so slot 0 stays zero and -2 becomes -1,
        // -1, -1, -2.
        GameScreen.writeInt(1, buffer, 0x01020304);
        GameScreen.writeInt(2, buffer, -2);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4, -1, -1, -1, -2}, buffer);
        assertEquals(0x01020304, GameScreen.readInt(1, buffer));
        assertEquals(-2, GameScreen.readInt(2, buffer));
    }

    @Test
    public void aSavedGameReadsBackWholeAndReplacesTheLastOne() throws Exception {
        GameScreen.setStoryName("survival");
        assertNull(GameScreen.loadRecord(1));
        SaveData save = new SaveData();
        save.stage = 3;
        save.dyingTicks = 7;
        save.deathCount = 2;
        save.level = 4;
        save.experience = 55;
        save.experienceNeeded = 158;
        save.skillPoints = 1;
        save.gold = 20;
        save.pendingUpgrades = 2;
        save.upgradeLevels = new int[] {2, 1, 1, 1, 1};
        save.unlockedSkills = new boolean[] {true, true, false, false, false};
        save.hpMax = new int[] {180, 138};
        save.hp = new int[] {150, 100, 47, 24};
        GameScreen.saveRecord(1, save);
        save.stage = 4;
        // Saving slot 1 a second time replaces the record, as the record count of 1 shows.
        GameScreen.saveRecord(1, save);

        RecordStore store = RecordStore.openRecordStore("survival", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        SaveData read = GameScreen.loadRecord(1);
        // loadRecord returns the shared Midlet.saveData object itself.
        assertSame(Midlet.saveData, read);
        assertEquals(4, read.stage);
        assertEquals(7, read.dyingTicks);
        assertEquals(2, read.deathCount);
        assertEquals(4, read.level);
        assertEquals(20, read.gold);
        assertEquals(2, read.pendingUpgrades);
        assertArrayEquals(new int[] {2, 1, 1, 1, 1}, read.upgradeLevels);
        assertEquals(true, read.unlockedSkills[1]);
        assertEquals(false, read.unlockedSkills[2]);
        assertArrayEquals(new int[] {180, 138}, read.hpMax);
        assertArrayEquals(new int[] {150, 100, 47, 24}, read.hp);

        GameScreen.setStoryName("story");
        // The story name selects the store, so the same slot reads null here.
        assertNull(GameScreen.loadRecord(1));
    }

    @Test
    public void wrapTextKeepsWideCharactersAndBreaksByWidthAndAtLineBreaks() {
        String[] lines = GameScreen.wrapText("ab第一段\n勇士踏上了旅途。", 60, 2);
        // At width 60 the expected lines drop the leading ab and split at the line break and after
        // five wide characters.
        assertArrayEquals(new String[] {"第一段", "勇士踏上了", "旅途。"}, lines);
        // A width of -1 gives no breaks by width.
        assertArrayEquals(new String[] {"勇士踏上了旅途。"}, GameScreen.wrapText("勇士踏上了旅途。", -1, 2));
    }

    @Test
    public void scaleValueHalvesLargeValuesBeforeMultiplying() {
        // 50 of 100 scales 26 to 13.
        assertEquals(13, GameScreen.scaleValue(50, 100, 26));
        // Half of 49 is 24.5, which comes out as 24.
        assertEquals(24, GameScreen.scaleValue(100000, 200000, 49));
        assertEquals(0, GameScreen.scaleValue(0, 100, 26));
    }
}
