/*
 * Loads frames as Sprite objects from packed resource files, each a run of length-prefixed images
 * read through ImageStreamReader. loadSprites reads a whole file, taking the frame count from
 * frameCounts. loadSpriteSubset walks four consecutive files of four frames each and decodes only
 * the requested frames, skipping the rest. releaseSprites frees a set, and getSpriteSubset takes
 * entries 12 to 15 of a 16-frame set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteLoader {

  private static final String[] spritePaths = {
    "/g.dat",
    "/s0.dat",
    "/s1.dat",
    "/s2.dat",
    "/s3.dat"};

  /**
   * Frame count for the file at the same index in spritePaths.
   */
  private static final short[] frameCounts = {
    16,
    4,
    4,
    4,
    4};

  public static Sprite[] loadSprites(int index) {
    try {
      // An IOException from reading or closing, including one that readImage rethrows unchecked,
      // returns null instead of a partial array.
      short count = SpriteLoader.frameCounts[index];
      ImageStreamReader reader = new ImageStreamReader(SpriteLoader.spritePaths[index]);
      Image[] images = new Image[count];
      Sprite[] sprites = new Sprite[count];
      for (int i = 0; i < count; i = i + 1) {
        images[i] = reader.readImage();
        sprites[i] = new Sprite(images[i], null);
      }
      reader.close();
      System.gc();
      return sprites;
    } catch (IOException e) {
      return null;
    }
  }

  // reads the frames listed in ids (ascending) from four consecutive banks of four frames each
  public static Sprite[] loadSpriteSubset(int index, int[] ids) {
    try {
      int length = ids.length;
      int subIndex = 0;
      Image[] images = new Image[length];
      Sprite[] sprites = new Sprite[length];
      // index + 3 must be a valid path index, so with five paths only index 0 or 1 works. For
      // example, ids {1, 6} read frame 1 from the first file and frame 6, the third image of the
      // second file, and skip every other frame.
      for (int bank = 0; bank < 4; bank = bank + 1) {
        ImageStreamReader reader = new ImageStreamReader(SpriteLoader.spritePaths[index + bank]);
        for (int frame = bank << 2; frame < (bank + 1 << 2); frame = frame + 1) {
          if (frame == ids[subIndex]) {
            images[subIndex] = reader.readImage();
            sprites[subIndex] = new Sprite(images[subIndex], null);
            // subIndex stops at the last id, so later frames are compared against that id and
            // skipped; ids must be non-empty and ascending.
            if (subIndex < ids.length - 1) {
              subIndex = subIndex + 1;
            }
          } else {
            reader.skipImage();
          }
        }
        reader.close();
        System.gc();
      }
      return sprites;
    } catch (IOException e) {
      System.out.println("sprite LoadImages..excep");
    }
    return null;
  }

  public static void releaseSprites(Sprite[] sprites) {
    for (int i = 0; i < sprites.length; i = i + 1) {
      if (sprites[i] != null) {
        sprites[i].releaseImage();
        sprites[i] = null;
      }
    }
    System.gc();
  }

  /**
   * Copies references to entries 12 to 15 into a new array; if sprites is shorter, the exception
   * is printed and the missing entries stay null.
   */
  public static Sprite[] getSpriteSubset(Sprite[] sprites) {
    Sprite[] subset = new Sprite[4];
    try {
      for (int i = 12; i < 16; i = i + 1) {
        subset[i - 12] = sprites[i];
      }
      return subset;
    } catch (Exception e) {
      System.out.println("getSpriteItem exception");
    }
    return subset;
  }

}
