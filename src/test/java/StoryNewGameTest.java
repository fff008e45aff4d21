/*
 * Starts a new game from the main menu's first item, passing through STATE_CONTINUE and STATE_HELP
 * into the story scene. It steps phases 0 to 3 with '5' (code 53), reads the two dialog lines with
 * FIRE, and checks that the first battle starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryNewGameTest {

    @Test
    public void warningChapterStoryStageTextAndDialogLeadToTheFirstBattle() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(0);
        assertEquals(MenuScreen.STATE_CONTINUE, Midlet.menuScreen.menuState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreen.STATE_HELP, Midlet.menuScreen.menuState);
        assertEquals(0, Midlet.menuScreen.helpIndex);
        GameDriver.press(GameDriver.FIRE);

        StoryScene story = Midlet.storyScene;
        GameDriver.waitForScene(story);
        assertEquals(0, story.phase);
        assertEquals(0, story.sceneIndex);
        // Each '5' moves the story scene one phase on, and each new phase brings its own text or
        // images.
        GameDriver.press(53);
        assertEquals(1, story.phase);
        assertTrue(story.storyLines.length > 0);
        GameDriver.press(53);
        assertEquals(2, story.phase);
        assertTrue(story.stageLines.length > 0);
        assertEquals(2, story.images.length);
        GameDriver.press(53);
        // Phase 3 arrives after the key press returns, so the test polls for it; it brings two
        // dialog lines and four sprites.
        GameDriver.waitUntil("the opening dialog", () -> story.phase == 3);
        assertEquals(2, story.lineCount);
        assertEquals(4, story.sprites.length);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, story.lineIndex);
        // FIRE on the last line ends the dialog, and the battle scene follows.
        GameDriver.press(GameDriver.FIRE);

        BattleScene battle = Midlet.battleScene;
        GameDriver.waitForScene(battle);
        assertEquals(0, battle.stageMode);
        assertEquals(0, battle.stageIndex);
        assertNull(battle.stageState);
        GameDriver.waitUntil("the hero", () -> battle.hero != null && battle.monsters != null);
        assertEquals(1, battle.hero.level);
        assertEquals(4, battle.monsterCount);
    }
}
