/*
 * Runs one battle stage. It loads the stage's images, builds the hero, up to four monsters (some
 * with missiles), hit effects and four item slots, then advances them in update and draws them
 * with a HUD in paintFrame. Stage index and mode pick the monster type and the total spawn count
 * from two tables, and handleHit respawns defeated monsters until that total is used, starting the
 * clear sequence on the last defeat. deadTicks counts frames for both the death and clear
 * sequences, which end by saving a record and moving to the status screen or the next stage.
 * enterStage resets per-battle state, tick loads images and calls createMonsters, and the first
 * paintFrame afterwards starts the mode 0 clock.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends BaseScreen {

  /**
   * Pause label; drawPauseOverlay draws the same text from a literal rather than through this
   * constant.
   */
  public static final String PAUSE_TEXT = "暂 停 游 戏";
  public static final String PASS_TEXT = "通 过 任 务";
  /**
   * Eighteen two-value rows, one per image in heroFrames, which tick fills with six images from
   * each of three files; createMonsters passes this table to the hero's Animation.
   */
  public static final byte[][] HERO_SPRITE_FRAMES = {
      {11, 30}, {12, 29}, {12, 28}, {23, 33}, {11, 31}, {14, 13},
      {29, 25}, {-4, 47}, {-6, 44}, {11, 30}, {10, 29}, {28, 28},
      {32, 33}, {5, 31}, {9, 13}, {7, 25}, {34, 47}, {23, 44}
  };
  /**
   * Six rows, matching the six images tick reads into missileImages; the hero's missile and every
   * monster missile use it.
   */
  public static final byte[][] MISSILE_SPRITE_FRAMES = {{0, 26}, {0, 26}, {0, 13}, {0, 13}, {0, 19}, {5, 16}};
  /**
   * Two rows, matching the two effectImages; frame 1 is set for falling attack effects and frame 0
   * for hit sparks.
   */
  public static final byte[][] EFFECT_SPRITE_FRAMES = {{18, 26}, {8, 17}};
  /**
   * Total monsters per stage, indexed [stageMode][stageIndex]; row 0 has 16 entries and row 1 has
   * 26. resetCounts caps the on-screen count at four and handleHit respawns up to this total, so a
   * value of 12 means four at once plus eight respawns.
   */
  static final byte[][] SPAWN_LIMIT_TABLE = {
      {12, 16, 16, 4, 18, 18, 18, 4, 20, 20, 16, 4, 24, 24, 24, 8},
      {8, 8, 8, 8, 12, 12, 12, 12, 16, 16, 16, 16, 20, 20, 20, 20, 24, 24, 24, 24, 24, 28, 28, 28, 28, 16}
  };
  /**
   * Monster type per stage, indexed like the spawn table; row 0 has 16 entries and row 1 has 24.
   * The type selects the /m<type>.dat images, the face image read from bt.dat and whether monsters
   * carry missiles (types 3, 6 and 10).
   */
  static final byte[][] MONSTER_TYPE_TABLE = {
      {5, 5, 6, 0, 3, 1, 3, 11, 10, 1, 8, 12, 0, 10, 8, 4},
      {5, 5, 6, 11, 0, 11, 1, 3, 0, 12, 6, 8, 1, 12, 8, 1, 3, 12, 0, 10, 3, 10, 8, 4}
  };
  /**
   * Seconds on the mode 0 clock; updateTimer subtracts elapsed unpaused seconds from it, so 300
   * shows as 05:00.
   */
  public static final int STAGE_TIME = 300;
  boolean shownOnce = false;
  int viewWidth = GameScreen.boxWidth;
  int viewHeight = GameScreen.areaHeight;
  Hero hero;
  Monster[] monsters;
  int stageIndex;
  /**
   * 0 runs the stage clock and hands the next stage over through GameScreen.sceneSwitchPending; 1
   * goes through the status screen and has stage numbers past 23 wrapped.
   */
  int stageMode;
  /**
   * Copied in from SaveData and written back on every save; onHeroDeath raises it.
   */
  int deathCount;
  boolean clearing;
  boolean dying;
  boolean timeUp;
  /**
   * Set by enterStage and resumeWith so the next paintFrame starts the clock, which keeps image
   * loading time off it.
   */
  boolean needInit;
  /**
   * Total monsters for the stage, read from SPAWN_LIMIT_TABLE.
   */
  int spawnLimit;
  /**
   * Monsters placed so far, including the first wave; handleHit stops respawning once it reaches
   * spawnLimit.
   */
  int spawnCount;
  /**
   * Defeats still needed to clear; starts at spawnLimit and handleHit counts it down.
   */
  int waveTimer;
  private byte[] monLocData;
  int monsterCount;
  int monsterType;
  int unusedCounter;
  /**
   * Frame counter shared by the death and clear sequences; update ends either one once it passes
   * 20.
   */
  int deadTicks;
  /**
   * Current hit chain length from countHits, drawn as up to two digits above the hero.
   */
  int damageValue;
  int damageFrame;
  boolean showDamage;
  int itemCount = 0;
  /**
   * Value of each item slot, returned by collectItems and also used as the slot's animation frame.
   */
  int[] itemValues = new int[4];
  Animation[] sprites;
  int spriteCount;
  Animation[] hitEffects;
  int effectCount;
  Animation[] itemSprites;
  int slotCount;
  int[] flags;
  Image[] backgroundImages;
  Image[] monsterImages;
  Image[] heroFrames;
  Image[] missileImages;
  Image[] effectImages;
  Image[] unusedImages;
  Image[] extraImages;
  Image[] spareImages;
  Image[] buttonImages;
  int dyingTicks;
  int lastKey;
  boolean started;
  boolean repaintAll;
  /**
   * Shared by every hit effect slot and overwritten by each launch: 5 for a mass attack, 1 for
   * sparks and special attack effects.
   */
  int hitLimit;
  /**
   * Per-slot count of effect ticks that updateEffects compares with hitLimit; four entries, one
   * per possible on-screen monster.
   */
  int[] hitCounts = {0, 0, 0, 0};
  GameScreen engine;
  SaveData stageState;
  int roundCounter = 0;
  /**
   * Next hit effect slot used by spawnHitEffect, cycling 0 to 3.
   */
  int spawnIndex = 0;
  int randomPick;
  boolean massAttack = false;
  boolean specialAttack = false;
  /**
   * Marks that spawnHitEffect has already wrapped once during the current special attack.
   */
  boolean toggle = false;
  int comboCount;
  /**
   * Time of the last counted hit, read by countHits; startSession also sets it.
   */
  long lastTickMillis;
  int lastAction;
  boolean timerRunning;
  int lastPosition;
  int spareValue;
  boolean frozen;
  boolean timeWarning;
  Bounds bottomBar;
  Bounds hitBox;
  Bounds clipBox;
  boolean faceHidden;

  /**
   * Frame count of the time warning; zeroed when a battle starts or resumes.
   */
  int stunTicks;
  long nowMillisSec;
  int nowSec;
  int startSec;
  int pauseStartSec;
  int pauseEndSec;
  /**
   * Seconds spent paused or in the time warning, added by markPauseEnd and subtracted in
   * updateTimer.
   */
  int pausedSeconds;
  int elapsedSec;
  int minutesLeft;
  int secondsLeft;
  boolean passed;
  boolean hudDirty = true;
  boolean hitFlash = false;
  /**
   * Monster whose health bar the HUD shows; -1 until a monster is hit.
   */
  int lastHitIndex = -1;
  /**
   * Lets triggerDeath fire once per battle; enterStage and resumeWith set it again.
   */
  boolean reviveAvailable = true;
  /**
   * Four spawn positions built by initHitBoxes and indexed by monster slot or by a random pick in
   * handleHit.
   */
  int[][] spawnPoints;

  // Orders the active sprites by their y position so lower ones are drawn on top.
  private void sortSprites() {
    // Pairwise swap over the whole list; a stopped sprite is never picked as the pivot or swapped,
    // so it keeps its index. Sprite indices change after each call, which is harmless because hero
    // and monsters hold their Animation objects directly.
    for(int i = 0; i < this.spriteCount; ++i) {
      if(this.sprites[i].running) {
        for(int j = i + 1; j < this.spriteCount; ++j) {
          if(this.sprites[j].running && this.sprites[i].bottomY() > this.sprites[j].bottomY()) {
            Animation t = this.sprites[i];
            this.sprites[i] = this.sprites[j];
            this.sprites[j] = t;
          }
        }
      }
    }
  }

  /**
   * Builds spawnPoints: two on the left edge and two 5 px inside the right edge, at one and two
   * thirds of bottomY below topY; with bottomY 150 the rows are topY+50 and topY+100.
   */
  public void initHitBoxes() {
    this.spawnPoints = new int[][]{
        {GameScreen.originX, GameScreen.topY + GameScreen.bottomY / 3},
        {GameScreen.originX, GameScreen.topY + (GameScreen.bottomY / 3 << 1)},
        {GameScreen.originX + GameScreen.boxWidth - 5, GameScreen.topY + GameScreen.bottomY / 3},
        {GameScreen.originX + GameScreen.boxWidth - 5, GameScreen.topY + (GameScreen.bottomY / 3 << 1)}
    };
  }

  public void initStage(int stage) {
    // Stage numbers above 23 are shifted down by 23 before indexing the tables, so stage 30
    // becomes 7; unlike enterStage this happens in either mode.
    if(stage > 23) {
      GameScreen.incrementFrame();
      stage -= 23;
    }
    this.stageIndex = stage;
    this.monsterType = MONSTER_TYPE_TABLE[this.stageMode][this.stageIndex];
    this.spawnLimit = SPAWN_LIMIT_TABLE[this.stageMode][this.stageIndex];
    this.started = true;
    // Fresh bounds objects each time a stage starts; dispose sets them to null.
    this.bottomBar = new Bounds();
    this.hitBox = new Bounds();
    this.clipBox = new Bounds();
  }

  public void enterStage(GameScreen engine, int stage, int mode, SaveData data, Image[] img) {
    // Only mode 1 wraps here; row 1 of MONSTER_TYPE_TABLE has 24 entries.
    if(mode == 1 && stage > 23) {
      GameScreen.incrementFrame();
      stage -= 23;
    }
    this.engine = engine;
    this.backgroundImages = img;
    this.stageIndex = stage;
    this.stageMode = mode;
    this.monsterType = MONSTER_TYPE_TABLE[this.stageMode][this.stageIndex];
    this.spawnLimit = SPAWN_LIMIT_TABLE[this.stageMode][this.stageIndex];
    // Without data (a new game) the death count starts at 0 and dyingTicks keeps its previous
    // value.
    this.deathCount = 0;
    if(data != null) {
      this.deathCount = data.deathCount;
      this.dyingTicks = data.dyingTicks;
    }
    this.stageState = data;
    // startSession clears visible, so visible is set to true only after it returns.
    this.startSession();
    this.hitFlash = false;
    this.visible = true;
    this.bottomBar = new Bounds();
    this.hitBox = new Bounds();
    this.clipBox = new Bounds();
    this.pausedSeconds = 0;
    this.reviveAvailable = true;
    this.stunTicks = 0;
    this.itemCount = 0;
    this.clearing = false;
    this.dying = false;
    // The first paintFrame after this starts the stage clock.
    this.needInit = true;
    // Spawn points depend on GameScreen sizes, so they are rebuilt on every entry.
    this.initHitBoxes();
    engine.waitFrames(1);
    Midlet.gameCanvas.stopSound();
  }

  public void startSession() {
    try {
      // Input mode 1 during a battle; advanceStage sets mode 0 when the stage ends.
      GameScreen.setInputMode(1);
      this.active = false;
      this.hudDirty = true;
      this.visible = false;
      this.lastTickMillis = System.currentTimeMillis();
    }
    catch(Exception e) {
      System.out.println("Init exception..............");
    }
  }

  /**
   * Restores counters from a save and resets the per-battle flags without reloading images or
   * rebuilding monsters; passed is restored only here, not in enterStage.
   */
  public void resumeWith(SaveData data) {
    if(data != null) {
      this.deathCount = data.deathCount;
      this.passed = data.passed;
    }
    this.stageState = data;
    this.clearing = false;
    this.dying = false;
    this.needInit = true;
    this.reviveAvailable = true;
    this.pausedSeconds = 0;
    this.stunTicks = 0;
    this.itemCount = 0;
    Midlet.gameCanvas.stopSound();
  }

  public void drawBackground(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    // Anchor 20 is TOP|LEFT, so the two background images are stacked at y 0 and y 100.
    g.drawImage(this.backgroundImages[0], 0, 0, 20);
    g.drawImage(this.backgroundImages[1], 0, 100, 20);
    // With repaintAll set the screen is blacked out again over both images.
    if(this.repaintAll) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
  }

  public void drawTerrain(Graphics g) {
    // Ground color comes from the stage's entry in GameScreen.bgTable; any other value keeps the
    // color set before.
    switch(GameScreen.bgTable[this.stageMode][this.stageIndex]) {
      case 0:
        g.setColor(220, 236, 96);
    break;
      case 1:
        g.setColor(205, 179, 69);
    break;
      case 2:
        g.setColor(218, 210, 87);
    break;
      case 3:
        g.setColor(122, 118, 116);
    break;
      default:
    }

    // Fills from 62 px below the canvas top, leaving the HUD and background strip above uncovered.
    g.fillRect(GameScreen.offsetX, GameScreen.offsetY + 62, GameScreen.canvasWidth, GameScreen.canvasHeight - 35);
  }

  public void paint(Graphics g) {
    if(this.repaintAll) {
      this.repaintAll = false;
    }

    // Draws white over the full screen, the canvas area in green, then the background images.
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0, 128, 0);
    g.fillRect(GameScreen.offsetX, GameScreen.offsetY, GameScreen.canvasWidth, GameScreen.canvasHeight);
    this.drawBackground(g);
  }

  public synchronized void update() {
    // While paused is set nothing advances, including the death and clear counters.
    if(!this.paused) {
      // Death sequence: after more than 20 unpaused updates, the current progress is saved with
      // the same stage number and the status screen opens its ending in mode 1. The return skips
      // the rest of this update.
      if(this.dying) {
        System.out.println("die 1");
        ++this.deadTicks;
        dyingTicks++;
        if(this.deadTicks > 20) {
          this.stageState = null;
          System.gc();
          this.timeUp = false;
          // stageState is cleared first so the record comes fresh from hero.saveState.
          this.saveState();
          Midlet.statusScreen.openMode(this, 1);
          Midlet.statusScreen.showEnding();
          GameScreen.pushScene(Midlet.statusScreen);
          return;
        }
        System.out.println("die 2");
      }

      // Clear sequence: after more than 20 updates advanceStage saves and moves on; onEvent key 20
      // and handleKey can end it sooner.
      if(this.clearing) {
        System.out.println("clear 1");
        ++this.deadTicks;
        if(this.deadTicks > 20) {
          this.advanceStage();
        }
        System.out.println("clear 2");
      }

      // While frozen the hero, monsters, effects and clock all stop; only stunTicks advances.
      if(this.frozen) {
        System.out.println("hruurup 1");
        ++this.stunTicks;
        if(this.stunTicks > 15) {
          this.frozen = false;
        }
        switch(this.stunTicks) {
          case 2:
            this.timeWarning = true;
            this.markPauseStart();
            break;
          case 15:
             this.timeWarning = false;
             this.markPauseEnd();
             break;
          default:
        }
        System.out.println("hruurup 2");
      }

      if(!this.frozen) {
        System.out.println("hero proc 1");
        this.hero.update();
        System.out.println("hero proc 2");
      }

      for(int i = 0; i < this.monsterCount; ++i) {
        if(!this.frozen) {
          System.out.println("mon proc 1");
          this.monsters[i].update();
          System.out.println("mon proc 2");
        }
      }

      if(!this.frozen) {
        System.out.println("effect 1");
        this.updateEffects();
        System.out.println("effect 2");
      }

      // Only mode 0 runs the clock, and it halts once the clear sequence starts.
      if(this.stageMode == 0 && this.timerRunning && !this.frozen && !this.clearing) {
        System.out.println("timer 1");
        this.updateTimer();
        System.out.println("timer 2");
      }

    }
  }

  /**
   * Saves progress as the next stage number, then hands over the stage switch; mode 0 sets
   * GameScreen.sceneSwitchPending and mode 1 pushes the status screen with its stage intro.
   */
  public void advanceStage() {
    GameScreen.setInputMode(0);
    if(this.stageMode == 0) {
      this.engine.waitFrames(0);
    }

    this.stageState = null;
    System.gc();
    // hero.saveState supplies the hero's part of the record; the scene then writes stage, death
    // count, passed and dyingTicks on top.
    this.stageState = this.hero.saveState();
    this.stageState.stage = this.stageIndex + 1;
    this.stageState.deathCount = this.deathCount;
    this.stageState.passed = this.passed;
    this.stageState.dyingTicks = this.dyingTicks;
    GameScreen.saveRecord(1, this.stageState);
    // Raised after the record is written, so the record and the status screen both see the next
    // stage.
    this.stageIndex++;
    if(this.stageMode == 0) {
      GameScreen.sceneSwitchPending = true;
    }
    else {
      Midlet.statusScreen.init(this);
      Midlet.statusScreen.showStageIntro();
      GameScreen.pushScene(Midlet.statusScreen);
    }

    // Cleared last so update does not call this again on the next frame.
    this.clearing = false;
  }

  /**
   * Writes the current stage number, not the next one, so a death reloads the same stage;
   * dyingTicks is not written here.
   */
  public void saveState() {
    this.stageState = this.hero.saveState();
    this.stageState.stage = this.stageIndex;
    this.stageState.deathCount = this.deathCount;
    this.stageState.passed = this.passed;
    GameScreen.saveRecord(1, this.stageState);
  }

  /**
   * Whole-second resolution: a pause from 100.9 s to 101.1 s counts as 1 second and one from 100.1
   * s to 100.9 s counts as 0.
   */
  public void markPauseStart() {
    this.pauseStartSec = (int)(System.currentTimeMillis() / 1000L);
  }

  public void markPauseEnd() {
    this.pauseEndSec = (int)(System.currentTimeMillis() / 1000L);
    this.pausedSeconds += this.pauseEndSec - this.pauseStartSec;
  }

  /**
   * Remaining time is STAGE_TIME minus seconds since markStartTime minus paused seconds; with 100
   * s elapsed that is 200, shown as 3 min 20 s.
   */
  public void updateTimer() {
    this.nowMillisSec = System.currentTimeMillis() / 1000L;
    this.nowSec = (int)this.nowMillisSec;
    this.elapsedSec = this.nowSec - this.startSec - this.pausedSeconds;
    // Past zero the display stays at 00:00 and passed is set on every call; death fires only on
    // the call where exactly 301 seconds have elapsed.
    if(STAGE_TIME - this.elapsedSec < 0) {
      this.minutesLeft = 0;
      this.secondsLeft = 0;
      if(STAGE_TIME - this.elapsedSec == -1) {
        this.triggerDeath();
      }

      this.passed = true;
    }
    else {
      // At exactly 29 seconds left this sets frozen and returns without refreshing the minutes and
      // seconds. update then counts stunTicks, and ticks 2 and 15 bracket a pause, so the warning
      // time is not charged to the stage clock. stunTicks is zeroed when a battle starts, so the
      // pause and the warning run once per battle. A later frozen flag clears on the next update
      // because stunTicks is already past 15.
      if(STAGE_TIME - this.elapsedSec == 29 && !this.dying) {
        this.frozen = true;
        return;
      }
      this.minutesLeft = (STAGE_TIME - this.elapsedSec) / 60;
      this.secondsLeft = (STAGE_TIME - this.elapsedSec) % 60;
    }

  }

  /**
   * Called from paintFrame on the first frame after needInit is set.
   */
  public void markStartTime() {
    this.startSec = (int)(System.currentTimeMillis() / 1000L);
  }

  /**
   * Each slot ticks independently; its count rises only when tick returns true. Below hitLimit the
   * effect drops 15 px, at hitLimit it turns to frame 0 and, during a mass or special attack,
   * stuns the monster with hero.computeDamage(4), and past it the effect stops. For a mass attack
   * with hitLimit 5 the effect falls 60 of its 75 px, strikes on the fifth count and stops on the
   * sixth.
   */
  public void updateEffects() {
    for(int i = 0; i < this.monsterCount; ++i) {
      if(this.hitEffects[i].running && this.hitEffects[i].tick()) {
        this.hitCounts[i]++;
        if(this.hitCounts[i] > this.hitLimit) {
          this.hitCounts[i] = 0;
          this.hitEffects[i].running = false;
          if(this.massAttack) {
            this.massAttack = false;
          }
        } 
        else if(this.hitCounts[i] == this.hitLimit) {
          this.hitEffects[i].setFrame(0);
          if(this.massAttack | this.specialAttack) {
            // Side is 1 when the monster stands left of the hero, otherwise 0; the same rule is
            // used in attackAllMonsters.
            int side = this.monsters[i].sprite.position.x < this.hero.sprite.position.x ? 1 : 0;
            this.monsters[i].applyStun(side, this.hero.computeDamage(4));
            this.lastHitIndex = i;
            this.hitFlash = true;
          }
        } 
        else if(this.hitCounts[i] < this.hitLimit) {
          this.hitEffects[i].setY(this.hitEffects[i].bottomY() + 15);
        }
      }
    }

    // A special attack launches one more effect on every unfrozen update until spawnHitEffect ends
    // it.
    if(this.specialAttack) {
      this.spawnHitEffect();
    }
  }

  /**
   * Action 0 drops one effect from 75 px above each running monster; any other action starts the
   * special attack, which places effects at random spots.
   */
  public void startAttack(int action) {
    if(action == 0) {
      this.massAttack = true;
    
      for(int i = 0; i < this.monsterCount; ++i) {
        if(this.monsters[i].sprite.running) {
          this.hitEffects[i].setFrame(1);
          this.hitEffects[i].setPosition(this.monsters[i].sprite.position.x, this.monsters[i].sprite.position.y - 75);
          this.hitEffects[i].running = true;
          this.hitLimit = 5;
        }
      }

    } 
    else {
      this.specialAttack = true;
      this.randomPick = Midlet.random(0, 3);
      this.spawnHitEffect();
    }

  }

  public void attackAllMonsters(int damage) {
    // Hits every monster not in state 4 or 5 at once with the given damage and consumes
    // hero.revivePending[4].
    this.repaintAll = false;

    for(int i = 0; i < this.monsterCount; ++i) {
      if(this.monsters[i].state != 4 && this.monsters[i].state != 5) {
        int side = this.monsters[i].sprite.position.x < this.hero.sprite.position.x ? 1 : 0;
        this.monsters[i].applyStun(side, damage);
        this.lastHitIndex = i;
        this.hitFlash = true;
      }
    }

    this.hero.revivePending[4] = false;
    Midlet.gameCanvas.playSound(7, 1);
  }

  /**
   * Places the next slot's effect at an x taken from offsets and a y of screen height minus
   * another offsets value. After slot 3 the index wraps to 0; the first wrap sets toggle and the
   * second ends the special attack. Counting the call in startAttack, a special attack places
   * eight effects.
   */
  public void spawnHitEffect() {
    int[] offsets = new int[]{99, 10, 55, 25, 38, 100, 44, 63, 27};
    int slotX = Midlet.random(0, 9);

    int slotY;
    slotY = Midlet.random(0, 9);
    this.hitEffects[this.spawnIndex].setFrame(1);
    this.hitEffects[this.spawnIndex].setPosition(offsets[slotX], GameScreen.screenHeight - offsets[slotY]);
    this.hitEffects[this.spawnIndex].running = true;
    this.hitLimit = 1;
    this.spawnIndex++;
    if(this.spawnIndex > 3) {
      if(!this.toggle) {
        this.toggle = true;
      }
      else if(this.toggle) {
        this.specialAttack = false;
        this.toggle = false;
      }

      this.spawnIndex = 0;
      this.roundCounter = 0;
    }
  }

  /**
   * Draw order is background, sprites sorted by depth, hit effects, the chain number, the HUD, the
   * clock, warning texts, the clear overlay, the frame and the pause overlay last. Any exception
   * ends the frame's drawing early and is only printed.
   */
  public void paintFrame(Graphics g) {
    try {
      int left = GameScreen.offsetX;
      int top = GameScreen.offsetY;
      short width = GameScreen.canvasWidth;
      short height = GameScreen.canvasHeight;

      // The first paint after enterStage or resumeWith starts the clock here, after all loading is
      // done.
      if(this.needInit) {
        this.timerRunning = true;
        this.markStartTime();
        this.needInit = false;
      }

      this.drawBackground(g);
      this.sortSprites();
      int i;
      for(i = 0; i < this.spriteCount; ++i) {
        if(this.sprites[i].running) {
          this.sprites[i].draw(g);
        }
      }

      for(i = 0; i < this.effectCount; ++i) {
        if(this.hitEffects[i].running) {
          this.hitEffects[i].draw(g);
        }
      }

      // The chain number rises 4 px per frame for five frames, then hides; the tens digit is drawn
      // 6 px left of the ones digit only when the value is 10 or more.
      if(this.showDamage) {
        ++this.damageFrame;
        if(this.damageFrame > 5) {
          this.showDamage = false;
          this.damageFrame = 0;
        }
        else {
          if(this.damageValue / 10 > 0) {
            GameScreen.drawNumber(g, this.hero.sprite.position.x - 14, this.hero.sprite.position.y - 42 - (this.damageFrame << 2), 1, this.damageValue / 10);
          }
          GameScreen.drawNumber(g, this.hero.sprite.position.x - 8, this.hero.sprite.position.y - 42 - (this.damageFrame << 2), 1, this.damageValue % 10);
        }
      }

      if(this.bottomBar.y < GameScreen.offsetY + 26) {
        this.bottomBar.y = GameScreen.offsetY + 26;
      }

      g.setColor(231, 187, 118);
      g.fillRect(left, top, width, 26);
      g.setColor(255, 104, 4);
      g.drawRect(left, top, width - 1, 26);

      // Hero HUD: a face box with three bars beside it, widths 31, 31 and 24. Each fill runs from
      // x+28 to an end given by the hero's scaled stat, with a 3 px cap at x+27.
      try {
        int x = GameScreen.offsetX + 2;
        int y = GameScreen.offsetY + 2;
        this.drawBorderBox(g, x, y);
        this.drawBar(g, x + 24, y, 31);
        this.drawBar(g, x + 24, y + 7, 31);
        this.drawBar(g, x + 24, y + 14, 24);
        g.drawImage(this.buttonImages[0], x + 3, y + 3, 20);
        int hpx = this.hero.scaledStat(0, 26);
        if (hpx > 0) {
          g.setColor(215, 19, 19);
          GameScreen.drawLine(g, x + 27, y + 3, x + 27, y + 5);
          GameScreen.drawLine(g, x + 28, y + 5, x + 26 + hpx, y + 5);
          g.setColor(255, 87, 87);
          GameScreen.drawLine(g, x + 28, y + 4, x + 26 + hpx, y + 4);
        }
        else if (this.hero.hp[0] > 0) {
          g.setColor(215, 19, 19);
          GameScreen.drawLine(g, x + 27, y + 3, x + 27, y + 5);
        }

        int mpx = this.hero.scaledStat(1, 26);
        if (mpx > 0) {
          g.setColor(44, 52, 212);
          GameScreen.drawLine(g, x + 27, y + 10, x + 27, y + 12);
          GameScreen.drawLine(g, x + 28, y + 12, x + 26 + mpx, y + 12);
          g.setColor(81, 85, 255);
          GameScreen.drawLine(g, x + 28, y + 11, x + 26 + mpx, y + 11);
        }

        int expx = this.hero.calcExpProgress(19);
        if (expx > 0) {
          g.setColor(228, 118, 0);
          GameScreen.drawLine(g, x + 27, y + 17, x + 27, y + 19);
          GameScreen.drawLine(g, x + 28, y + 19, x + 25 + expx, y + 19);
          g.setColor(255, 220, 130);
          GameScreen.drawLine(g, x + 28, y + 18, x + 25 + expx, y + 18);
        }

        this.hudDirty = false;
      }
      catch(Exception e) {
        System.out.println("hero face....excepton");
      }

      // Monster HUD on the right: bar at the canvas's right edge minus 58, face box 34 px further
      // right. It shows only after a hit has set lastHitIndex.
      int hx = GameScreen.offsetX + GameScreen.canvasWidth - 58;
      int hy = GameScreen.offsetY + 2;
      this.drawBar(g, hx, hy, 31);
      this.drawBorderBox(g, hx + 34, hy);
      if(this.hitFlash) {
        try {
          if (this.lastHitIndex != -1) {
            g.drawImage(this.buttonImages[1], hx + 37, hy + 3, 20);
            int monsterHpx = this.monsters[this.lastHitIndex].scaledStat(0, 26);
            if (monsterHpx > 0) {
              g.setColor(215, 19, 19);
              GameScreen.drawLine(g, hx + 3, hy + 3, hx + 3, hy + 5);
              GameScreen.drawLine(g, hx + 4, hy + 5, hx + 1 + monsterHpx, hy + 5);
              g.setColor(255, 87, 87);
              GameScreen.drawLine(g, hx + 4, hy + 4, hx + 1 + monsterHpx, hy + 4);
            }
            else if (this.monsters[this.lastHitIndex].hp[0] > 0) {
              g.setColor(215, 19, 19);
              GameScreen.drawLine(g, hx + 3, hy + 3, hx + 3, hy + 5);
            }
          }
        }
        catch(Exception e) { System.out.println("mon bar exception"); }

      }

      if(this.stageMode == 0) {
        this.drawTimer(g);
      }

      if(this.timeWarning) {
        // Shows on ticks where stunTicks % 5 is 2, 3 or 4, so the warning blinks three frames on
        // and two off.
        if(this.stunTicks % 5 > 1) {
          g.setColor(221, 131, 255);
          // Anchor 17 is TOP|HCENTER; the second copy is offset by one pixel as a shadow.
          g.drawString("时间就快要到了！", GameScreen.centerX, GameScreen.centerY, 17);
          g.setColor(0, 0, 0);
          g.drawString("时间就快要到了！", GameScreen.centerX - 1, GameScreen.centerY + 1, 17);
        }
      } 
      else if(this.timeUp) {
        g.setColor(221, 131, 255);
        g.drawString("时间到了！", GameScreen.centerX, GameScreen.centerY, 17);
        g.setColor(0, 0, 0);
        g.drawString("时间到了！", GameScreen.centerX - 1, GameScreen.centerY + 1, 17);
      }

      // The pass text shows only while deadTicks is between 1 and 19, before update advances the
      // stage.
      if(this.clearing && this.deadTicks > 0 && this.deadTicks < 20) {
        this.drawPassOverlay(g);
      }

      this.drawPlaceholder(g, left, top, width, height);
      if(this.paused) {
        this.drawPauseOverlay(g);
      }
    }
    catch(Exception e) { 
      System.out.println("main draw exceptin.....");
    }

  }

  /**
   * Three nested outlines, 23 px outside, around a 16 by 16 black square at x+3, y+3 where the
   * face images are drawn.
   */
  public void drawBorderBox(Graphics g, int x, int y) {
    g.setColor(128, 128, 128);
    g.drawRect(x, y, 22, 22);
    g.setColor(192, 192, 192);
    g.drawRect(x + 1, y + 1, 20, 20);
    g.setColor(255, 255, 255);
    g.drawRect(x + 2, y + 2, 18, 18);
    g.setColor(0, 0, 0);
    g.fillRect(x + 3, y + 3, 16, 16);
  }

  /**
   * An 8 px high trough: a gray outline, a light fill and a black inner outline 4 px high.
   */
  public void drawBar(Graphics g, int x, int y, int w) {
    g.setColor(128, 128, 128);
    g.fillRect(x, y, w, 8);
    g.setColor(192, 192, 192);
    g.fillRect(x + 1, y + 1, w - 2, 6);
    g.setColor(0, 0, 0);
    g.drawRect(x + 2, y + 2, w - 4, 4);
  }

  public void drawTimer(Graphics g) {
    int x = GameScreen.offsetX + GameScreen.canvasWidth - 58;
    int y = GameScreen.offsetY + 13;
    GameScreen.drawNumber(g, x, y, 1, 0);
    // Minutes are drawn after a fixed leading 0, so 3 minutes reads as 03.
    GameScreen.drawNumber(g, x + 7, y, 1, this.minutesLeft);
    // Seconds below 10 get a 0 drawn first at the same x as the seconds value.
    if(this.secondsLeft < 10) {
      GameScreen.drawNumber(g, x + 17, y, 1, 0);
    }

    GameScreen.drawNumber(g, x + 17, y, 2, this.secondsLeft);
  }

  public void drawPlaceholder(Graphics g, int left, int top, int width, int height) {
    GameScreen.drawFrame(g, 0, 2);
    GameScreen.drawFrame(g, 0, 3);
  }

  public void drawPauseOverlay(Graphics g) {
    GameScreen.drawButton(g, GameScreen.centerX - 40, GameScreen.centerY - 10, 80, 24, 1);
    g.setColor(4, 40, 197);
    // Anchor 33 is BASELINE|HCENTER; the dark copy is drawn first, 1 px right and down, with the
    // light copy on top.
    g.drawString("暂 停 游 戏", GameScreen.centerX + 1, GameScreen.centerY + 8, 33);
    g.setColor(207, 209, 228);
    g.drawString("暂 停 游 戏", GameScreen.centerX, GameScreen.centerY + 7, 33);
  }

  public void drawPassOverlay(Graphics g) {
    GameScreen.drawButton(g, GameScreen.centerX - 40, GameScreen.centerY - 10, 80, 24, 1);
    g.setColor(227, 186, 122);
    // Unlike the pause overlay, the light copy is drawn first and the dark copy 1 px right and
    // down is drawn over it.
    g.drawString("通 过 任 务", GameScreen.centerX, GameScreen.centerY + 7, 33);
    g.setColor(197, 77, 4);
    g.drawString("通 过 任 务", GameScreen.centerX + 1, GameScreen.centerY + 8, 33);
  }

  /**
   * Adds the amount to hero.experience, not to gold, then lets the hero apply level ups.
   */
  public void addGold(int amount) {
    this.hero.experience += amount;
    this.hudDirty = true;
    this.hero.levelUp();
  }

  public void addBonus() {
    this.hero.gold += 5;
  }

  /**
   * Also resets the chain counter, and the hit sound plays once.
   */
  private void triggerClear() {
    // Starting a clear restarts the clear counter.
    this.clearing = true;
    this.deadTicks = 0;
    this.damageValue = 0;
    Midlet.gameCanvas.playSound(7, 1);
  }

  /**
   * Death with no time-up flag; unlike triggerDeath it counts toward deathCount and can repeat.
   */
  public void onHeroDeath() {
    this.dying = true;
    this.deadTicks = 0;
    this.damageValue = 0;
    this.deathCount++;
  }

  public void triggerDeath() {
    // reviveAvailable makes a time-up death happen only once per battle.
    if(this.reviveAvailable) {
      this.dying = true;
      this.timeUp = true;
      this.deadTicks = 0;
      this.reviveAvailable = false;
    }
  }

  // Called when a monster is defeated; respawns it while the stage still has monsters left.
  public boolean handleHit(Monster mon) {
    --this.waveTimer;
    // The last defeat starts the clear, except after time-up, where the death sequence is already
    // running.
    if(this.waveTimer == 0 && !this.timeUp) {
      this.triggerClear();
    }

    if(this.spawnCount < this.spawnLimit) {
      // Reuses the defeated monster's object and sprite at one of the four spawn points, with
      // spawnCount as its sequence number.
      int index = Midlet.random(0, 4);
      mon.sprite.resetWithData(this.monsterType, this.monsterImages, this.monLocData, this.spawnPoints[index][0], this.spawnPoints[index][1], 100);
      mon.initLevel(this.monsterType, this.spawnCount);
      // Monster types 3, 6 and 10 fire missiles and need their own Effect. The null check
      // keeps a respawn from adding a second one.
      if((this.monsterType == 3 || this.monsterType == 6 || this.monsterType == 10) && mon.effect == null) {
        this.sprites[this.spriteCount] = new Animation(this.missileImages, MISSILE_SPRITE_FRAMES, 0, 0, 0, 100);
        this.sprites[this.spriteCount].running = false;
        mon.effect = new Effect(this, this.sprites[this.spriteCount]);
        ++this.spriteCount;
      }

      ++this.spawnCount;
      return true;
    } 
    else {
      // No respawn left; the monster object stays as it is.
      return false;
    }
  }

  /**
   * Takes the first overlapping item and returns its value, or -1 if none; others under the hero
   * wait for the next call. Picked items stay in their slot, so at most four drops fit until a
   * new battle clears itemCount.
   */
  public int collectItems() {
    int result = -1;
    Bounds box = this.hero.getRect();

    for(int i = 0; i < this.itemCount; ++i) {
      if(this.itemSprites[i].running && this.intersects(box, this.itemSprites[i].position)) {
        result = this.itemValues[i];
        this.itemSprites[i].running = false;
        break;
      }
    }

    return result;
  }

  /**
   * Tests the hero's attack box (hero.getRect with damage as its argument) against each monster
   * not in state 4 or 5. With kind 0, missile monsters take damageAlt through takeDamage and
   * others get applyHit; with any other kind, missile monsters get applyHit and others are
   * stunned. Every monster hit gets a spark, and the chain rises once per call however many are
   * hit.
   */
  public boolean checkHeroHit(int kind, int damage, int damageAlt) {
    int index = -1;
    boolean hit = false;
    Bounds box = this.hero.getRect(damage);

    for(int i = 0; i < this.monsterCount; ++i) {
      try {
        if(this.monsters[i].state == 4 || this.monsters[i].state == 5) {
          continue;
        }

        this.monsters[i].getRect();
        if(this.intersects(box, this.monsters[i].getRect())) {
          if(kind == 0) {
            if(this.monsters[i].rangedFlag) {
              // hurt records whether this monster already had no health left before this hit.
              if (this.monsters[i].hp[0] <= 0) {
                this.monsters[i].hurt = true;
              }
              else {
                this.monsters[i].hurt = false;
              }

              this.monsters[i].takeDamage(damageAlt);
            }
            else {
              this.monsters[i].applyHit(this.hero.side, damage, damageAlt);
            }
          } 
          else if(this.monsters[i].rangedFlag) {
            this.monsters[i].applyHit(this.hero.side, damage, damageAlt);
          } 
          else {
            this.monsters[i].stunned = true;
            int side = this.hero.side;
            this.monsters[i].applyStun(side, damageAlt);
          }

          this.showHitEffect(this.monsters[i].sprite, i);
          this.lastHitIndex = i;
          this.hitFlash = true;
          hit = true;
        }
      }
      catch(Exception e) {
        // A failure on one monster is printed and the loop goes on to the rest.
        System.out.println("hitChk exception");
      }
    }

    if(hit) {
      this.countHits();
    }

    return hit;
  }

  public void checkHeroAttack(BattleWindow attacker, int target, int range, int damage) {
    // A monster's attack box (getRect with range) hits the hero only when hero.state is below 5,
    // the hero is not raging and time has not run out; the non-short-circuit | evaluates all
    // three.
    if(!(this.hero.state >= 5 | this.hero.raging | this.timeUp) && this.intersects(this.hero.getRect(), attacker.getRect(range))) {
      if(target == 0) 
      {
        this.hero.applyHit(attacker.side, range, damage);
      }
      else
      {
        this.hero.applyStun(attacker.side, damage);
      }
      this.hudDirty = true;
      if (attacker.type == 2 || attacker.type == 7 || attacker.type == 11)
      {
        // Attacker types 2, 7 and 11 play sound 14; all others play sound 15.
        Midlet.gameCanvas.playSound(14, 1); 
        return;
      }
      Midlet.gameCanvas.playSound(15, 1); 
    }
  }

  /**
   * Checks the hero's missile against every monster not in state 4 or 5, so one missile can hit
   * several; no spark is shown and the chain does not rise.
   */
  public boolean checkMissileHit(Effect shot, int kind, int damage) {
    boolean hit = false;
    Bounds box = shot.getBounds();

    for(int i = 0; i < this.monsterCount; ++i) {
      if(this.monsters[i].state != 4 && this.monsters[i].state != 5 && this.intersects(box, this.monsters[i].getRect())) {
        if(kind == 0) {
          this.monsters[i].applyHit(this.hero.side, 0, damage);
        } 
        else {
          this.monsters[i].applyStun(this.hero.side, damage);
        }

        this.lastHitIndex = i;
        this.hitFlash = true;
        hit = true;
      }
    }

    return hit;
  }

  /**
   * Checks a monster's missile against the hero, using shot.variant as the side of the hit;
   * returns false at once when hero.state is 5 or more.
   */
  public boolean checkOtherHit(Effect shot, int kind, int damage) {
    boolean hit = false;
    if(this.hero.state >= 5) {
      return false;
    } 
    else {
      Bounds box = this.hero.getRect();
      if(this.intersects(box, shot.getBounds())) {
        if(kind == 0) {
          this.hero.applyHit(shot.variant, 0, damage);
        } 
        else {
          this.hero.applyStun(shot.variant, damage);
        }

        this.hudDirty = true;
        hit = true;
      }

      return hit;
    }
  }

  /**
   * Moves overlapping monsters clear of the hero's foot box.
   */
  public void pushMonsters(int side) {
    Bounds box = this.hero.getFootBox();

    for(int i = 0; i < this.monsterCount; ++i) {
      if(this.monsters[i].state != 4 && this.monsters[i].state != 5 && this.intersects(box, this.monsters[i].getRect())) {
        // side 1 moves overlapping monsters 15 px left of the hero's feet, and anything else moves
        // them 15 px to the right.
        if(side == 1) {
          this.monsters[i].sprite.setX(box.x - 15);
        } 
        else {
          this.monsters[i].sprite.setX(box.x + box.width + 15);
        }
      }
    }

  }

  public boolean intersects(Bounds box, Bounds other) {
    // Strict comparisons, so boxes that only touch do not overlap: one at x 0 with width 10 and
    // another at x 10 give false.
    return other.x < box.x + box.width && other.x + other.width > box.x && other.y < box.y + box.height && other.y + other.height > box.y;
  }

  public void showHitEffect(Animation sprite, int index) {
    // The spark uses the slot of the monster it marks, 10 px above that monster's position.
    this.hitEffects[index].setFrame(0);
    this.hitEffects[index].setPosition(sprite.position.x, sprite.position.y - 10);
    this.hitEffects[index].running = true;
    this.hitLimit = 1;
  }

  // Counts consecutive hits; the chain resets when more than 1.5 seconds pass between hits.
  public void countHits() {
    long lastMillis = this.lastTickMillis;
    this.lastTickMillis = System.currentTimeMillis();
    // A gap over 1.5 s restarts the chain at 1 without showing it; hits 1 s apart count 1, 2, 3
    // and show from the second. Past 99 it drops to 2, and every tenth hit sets
    // hero.finisherReady.
    if(this.lastTickMillis - lastMillis > 1500L) {
      this.damageValue = 1;
    } 
    else {
      ++this.damageValue;
      this.showDamage = true;
      if(this.damageValue > 99) {
        this.damageValue = 2;
      } 
      else {
        if(this.damageValue % 10 == 0) {
          this.hero.finisherReady = true;
        }

      }
    }
  }

  /**
   * Fills the next of four slots; drops after the fourth are ignored until a new battle resets
   * itemCount. The value also selects the item's frame.
   */
  public void addItem(int kind, int x, int value) {
    if(this.itemCount < 4) {
      this.itemSprites[this.itemCount].running = true;
      this.itemSprites[this.itemCount].setPosition(kind, x);
      this.itemValues[this.itemCount] = value;
      this.itemSprites[this.itemCount].setFrame(value);
      ++this.itemCount;
    }

  }

  public Hero getHero() {
    return this.hero;
  }

  public Bounds getHeroRect() {
    return this.hero.sprite.position;
  }

  public int getStageState() {
    return this.hero.state;
  }

  public boolean isBusy() {
    // && binds tighter than ||, so states 0, 1 and 2 always count as busy and state 5 only before
    // time-up.
    return this.hero.state == 0 || this.hero.state == 1 || this.hero.state == 2 || this.hero.state == 5 && !this.timeUp;
  }

  public boolean isLocked() {
    return this.hero.state == 3 || this.hero.state == 4 || this.hero.state == 13;
  }

  public void onEvent(int key) {
    try
    {
        // Keys 0 to 3 choose an action, 4 starts a combo, 5 and 6 choose side 0 or 1, 7 and 8
        // queue an attack, and 9 to 12 start skills 0 to 3; keys 4 to 6 are ignored while
        // hero.state is 4.
        switch(key) {
          case 0:
          case 1:
          case 2:
          case 3:
        this.hero.selectAction(key);
        break;
          case 4:
              if (this.hero.state != 4) {
                  this.hero.startComboAttack(0);
              }
        break;
          case 5:
          case 6:
          if(this.hero.state != 4) {
            this.hero.chooseSide(key - 5);
          }
        break;
          case 7:
          case 8:
          this.hero.pendingAttack = true;
          break;
          case 9:
          case 10:
          case 11:
          case 12:
          this.hero.startAttackSkill(key - 9, false);
        break;
          // Opens the status screen in mode 0, marking a pause start first; during the clear
          // sequence it instead sets deadTicks to 18 so update advances the stage a few frames
          // later.
          case 20:
          if(!this.clearing && !this.dying && !this.paused) {
            this.markPauseStart();
            Midlet.statusScreen.openMode(this, 0);
            GameScreen.pushScene(Midlet.statusScreen);
          } 
          else if(this.clearing) {
            this.deadTicks = 18;
          }
        break;
          case 21:
          if(!this.clearing && !this.dying && !this.paused) {
            this.markPauseStart();
            Midlet.statusScreen.openMode(this, 1);
            GameScreen.pushScene(Midlet.statusScreen);
          }
        break;
          // Toggles the pause and brackets it with markPauseStart and markPauseEnd so paused time
          // is not charged to the clock.
          case 22:
          if(this.paused) {
            this.markPauseEnd();
          } 
          else {
            this.markPauseStart();
          }

          this.paused = !this.paused;
        }

       // Recorded even for keys no case handles.
       this.lastKey = key;
    }
    catch(Exception e)
    {
        System.out.println("main action excep");
    }
  }

  public void handleKey(int key, int action) {
    // Once the clear sequence is more than 5 updates old, any key moves to the next stage.
    if(this.clearing && this.deadTicks > 5) {
      switch(key) {
        case -8:
        this.advanceStage();
          return;
        default:
          this.advanceStage();
      }
    }

  }

  /**
   * Loads the stage's images in order, calling engine.waitFrames with rising arguments between
   * steps, then builds the actors. Any exception outside the monster block drops the rest of the
   * loading silently, and createMonsters still runs.
   */
  public void tick() {
    this.engine.waitFrames(2);

    try {
      // Mode 1 reloads the background for the current stage; mode 0 keeps the images passed to
      // enterStage.
      if(this.stageMode == 1) {
        this.backgroundImages = new Image[2];
        this.backgroundImages = GameScreen.loadBackground(this.stageIndex, this.stageMode);
      }

      this.heroFrames = new Image[18];
      this.engine.waitFrames(3);

      int i;
      ImageStreamReader reader;
      int t;
      // hero0.dat to hero2.dat each hold six images, filling heroFrames 0 to 5, 6 to 11 and 12 to
      // 17.
      for(i = 0; i < 3; ++i) {
        reader = new ImageStreamReader("/hero" + i + ".dat");

        for(t = 6 * i; t < 6 * (i + 1); ++t) {
          this.heroFrames[t] = reader.readImage();
        }

        reader.close();
        System.gc();
      }

      this.engine.waitFrames(4);

      try {
        int split = 0;
        // Type 4 splits its ten images over two files, five each: (10 + 0) / 2 = 5 from /m4.dat,
        // then indices 5 to 9 from /m4_1.dat.
        if(this.monsterType == 4) {
          split = 1;
        }

        reader = new ImageStreamReader("/m" + this.monsterType + ".dat");
        int extraFrame = 0;
        // Type 8 has eleven images from one file: (10 + 1) / 1 = 11.
        if(this.monsterType == 8) {
          this.monsterImages = new Image[11];
          extraFrame = 1;
        } 
        else {
          this.monsterImages = new Image[10];
        }
        
        for(i = 0; i < (10 + extraFrame) / (split + 1); ++i) {
          this.monsterImages[i] = reader.readImage();
        }

        reader.close();
        System.gc();
        if(split == 1) {
          reader = new ImageStreamReader("/m" + this.monsterType + "_1.dat");

          for(i = 10 / (split + 1); i < 10; ++i) {
            this.monsterImages[i] = reader.readImage();
          }

          reader.close();
          System.gc();
        }
      }
      catch(Exception e) {
          System.out.println("main loadImages monster...excep");
      }

      this.engine.waitFrames(5);
      reader = new ImageStreamReader("/eff.dat");
      this.effectImages = new Image[2];
      for(i = 0; i < 2; ++i) {
        this.effectImages[i] = reader.readImage();
      }

      reader.close();
      System.gc();
      this.engine.waitFrames(6);
      reader = new ImageStreamReader("/bt.dat");
      this.buttonImages = new Image[2];
      // The first image in bt.dat goes to the hero's face box; the loop then skips to image
      // monsterType + 1 for the monster's face, so type 3 skips three images and reads the fifth.
      this.buttonImages[0] = reader.readImage();

      for(i = 1; i < 14; ++i) {
        if(i == this.monsterType + 1) {
          this.buttonImages[1] = reader.readImage();
          break;
        }

        reader.skipImage();
      }

      reader.close();
      System.gc();
      reader = new ImageStreamReader("/missile.dat");
      this.missileImages = new Image[6];
      for(i = 0; i < 6; ++i) {
        this.missileImages[i] = reader.readImage();
      }

      reader.close();
      System.gc();
    }
    catch(Exception e) {

    }

    this.engine.waitFrames(7);
    this.createMonsters();
  }

  // At most four monsters are on screen at once.
  public void resetCounts() {
    this.monsterCount = this.spawnLimit;
    this.waveTimer = this.spawnLimit;
    if(this.monsterCount > 4) {
      this.monsterCount = 4;
    }

    this.spawnCount = this.monsterCount;
  }

  /**
   * Sprite layout: 0 is the hero, 1 the hero's missile, 2 to 5 the item slots, then each monster
   * followed by its missile for types 3, 6 and 10. The array gets 6 + monsterCount entries, or
   * twice as many monster entries for missile types, which matches that layout.
   */
  public void createMonsters() {
    this.resetCounts();
    try {
      this.hitEffects = new Animation[this.monsterCount];
      this.effectCount = 0;

      for(int i = 0; i < this.monsterCount; ++i) {
        this.hitEffects[i] = new Animation(this.effectImages, EFFECT_SPRITE_FRAMES, 0, 0, 0, 100);
        this.hitEffects[i].running = false;
        ++this.effectCount;
      }
    } 
    catch(Exception e) {
        System.out.println("loadData...exception....1");
    }

    this.slotCount = 4;

    try {
      if(this.monsterType != 3 && this.monsterType != 6 && this.monsterType != 10) {
        this.sprites = new Animation[6 + this.monsterCount];
      } 
      else {
        this.sprites = new Animation[6 + (this.monsterCount << 1)];
      }

      this.sprites[0] = new Animation(this.heroFrames, HERO_SPRITE_FRAMES, 2, GameScreen.centerX, GameScreen.topY, 110);
      this.sprites[1] = new Animation(this.missileImages, MISSILE_SPRITE_FRAMES, 0, 0, 0, 50);
    }
    catch(Exception e) {
      System.out.println("loadData...exception...2 s0s");
    }

    // The hero is built before its saved state is applied, and only when a SaveData was given.
    this.hero = new Hero(this, this.sprites[0]);
    this.hero.effect = new Effect(this, this.sprites[1]);
    if(this.stageState != null) {
      this.hero.loadState(this.stageState);
    }

    // The item animations use GameScreen.sprites 12 to 15, copied into the first four entries of
    // the array from getSpriteSubset.
    Sprite[] itemFrames = SpriteLoader.getSpriteSubset(GameScreen.sprites);
    for (int i = 12; i < 16; i++) {
      itemFrames[i - 12] = GameScreen.sprites[i];
    }
    this.itemSprites = new Animation[4];

    for(int i = 0; i < 4; ++i) {
      this.sprites[2 + i] = new Animation(itemFrames, 0, 0, 0, 300);
      // The same Animation objects sit in sprites and itemSprites, so items are drawn and sorted
      // with everything else.
      this.itemSprites[i] = this.sprites[2 + i];
      this.itemValues[i] = 0;
    }

    System.gc();
    // Six fixed sprites come first; monster sprites are appended after them.
    this.spriteCount = 6;
    this.monsters = new Monster[this.monsterCount];

    try
    {
        InputStream is = this.getClass().getResourceAsStream("/mon_loc.dat");
        // Reads up to 286 bytes in a single read call; every monster Animation and every respawn
        // shares this buffer.
        monLocData = new byte[286];
        is.read(monLocData);
        is.close();
        System.gc();
    }
    catch(Exception e)
    {
        System.out.println("mon ani..excep" + e);
    }

    for(int i = 0; i < this.monsterCount; ++i) {
      // Each first-wave monster starts at the spawn point with its own slot index.
      this.sprites[this.spriteCount] = new Animation(this.monsterType, this.monsterImages, this.monLocData, this.spawnPoints[i][0], this.spawnPoints[i][1], 100);

      try {
          this.monsters[i] = new Monster(this, this.sprites[this.spriteCount], this.monsterType, i);
      }
      catch(Exception e)
      {
          System.out.println("new MONSTER...excepton");
      }

      ++this.spriteCount;
      try {
          // Missile types get a stopped missile sprite right after the monster sprite, owned by
          // the monster's Effect.
          if(this.monsterType == 3 || this.monsterType == 6 || this.monsterType == 10) {
            this.sprites[this.spriteCount] = new Animation(this.missileImages, MISSILE_SPRITE_FRAMES, 0, 0, 0, 70);
            this.sprites[this.spriteCount].running = false;
            this.monsters[i].effect = new Effect(this, this.sprites[this.spriteCount]);
            ++this.spriteCount;
          }
      }
      catch(Exception e)
      {
          System.out.println("mon.msl create exception");
      }
    }
  }

  /**
   * Drops references to every image array with garbage collection between steps, then releases the
   * actor arrays through releaseMonsters.
   */
  public void dispose() {
    try {
      if(this.backgroundImages != null) {
        for(int i = 0; i < this.backgroundImages.length; ++i) {
          if(this.backgroundImages[i] != null) {
            this.backgroundImages[i] = null;
          }
        }

        this.backgroundImages = null;
      }

      System.gc();
      if(this.heroFrames != null) {
        for(int i = 0; i < 18; ++i) {
          if(this.heroFrames[i] != null) {
            this.heroFrames[i] = null;
          }
        }

        this.heroFrames = null;
      }

      System.gc();
      if(this.monsterImages != null) {
        for(int i = 0; i < this.monsterImages.length; ++i) {
          if(this.monsterImages[i] != null) {
            this.monsterImages[i] = null;
          }
        }

        this.monsterImages = null;
      }

      System.gc();
      if(this.effectImages != null) {
        for(int i = 0; i < 2; ++i) {
          if(this.effectImages[i] != null) {
            this.effectImages[i] = null;
          }
        }

        this.effectImages = null;
      }

      System.gc();
      if(this.missileImages != null) {
        for(int i = 0; i < 6; ++i) {
          if(this.missileImages[i] != null) {
            this.missileImages[i] = null;
          }
        }

        this.missileImages = null;
      }

      System.gc();
      if(this.buttonImages != null) {
        for(int i = 0; i < this.buttonImages.length; ++i) {
          if(this.buttonImages[i] != null) {
            this.buttonImages[i] = null;
          }
        }

        this.buttonImages = null;
      }

      System.gc();
      this.bottomBar = null;
      this.hitBox = null;
      this.clipBox = null;
      System.gc();
    }
    catch(Exception e) {
      System.out.println("release ..exception");
    }

    this.releaseMonsters();
  }

  /**
   * Clears hit effects, sprites, item sprites, monsters and the hero's effect in that order.
   */
  public void releaseMonsters() {
    try {
      if(this.hitEffects != null) {
        for(int i = 0; i < this.effectCount; ++i) {
          if(this.hitEffects[i] != null) {
            this.hitEffects[i] = null;
          }
        }

        this.hitEffects = null;
      }

      System.gc();
    }
    catch(Exception e) {
        System.out.println("ani_ns null exception");
    }

    try {
      if(this.sprites != null) {
        for(int i = 0; i < this.spriteCount; ++i) {
          if(this.sprites[i] != null) {
            this.sprites[i] = null;
          }
        }

        this.sprites = null;
      }

      System.gc();
    }
    catch(Exception e) {
        System.out.println("ani release exception");
    }

    try {
      if(this.itemSprites != null) {
        for(int i = 0; i < 4; ++i) {
          if(this.itemSprites[i] != null) {
            this.itemSprites[i] = null;
          }
        }

        this.itemSprites = null;
      }

      System.gc();
    }
    catch(Exception e) {
        System.out.println("ani_item exception");
    }

    for(int i = 0; i < this.monsterCount; ++i) {
      if(this.monsters[i].effect != null) {
        this.monsters[i].effect = null;
      }

      if(this.monsters[i] != null) {
        this.monsters[i] = null;
      }
    }

    if(this.monsters != null) {
      this.monsters = null;
    }

    System.gc();
    if(this.hero.effect != null) {
      this.hero.effect = null;
    }

    System.gc();
  }

  /**
   * Mode 0 re-enters the story scene with the current stage and saved state; other modes do
   * nothing here.
   */
  public void reloadScreen() {
    switch(this.stageMode) {
      case 0:
          Midlet.storyScene.enter(this.engine, this.stageMode, this.stageIndex, this.stageState);
          GameScreen.setScene(Midlet.storyScene);
        break;
      default:
    }

  }
}
