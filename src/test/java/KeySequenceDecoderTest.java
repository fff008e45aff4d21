/*
 * Feeds key codes to a KeySequenceDecoder and checks the action each call decodes: single keys map
 * alone, while keys within the combination delay form skill codes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeySequenceDecoderTest {

    KeySequenceDecoder decoder = new KeySequenceDecoder();

    int keys(int... codes) {
        for (int code : codes) {
            decoder.addKey(code);
        }
        // Answers -1 when nothing has been decoded yet, as while keypad 3 waits for a partner.
        return decoder.takePendingKey();
    }

    /** Makes the next key come later than the combination delay. */
    void pause() {
        decoder.lastTime -= 400;
    }

    @Test
    public void singleKeysAndTheirKeypadTwins() {
        // Fire and keypad 5 both decode to 4.
        assertEquals(4, keys(-5));
        assertEquals(4, keys(53));
        assertEquals(20, keys(-6));
        assertEquals(22, keys(-7));
        assertEquals(21, keys(48));
        assertEquals(0, keys(50));
        assertEquals(3, keys(-2));
        assertEquals(-1, decoder.takePendingKey());
    }

    @Test
    public void quickPairsAndTriplesMakeSkillCodes() {
        assertEquals(9, keys(51, 49));
        pause();
        assertEquals(-1, keys(51));
        // After a pause, keypad 3 alone waits; keypad 7 in time turns it into 10.
        assertEquals(10, keys(55));
        pause();
        decoder.addKey(51);
        assertEquals(12, keys(57));
        pause();
        // Right, right, fire in quick succession decode 2, then 5, then 7.
        assertEquals(2, keys(-4));
        assertEquals(5, keys(-4));
        assertEquals(7, keys(-5));
        pause();
        assertEquals(1, keys(52));
        assertEquals(6, keys(-3));
        assertEquals(8, keys(53));
    }

    @Test
    public void aQuickKeyThatMakesNoCombinationIsDecodedAlone() {
        // Of keys that combine with nothing, only the last is decoded, alone, and the buffer is
        // then empty.
        assertEquals(22, keys(-3, -7));
        assertEquals(20, keys(-4, -4, -6));
        assertEquals(0, keys(51, 50));
        assertEquals(0, decoder.keyCount);
    }

    @Test
    public void aLateKeyDropsTheOlderOnes() {
        assertEquals(-1, keys(51));
        pause();
        assertEquals(-1, keys(49));
        pause();
        assertEquals(1, keys(-3));
        pause();
        assertEquals(4, keys(-5));
        assertEquals(0, decoder.keyCount);
    }
}
