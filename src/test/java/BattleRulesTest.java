/*
 * Checks battle rules by calling the game's methods and setting fields directly on one paused
 * story battle. Hero rules run on fresh heroes that share the battle and sprite, so the live hero
 * keeps its stats; the clock, combo, item, spawn and monster cases work on the live battle itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under a battle, checked on a story battle that the pause key holds still. */
public class BattleRulesTest {

    static BattleScene battle;

    @BeforeClass
    public static void pausedBattle() throws Exception {
        battle = GameDriver.storyBattle();
        GameDriver.heroReady(battle);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(battle.paused);
    }

    static Hero freshHero() {
        return new Hero(battle, battle.hero.sprite);
    }

    @Test
    public void levelUpCarriesExperienceOverRaisesStatsAndUnlocksSkills() {
        Hero hero = freshHero();
        // 70 against a level-1 need of 62 leaves 8 after the level-up, and the next need is 94.
        hero.experience = 70;
        assertTrue(hero.levelUp());
        assertEquals(2, hero.level);
        assertEquals(8, hero.experience);
        assertEquals(94, hero.experienceNeeded);
        // Level 2 raises maximum health by 20 to 140, refills it, raises attack to 31 and grants
        // three points.
        assertEquals(140, hero.hpMax[0]);
        assertEquals(140, hero.hp[0]);
        assertEquals(31, hero.hp[2]);
        assertEquals(3, hero.skillPoints);
        assertFalse(hero.levelUp());

        hero.experience = 94;
        assertTrue(hero.levelUp());
        assertTrue(hero.unlockedSkills[1]);
        assertFalse(hero.unlockedSkills[2]);

        hero.experience = 1000;
        hero.hp[0] = 0;
        // A hero at zero health never levels, whatever its experience.
        assertFalse(hero.levelUp());
    }

    @Test
    public void attributePointsRaiseMaximumsAttackAndDefence() {
        Hero hero = freshHero();
        hero.skillPoints = 3;
        hero.hp[0] = 50;
        hero.spendPoint(0);
        // A point on health adds 12 to the maximum and leaves current health at 50.
        assertEquals(132, hero.hpMax[0]);
        assertEquals(50, hero.hp[0]);
        hero.spendPoint(2);
        assertEquals(27, hero.hp[2]);
        assertEquals(27, hero.baseStats[2]);
        hero.spendPoint(3);
        assertEquals(14, hero.hp[3]);
        hero.spendPoint(2);
        assertEquals(27, hero.hp[2]);
        assertEquals(0, hero.skillPoints);
    }

    @Test
    public void skillsNeedTheirUnlockAndCostUpgradesRaiseThem() {
        Hero hero = freshHero();
        // Attack skill 1 depends on unlockedSkills[2]; while that is locked, the hero stays in
        // state 0.
        hero.startAttackSkill(1, false);
        assertEquals(0, hero.state);
        hero.unlockedSkills[2] = true;
        hero.hp[1] = 29;
        // Unlocked but with mana 29 it still doesn't start, and charges nothing.
        hero.startAttackSkill(1, false);
        assertEquals(0, hero.state);
        assertEquals(29, hero.hp[1]);
        hero.hp[1] = 102;
        // With 102 mana it starts state 7, taking 30 mana and 12 health.
        hero.startAttackSkill(1, false);
        assertEquals(7, hero.state);
        assertEquals(72, hero.hp[1]);
        assertEquals(108, hero.hp[0]);

        hero.upgradeSkill(2);
        assertEquals(1, hero.upgradeLevels[2]);
        hero.pendingUpgrades = 5;
        hero.upgradeSkill(3);
        assertEquals(1, hero.upgradeLevels[3]);
        for (int i = 0; i < 4; i++) {
            hero.upgradeSkill(2);
        }
        // Five levels max skill 2; of the five upgrades set aside here, one is left after five
        // calls.
        assertEquals(5, hero.upgradeLevels[2]);
        assertTrue(hero.maxedSkills[2]);
        // statFor(2, 1) at level 5 is expected as 30 + 4 * 9, that is 66.
        assertEquals(30 + 4 * 9, hero.statFor(2, 1));
        assertEquals(1, hero.pendingUpgrades);
    }

