/*
 * Walks the pause menu that soft-left opens in a story battle. Each return from a submode lands
 * back in mode 6, and the cursor keeps its place between visits, so one DOWN each time reaches the
 * next item. The items lead back to the battle, to modes 7 and 8, and finally to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void continueHelpSettingsAndExitToTheMainMenu() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        BattleScreen pause = Midlet.statusScreen;
        GameDriver.heroReady(battle);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForScene(pause);
        assertEquals(0, pause.menuType);
        assertEquals(6, pause.mode);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(battle);

        GameDriver.heroReady(battle);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForScene(pause);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, pause.mode);
        // In mode 7, RIGHT moves Midlet.menuDialog's selection, and SOFT_RIGHT leaves the mode.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, Midlet.menuDialog.getSelection());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForScene(pause);
        assertEquals(6, pause.mode);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, pause.mode);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameScreen.optionValue);
        assertFalse(GameScreen.soundEnabled);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForScene(pause);
        assertEquals(6, pause.mode);
        // Putting 1 in memory and then reloading slot 0 shows that the 0 comes from the saved
        // record, not from the static field.
        GameScreen.optionValue = 1;
        GameScreen.loadRecord(0);
        assertEquals(0, GameScreen.optionValue);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(Midlet.menuScreen);
        assertEquals(0, Midlet.menuScreen.menuState);
    }
}
