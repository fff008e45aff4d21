/*
 * Checks moveClamped and moveBounded on a 40 by 30 sprite built once over the running game: a step
 * answers 1, an overshooting step snaps to its limit, a move at a limit answers -1, and
 * moveBounded answers 0 on the step that snaps.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationMovesTest {

    static Animation sprite;

    @BeforeClass
    public static void startTheGame() throws Exception {
        GameDriver.start();
        Image[] frames = {Image.createImage(40, 30)};
        sprite = new Animation(frames, new byte[][] {{20, 30}}, 0, 88, 150, 100);
    }

    @Test
    public void clampedMovesSnapFivePixelsPastTheSidesThenRefuse() {
        // The expected right limit is the box edge plus five, less 20, the frame's first offset.
        int right = GameScreen.originX + GameScreen.boxWidth + 5 - 20;
        sprite.setPosition(right - 3, 150);
        assertEquals(1, sprite.moveClamped(2, 6));
        assertEquals(right, sprite.position.x);
        assertEquals(-1, sprite.moveClamped(2, 6));
        sprite.setPosition(GameScreen.originX + 17, 150);
        assertEquals(1, sprite.moveClamped(1, 6));
        assertEquals(-1, sprite.moveClamped(1, 6));
        // From originX + 17 a six-pixel step left stops at originX + 15, the matching left limit.
        assertEquals(GameScreen.originX + 15, sprite.position.x);
        sprite.setPosition(88, GameScreen.topY + 4);
        assertEquals(1, sprite.moveClamped(0, 6));
        assertEquals(GameScreen.topY, sprite.position.y);
        assertEquals(-1, sprite.moveClamped(0, 6));
        // Direction 7 yields 0.
        assertEquals(0, sprite.moveClamped(7, 6));
    }

    @Test
    public void boundedMovesEndAWalkWithZeroOnTheSnap() {
        sprite.setPosition(88, GameScreen.topY + GameScreen.bottomY - 10);
        // From ten pixels above the limit one step moves six, and the next snaps the last four and
        // answers 0.
        assertEquals(1, sprite.moveBounded(3, 6));
        assertEquals(0, sprite.moveBounded(3, 6));
        assertEquals(GameScreen.topY + GameScreen.bottomY, sprite.position.y);
        assertEquals(-1, sprite.moveBounded(3, 6));
        sprite.setPosition(GameScreen.originX + 24, 150);
        assertEquals(0, sprite.moveBounded(1, 6));
        assertEquals(GameScreen.originX + 20, sprite.position.x);
    }
}
