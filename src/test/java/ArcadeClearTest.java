/*
 * With a level's experience added and one count left on the wave timer, felling a monster in
 * arcade mode starts the clearing, shows the status screen in mode 5 with a saved stage of 1, and
 * then starts stage index 1 with a new hero at level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeClearTest {

    @Test
    public void theLastMonsterShowsTheStageIntroAndRestoresTheRecord() throws Exception {
        BattleScene battle = GameDriver.arcadeBattle();
        assertEquals(1, battle.stageMode);
        GameDriver.heroReady(battle);
        battle.addGold(battle.hero.experienceNeeded);
        battle.waveTimer = 1;
        GameDriver.fellFirstMonster(battle);
        assertTrue(battle.clearing);

        GameDriver.waitForScene(Midlet.statusScreen);
        assertEquals(5, Midlet.statusScreen.mode);
        assertEquals(1, GameScreen.loadRecord(1).stage);
        Hero before = battle.hero;
        GameDriver.waitUntil("the next stage", () -> battle.hero != before);
        GameDriver.battleStarted();
        assertEquals(1, battle.stageIndex);
        assertEquals(2, battle.hero.level);
    }
}
