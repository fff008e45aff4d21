/*
 * Holds a list of frame images and an anchor position, draws the current frame shifted by that
 * frame's offset pair, reports the frame's rectangle and moves the anchor inside GameScreen's
 * field. Offsets come either from frameOffsets, with one pair per frame, or from the flat
 * frameData table read by animIndex and frame. With neither, draw and getBounds put the frame's
 * top-left at the anchor. Nothing here advances currentFrame: callers poll tick, which adds
 * GameScreen.frameDelta up against duration, and then call setFrame. Each constructor or reset
 * sizes position from frame 0, and the horizontal moves use half that width around x.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

  /**
   * One image per frame, indexed by currentFrame; frame 0 also sets position's width and height.
   */
  Image[] frames;

  /**
   * Per-frame [x, y] pairs subtracted from position to get the frame's top-left; when non-null it
   * takes priority over frameData in draw and getBounds.
   */
  byte[][] frameOffsets;

  /**
   * Flat table shared by several animations; the row for animIndex starts at byte 22 * animIndex
   * and holds x then y for each frame.
   */
  byte[] frameData;

  int animIndex;

  /**
   * Makes bottomY and boundsRect read frameData instead of frameOffsets, and makes draw and
   * getBounds read frameData when frameOffsets is null.
   */
  boolean hasPerFrameOffsets;

  int currentFrame;

  int frameCount;

  int loopFlag;

  int spare;

  /**
   * Amount of GameScreen.frameDelta that must build up between true results from tick; 0 makes
   * every tick return true.
   */
  public int duration;

  public int elapsed;

  /**
   * x and y are the anchor that offsets are subtracted from; width and height come from frame 0
   * and are used by the move methods.
   */
  public Bounds position;

  /**
   * Set true by both reset methods and false by the Sprite constructor.
   */
  boolean running;

  public Animation(int animIndex, Image[] frames, byte[] frameData, int x, int y, int duration) {
    // Marks frameData as the offset source; frameOffsets stays null here, so draw reads frameData.
    this.hasPerFrameOffsets = true;
    // position must exist before the reset, because the reset calls setBounds on it.
    this.position = new Bounds();
    resetWithData(animIndex, frames, frameData, x, y, duration);
  }

  public Animation(Image[] frames, byte[][] frameOffsets, int loopFlag, int x, int y, int duration) {
    this.hasPerFrameOffsets = false;
    this.position = new Bounds();
    resetWithOffsetTable(frames, frameOffsets, loopFlag, x, y, duration);
  }

  /**
   * hasPerFrameOffsets keeps its default false, so every lookup uses the Sprite base points
   * gathered into frameOffsets; sprites must be non-empty because frame 0 sizes the bounds.
   */
  public Animation(Sprite[] sprites, int loopFlag, int x, int y, int duration) {
    this.position = new Bounds();
    frames = new Image[sprites.length];
    frameOffsets = new byte[sprites.length][];
    for (int i = 0; i < sprites.length; i = i + 1) {
      frames[i] = sprites[i].image;
      // Stores the Sprite's own basePoints array reference, so later changes to that array show up
      // here.
      frameOffsets[i] = sprites[i].basePoints;
    }
    this.currentFrame = 0;
    this.frameCount = 0;
    this.loopFlag = loopFlag;
    this.duration = duration;
    this.elapsed = 0;
    this.position.setBounds(x, y, frames[0].getWidth(), frames[0].getHeight());
    // Unlike the two reset paths, this constructor leaves running false.
    this.running = false;
  }

  /**
   * Leaves frameOffsets as it is; since draw and getBounds check frameOffsets first, frameData
   * takes effect there only while frameOffsets is null.
   */
  public void resetWithData(int animIndex, Image[] frames, byte[] frameData, int x, int y, int duration) {
    this.frames = frames;
    this.frameData = frameData;
    this.animIndex = animIndex;
    this.currentFrame = 0;
    this.frameCount = 0;
    this.duration = duration;
    this.elapsed = 0;
    this.position.setBounds(x, y, frames[0].getWidth(), frames[0].getHeight());
    this.running = true;
  }

  /**
   * Does not change hasPerFrameOffsets; the non-null table wins in draw and getBounds, but bottomY
   * and boundsRect still read frameData if that flag is true.
   */
  public void resetWithOffsetTable(Image[] frames, byte[][] frameOffsets, int loopFlag, int x, int y, int duration) {
    this.frames = frames;
    this.frameOffsets = frameOffsets;
    this.currentFrame = 0;
    this.frameCount = 0;
    this.loopFlag = loopFlag;
    this.duration = duration;
    this.elapsed = 0;
    this.position.setBounds(x, y, frames[0].getWidth(), frames[0].getHeight());
    this.running = true;
  }

  // frameData holds 11 (x, y) offset pairs per animation index
  public void draw(Graphics graphics) {
    // Any exception, such as currentFrame past the end of frames, is printed and the frame is
    // skipped instead of reaching the caller.
    try {
      if (this.frameOffsets != null) {
        // Anchor 20 is TOP | LEFT, so the image's top-left sits at position minus the frame's
        // offset pair.
        graphics.drawImage(this.frames[this.currentFrame], position.x - this.frameOffsets[this.currentFrame][0], position.y - this.frameOffsets[this.currentFrame][1], 20);
      } else {
        if (this.hasPerFrameOffsets) {
          // For example, animIndex 2 and currentFrame 3 read x from byte 44 + 6 = 50 and y from
          // byte 51, since 11 * animIndex << 1 groups as (11 * animIndex) * 2.
          graphics.drawImage(this.frames[this.currentFrame], position.x - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1)], position.y - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1) + 1], 20);
        } else {
          graphics.drawImage(this.frames[this.currentFrame], position.x, position.y, 20);
        }
      }
    } catch (Exception e) {
      System.out.println("ani..draw()..exception");
      return;
    }
  }

  /**
   * Fills the caller's Bounds with the drawn frame rectangle grown by 4 pixels on every side and
   * returns the same object. For example, a 20 x 30 frame drawn at top-left (100, 50) gives (96,
   * 46, 28, 38). If reading the frame fails before setBounds runs, the Bounds comes back
   * unchanged.
   */
  public Bounds getBounds(Bounds bounds) {
    try {
      if (this.frameOffsets != null) {
        bounds.setBounds(position.x - this.frameOffsets[this.currentFrame][0] - 4, position.y - this.frameOffsets[this.currentFrame][1] - 4, this.frames[this.currentFrame].getWidth() + 8, this.frames[this.currentFrame].getHeight() + 8);
      } else {
        if (this.hasPerFrameOffsets) {
          bounds.setBounds(position.x - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1)] - 4, position.y - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1) + 1] - 4, this.frames[this.currentFrame].getWidth() + 8, this.frames[this.currentFrame].getHeight() + 8);
        } else {
          bounds.setBounds(position.x - 4, position.y - 4, this.frames[this.currentFrame].getWidth() + 8, this.frames[this.currentFrame].getHeight() + 8);
        }
      }
    } catch (Exception e) {
      return bounds;
    }
    return bounds;
  }

  /**
   * Returns the y just below the drawn frame, its top plus its height; for example, y 100, offset
   * 10 and height 40 give 130.
   */
  public int bottomY() {
    int i;
    if (this.hasPerFrameOffsets) {
      i = position.y - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1) + 1] + this.frames[this.currentFrame].getHeight();
    } else {
      i = position.y - this.frameOffsets[this.currentFrame][1] + this.frames[this.currentFrame].getHeight();
    }
    return i;
  }

  /**
   * Returns a new rectangle of the drawn frame; unlike getBounds it adds no padding and lets
   * exceptions through.
   */
  public Bounds boundsRect() {
    Bounds bounds = new Bounds();
    if (this.hasPerFrameOffsets) {
      bounds.setBounds(position.x - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1)], position.y - this.frameData[(11 * this.animIndex << 1) + (this.currentFrame << 1) + 1], this.frames[this.currentFrame].getWidth(), this.frames[this.currentFrame].getHeight());
    } else {
      bounds.setBounds(position.x - this.frameOffsets[this.currentFrame][0], position.y - this.frameOffsets[this.currentFrame][1], this.frames[this.currentFrame].getWidth(), this.frames[this.currentFrame].getHeight());
    }
    return bounds;
  }

  /**
   * Returns 1 after a full or partial step, -1 when already at the limit, and 0 for an unknown
   * direction. Horizontal limits allow 5 pixels past the field edges, using half the width around
   * position.x. For example, with topY 20, y 23 and distance 5, y snaps to 20 and returns 1,
   * and the next call returns -1.
   */
  public int moveClamped(int direction, int distance) {
    int result = 0;
    switch (direction) {
      case 0: // UP
        // Vertical limits test position.y itself, with no half-height margin.
        if (position.y - distance > GameScreen.topY) {
            position.y = position.y - distance;
            result = 1;
        } else if (position.y > GameScreen.topY) {
            position.y = GameScreen.topY;
            result = 1;
        } else {
            result = -1;
        }
      break;
      case 1: // LEFT
        if (position.x - position.width / 2 - distance > GameScreen.originX - 5) {
            position.x = position.x - distance;
            result = 1;
        } else if (position.x - position.width / 2 > GameScreen.originX - 5) {
            position.x = GameScreen.originX - 5 + position.width / 2;
            result = 1;
        } else {
            result = -1;
        }
      break;
      case 2: // RIGHT
        if (position.x + position.width / 2 + distance < GameScreen.originX + GameScreen.boxWidth + 5) {
            position.x = position.x + distance;
            result = 1;
        } else if (position.x + position.width / 2 < GameScreen.originX + GameScreen.boxWidth + 5) {
            position.x = GameScreen.originX + GameScreen.boxWidth + 5 - position.width / 2;
            result = 1;
        } else {
            result = -1;
        }
      break;
      case 3: // DOWN
        // The lower limit is topY plus GameScreen.bottomY, with no extra margin.
        if (position.y + distance < GameScreen.topY + GameScreen.bottomY) {
            position.y = position.y + distance;
            result = 1;
        } else if (position.y < GameScreen.topY + GameScreen.bottomY) {
            position.y = GameScreen.topY + GameScreen.bottomY;
            result = 1;
        } else {
            result = -1;
        }
      break;
    }
    return result;
  }

  /**
   * Same limits as moveClamped without the 5-pixel margin, but a step that snaps to the edge
   * returns 0, so 1 means a full step. For example, with originX 0, width 20, x 14 and distance 5,
   * LEFT sets x to 10 and returns 0, and the next LEFT returns -1.
   */
  public int moveBounded(int direction, int distance) {
    int result = 0;
    switch (direction) {
        case 0: // UP
            if (position.y - distance > GameScreen.topY) {
                position.y = position.y - distance;
                result = 1;
            } else if (position.y > GameScreen.topY) {
                position.y = GameScreen.topY;
            } else {
                result = -1;
            }
        break;
        case 1: // LEFT
            if (position.x - position.width / 2 - distance > GameScreen.originX) {
                position.x = position.x - distance;
                result = 1;
            } else if (position.x - position.width / 2 > GameScreen.originX) {
                position.x = GameScreen.originX + position.width / 2;
            } else {
                result = -1;
            }
        break;
        case 2: // RIGHT
            if (position.x + position.width / 2 + distance < GameScreen.originX + GameScreen.boxWidth) {
                position.x = position.x + distance;
                result = 1;
            } else if (position.x + position.width / 2 < GameScreen.originX + GameScreen.boxWidth) {
                position.x = GameScreen.originX + GameScreen.boxWidth - position.width / 2;
            } else {
                result = -1;
            }
        break;
        case 3: // DOWN
            if (position.y + distance < GameScreen.topY + GameScreen.bottomY) {
                position.y = position.y + distance;
                result = 1;
            } else if (position.y < GameScreen.topY + GameScreen.bottomY) {
                position.y = GameScreen.topY + GameScreen.bottomY;
            } else {
                result = -1;
            }
        break;
    }
    return result;
  }

  // returns true once the frame duration has elapsed
  public boolean tick() {
    // A duration of 0 fires on every call. Otherwise, for example, with duration 100 and frameDelta
    // 40, elapsed goes 40, 80, 120 and the fourth call returns true and resets. A single frameDelta
    // above duration fires at once.
    if (this.duration != 0) {
      if (GameScreen.frameDelta <= this.duration && this.elapsed < this.duration) {
        this.elapsed = (int) (this.elapsed + GameScreen.frameDelta);
        return false;
      }
      // Resetting to 0 drops the overshoot, so in the example above the extra 20 is not carried
      // into the next period.
      this.elapsed = 0;
      return true;
    }
    return true;
  }

  /**
   * frame must be below frames.length; past it, draw prints and skips the frame and getBounds
   * returns its Bounds unchanged.
   */
  public void setFrame(int frame) {
    this.currentFrame = frame;
  }

  /**
   * Restarts the timer, so the next true result comes after a full new duration.
   */
  public void setDuration(int duration) {
    this.duration = duration;
    this.elapsed = 0;
  }

  /**
   * Moves only the anchor; the width and height taken from frame 0 are kept.
   */
  public void setPosition(int x, int y) {
    position.x = x;
    position.y = y;
  }

  public void setY(int y) {
    position.y = y;
  }

  public void setX(int x) {
    position.x = x;
  }

}
