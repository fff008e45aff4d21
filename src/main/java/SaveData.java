/**
 * Holds a player's saved progress and stats as plain fields; the constructor only sizes the
 * arrays, with hp arrays shaped like BattleWindow's.
 */
class SaveData {

    int level;
    int experience;
    int experienceNeeded;
    int skillPoints;
    int gold;
    int[] upgradeLevels;
    int pendingUpgrades;
    boolean[] unlockedSkills;
    int deathCount;
    boolean passed;
    int[] hpMax;
    int[] hp;
    int depth;
    int stage;
    int dyingTicks;

    public SaveData() {
        upgradeLevels = new int[5];
        unlockedSkills = new boolean[5];
        hpMax = new int[2];
        hp = new int[4];
    }
}
