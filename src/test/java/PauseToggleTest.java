/*
 * Presses soft-right to pause a story battle and again to resume it. While paused, the first
 * monster must stay put and the stage clock must stand still; afterwards the seconds counted as
 * paused must match what the clock lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseToggleTest {

    /** Whole seconds, as the game's stage clock counts them. */
    static long seconds() {
        return System.currentTimeMillis() / 1000L;
    }

    static int clock(BattleScene battle) {
        // Seconds left on the stage clock; 2 minutes and 5 seconds give 125.
        return battle.minutesLeft * 60 + battle.secondsLeft;
    }

    @Test
    public void thePauseKeyFreezesTheBattleAndItsClockThenResumes() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        GameDriver.waitUntil("the clock", () -> battle.minutesLeft > 0);
        int pausedBefore = battle.pausedSeconds;
        long before = seconds();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the pause", () -> battle.paused);
        long paused = seconds();
        int x = battle.monsters[0].sprite.position.x;
        int y = battle.monsters[0].sprite.position.y;
        int shown;
        int shownAt;
        // The clock and nowSec are read while holding the battle's monitor, so an update made
        // under the same lock cannot fall between the two readings.
        synchronized (battle) {
            shown = clock(battle);
            shownAt = battle.nowSec;
        }
        Thread.sleep(2500);
        assertEquals(x, battle.monsters[0].sprite.position.x);
        assertEquals(y, battle.monsters[0].sprite.position.y);
        assertEquals(shown, clock(battle));

        long resuming = seconds();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the battle to resume", () -> !battle.paused);
        long resumed = seconds();
        // The pause is counted in the whole seconds between the two presses...
        int pause = battle.pausedSeconds - pausedBefore;
        // The lower bound is the whole seconds from seeing the pause to pressing again. The upper
        // bound runs from before the first press to after the resume is seen.
        assertTrue(pause >= resuming - paused && pause <= resumed - before);
        // ...and the clock loses only the whole seconds that ran outside it.
        GameDriver.waitUntil("the clock to run again", () -> battle.nowSec != shownAt);
        synchronized (battle) {
            assertEquals(battle.nowSec - shownAt - pause, shown - clock(battle));
        }
    }
}
