/*
 * Takes the continue entry twice: with no save it opens help page 1, and two right soft keys lead
 * back to the main menu; once slot 1 holds a stage-5 save, the story resumes at stage 5 and the
 * battle starts with the saved level, maximum health and attack.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void withoutASaveTheNoSavePageShowsAndWithOneTheSavedStageResumes() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(0);
        assertEquals(0, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreen.STATE_HELP, Midlet.menuScreen.menuState);
        assertEquals(1, Midlet.menuScreen.helpIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, Midlet.menuScreen.menuState);

        SaveData save = new SaveData();
        save.stage = 5;
        save.level = 4;
        save.experienceNeeded = 158;
        save.upgradeLevels = new int[] {1, 1, 1, 1, 1};
        save.unlockedSkills = new boolean[] {true, true, false, false, false};
        save.hpMax = new int[] {180, 138};
        save.hp = new int[] {180, 138, 47, 24};
        GameScreen.saveRecord(1, save);

        // Fire on the main menu reopens the submenu with its cursor still on the second entry, and
        // fire again continues.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Midlet.menuScreen.selector.getIndex());
        GameDriver.press(GameDriver.FIRE);
        StoryScene story = Midlet.storyScene;
        GameDriver.waitForScene(story);
        assertEquals(5, story.stage);
        GameDriver.skipStory();
        BattleScene battle = Midlet.battleScene;
        GameDriver.waitForScene(battle);
        GameDriver.waitUntil("the hero", () -> battle.hero != null);
        assertEquals(5, battle.stageIndex);
        assertEquals(4, battle.hero.level);
        assertEquals(180, battle.hero.hpMax[0]);
        assertEquals(47, battle.hero.hp[2]);
    }
}
