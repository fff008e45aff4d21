import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseToggleTest {

    @Test
    public void thePauseKeyFreezesTheBattleAndItsClockThenResumes() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        GameDriver.waitUntil("the clock", () -> battle.minutesLeft > 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(battle.paused3);
        int x = battle.monsters[0].world.position.x;
        int y = battle.monsters[0].world.position.y;
        int seconds = battle.minutesLeft * 60 + battle.secondsLeft;
        Thread.sleep(2500);
        assertEquals(x, battle.monsters[0].world.position.x);
        assertEquals(y, battle.monsters[0].world.position.y);
        assertEquals(seconds, battle.minutesLeft * 60 + battle.secondsLeft);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(battle.paused3);
        assertTrue(battle.pausedSeconds >= 2);
        GameDriver.frames(2);
        assertTrue(seconds - (battle.minutesLeft * 60 + battle.secondsLeft) <= 1);
    }
}
