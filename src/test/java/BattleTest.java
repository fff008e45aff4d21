/*
 * Drives one shared story battle with keys and the driver's helpers through walking, felling a
 * monster, a monster's blow, a key-pair skill, an item pick-up and a level-up. Each case first
 * restores the hero and waits for it to stand, and direct field changes are made under the
 * battle's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** One story battle, started from the menu, that all the cases below share. */
public class BattleTest {

    static BattleScene battle;

    @BeforeClass
    public static void startBattle() throws Exception {
        battle = GameDriver.storyBattle();
    }

    static Hero hero() {
        return battle.hero;
    }

    @Test
    public void theHeroWalksBothWays() throws Exception {
        GameDriver.heroReady(battle);
        // Puts the first monster where the driver keeps the others.
        GameDriver.placeMonster(battle, GameScreen.originX + 5, GameScreen.topY + 85);
        int x = hero().sprite.position.x;
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(hero().sprite.position.x > x);
        GameDriver.frames(2);
        x = hero().sprite.position.x;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.frames(2);
        assertTrue(hero().sprite.position.x < x);
        // After walking left the hero faces side 1.
        assertEquals(1, hero().side);
    }

    @Test
    public void attacksHurtAndFellAMonsterWhichRespawns() throws Exception {
        GameDriver.heroReady(battle);
        Monster monster = battle.monsters[0];
        int max = monster.hpMax[0];
        int experience = hero().experience;
        int left = battle.waveTimer;
        GameDriver.fellFirstMonster(battle);
        // One fall takes one off the wave timer, brings the monster back running at full health,
        // and gives 15 experience.
        assertEquals(left - 1, battle.waveTimer);
        assertEquals(5, battle.spawnCount);
        assertEquals(max, monster.hp[0]);
        assertTrue(monster.sprite.running);
        assertEquals(experience + 15, hero().experience);
    }

    @Test
    public void aMonsterAttackHurtsTheHero() throws Exception {
        GameDriver.heroReady(battle);
        int health = hero().hp[0];
        GameDriver.monsterBlow(battle);
        assertTrue(hero().hp[0] < health);
    }

    @Test
    public void aSkillStartsFromItsKeysAndCostsItsPoints() throws Exception {
        GameDriver.heroReady(battle);
        GameDriver.placeMonster(battle, GameScreen.originX + 5, GameScreen.topY + 85);
        synchronized (battle) {
            hero().unlockedSkills[1] = true;
        }
        GameDriver.frames(3);
        int health = hero().hp[0];
        int mana = hero().hp[1];
        // Keypad 3 then 1, sent without a pause, make the dragon skill, state 6, which costs 20
        // mana and 10 health.
        Midlet.storyScreen.keyPressed(51);
        Midlet.storyScreen.keyPressed(49);
        GameDriver.waitUntil("the dragon skill", () -> hero().state == 6);
        assertEquals(mana - 20, hero().hp[1]);
        assertEquals(health - 10, hero().hp[0]);
        GameDriver.waitUntil("the skill to end", () -> hero().state == 0);
    }

    @Test
    public void aDroppedItemIsPickedUpAndApplied() throws Exception {
        GameDriver.heroReady(battle);
        GameDriver.placeMonster(battle, GameScreen.originX + 5, GameScreen.topY + 85);
        synchronized (battle) {
            hero().hp[0] = 10;
            battle.itemCount = 0;
            // A type 0 item dropped five pixels above the hero is picked up by the running game
            // and restores full health.
            battle.addItem(hero().sprite.position.x, hero().sprite.position.y - 5, 0);
        }
        assertTrue(battle.itemSprites[0].running);
        GameDriver.waitUntil("the pick-up", () -> !battle.itemSprites[0].running);
        assertEquals(hero().hpMax[0], hero().hp[0]);
    }

    @Test
    public void experienceBringsALevelUp() throws Exception {
        GameDriver.heroReady(battle);
        Hero hero = hero();
        int level = hero.level;
        int maxHealth = hero.hpMax[0];
        int points = hero.skillPoints;
        synchronized (battle) {
            // One short of the need keeps the level; three more overshoot by 2, which carries into
            // the new level's experience.
            battle.addGold(hero.experienceNeeded - hero.experience - 1);
            assertEquals(level, hero.level);
            battle.addGold(3);
        }
        assertEquals(level + 1, hero.level);
        assertEquals(2, hero.experience);
        // A level adds 20 maximum health and three skill points.
        assertEquals(maxHealth + 20, hero.hpMax[0]);
        assertEquals(points + 3, hero.skillPoints);
        assertFalse(battle.dying);
    }
}
