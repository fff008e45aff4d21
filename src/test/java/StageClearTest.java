/*
 * Sets waveTimer to 1 and fells the first monster of a story battle, so the stage starts clearing.
 * The test then checks the story scene for stage 1 and the save in slot 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageClearTest {

    @Test
    public void theLastMonsterClearsTheStageSavesAndTheStoryGoesOn() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        battle.waveTimer = 1;
        GameDriver.fellFirstMonster(battle);
        assertTrue(battle.clearing);
        GameDriver.waitUntil("the pass banner", () -> battle.deadTicks > 0 && battle.deadTicks < 20);

        StoryScene story = Midlet.storyScene;
        GameDriver.waitForScene(story);
        assertEquals(1, story.stage);
        assertEquals(1, GameScreen.loadRecord(1).stage);
        Hero before = battle.hero;
        int level = before.level;
        GameDriver.skipStory();
        // A new Hero object marks the next stage's load, and its level is compared to show that
        // the level carries over.
        GameDriver.waitUntil("the next stage", () -> battle.hero != before);
        GameDriver.battleStarted();
        assertEquals(1, battle.stageIndex);
        assertEquals(level, battle.hero.level);
    }
}
