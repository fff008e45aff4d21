/*
 * Checks that the menu's music follows what is on the display. Putting a plain Form on the display
 * stops track 1, so currentMusicId drops to -1, and making Midlet.storyScreen current again
 * restarts the same track.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuMusicTest {

    @Test
    public void hidingTheMenuStopsItsTrackAndShowingItStartsTheSameTrackAgain() throws Exception {
        GameDriver.toMenu();
        GameDriver.waitUntil("the menu's track", () -> GameScreen.currentMusicId == 1);
        Display display = Display.getDisplay(GameScreen.midlet);
        display.setCurrent(new Form("call"));
        GameDriver.waitUntil("the track to stop", () -> GameScreen.currentMusicId == -1);
        display.setCurrent(Midlet.storyScreen);
        GameDriver.waitUntil("the track again", () -> GameScreen.currentMusicId == 1);
    }
}
