/*
 * Entry point of the application. The constructor builds one shared instance of each screen,
 * scene, dialog and loader and publishes them through static fields used across the game. startApp
 * runs a launch check once and destroys the app if it fails; otherwise launchGame puts the story
 * canvas on the display. The class also holds the shared Random behind random(low, high).
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

    /**
     * Static, so the launch check runs once per process even if startApp is called again after a
     * pause.
     */
    private static boolean isMasTrialStarted = false;
    
  private Display display;

  boolean started = false;

  static long lastTick;

  public static GameScreen storyScreen;

  public static GameScreen gameCanvas;

  public static BattleScreen statusScreen;

  public static BattleScene battleScene;

  public static Dialog menuDialog;

  public static StoryScene storyScene;

  public static MenuScreen menuScreen;

  public static SplashScreen splashScreen;

  public static Dialog resultScreen;

  public static MenuCursor selectorScreen;

  public static SaveData saveData;

  public static TextFileReader resources;

  public static SpriteLoader spriteLoader;

  public static Sprite soundScreen;

  public static long startTime;

  private static Random random;

  public void onPause() {
  }

  protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            // If the check fails, the app is destroyed and startApp returns before any screen is
            // shown.
            if (!TrialOnLaunches.checkOnLaunchesBilling(this)) {
                notifyDestroyed();
                return;
            }
            isMasTrialStarted = true;
        }
        launchGame();
  }

  // returns a value in [low, high)
  public static int random(int low, int high) {
    // high must be greater than low, because equal bounds make the modulus zero and throw
    // ArithmeticException. For example, random(3, 7) yields 3 to 6.
    return low + (Math.abs(Midlet.random.nextInt()) % (high - low));
  }

  public void destroyApp(boolean unconditional) {
    display = null;
  }

  public void pauseApp() {
  }

  /**
   * The story canvas is created on the first launch and reused afterwards, so a resumed app shows
   * the same GameScreen instance.
   */
  public void launchGame() {
    if (Midlet.storyScreen == null) {
      Midlet.storyScreen = new GameScreen(this);
      display.setCurrent(Midlet.storyScreen);
    } else {
      display.setCurrent(Midlet.storyScreen);
    }
  }

  public Midlet() {
    display = Display.getDisplay(this);
    System.gc();
    // gameCanvas is a separate GameScreen from storyScreen; storyScreen, created in launchGame, is
    // the one put on the display.
    Midlet.gameCanvas = new GameScreen();
    Midlet.battleScene = new BattleScene();
    Midlet.menuDialog = new Dialog();
    Midlet.resultScreen = new Dialog();
    Midlet.storyScene = new StoryScene();
    Midlet.statusScreen = new BattleScreen();
    Midlet.menuScreen = new MenuScreen();
    Midlet.spriteLoader = new SpriteLoader();
    Midlet.saveData = new SaveData();
    Midlet.soundScreen = new Sprite();
    Midlet.resources = new TextFileReader();
    Midlet.selectorScreen = new MenuCursor();
    Midlet.splashScreen = new SplashScreen();
  }

  static {
    Midlet.lastTick = 0;
    Midlet.startTime = 0;
    // Seeded once from the clock when the class loads, so each run gets a different sequence.
    Midlet.random = new Random(System.currentTimeMillis());
  }

}
