/*
 * Opens the status panel with '0' (code 48) after addGold(experienceNeeded) and spends one point
 * on maximum health. It then opens the skill list and one skill's detail to upgrade it, and leaves
 * by the panel's third item back to the battle.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusPanelTest {

    @Test
    public void pointsAreSpentSkillsListedDetailedAndUpgraded() throws Exception {
        BattleScene battle = GameDriver.storyBattle();
        Hero hero = battle.hero;
        GameDriver.heroReady(battle);
        battle.addGold(hero.experienceNeeded);
        int maxHealth = hero.hpMax[0];
        GameDriver.press(48);
        BattleScreen panel = Midlet.statusScreen;
        GameDriver.waitForScene(panel);
        assertEquals(1, panel.menuType);
        assertEquals(0, panel.mode);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, panel.mode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(maxHealth + 12, hero.hpMax[0]);
        assertEquals(2, hero.skillPoints);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, panel.mode);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, panel.mode);
        // FIRE on the second skill keeps mode 2, so here only the first skill opens its detail.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, panel.mode);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, panel.mode);
        assertEquals(0, panel.selectedSkill);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, hero.upgradeLevels[0]);
        assertEquals(0, hero.pendingUpgrades);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, panel.mode);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, panel.mode);
        // Back in mode 0 the cursor is still on the second item, so one DOWN reaches the third,
        // which returns to the battle.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(battle);
    }
}
