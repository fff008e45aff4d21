/*
 * With one health left, a single monster blow kills the story hero; the status screen then shows
 * menu type 1 in mode 4, and fire returns to the main menu in state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void theHeroDiesThePanelShowsAndAKeyReturnsToTheMenu() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        battle.hero.hp[0] = 1;
        GameDriver.monsterBlow(battle);
        GameDriver.waitUntil("the hero's death", () -> battle.dying);

        BattleScreen panel = Midlet.statusScreen;
        GameDriver.waitForScene(panel);
        assertEquals(1, panel.menuType);
        assertEquals(4, panel.mode);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(Midlet.menuScreen);
        assertEquals(0, Midlet.menuScreen.menuState);
    }
}