    @Test
    public void damageGrowsWithSkillsAndArmourTakesItsShare() {
        Hero hero = freshHero();
        // A fresh hero's computeDamage(-1) is 23; three upgrade levels on skill 0 raise indexes 0
        // and 1 to 39 and 40.
        assertEquals(23, hero.computeDamage(-1));
        hero.upgradeLevels[0] = 3;
        assertEquals(39, hero.computeDamage(0));
        assertEquals(40, hero.computeDamage(1));

        hero.takeDamage(20);
        // Armour keeps between 0 and 4 of a 20-point blow, leaving 100 to 104 of 120.
        assertTrue(hero.hp[0] <= 120 - 16 && hero.hp[0] >= 120 - 20);
        int health = hero.hp[0];
        hero.takeDamage(5);
        assertEquals(health - 1, hero.hp[0]);
        hero.hp[0] = 60;
        assertEquals(13, hero.scaledStat(0, 26));
    }

    @Test
    public void monsterStatsGrowWithTheStageAndBossesUseTheStrongestRow() {
        assertEquals(170, Monster.calcStat(0, 2, 1, 0));
        assertEquals(220, Monster.calcStat(0, 4, 0, 0));
        assertEquals(150 + 45 * 3, Monster.calcStat(0, 3, 0, 0));
        assertEquals(25 + 14 * 15, Monster.calcStat(2, 15, 4, 0));
        assertEquals(25 + 14 * 7, Monster.calcStat(2, 15, 4, 1));
        assertEquals(100 + 30 * 2, Monster.calcStat(0, 4, 5, 1));
    }

    @Test
    public void theStageClockWarnsFreezesAndEndsOnce() {
        long now = System.currentTimeMillis() / 1000L;
        battle.pausedSeconds = 10;
        // 100 seconds since the start less 10 paused is 90 charged of a 300-second stage, leaving
        // 3:30.
        battle.startSec = (int) now - 100;
        battle.updateTimer();
        assertEquals(3, battle.minutesLeft);
        assertEquals(30, battle.secondsLeft);

        // 281 seconds since the start less 10 paused is 271, that is 29 seconds left, which sets
        // frozen; it is cleared for the next step.
        battle.startSec = (int) now - 271 - 10;
        battle.updateTimer();
        assertTrue(battle.frozen);
        battle.frozen = false;

        battle.reviveAvailable = true;
        // Past 300 charged seconds the clock reads zero and dying starts, even though a revive is
        // still available.
        battle.startSec = (int) now - 301 - 10;
        battle.updateTimer();
        assertTrue(battle.dying);
        assertTrue(battle.timeUp);
        assertEquals(0, battle.minutesLeft * 60 + battle.secondsLeft);
        battle.dying = false;
        // With timeUp still set, another pass doesn't start dying again; timeUp is cleared so the
        // next cases start without it.
        battle.startSec = (int) now - 301 - 10;
        battle.updateTimer();
        assertFalse(battle.dying);
        battle.timeUp = false;
    }

    @Test
    public void pausedSecondsAreNotChargedToTheClock() {
        battle.pausedSeconds = 0;
        battle.markPauseStart();
        battle.pauseStartSec -= 7;
        battle.markPauseEnd();
        assertEquals(7, battle.pausedSeconds);
        battle.startSec = (int) (System.currentTimeMillis() / 1000L) - 67;
        battle.updateTimer();
        // 67 elapsed less 7 paused is 60 charged, so 240 seconds remain.
        assertEquals(240, battle.minutesLeft * 60 + battle.secondsLeft);
    }

