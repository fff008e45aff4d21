import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sincetimes.billing.midp.TrialOnLaunches;

/**
 * Starts the game in MicroEmulator's headless host inside the test JVM and drives it as a player
 * does: keys go to the running GameScreen, and the scene it shows is read back.
 */
public class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    /** The test-only way past the billing stand-in, which answers unpaid to the game itself. */
    static void setPaid(boolean paid) throws Exception {
        Field field = TrialOnLaunches.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    static void launch() {
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
    }

    /** Starts the game behind the billing check and waits for its canvas. */
    static GameScreen start() throws Exception {
        setPaid(true);
        launch();
        waitUntil("the game canvas", () -> Midlet.storyScreen != null);
        return Midlet.storyScreen;
    }

    static boolean midletRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof Midlet;
    }

    static BaseScreen scene() throws Exception {
        Field field = GameScreen.class.getDeclaredField("currentScene");
        field.setAccessible(true);
        return (BaseScreen) field.get(null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScene(BaseScreen wanted) throws Exception {
        waitUntil(wanted.getClass().getName(), () -> scene() == wanted && !GameScreen.loading
                && !GameScreen.sceneSwitchPending);
    }

    /** Waits for a few game frames, so that a key or a change has been taken up. */
    static void frames(int count) throws Exception {
        Thread.sleep(150L * count);
    }

    static void press(int key) throws Exception {
        Midlet.storyScreen.keyPressed(key);
        frames(2);
    }

    /** From the start to the main menu: a key ends the logo, a second one the title. */
    static GameScreen toMenu() throws Exception {
        GameScreen game = start();
        waitForScene(Midlet.splashScreen);
        press(FIRE);
        waitUntil("the title", () -> Midlet.splashScreen.phase == SplashScreen.PHASE_LOGO);
        press(FIRE);
        waitForScene(Midlet.menuScreen);
        return game;
    }

    /** Moves the main menu's cursor to an item and chooses it. */
    static void choose(int item) throws Exception {
        while (Midlet.menuScreen.selector.getIndex() != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Story, new game: confirms the warning, then skips the chapter screens and the dialog. */
    static BattleScene storyBattle() throws Exception {
        toMenu();
        choose(0);
        press(FIRE);
        press(FIRE);
        waitForScene(Midlet.storyScene);
        skipStory();
        return battleStarted();
    }

    /** Skips the story scene's texts and dialogs until it hands over to the battle. */
    static void skipStory() throws Exception {
        while (scene() == Midlet.storyScene && !GameScreen.sceneSwitchPending) {
            press(Midlet.storyScene.phase == 3 ? SOFT_RIGHT : 53);
        }
    }

    static BattleScene arcadeBattle() throws Exception {
        toMenu();
        choose(1);
        return battleStarted();
    }

    /** Waits for the battle scene to have built its hero and monsters. */
    static BattleScene battleStarted() throws Exception {
        BattleScene battle = Midlet.battleScene;
        waitForScene(battle);
        waitUntil("the monsters", () -> battle.monsters != null);
        frames(2);
        return battle;
    }

    /** Keeps every monster but the first far away, and the first where the test wants it. */
    static void placeMonster(BattleScene battle, int x, int y) {
        synchronized (battle) {
            for (int i = 1; i < battle.monsterCount; i++) {
                battle.monsters[i].sprite.setPosition(GameScreen.originX + 5, GameScreen.topY + 85);
                battle.monsters[i].state = 0;
            }
            battle.monsters[0].sprite.setPosition(x, y);
        }
    }

    static void heroReady(BattleScene battle) throws Exception {
        synchronized (battle) {
            battle.hero.restoreHealth();
        }
        waitUntil("the hero to stand", () -> battle.hero.state == 0);
    }

    /**
     * Keeps the first monster in front of the hero and attacks until it falls. Once the last blow
     * has landed the hero stops attacking, so the monster comes back unhurt.
     */
    static void fellFirstMonster(BattleScene battle) throws Exception {
        int left = battle.waveTimer;
        waitUntil("the monster to fall", () -> {
            Hero hero = battle.hero;
            synchronized (battle) {
                if (battle.waveTimer < left) {
                    return true;
                }
                placeMonster(battle, hero.sprite.position.x + (hero.side == 0 ? 22 : -22),
                        hero.sprite.position.y);
                if (battle.monsters[0].hp[0] <= 0) {
                    return false;
                }
            }
            press(FIRE);
            return battle.waveTimer < left;
        });
    }

    /** Keeps the first monster beside the hero until one of its blows lands. */
    static void monsterBlow(BattleScene battle) throws Exception {
        int health = battle.hero.hp[0];
        waitUntil("a monster's blow", () -> {
            placeMonster(battle, battle.hero.sprite.position.x + 12, battle.hero.sprite.position.y);
            Thread.sleep(100);
            return battle.hero.hp[0] < health;
        });
    }
}
