/*
 * Runs the title menu as a state machine held in menuState. Each show method sets the state,
 * replaces or keeps the MenuCursor, centres a box on the canvas and asks for a full redraw;
 * paintFrame draws only while needsRedraw is set and clears it afterwards. handleKey passes the
 * key to the cursor or, in states 2 and 3, to the shared Midlet.resultScreen dialog, then acts on
 * the code that comes back. Choices that start play set GameScreen.sceneSwitchPending and
 * pendingScreen, and reloadScreen then enters the chosen scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen {

  int originX;

  int originY;

  int areaWidth;

  int areaHeight;

  int boxY;

  int boxX;

  int boxHeight;

  int boxWidth;

  /**
   * 0 is the main list, 1 the new-or-continue choice, 2 and 3 the two dialog modes, 4 a message
   * page and 5 the information page; paintFrame and handleKey branch on it.
   */
  int menuState;

  static final byte STATE_CONTINUE = 1;

  static final byte STATE_LOAD = 2;

  static final byte STATE_SAVE = 3;

  static final byte STATE_HELP = 4;

  static final byte STATE_ABOUT = 5;

  static byte menuMode;

  static final byte FLAG_1 = 1;

  static final byte FLAG_2 = 2;

  static byte lastMode;

  /**
   * Main-list cursor position, saved on each selection so showMainMenu reopens at the same item.
   */
  int selectedItem;

  int savedIndex;

  int savedResult;

  /**
   * When true, the next repaint clips to the whole area; otherwise it clips only to the box. It is
   * cleared after each repaint.
   */
  boolean fullRedraw;

  GameScreen owner;

  Image[] menuImages;

  MenuCursor selector;

  Dialog resultScreen;

  /**
   * Save loaded when the first main item is chosen; null means there is no save, and both the
   * continue menu and reloadScreen case 1 depend on that.
   */
  SaveData saveRecord;

  int spareState;

  /**
   * paintFrame draws only while this is set and clears it once a state has been painted.
   */
  boolean needsRedraw;

  int helpIndex;

  int pendingScreen;

  /**
   * Pages shown in state 4 and picked by helpIndex: row 0 has three lines, row 1 one line plus an
   * empty one.
   */
  private static final String[][] helpTexts = {
    {
      "注意：",
      "游戏重新开始",
      "永久删除存档"},
    {
      "无游戏存档记录",
      ""}};

  /**
   * Six labels drawn in order on 16-pixel rows; their indexes match the cases in the main-list
   * branch of handleKey.
   */
  private static final String[] menuLabels = {
    "故事模式",
    "街机模式",
    "帮　　助",
    "设　　置",
    "关　　于",
    "退　　出"};

  /**
   * Keeps the canvas as owner for dispose and reloadScreen, then resets to the main list.
   */
  public void enter(GameScreen canvas, boolean active) {
    this.owner = canvas;
    super.active = active;
    resetLayout();
  }

  public void enterWithFlag(boolean active) {
    super.active = active;
    resetLayout();
  }

  public void resetLayout() {
    GameScreen.setInputMode(0);
    originX = 0;
    originY = 0;
    areaWidth = GameScreen.canvasWidth;
    areaHeight = GameScreen.canvasHeight;
    showMainMenu();
  }

  /**
   * Drops the old cursor and collects garbage before building the new one, so only one cursor is
   * alive at a time.
   */
  private void showMainMenu() {
    menuState = 0;
    selector = null;
    System.gc();
    selector = new MenuCursor(selectedItem, 6);
    boxHeight = 56;
    boxWidth = 112;
    // boxX is the box's top and boxY its left: the vertical centring uses areaHeight with
    // boxWidth, and the horizontal uses areaWidth with boxHeight. For example, a 240 x 320 canvas
    // gives boxX 104 and boxY 92, which leaves room for six 16-pixel rows in 112.
    boxX = originY + (areaHeight - boxWidth) / 2;
    boxY = originX + (areaWidth - boxHeight) / 2;
    fullRedraw = true;
    needsRedraw = true;
  }

  private void showContinueMenu() {
    menuState = 1;
    selector = null;
    System.gc();
    int i;
    // The cursor starts on the second row when a save exists and on the first row otherwise.
    if (saveRecord == null) {
      i = 0;
    } else {
      i = 1;
    }
    selector = new MenuCursor(i, 2);
    boxHeight = 62;
    boxWidth = 32;
    boxX = originY + (areaHeight - boxWidth) / 2;
    boxY = originX + (areaWidth - boxHeight) / 2;
    fullRedraw = true;
    needsRedraw = true;
  }

  private void showSurvivalMenu() {
    menuState = 5;
    selector = new MenuCursor(0, 1);
    System.gc();
    boxHeight = 90;
    boxWidth = 80;
    boxX = originY + (areaHeight - boxWidth) / 2;
    boxY = originX + (areaWidth - boxHeight) / 2;
    fullRedraw = true;
    needsRedraw = true;
  }

  /**
   * Keeps the current cursor; state 4 uses only its action codes, not its index.
   */
  private void showHelp(int index) {
    menuState = 4;
    boxHeight = 110;
    boxWidth = 55;
    boxX = originY + (areaHeight - boxWidth) / 2;
    boxY = originX + (areaWidth - boxHeight) / 2;
    fullRedraw = true;
    helpIndex = index;
    needsRedraw = true;
  }

  /**
   * A platform repaint marks the dialog dirty and forces a whole-area redraw, so both the dialog
   * in states 2 and 3 and the menu repaint everything even when no state change set needsRedraw.
   */
  public void paint(Graphics graphics) {
    needsRedraw = true;
    Midlet.resultScreen.dirty = true;
    fullRedraw = true;
    paintFrame(graphics);
  }

  public void update() {
  }

  public void paintFrame(Graphics graphics) {
    // States 2 and 3 hand all painting to the shared Dialog, opened in mode 0 or 1.
    if ((menuState != 2) && (menuState != 3)) {
      if (needsRedraw) {
        if (fullRedraw) {
          // In the partial case the clip is x boxY, y boxX, width boxHeight and height boxWidth,
          // which is the box as laid out above.
          graphics.setClip(originX, originY, areaWidth, areaHeight);
        } else {
          graphics.setClip(boxY, boxX, boxHeight, boxWidth);
        }
        if (menuState != 2 || menuState != 3) {
          GameScreen.drawBackground(graphics);
        }
        int selection = selector.getIndex();
        switch (menuState) {
          case 0:
            graphics.setColor(255, 255, 128);
            // The highlight bar sits at boxX + selection * 16, in line with the label rows drawn
            // below.
            graphics.fillRect(boxY, boxX + selection * 16, boxHeight, 16);
            for (int i = 0; i < 6; i = i + 1) {
              if (selection == i) {
                graphics.setColor(0, 0, 0);
              } else {
                graphics.setColor(255, 255, 255);
              }
              // Anchor 17 is TOP | HCENTER, so each label is centred on the middle of the area.
              graphics.drawString(MenuScreen.menuLabels[i], areaWidth / 2, boxX + 3 + i * 16, 17);
            }
            GameScreen.drawSoftKeys(graphics, 0);
            needsRedraw = false;
          break;
          case MenuScreen.STATE_CONTINUE:
            // The frame extends 20 pixels past the box on each side horizontally and 10 pixels
            // vertically.
            GameScreen.drawBorderedPanel(graphics, boxY - 20, boxX - 10, boxHeight + 40, boxWidth + 20, 1);
            graphics.setColor(255, 255, 128);
            // Rows here are 17 pixels tall and 62 wide; the selected row's text is black on the
            // yellow bar and the other row's text is white.
            graphics.fillRect(boxY, boxX + selection * 17, 62, 17);
            if (selection == 1) {
              graphics.setColor(255, 255, 255);
            } else {
              graphics.setColor(0, 0, 0);
            }
            graphics.drawString("新游戏", boxY + 1, boxX + 3, 0);
            if (selection == 0) {
              graphics.setColor(255, 255, 255);
            } else {
              graphics.setColor(0, 0, 0);
            }
            graphics.drawString("继续游戏", boxY + 1, boxX + 20, 0);
            GameScreen.drawSoftKeys(graphics, 2);
            needsRedraw = false;
          break;
          case MenuScreen.STATE_HELP:
            GameScreen.drawPanel(graphics, boxY, boxX, boxHeight, boxWidth, 1);
            graphics.setColor(255, 255, 255);
            // Each line sits 14 pixels below the previous one, inside a 6-pixel margin.
            for (int i = 0; i < MenuScreen.helpTexts[helpIndex].length; i = i + 1) {
              graphics.drawString(MenuScreen.helpTexts[helpIndex][i], boxY + 6, boxX + 6 + i * 14, 20);
            }
            GameScreen.drawSoftKeys(graphics, 2);
            needsRedraw = false;
          break;
          case MenuScreen.STATE_ABOUT:
            graphics.setColor(255, 255, 255);
            graphics.drawString("客服电话", GameScreen.centerX, 40, 17);
            graphics.drawString("000-00000000", GameScreen.centerX, 57, 17);
            graphics.drawString("电子邮件", GameScreen.centerX, 74, 17);
            graphics.drawString("service@game-studio.example", GameScreen.centerX, 91, 17);
            graphics.drawString("公司主页", GameScreen.centerX, 108, 17);
            graphics.drawString("www.game-studio.example", GameScreen.centerX, 125, 17);
            graphics.drawString("游戏工作室", GameScreen.centerX, 142, 17);
            GameScreen.drawSoftKeys(graphics, 1);
            needsRedraw = false;
          break;
        }
        if (fullRedraw) {
          fullRedraw = false;
        }
      }
    } else {
      Midlet.resultScreen.paint(graphics);
    }
  }

  public void tick() {
    Midlet.gameCanvas.playSound(1, -1);
  }

  public void dispose() {
    if (menuImages != null) {
      menuImages = null;
    }
    owner.waitFrames(0);
    selector = null;
    System.gc();
  }

  public void handleKey(int key, int type) {
    switch (type) {
      // Type 0 is a key press; type 1 does nothing.
      case 0:
        int action;
        // The branches below treat -1 as select, -2 as back and 1 as a request to redraw, whether
        // the code comes from the dialog or from the cursor.
        if (menuState == 2) {
          action = Midlet.resultScreen.select(key, false);
        } else {
          if (menuState == 3) {
            action = Midlet.resultScreen.select(key, true);
          } else {
            action = selector.handleKey(key);
          }
        }
        switch (menuState) {
          case 0:
            switch (action) {
              case -1:
                selectedItem = selector.getIndex();
                switch (selector.getIndex()) {
                  case 0:
                    GameScreen.setStoryName("story");
                    // The save is loaded before the continue menu opens, so that menu can start
                    // its cursor on the second row when a save exists.
                    saveRecord = GameScreen.loadRecord(1);
                    showContinueMenu();
                  break;
                  case 1:
                    GameScreen.setStoryName("survival");
                    // sceneSwitchPending plus pendingScreen defers the switch: reloadScreen reads
                    // pendingScreen to pick the next screen.
                    GameScreen.sceneSwitchPending = true;
                    GameScreen.setInputMode(1);
                    pendingScreen = 0;
                  break;
                  case 2:
                    // Both dialog states keep the menu's cursor; the dialog is set up in mode 0 or
                    // 1 here and released again on back.
                    menuState = 2;
                    Midlet.resultScreen.init(0);
                  break;
                  case 3:
                    menuState = 3;
                    Midlet.resultScreen.init(1);
                  break;
                  case 4:
                    // Opens state 5, the information page, with a one-item cursor.
                    showSurvivalMenu();
                  break;
                  case 5:
                    Midlet.gameCanvas.exitGame();
                  break;
                }
              break;
              case 1:
                needsRedraw = true;
              break;
            }
          break;
          case MenuScreen.STATE_CONTINUE:
            switch (action) {
              case -2:
                showMainMenu();
              break;
              case -1:
                switch (selector.getIndex()) {
                  case 0:
                    // Index 0 shows page 0 of helpTexts; confirming there with -1 in state 4
                    // starts the story at stage 0.
                    showHelp(0);
                  break;
                  case 1:
                    if (saveRecord != null) {
                      GameScreen.sceneSwitchPending = true;
                      pendingScreen = 1;
                      // The early return skips the no-save page. pendingScreen 1 requires
                      // saveRecord to be non-null by the time reloadScreen runs.
                      return;
                    }
                    showHelp(1);
                  break;
                }
              break;
              case 1:
                needsRedraw = true;
              break;
            }
          break;
          case MenuScreen.STATE_LOAD:
            switch (action) {
              case -2:
                // Back stores the dialog's selection and releases the dialog before returning to
                // the main list; -1 does nothing.
                savedIndex = Midlet.resultScreen.getSelection();
                Midlet.resultScreen.release();
                showMainMenu();
              break;
              case -1:
              break;
            }
          break;
          case MenuScreen.STATE_SAVE:
            switch (action) {
              case -2:
                // Back first calls GameScreen.saveRecord(0, null), then keeps the dialog's cursor
                // before releasing the dialog.
                GameScreen.saveRecord(0, null);
                savedResult = Midlet.resultScreen.getCursor();
                Midlet.resultScreen.release();
                showMainMenu();
              break;
              case -1:
              break;
            }
          break;
          case MenuScreen.STATE_HELP:
            // Every branch returns directly: back reopens the continue menu, select starts the
            // story at stage 0, and 1 requests a redraw.
            switch (action) {
              case -2:
                showContinueMenu();
              return;
              case -1:
                GameScreen.sceneSwitchPending = true;
                pendingScreen = 2;
              return;
              case 1:
                needsRedraw = true;
              return;
            }
          return;
          case MenuScreen.STATE_ABOUT:
            // The cursor's result is ignored in this state; only key code -7 goes back to the main
            // list.
            if (key == -7) {
              showMainMenu();
            }
        }
        return;
      case 1:
        return;
    }
  }

  public void reloadScreen() {
    // The values mean: 0 starts the arcade battle, 1 resumes the story from the saved stage, and 2
    // starts the story at stage 0.
    GameScreen.resetFrame();
    switch (pendingScreen) {
      case 0:
        Midlet.battleScene.enterStage(owner, 0, 1, null, menuImages);
        GameScreen.setScene(Midlet.battleScene);
      break;
      case 1:
        Midlet.storyScene.enter(owner, 0, saveRecord.stage, saveRecord);
        GameScreen.setScene(Midlet.storyScene);
      break;
      case 2:
        Midlet.storyScene.enter(owner, 0, 0, null);
        GameScreen.setScene(Midlet.storyScene);
      break;
    }
  }

}
