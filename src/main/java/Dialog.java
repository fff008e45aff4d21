/*
 * Draws and drives one of two full-screen panels: a seven-page help viewer in mode 0, or a one-row
 * sound setting in any other mode. init sizes the frame to the screen and lays out a centred panel
 * with its MenuCursor. drawPanel repaints only while dirty is set; select and paint set it again,
 * so the next drawPanel redraws. select also flips the shared sound option. release drops the
 * references, so init must run again before the dialog is drawn or used.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog {
    private int mode;
    static int lastSelection;
    static final int MODE_HELP = 1;
    static int MODE_SETTINGS_FLAG;
    static final int MODE_HELP_FLAG = 1;
    static final int MODE_SETTINGS = 2;
    private Bounds frame;
    private Bounds panel;
    private MenuCursor menu;
    boolean dirty;
    int screenWidth;
    int screenHeight;
    Sprite[] items;
    /**
     * Page titles indexed by the help cursor; there are seven, matching the seven-entry cursor and
     * the fixed 7 in the page counter.
     */
    private static final String[] TITLES = {"[游戏说明", "[操作方法", "[操作方法", "[等级与经验值", "[技能说明", "[强化技能", "[道具"};
    /**
     * Six lines per page, one row per title; shorter pages pad with empty strings so drawPanel can
     * always draw six.
     */
    private static final String[][] HELP_TEXT = {{"烈刃战士是一款角色", "扮演类游戏。", "主人公为了营救被绑", "架的未婚妻，打败敌", "人，粉碎阴谋诡计。", ""}, {"游戏中：", "呼出菜单：左软键", "暂停游戏：右软键", "角色菜单：数字键0", "", ""}, {"上移：数字键2/上键", "下移：数字键8/下键", "左移：数字键4/左键", "右移：数字键6/右键", "攻击：数字键5/确认键", "技能：数字键3+(1~9)"}, {"经验值满后，等级上", "升，每升一级分配属", "性值3点，技能值1点", "在角色菜单中分配此", "点使角色成长，一经", "分配就不能修改"}, {"在技能的菜单中可以", "看到角色的全部技能", "与等级，灰色名字的", "技能需要角色到一定", "级别后才可以使用。", ""}, {"如果一个技能被升级", "到5级以上，将成为", "强化技能，此时的技", "能，将会得到提升。", "", ""}, {":体力完全回复", ":精力完全回复", ":体力，精力回复", ":攻击力提升", " ", ""}};

    public void init(int n) {
        this.mode = n;
        this.frame = new Bounds();
        this.panel = new Bounds();
        this.screenWidth = GameScreen.screenWidth;
        this.screenHeight = GameScreen.screenHeight;
        this.frame.setBounds(0, 0, this.screenWidth, this.screenHeight);
        if (this.mode == 0) {
            this.layoutMenu(0);
        } else {
            this.layoutSettings(0);
        }
        // The help's last page draws items[0] to items[3], so this subset needs at least four
        // sprites.
        this.items = SpriteLoader.getSpriteSubset(GameScreen.sprites);
    }

    private void layoutMenu(int n) {
        this.menu = new MenuCursor(n, 7, 1);
        // Centres the 130 x 150 panel: on a 176 x 208 screen it lands at x 23, y 29.
        int y = this.frame.y + (this.frame.height - 150) / 2;
        int x = this.frame.x + (this.frame.width - 130) / 2;
        this.panel.setBounds(x, y, 130, 150);
        this.dirty = true;
    }

    public void paint(Graphics graphics) {
        // Setting dirty first makes drawPanel repaint even when nothing changed since the last
        // draw.
        this.dirty = true;
        this.drawPanel(graphics);
    }

    public void drawPanel(Graphics graphics) {
        if (this.dirty) {
            graphics.setClip(this.frame.x, this.frame.y, this.frame.width, this.frame.height);
            GameScreen.drawBackground(graphics);
            int n = this.menu.getIndex();
            if (this.mode == 0) {
                try {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(TITLES[n], this.panel.x + 10, this.panel.y, 0);
                    // Page counter: the cursor index plus one, then a slash and a fixed 7.
                    GameScreen.drawNumber(graphics, this.panel.x + this.panel.width - 34, this.panel.y + 2, 1, n + 1);
                    graphics.drawString("/", this.panel.x + this.panel.width - 26, this.panel.y, 0);
                    GameScreen.drawNumber(graphics, this.panel.x + this.panel.width - 22, this.panel.y + 2, 1, 7);
                    graphics.drawString("]", this.panel.x + this.panel.width - 16, this.panel.y, 0);
                    GameScreen.drawArrow(graphics, this.panel.x + 2, this.panel.y + 2, 2);
                    GameScreen.drawArrow(graphics, this.panel.x + this.panel.width - 5, this.panel.y + 2, 3);
                    int textShift;
                    int rowGap;
                    // The item page (index 6) puts four icons in a column 17 px apart and moves
                    // its text 20 px right so each line sits beside its icon; other pages use 15
                    // px rows.
                    if (n == 6) {
                        textShift = 20;
                        rowGap = 2;
                        for (int i = 0; i < 4; ++i) {
                            this.items[i].drawWithOffset(graphics, this.panel.x + 20, this.panel.y + 26 + i * (15 + rowGap), 0);
                        }
                    } else {
                        textShift = 0;
                        rowGap = 0;
                    }
                    for (int j = 0; j < 6; ++j) {
                        graphics.drawString(HELP_TEXT[n][j], this.panel.x + 20 + textShift, this.panel.y + 25 + j * (15 + rowGap), 20);
                    }
                    GameScreen.drawSoftKeys(graphics, 1);
                    // Cleared only after a full draw; if drawing throws, dirty stays set and the
                    // next call tries again.
                    this.dirty = false;
                    return;
                } catch (Exception ex) {
                    System.out.println("staticmenu.draw.help..excep");
                    return;
                }
            }
            // Settings mode: the frame is drawn 15 px taller than the panel bounds, and the value
            // column shows the on label only when optionValue is 1.
            GameScreen.drawPanel(graphics, this.panel.x, this.panel.y, this.panel.width, this.panel.height + 15, 1);
            graphics.setColor(255, 255, 255);
            graphics.drawString("设置", this.screenWidth / 2, this.panel.y + 5, 17);
            graphics.drawString("声　音", this.panel.x + 7, this.panel.y + 34, 20);
            GameScreen.drawArrow(graphics, this.screenWidth / 2, this.panel.y + 36, 2);
            GameScreen.drawArrow(graphics, (this.screenWidth + this.panel.width) / 2 - 12, this.panel.y + 36, 3);
            if (GameScreen.optionValue == 1) {
                graphics.drawString("开", this.panel.x + this.panel.width * 3 / 4 - 2, this.panel.y + 34, 17);
            } else {
                graphics.drawString("关", this.panel.x + this.panel.width * 3 / 4 - 2, this.panel.y + 34, 17);
            }
            GameScreen.drawSoftKeys(graphics, 1);
            this.dirty = false;
        }
    }

    public int select(int n, boolean b) {
        int result;
        // A cursor result of -1 or 1 toggles the sound option only when b is true; any optionValue
        // other than 0 counts as on and is switched to 0.
        if (((result = this.menu.handleKey(n)) == -1 || result == 1) && b) {
            if (GameScreen.optionValue == 0) {
                GameScreen.optionValue = 1;
                GameScreen.soundEnabled = true;
                Midlet.gameCanvas.playSound(1, -1);
            } else {
                GameScreen.optionValue = 0;
                GameScreen.soundEnabled = false;
                Midlet.gameCanvas.stopSound();
            }
        }
        // Marked dirty on every key, whether the cursor moved or not, so the next drawPanel
        // redraws.
        this.dirty = true;
        return result;
    }

    public int getSelection() {
        return this.menu.getIndex();
    }

    public int getCursor() {
        return this.menu.getIndex();
    }

    public void release() {
        this.menu = null;
        this.frame = null;
        this.panel = null;
        this.items = null;
    }

    private void layoutSettings(int n) {
        // Two cursor entries; the 110 x 45 panel is centred the same way as the help panel.
        this.menu = new MenuCursor(n, 2, 1);
        int y = this.frame.y + (this.frame.height - 45) / 2;
        int x = this.frame.x + (this.frame.width - 110) / 2;
        this.panel.setBounds(x, y, 110, 45);
        this.dirty = true;
    }
}
