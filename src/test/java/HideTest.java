/*
 * Showing another screen in place of the canvas during a battle brings up the status screen's
 * pause menu, type 0, and stops the music, so currentMusicId reads -1; showing the canvas again
 * and pressing fire resumes the battle.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideTest {

    @Test
    public void hidingTheBattleStopsTheSoundAndOpensThePauseMenu() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        Display display = Display.getDisplay(GameScreen.midlet);
        display.setCurrent(new Form("call"));
        GameDriver.waitForScene(Midlet.statusScreen);
        assertEquals(0, Midlet.statusScreen.menuType);
        assertEquals(-1, GameScreen.currentMusicId);
        display.setCurrent(Midlet.storyScreen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(battle);
    }
}