    @Test
    public void quickHitsCountACombosTenthReadiesTheFinisher() {
        Hero hero = battle.hero;
        hero.finisherReady = false;
        // A zero last tick puts the first hit long after any earlier one, so the count restarts at
        // 1.
        battle.lastTickMillis = 0;
        battle.countHits();
        assertEquals(1, battle.damageValue);
        for (int i = 0; i < 9; i++) {
            battle.countHits();
        }
        assertEquals(10, battle.damageValue);
        assertTrue(hero.finisherReady);
        battle.damageValue = 99;
        battle.countHits();
        assertEquals(2, battle.damageValue);
        // Two seconds after the last hit is too slow, so the count restarts at 1.
        battle.lastTickMillis -= 2000;
        battle.countHits();
        assertEquals(1, battle.damageValue);
    }

    @Test
    public void aNewGameStartsTheDeathCountAtZeroFreesTheItemSlotsAndRearmsTheTimeUpAndTheWarning() throws Exception {
        battle.itemCount = 4;
        battle.reviveAvailable = false;
        battle.stunTicks = 16;
        battle.deathCount = 1;
        // Re-enters the current stage with the battle's own backgrounds; the setup finishes later,
        // so the wait comes before any field is read.
        battle.enterStage(Midlet.storyScreen, battle.stageIndex, 0, null, battle.backgroundImages);
        GameDriver.waitUntil("the new battle's clock", () -> !battle.needInit && !GameScreen.loading);
        assertEquals(0, battle.itemCount);
        assertTrue(battle.reviveAvailable);
        assertEquals(0, battle.stunTicks);
        assertEquals(0, battle.deathCount);
    }

    @Test
    public void aNewMonsterFarFromTheHeroWalksAndThenChoosesAgain() {
        Monster monster = new Monster(battle, battle.monsters[0].sprite, battle.monsters[0].type, 0);
        // The new monster shares monster 0's sprite, whose duration is zeroed for the walk and
        // restored afterwards.
        int duration = monster.sprite.duration;
        synchronized (battle) {
            battle.hero.sprite.setPosition(GameScreen.originX + 20, GameScreen.topY + 10);
            monster.sprite.setPosition(GameScreen.originX + 110, GameScreen.topY + 70);
            monster.sprite.duration = 0;
            monster.chooseAction(1);
            assertEquals(1, monster.state);
            for (int tick = 0; tick < 20 && monster.state == 1; tick++) {
                monster.update();
            }
            monster.sprite.duration = duration;
        }
        assertEquals(0, monster.state);
    }

    @Test
    public void itemsOnOneSpotAreTakenOneACall() {
        Hero hero = battle.hero;
        int attack = hero.hp[2];
        Bounds feet = hero.getRect();
        battle.itemCount = 0;
        battle.addItem(feet.x, feet.y, 3);
        battle.addItem(feet.x, feet.y, 3);
        // Each call takes one of the two attack items, 30 attack apiece; after the first, the
        // second item is still showing.
        hero.useItem();
        assertEquals(attack + 30, hero.hp[2]);
        assertTrue(battle.itemSprites[1].running);
        hero.useItem();
        assertEquals(attack + 60, hero.hp[2]);
        assertEquals(-1, battle.collectItems());
    }

    @Test
    public void aFelledMonsterRespawnsUntilTheStageTotalThenTheLastClearsKeepingTheDeathCount() {
        battle.deathCount = 9;
        Monster monster = battle.monsters[0];
        battle.spawnLimit = 5;
        battle.spawnCount = 4;
        battle.waveTimer = 2;
        monster.hp[0] = -5;
        // Felled with 4 of 5 spawned, the monster comes back at full health and the count reaches
        // 5.
        assertTrue(battle.handleHit(monster));
        assertEquals(monster.hpMax[0], monster.hp[0]);
        assertEquals(5, battle.spawnCount);
        assertFalse(battle.clearing);
        // At the total, the next hit answers false, zeroes the wave timer and starts the clearing,
        // leaving the death count at 9.
        assertFalse(battle.handleHit(monster));
        assertEquals(0, battle.waveTimer);
        assertTrue(battle.clearing);
        assertEquals(9, battle.deathCount);
    }
}
