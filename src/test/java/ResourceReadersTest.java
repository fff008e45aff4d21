/*
 * Exercises the game's resource readers with the game started. readText returns a file's whole
 * text, or null for a missing path. ImageStreamReader must skip and read images correctly even
 * when the stream hands over only a few bytes per call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceReadersTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void textIsDecodedAsFarAsTheFileGoesAndAMissingFileGivesNothing() {
        String story = Midlet.resources.readText("/story.txt");
        assertTrue(story.startsWith("#1\n"));
        assertTrue(story.endsWith("---\n"));
        assertNull(Midlet.resources.readText("/missing.txt"));
    }

    /** A stream that, as resource streams may, passes at most seven bytes a call. */
    static class FewBytesACall extends FilterInputStream {
        FewBytesACall(String path) {
            super(ResourceReadersTest.class.getResourceAsStream(path));
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Capping each read at 7 bytes leaves any reader that expects one read to fill its
            // buffer short of data, so only a reader that loops until it has all the bytes passes.
            return super.read(buffer, offset, Math.min(length, 7));
        }

        public long skip(long count) throws IOException {
            // Skip is capped the same way, so skipImage must also loop on the count that skip
            // returns.
            return super.skip(Math.min(count, 7));
        }
    }

    @Test
    public void imagesAreSkippedAndReadWholeWhenTheStreamPassesFewBytesACall() throws Exception {
        ImageStreamReader reader = new ImageStreamReader(new FewBytesACall("/g.dat"));
        for (int frame = 0; frame < 10; frame++) {
            reader.skipImage();
        }
        Image tile = reader.readImage();
        assertEquals(40, tile.getWidth());
        assertEquals(29, tile.getHeight());
        reader.close();
    }
}
