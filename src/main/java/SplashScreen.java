/*
 * Shows a logo and then a title before handing over to the menu. The phase moves from 3 to 1 to 2.
 * In phase 3 update retries loading the logo until it exists; phase 1 shows it on white until 30
 * updates pass or a key is pressed; phase 2 shows two title images until a key sets
 * GameScreen.sceneSwitchPending. reloadScreen then enters MenuScreen and makes it the current
 * scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen {

  int areaWidth;

  int areaHeight;

  int screenWidth;

  int screenHeight;

  int viewWidth;

  int viewHeight;

  static final byte PHASE_INIT = 1;

  static final byte PHASE_LOGO = 2;

  static final byte PHASE_DONE = 3;

  int phase;

  Image logoImage;

  Image titleImage0;

  Image titleImage1;

  Image extraImageA;

  Image extraImageB;

  int timer;

  GameScreen owner;

  public void enter(GameScreen canvas) {
    areaWidth = GameScreen.boxWidth;
    areaHeight = GameScreen.areaHeight;
    screenWidth = GameScreen.screenWidth;
    screenHeight = GameScreen.screenHeight;
    viewWidth = GameScreen.canvasWidth;
    viewHeight = GameScreen.canvasHeight;
    // Starts in phase 3, not PHASE_INIT, so the first updates try to load the logo.
    phase = 3;
    owner = canvas;
  }

  public void paint(Graphics graphics) {
    graphics.setClip(0, 0, viewWidth, viewHeight);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, viewWidth, viewHeight);
  }

  // phase 3 loads the logo, phase 1 shows it for 30 ticks, phase 2 shows the title
  public void update() {
    timer = timer + 1;
    // timer counts update calls, not milliseconds. In phase 3, tick is retried on every tick
    // until the logo loads.
    if (timer > 30 && phase == 1) {
      // timer is reset to 0 on entering phase 1, so this branch runs on the 31st update after the
      // logo loaded.
      loadTitleImages();
      phase = 2;
      Midlet.gameCanvas.playSound(0, -1);
      timer = 0;
    } else {
      if (phase == 3) {
        if (logoImage == null) {
          tick();
          timer = 0;
        } else {
          phase = 1;
          timer = 0;
        }
      }
    }
  }

  public void loadTitleImages() {
    // Drops the logo and collects garbage before the two title images are allocated; if either
    // load fails, the error is printed and that image stays null.
    logoImage = null;
    System.gc();
    try {
      titleImage0 = Image.createImage("/title0_0.png");
      titleImage1 = Image.createImage("/title0_1.png");
    } catch (Exception e) {
      System.out.println("titleImg is null.......");
    }
    Midlet.gameCanvas.playSound(0, -1);
  }

  public void paintFrame(Graphics graphics) {
    switch (phase) {
      case SplashScreen.PHASE_INIT:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        if (logoImage == null) {
          tick();
        }
        // Anchor 3 is HCENTER | VCENTER, which centres the logo on the view.
        graphics.drawImage(logoImage, viewWidth / 2, viewHeight / 2, 3);
      break;
      case SplashScreen.PHASE_LOGO:
        // Anchor 33 is BOTTOM | HCENTER: the first title image rests on the bottom edge and the
        // second is drawn over it 10 pixels higher.
        graphics.drawImage(titleImage0, viewWidth / 2, viewHeight, 33);
        graphics.drawImage(titleImage1, viewWidth / 2, viewHeight - 10, 33);
      break;
    }
  }

  public void tick() {
    try {
      // A failed load leaves logoImage null, so update and paintFrame try again on their next
      // call.
      logoImage = Image.createImage("/logo.png");
    } catch (Exception e) {
      return;
    }
  }

  public void dispose() {
    titleImage0 = null;
    titleImage1 = null;
    extraImageA = null;
    extraImageB = null;
    System.gc();
  }

  public void handleKey(int key, int type) {
    switch (type) {
      case 0:
        switch (key) {
          default:
            switch (phase) {
              // A key press during the logo skips the rest of the wait. During the title it ends
              // the screen, and reloadScreen then opens the menu. Keys in phase 3 are ignored.
              case SplashScreen.PHASE_INIT:
                loadTitleImages();
                phase = 2;
                Midlet.gameCanvas.playSound(0, -1);
              break;
              case SplashScreen.PHASE_LOGO:
                GameScreen.sceneSwitchPending = true;
              return;
            }
          return;
        }
      case 1:
        return;
    }
  }

  public void reloadScreen() {
    // Opens the menu as active, using the canvas saved in enter.
    Midlet.menuScreen.enter(owner, true);
    GameScreen.setScene(Midlet.menuScreen);
  }

}
