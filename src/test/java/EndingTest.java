/*
 * Continues from a stage-16 save with three deaths and follows the story scene: it opens extended
 * at phase 3, page offset 1 and not started; a first right soft key keeps phase 3, a second goes
 * to phase 1, keypad 5 leads to phase 4, and the game ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theAlternateEndingPlaysItsDialogsStoryAndEndingThenTheMenu() throws Exception {
        GameDriver.toMenu();
        GameScreen.setStoryName("story");
        SaveData save = new SaveData();
        save.stage = 16;
        save.deathCount = 3;
        GameScreen.saveRecord(1, save);
        GameDriver.choose(0);
        GameDriver.press(GameDriver.FIRE);

        StoryScene story = Midlet.storyScene;
        GameDriver.waitForScene(story);
        assertEquals(16, story.stage);
        assertTrue(story.isExtended);
        assertEquals(3, story.phase);
        assertEquals(1, story.pageOffset);
        assertFalse(story.started);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, story.phase);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, story.phase);
        Midlet.storyScreen.keyPressed(53);
        // Waits until the game thread has taken the raw key before reading the phase.
        GameDriver.waitUntil("the key to be taken", () -> !GameScreen.keyQueued);
        assertEquals(4, story.phase);
        // Before the first one-second step of the ending, its screen is due or already drawn.
        synchronized (Midlet.storyScreen) {
            assertTrue(story.dirty || !story.fullRedraw);
        }
        GameDriver.waitForScene(Midlet.menuScreen);
    }
}
