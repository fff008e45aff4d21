/**
 * Hero keeps level, skill and stat progress and runs a per-tick state machine. The states are 0
 * idle, 1 walk, 2 attack, 3 flinch, 4 knockdown, 5 charge or retreat, 6 to 9 the four skills, and
 * 10 death. hp holds current HP, MP, attack and defense, and hpMax holds the HP and MP maximums.
 * baseMax and baseStats mirror hpMax and hp as the base values.
 */
public class Hero extends BattleWindow
{
    /**
     * Extra swings queued for state 2: 0 ends the attack after one swing and 1 after two.
     * startComboAttack sets it and caps it at 1, and resetState zeroes it.
     */
    int attackCount;
    /**
     * Set by startAttackSkill when a skill starts and cleared by resetState, so it is true only
     * while a skill state is running.
     */
    boolean acting;
    /**
     * Base values per skill index 0 to 4, where row 0 is all zeros. Only columns 0 and 1 are read
     * here, through statFor: as the HP and MP cost in startAttackSkill and as the damage terms in
     * computeDamage. Row 1 at upgrade level 1 costs 10 HP and 20 MP.
     */
    final short[][] statTable = new short[][] {
        { 0, 0, 0, 0 }, 
        { 10, 20, 3, 1 },
        { 12, 30, 3, 7 },
        { 18, 45, 3, 3 }, 
        { 25, 70, 3, 9 }
    };

    /**
     * Starts at 1, and levelUp never raises it past 99.
     */
    int level;
    int experience;
    /**
     * Kept equal to 30 + level * 32 by both the constructor and levelUp; loadState takes the saved
     * value instead.
     */
    int experienceNeeded;
    int skillPoints;
    int gold;
    /**
     * Upgrade level per skill index, from 1 up to 20. statFor scales each skill's stats with it.
     */
    int[] upgradeLevels;
    /**
     * Upgrade points: levelUp adds one per level and upgradeSkill spends one per upgrade.
     */
    int pendingUpgrades;
    /**
     * Counts the attack items applied through applyItem. saveState removes 30 attack for each of
     * them before saving in the non-zero stage modes.
     */
    int shieldCount;
    /**
     * Set by startSkill and consumed at phase 1 of state 5, where it chooses the striking frame
     * and hit check over the plain charge frame.
     */
    boolean pendingAttack;

    static int lastId;

    static final int SKILL_ONE = 1;
    static final int SKILL_TWO = 2;
    static final int SKILL_THREE = 3;
    static final int SKILL_FOUR = 4;
    static final int SKILL_FIVE = 5;
    static final int SKILL_SIX = 6;
    static final int SKILL_SEVEN = 7;
    static final int SKILL_EIGHT = 8;
    static final int SKILL_NINE = 9;
    static final int SKILL_TEN = 10;

    /**
     * Index 0 is unlocked from the start. levelUp unlocks indexes 1 to 4 on reaching levels 3, 5,
     * 10 and 18.
     */
    boolean[] unlockedSkills;
    /**
     * Set once a skill's upgrade level passes 4, that is on reaching 5. Nothing shown clears it
     * again.
     */
    boolean[] maxedSkills;
    /**
     * Only indexes 1 and 3 are used. They make states 6 and 8 replay once, facing the other way,
     * through revive.
     */
    boolean[] revivePending;

    /**
     * Per-upgrade increments added to statTable by statFor: (upgrade level - 1) times this value.
     * Each row has two columns, so statFor takes statIndex 0 or 1 only.
     */
    private static final byte[][] upgradeCosts = {
        { 0, 0 },
        { 4, 6 },
        { 6, 9 },
        { 8, 12 },
        { 10, 15 }
    };

    int frameTick;

    long[] timers;

    /**
     * When true at the start of a state 2 tick, it turns the basic attack into state 6.
     */
    boolean finisherReady;
    int hitCount;
    /**
     * Counts ready ticks while raging. Raging ends once the count passes 10, after 11 ticks.
     */
    int rageTimer;
    /**
     * Counts hurts that did not knock the hero down. The fourth one (count above 3) sends the hero
     * to knockdown state 4 instead of flinch state 3, and the count resets.
     */
    int missCount;

    KeySequenceDecoder statusEffect;

    boolean raging;
    /**
     * Set by chooseSide. State 5 clears it when it shows the plain charge frame or when the move
     * ends.
     */
    boolean retreating;
    /**
     * When true, skill states play their frames and sounds but skip their hit checks and effects.
     * startAttackSkill sets it from its fleePrevention argument.
     */
    boolean fleeing;

    /**
     * Each frame table below is indexed by phase. The entry is added to frameStart (0 for side 0,
     * 9 for side 1) to pick the sprite frame.
     */
    private final byte[] idleFrames = { 0 };
    private final byte[] walkFrames = { 1, 0 };
    private final byte[] attackFrames = { 2, 0, 3, 0 };
    private final byte[] hitFrames = { 4, 0 };
    private final byte[] specialFrames = { 4, 5, 5, 5, 5, 5 };
    private final byte[] chargeFrames = { 6, 0, 0 };
    private final byte[] guardFrames = { 6, 3, 3 };
    private final byte[] dragonFrames = { 2, 7, 7, 8, 0 };
    private final byte[] rollFrames = { 2, 3, 3, 0 };
    private final byte[] comboFrames = { 2, 0, 3, 0, 6, 3, 0, 2, 7, 7, 8 };
    private final byte[] skillFrames = { 2, 7, 7, 8, 3 };

    /**
     * Sets up only the skill flag arrays and timers. Level, stats, upgradeLevels and gold stay at
     * their Java defaults.
     */
    public Hero()
    {
        this.frameTick = 0;
        this.unlockedSkills = new boolean[] { true, false, false, false, false };
        this.maxedSkills = new boolean[] { false, false, false, false, false };
        this.revivePending = new boolean[] { false, false, false, false, false };
        this.timers = new long[2];
        this.hitCount = 0;
    }

    /**
     * At level 1 this gives max HP 120, max MP 102, attack 23 and defense 12. Gold is 300 per unit
     * of the scene's stageMode, so it is 0 in mode 0.
     */
    public Hero(BattleScene scene, Animation sprite)
    {
        super(scene, sprite);
        this.frameTick = 0;
        this.unlockedSkills = new boolean[] { true, false, false, false, false };
        this.maxedSkills = new boolean[] { false, false, false, false, false };
        this.revivePending = new boolean[] { false, false, false, false, false };
        this.timers = new long[2];
        this.hitCount = 0;

        this.attackCount = 0;

        this.acting = false;
        this.level = 1;

        // The same formulas levelUp increments per level: HP max +20, MP max +12, attack +8 (level
        // << 3) and defense +4 (level << 2).
        this.hpMax[0] = 100 + level * 20;
        this.hp[0] = this.hpMax[0];

        this.hpMax[1] = 90 + level * 12;
        this.hp[1] = this.hpMax[1];

        this.hp[2] = 15 + (level << 3);
        this.hp[3] = 8 + (level << 2);

        // Base copies record the values before any item or flag bonuses. loadState and levelUp
        // keep them aligned with the live arrays.
        for (int i = 0; i < 2; i++)
        {
            this.baseMax[i] = this.hpMax[i];
        }

        for (int i = 0; i < 4; i++)
        {
            this.baseStats[i] = this.hp[i];
        }

        this.experience = 0;
        this.experienceNeeded = 30 + level * 32;
        this.skillPoints = 0;
        this.gold = 300 * scene.stageMode;

        // Every skill starts at upgrade level 1, so statFor returns the plain statTable value
        // until an upgrade.
        this.upgradeLevels = new int[] { 1, 1, 1, 1, 1 };
        this.pendingUpgrades = 0;
        this.fleeing = false;
    }

    /**
     * Increments level.
     */
    public boolean levelUp()
    {
        // Experience beyond the threshold carries over, but only one level is gained per call.
        // Going from level 1 to 2 needs 62, and the next threshold is 30 + 2 * 32 = 94. Each level
        // refills HP and MP and keeps baseMax and baseStats in step with hpMax and hp.
        if ((experience >= experienceNeeded) && (level < 99) && (this.hp[0] > 0))
        {
            level++;
            experience -= experienceNeeded;
            experienceNeeded = 30 + level * 32;
            this.hpMax[0] += 20;
            this.hp[0] = this.hpMax[0];
            this.baseMax[0] += 20;
            this.baseStats[0] = this.baseMax[0];

            this.hpMax[1] += 12;
            this.hp[1] = this.hpMax[1];
            this.baseMax[1] += 12;
            this.baseStats[1] = this.baseMax[1];

            // Attack and defense grow without a cap, but they are not refilled like HP and MP.
            this.hp[2] += 8;
            this.hp[3] += 4;

            this.baseStats[2] += 8;
            this.baseStats[3] += 4;
            // Each level grants 3 stat points for spendPoint and one upgrade point for
            // upgradeSkill.
            this.skillPoints += 3;
            this.pendingUpgrades++;

            // Unlocks happen only on reaching these exact levels. Skipping past one in a single
            // call cannot happen, since each call gains one level.
            switch (level)
            {
            case 3:
                this.unlockedSkills[1] = true;

                break;

            case 5:
                this.unlockedSkills[2] = true;

                break;

            case 10:
                this.unlockedSkills[3] = true;

                break;

            case 18:
                this.unlockedSkills[4] = true;

                break;
            }

            // Returns true after gaining one level. A caller that wants every level earned must
            // call again until it returns false.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Computes a skill stat from its base value and its upgrade level.
     */
    public int statFor(int upgradeType, int statIndex)
    {
        // Worked example: skill 1 at upgrade level 3 gives 10 + 2 * 4 = 18 for column 0 and 20 + 2
        // * 6 = 32 for column 1.
        return statTable[upgradeType][statIndex] +
                ((upgradeLevels[upgradeType] - 1) * upgradeCosts[upgradeType][statIndex]);
    }

    public void upgradeSkill(int skillIndex)
    {
        // Needs an upgrade point, an unlocked skill, and an upgrade level below 20. Otherwise
        // nothing changes and no sound plays.
        if ((pendingUpgrades > 0) && unlockedSkills[skillIndex] && (upgradeLevels[skillIndex] < 20))
        {
            Midlet.gameCanvas.playSound(24, 1);
            upgradeLevels[skillIndex]++;
            pendingUpgrades--;

            // The skill counts as maxed from upgrade level 5 on. It also stays maxed at later
            // levels, up to 20.
            if (upgradeLevels[skillIndex] > 4)
            {
                maxedSkills[skillIndex] = true;
            }
        }
    }

    /**
     * Increment a specific stat of the hero
     *
     * @param statIndex is the param represents the attributes of the hero
     * [0-HP,1-MP,2-ATK,3-DEF]
     */
    public void spendPoint(int statIndex)
    {
        // HP and MP points raise only the maximum, by 12, without refilling. Attack gets 4 and
        // defense 2, both mirrored into baseStats.
        if (skillPoints > 0)
        {
            Midlet.gameCanvas.playSound(24, 1);

            switch (statIndex)
            {
            case 0:
                this.hpMax[statIndex] += 12;
                this.baseMax[statIndex] += 12;

                break;

            case 1:
                this.hpMax[statIndex] += 12;

                this.baseMax[statIndex] += 12;

                break;

            case 2:
                this.hp[statIndex] += 4;

                this.baseStats[statIndex] += 4;

                break;

            case 3:
                this.hp[statIndex] += 2;

                this.baseStats[statIndex] += 2;

                break;
            }

            // The switch has no default, so an index outside 0 to 3 still consumes a point without
            // raising any stat.
            skillPoints--;
        }
    }

    /**
     * Restores 3 percent of max MP, rounded down by integer division. With max MP 102 this gives
     * 3. It is called after a basic attack lands.
     */
    private void regenIfLow()
    {
        if (this.hp[1] < this.hpMax[1])
        {
            this.addMana((this.hpMax[1] * 3) / 100);
        }
    }

    /**
     * Only the maximum doubles. Current HP stays as it is until restoreHealth or healing raises
     * it.
     */
    public void doubleHealth()
    {
        this.hpMax[0] <<= 1;
    }

    public void doubleMana()
    {
        this.hpMax[1] <<= 1;
    }

    public void restoreHealth()
    {
        this.hp[0] = this.hpMax[0];
    }

    public void restoreMana()
    {
        this.hp[1] = this.hpMax[1];
    }

    /**
     * Clamps only at the top: a negative amount can lower HP below zero. It flags the HUD for
     * redraw.
     */
    public void addHealth(int growHp)
    {
        this.hp[0] = this.hp[0] + growHp;

        if (this.hp[0] > this.hpMax[0])
        {
            this.hp[0] = this.hpMax[0];
        }

        super.game.hudDirty = true;
    }

    /**
     * Same clamping and HUD flag as addHealth, applied to MP at hp[1].
     */
    public void addMana(int growMp)
    {
        this.hp[1] = this.hp[1] + growMp;

        if (this.hp[1] > this.hpMax[1])
        {
            this.hp[1] = this.hpMax[1];
        }

        super.game.hudDirty = true;
    }

    public void regenStamina()
    {
        this.hp[3] += this.hpMax[3] / 2;

        if (this.hp[3] > this.hpMax[3])
        {
            this.hp[3] = this.hpMax[3];
        }
    }

    public void regenEnergy()
    {
        this.hp[4] += this.hpMax[4] / 2;

        if (this.hp[4] > this.hpMax[4])
        {
            this.hp[4] = this.hpMax[4];
        }
    }

    /**
     * Both costs are checked before either is deducted, so a failed check leaves HP and MP
     * untouched. A cost equal to the current value is affordable and brings it to zero.
     */
    private boolean spendResources(int hpCost, int mpCost)
    {
        if ((this.hp[1] >= mpCost) && (this.hp[0] >= hpCost))
        {
            this.hp[1] -= mpCost;
            this.hp[0] -= hpCost;
            this.game.hudDirty = true;

            return true;
        }

        return false;
    }

    /**
     * itemId comes from game.collectItems through useItem. Id 0 fully heals and id 2 adds hpMax[0]
     * to both HP and MP; any id other than 0 to 3 is ignored.
     */
    private void applyItem(int itemId)
    {
        switch (itemId)
        {
        case 0:
            addHealth(this.hpMax[0]);

            break;

        case 1:
            addMana(this.hpMax[0]);

            break;

        case 2:
            addHealth(this.hpMax[0]);
            addMana(this.hpMax[0]);

            break;

        case 3:
            // Raises the live attack only, not baseStats[2]. The counter lets saveState take the
            // bonus back out.
            this.hp[2] += 30;
            this.shieldCount++;

            break;
        }
    }

    /**
     * skillIndex -1 is the basic attack, 0 the charge, and 1 to 4 the skills. A skill deals column
     * 0 plus one and a half times column 1: skill 1 at upgrade level 1 gives 10 + 20 + 10 = 40.
     */
    public int computeDamage(int skillIndex)
    {
        int damage = 0;

        if (skillIndex == -1)
        {
            // Base attack
            damage = this.hp[2];
        }
        else if (skillIndex == 0)
        {
            // Charge attack
            damage = this.hp[2] + ((upgradeLevels[skillIndex] - 1) << 3);
        }
        else
        {
            // Other attacks
            damage = statFor(skillIndex, 0) + statFor(skillIndex, 1) +
                (statFor(skillIndex, 1) / 2);
        }

        return damage;
    }

    public int getArmor()
    {
        return this.hp[3];
    }

    /**
     * Writes into the shared Midlet.saveData object and returns it, so every call refills the same
     * instance.
     */
    public SaveData saveState()
    {
        SaveData result = Midlet.saveData;

        result.level = this.level;
        result.experience = this.experience;
        result.experienceNeeded = this.experienceNeeded;
        result.skillPoints = this.skillPoints;
        result.gold = this.gold;

        System.arraycopy(upgradeLevels, 0, result.upgradeLevels, 0, upgradeLevels.length);
        System.arraycopy(unlockedSkills, 0, result.unlockedSkills, 0, unlockedSkills.length);

        result.pendingUpgrades = this.pendingUpgrades;

        // Saves the base maximums rather than the live ones, so doubled or flag-boosted maximums
        // are not stored.
        System.arraycopy(this.baseMax, 0, result.hpMax, 0, this.hpMax.length);

        // Stage mode 0 saves the base values from baseStats. Other modes save the live hp array
        // after adjusting it in place: the item attack bonus is removed once, MP is halved when
        // flags[1] is positive, and attack and defense return to their base values. These changes
        // also affect the running hero.
        if (super.game.stageMode == 0)
        {
            System.arraycopy(this.baseStats, 0, result.hp, 0, this.hp.length);
        }
        else
        {
            if(shieldCount > 0)
            {
                hp[2] -= shieldCount * 30;
                shieldCount = 0;
            }

            if(super.game.flags != null)
            {
                if(super.game.flags[1] > 0)
                {
                    hp[1] = hp[1] / 2;
                }

                for(int i = 2; i < 4; i++)
                {
                    hp[i] = baseStats[i];
                }
            }

            System.arraycopy(this.hp, 0, result.hp, 0, this.hp.length);
        }

        return result;
    }

    /**
     * Restores progress, then rebuilds the base arrays and, depending on stage mode, reapplies
     * flag bonuses or keeps the saved current HP and MP.
     */
    public void loadState(SaveData saveData)
    {
        this.level = saveData.level;
        this.experience = saveData.experience;
        this.experienceNeeded = saveData.experienceNeeded;
        this.skillPoints = saveData.skillPoints;
        this.gold = saveData.gold;

        System.arraycopy(saveData.upgradeLevels, 0, upgradeLevels, 0, upgradeLevels.length);

        // This only sets maxedSkills to true and never clears it, so flags from earlier play stay
        // set.
        for (int i = 0; i < upgradeLevels.length; i++)
        {
            if (upgradeLevels[i] > 4)
            {
                maxedSkills[i] = true;
            }
        }

        System.arraycopy(saveData.unlockedSkills, 0, unlockedSkills, 0, unlockedSkills.length);

        this.pendingUpgrades = saveData.pendingUpgrades;
        System.arraycopy(saveData.hpMax, 0, this.hpMax, 0, this.hpMax.length);
        System.arraycopy(saveData.hp, 0, this.hp, 0, this.hp.length);
        // baseMax and baseStats are filled from the loaded values before the flag bonuses below,
        // so they keep the unboosted stats.
        System.arraycopy(this.hpMax, 0, this.baseMax, 0, this.hpMax.length);
        System.arraycopy(this.hp, 0, this.baseStats, 0, this.hp.length);

        // Stage mode 0 adds the four flag bonuses on top of the base values and then refills HP
        // and MP to the boosted maximums.
        if (super.game.stageMode == 0)
        {
            try
            {
                if(super.game.flags != null)
                {
                    this.hpMax[0] += super.game.flags[0];
                    this.hpMax[1] += super.game.flags[1];
                    hp[2] += super.game.flags[2];
                    hp[3] += super.game.flags[3];
                }

                /**Copies the current values of hpMax to hp*/
                this.hp[0] = this.hpMax[0];
                this.hp[1] = this.hpMax[1];
            }
            catch(Exception ex)
            {
                // Any exception in the bonus step is only printed. Stats already changed before
                // the failure keep their new values.
                System.out.println("item_stat : " + super.game.flags + "stat : " + hp);
            }
        }
        else if (super.game.stageMode == 1)
        {
            // Stage mode 1 keeps the saved current HP and MP instead of refilling them. Other
            // modes apply no extra step.
            this.hp[0] = saveData.hp[0];
            this.hp[1] = saveData.hp[1];
        }

        // Level 5 exactly grants skills 1 and 2 again, on top of whatever the save held.
        if (this.level == 5)
        {
            this.unlockedSkills[1] = true;
            this.unlockedSkills[2] = true;
        }
    }

    /**
     * State logic runs only on ticks where sprite.tick() reports a ready frame. The order matters:
     * rage countdown, then hurt becomes stun or flinch, then the frame offset, then the per-state
     * step.
     */
    public void update()
    {
        /**Check if current frame is in the ready state*/
        if (super.sprite.tick())
        {
            if (raging)
            {
                rageTimer++;

                if (rageTimer > 10)
                {
                    raging = false;
                    rageTimer = 0;
                }
            }

            // A hurt that drops HP to zero becomes a stun, so the next block sends the hero to
            // knockdown instead of flinch.
            if (this.hurt && (this.hp[0] <= 0))
            {
                this.hurt = false;
                super.stunned = true;
            }

            /**Changes hero state to hurt*/
            if (this.hurt && (this.state != 4))
            {
                missCount++;

                if (missCount > 3)
                {
                    this.state = 4;
                    missCount = 0;
                }
                else
                {
                    this.state = 3;
                }

                this.phase = 0;
                this.hurt = false;
            }

            /**Stuns the hero*/
            if (super.stunned && (this.state != 4))
            {
                // The two sounds split on whether HP ran out. The knockdown itself then decides at
                // phase 10 between death and recovery.
                this.state = 4;
                this.phase = 0;
                super.stunned = false;

                if (super.hp[0] <= 0)
                {
                    Midlet.gameCanvas.playSound(18, 1);
                }
                else if (super.hp[0] > 0)
                {
                    Midlet.gameCanvas.playSound(20, 1);
                }

                boolean hintsEnabled = GameScreen.hintsOn;
            }

            // Frames for side 1 are offset by 9. A side value other than 0 or 1 falls back to
            // offset 0.
            int frameStart = 0;

            if (super.side == 0)
            {
                frameStart = 0;
            }
            else if (super.side == 1)
            {
                frameStart = 9;
            }

            /**Creates a bahavior based on state of the object*/
            switch (this.state)
            {
            case 0:
                // Idle never advances phase, so it always shows idleFrames[0]. It picks up items
                // each ready tick.
                super.sprite.setFrame(idleFrames[this.phase] + frameStart);
                this.useItem();

                break;

            case 1:
                // super.dead serves as the walk-in-progress flag: selectAction sets it, and this
                // toggle flips it whenever moveBounded(dir, 6) returns 0. Once it reads false, the
                // reset below ends the walk.
                if(super.sprite.moveBounded(dir,6) == 0)
                {
                    super.dead = !super.dead;
                }

                // Phase alternates 0 and 1, stepping through the two walk frames.
                super.sprite.setFrame(walkFrames[this.phase] + frameStart);

                if(this.phase == 0)
                {
                    this.phase++;
                }
                else if(this.phase == 1)
                {
                    this.phase = 0;
                }

                this.useItem();

                if (!super.dead)
                {
                    this.resetState();
                }

                break;

            case 2:
                if (this.finisherReady)
                {
                    // The rest of this tick still runs the basic attack's phase 0 swing and
                    // increments phase. State 6 therefore begins on the next tick at phase 1,
                    // where its hit check happens.
                    this.state = 0x06;
                    this.phase = 0;
                    this.finisherReady = false;
                }

                super.sprite.setFrame(attackFrames[phase] + frameStart);

                // The basic attack checks for a hit twice, at phases 0 and 2. Each check gets the
                // hero's current attack as damage, and a landed hit restores some MP.
                if (this.phase == 0)
                {
                    /**Announce the hit if the hero attack the opponent*/
                    if (super.game.checkHeroHit(0, 0x03,
                            computeDamage(-1)))
                    {
                        Midlet.gameCanvas.playSound(21, 1);
                        this.regenIfLow();
                    }
                    else
                    {
                        Midlet.gameCanvas.playSound(21, 1);
                    }
                }
                else if (this.phase == 2)
                {
                    if (super.game.checkHeroHit(1, 0x00,
                            computeDamage(-1)))
                    {
                        Midlet.gameCanvas.playSound(22, 1);
                        this.regenIfLow();
                    }
                    else
                    {
                        Midlet.gameCanvas.playSound(22, 1);
                    }

                    // Side 0 moves in direction 2 and side 1 in direction 1, matching
                    // selectAction's mapping, so the second swing steps slightly forward.
                    if (super.side == 0)
                    {
                        super.sprite.moveBounded(2, 1);
                    }
                    else if (super.side == 1)
                    {
                        super.sprite.moveBounded(1, 1);
                    }
                }

                this.phase++;

                try
                {
                    // attackCount 0 resets once phase reaches 2, after frames 2 and 0 (one swing).
                    // Count 1 runs all four attackFrames (two swings) and resets at phase 4.
                    switch (attackCount)
                    {
                    case 0:
                        if (phase == 2)
                        {
                            resetState();
                        }

                        break;

                    case 1:
                        if (phase == 4)
                        {
                            resetState();
                        }

                        break;
                    }
                }
                catch (Exception ex)
                {
                    System.out.println("atk cnt exception");
                }

                break;

            // Flinch pushes the sprite back once, at phase 0, by hitTimer in the direction
            // opposite its facing. It resets to idle after the two hitFrames.
            case 3:
                super.sprite.setFrame(hitFrames[this.phase] + frameStart);

                if (this.phase == 0)
                {
                    if (super.side == 0)
                    {
                        super.sprite.moveBounded(1, super.hitTimer);
                    }
                    else if (super.side == 1)
                    {
                        super.sprite.moveBounded(2, super.hitTimer);
                    }
                }

                this.phase++;

                if (this.phase == 2)
                {
                    this.resetState();
                }

                break;

            case 4:
                // Phases 0 to 5 draw frames and slide back 6 per tick. Phases 2 to 5 bounce by -8,
                // +8, -5 and +5, netting zero. Phases 6 to 9 hold still as a pause.
                if (this.phase < 6)
                {
                    /**Shakes the sprite up and down*/
                    switch (this.phase)
                    {
                    case 2:
                        super.sprite.setY(super.sprite.position.y - 8);
                        break;

                    case 3:
                        super.sprite.setY(super.sprite.position.y + 8);
                        break;

                    case 4:
                        super.sprite.setY(super.sprite.position.y - 5);
                        break;

                    case 5:
                        super.sprite.setY(super.sprite.position.y + 5);
                        break;
                    }

                    super.sprite.setFrame(specialFrames[this.phase] + frameStart);

                    if (super.side == 0)
                    {
                        super.sprite.moveBounded(1, 6);
                    }
                    else if (super.side == 1)
                    {
                        super.sprite.moveBounded(2, 6);
                    }
                }

                this.phase++;

                // At phase 10 a hero with no HP goes to death state 10. Otherwise the hero stands
                // up, starts raging and returns to idle.
                if (this.phase == 10)
                {
                    if (super.hp[0] <= 0)
                    {
                        this.state = 0x0A;
                        this.phase = 0;
                    }
                    else
                    {
                        this.raging = true;
                        this.resetState();
                    }
                }

                break;

            // Phase 0 (entered only through chooseSide) dashes 50 forward. Phase 1 either strikes,
            // if startSkill queued an attack, or shows the charge frame. The state ends when phase
            // reaches 3.
            case 5:
                try
                {
                    if (this.phase == 0)
                    {
                        if (super.side == 0)
                        {
                            super.sprite.moveBounded(2, 50);
                        }
                        else if (super.side == 1)
                        {
                            super.sprite.moveBounded(1, 50);
                        }

                        super.sprite.setFrame(chargeFrames[this.phase] + frameStart);
                    }
                    else if (this.phase == 1)
                    {
                        if (this.pendingAttack)
                        {
                            // A maxed charge also pushes monsters away, toward the side the hero
                            // faces.
                            if (maxedSkills[0])
                            {
                                super.game.pushMonsters(super.side);
                            }

                            super.sprite.setFrame(guardFrames[this.phase] + frameStart);

                            if (!fleeing)
                            {
                                /**Checks hero hit using hero attack*/
                                if (super.game.checkHeroHit(1, 0x00,
                                        computeDamage(0)))
                                {
                                    Midlet.gameCanvas.playSound(22, 1);
                                }
                            }
                            else
                            {
                                Midlet.gameCanvas.playSound(25, 1);
                            }

                            this.pendingAttack = false;
                        }
                        else
                        {
                            super.sprite.setFrame(chargeFrames[this.phase] + frameStart);
                            this.retreating = false;
                        }
                    }

                    this.phase++;

                    // Ends after the third chargeFrames entry. Any retreat flag still set is
                    // cleared before returning to idle.
                    if (this.phase == chargeFrames.length)
                    {
                        if (this.retreating)
                        {
                            this.retreating = !this.retreating;
                        }

                        this.resetState();
                    }
                }
                catch (Exception ex)
                {
                }

                break;

            // Skill 1: a single hit at phase 1 with skill 1 damage. Then at the end a 21-step move
            // in direction 2 - side, which is 2 for side 0 and 1 for side 1.
            case 0x06:
                try
                {
                    super.sprite.setFrame(dragonFrames[this.phase] + frameStart);

                    if (this.phase == 0)
                    {
                    }
                    else if (this.phase == 1)
                    {
                        if (!fleeing)
                        {
                            super.game.checkHeroHit(1, 0x0A,
                                computeDamage(1));
                        }
                    }

                    this.phase++;

                    if (this.phase == dragonFrames.length)
                    {
                        super.sprite.moveBounded(2 - (super.side * 1), 21);

                        // When skill 1 is maxed, revive turns the hero around and replays this
                        // state once. The pending flag is cleared there, so the replay ends
                        // through resetState.
                        if (this.revivePending[1])
                        {
                            this.revive(1);
                        }
                        else
                        {
                            this.resetState();
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.out.println("dragon excep.............");
                }

                break;

            // Skill 2 triggers its effect at phase 1 with skill 2 damage. The effect is passed
            // !fleeing as its third argument.
            case 0x07:
                super.sprite.setFrame(rollFrames[this.phase] + frameStart);

                if (this.phase == 1)
                {
                    this.showEffect(0, computeDamage(2), !this.fleeing);
                    Midlet.gameCanvas.playSound(13, 1);
                }

                this.phase++;

                if (this.phase == rollFrames.length)
                {
                    this.resetState();
                }

                break;

            // Skill 3 runs 11 phases. It checks hits at phases 0, 2, 5 and 8, and dashes 50
            // forward at phase 4.
            case 0x08:
                super.sprite.setFrame(comboFrames[this.phase] + frameStart);

                if (this.phase == 0)
                {
                    Midlet.gameCanvas.playSound(15, 1);
                }
                else if (this.phase == 4)
                {
                    if (super.side == 0)
                    {
                        super.sprite.moveBounded(2, 50);
                    }
                    else if (super.side == 1)
                    {
                        super.sprite.moveBounded(1, 50);
                    }
                }

                if ((this.phase == 0) || (this.phase == 2) ||
                        (this.phase == 5) || (this.phase == 8))
                {
                    if (this.phase == 8)
                    {
                        if (!fleeing)
                        {
                            if (!super.game.checkHeroHit(1, 0x0A,
                                        computeDamage(3)))
                            {
                                Midlet.gameCanvas.playSound(22, 1);
                            }
                        }
                        else
                        {
                            Midlet.gameCanvas.playSound(22, 1);
                        }
                    }
                    else
                    {
                        if (!fleeing)
                        {
                            if (super.game.checkHeroHit(0, 0x0A,
                                        computeDamage(3)))
                            {
                                Midlet.gameCanvas.playSound(22, 1);
                            }
                            else
                            {
                                Midlet.gameCanvas.playSound(25, 1);
                            }
                        }
                        else
                        {
                            Midlet.gameCanvas.playSound(25, 1);
                        }
                    }
                }

                this.phase++;

                if (this.phase == comboFrames.length)
                {
                    // The same 21-step forward move as state 6, then an optional single replay
                    // facing the other way when skill 3 is maxed.
                    super.sprite.moveBounded(2 - (super.side * 1), 21);

                    if (this.revivePending[3])
                    {
                        this.revive(3);
                    }
                    else
                    {
                        this.resetState();
                    }
                }

                break;

            // Full repaint stays on for the whole skill 4 and is turned off when it ends.
            case 0x09:
                super.game.repaintAll = true;

                super.sprite.setFrame(skillFrames[this.phase] + frameStart);

                if (this.phase == 0)
                {
                }
                else if ((this.phase == 1) | (this.phase == 2))
                {
                    if (!fleeing)
                    {
                        super.game.checkHeroHit(1, 0x0A,
                            this.computeDamage(4));
                        // When not fleeing, phases 1 and 2 lift the sprite by 20 - 5 * phase, that
                        // is 15 then 10. Phase 4 then drops it 25.
                        super.sprite.setY(super.sprite.position.y - (20 -
                            (phase * 5)));
                    }
                }
                else if (this.phase == 3)
                {
                    Midlet.gameCanvas.playSound(16, 1);

                    if (!fleeing)
                    {
                        // A maxed skill 4 starts the game attack with code 1 instead of 0.
                        if (maxedSkills[4])
                        {
                            super.game.startAttack(0x01);
                        }
                        else
                        {
                            super.game.startAttack(0x00);
                        }
                    }
                }
                else if (this.phase == 4)
                {
                    super.sprite.setY(super.sprite.position.y + 25);
                }

                this.phase++;

                if (this.phase == skillFrames.length)
                {
                    this.resetState();
                    super.game.repaintAll = false;
                }

                break;

            case 10:
                // Death notifies the game and stops the sprite once. Phase then stays at 1, so
                // later ready ticks do nothing.
                if (this.phase == 0)
                {
                    super.game.onHeroDeath();
                    super.sprite.running = false;
                }

                this.phase = 1;

                break;
            }
        }

        // The effect ticks even when the sprite is not ready.
        if (super.effect.isVisible())
        {
            super.effect.tick();
        }
    }

    /**
     * Applies a collected item, if there is one.
     */
    public void useItem()
    {
        int itemType = -1;

        /**Selects an item type from the inventory*/
        if ((itemType = super.game.collectItems()) >= 0)
        {
            /**Applying items stats or attributes to the entity*/
            applyItem(itemType);
            Midlet.gameCanvas.playSound(17, 1);
        }
    }

    /**
     * Changes the state of the object to the attack state, or queues one more
     * attack while already attacking.
     *
     * @param attackType is the code that represents the type of attacks
     */
    public int startComboAttack(int attackType)
    {
        // The first call starts state 2 with attackType as the swing count. Calls made while flag
        // is set only raise attackCount, never past 1. The return value is always 1.
        if (!this.flag)
        {
            this.state = 2;
            this.phase = 0;
            this.flag = true;
            super.dead = false;
            this.attackCount = attackType;
        }
        else
        {
            if (this.attackCount < 0x01)
            {
                this.attackCount++;
            }
        }

        return 0x01;
    }

    /**
     * Starts a walk only when neither walking (dead) nor attacking (flag) and returns the
     * direction, otherwise -1. Direction and facing update in both cases, so the hero can turn
     * mid-action.
     */
    public int selectAction(int direction)
    {
        int result = -1;

        if (!super.dead && !this.flag)
        {
            this.state = 1;
            this.phase = 0;
            super.dir = direction;

            if (super.dir == 2)
            {
                super.side = 0;
            }
            else if (super.dir == 1)
            {
                super.side = 1;
            }

            super.dead = true;
            this.flag = false;

            /* starts walk here */
            result = super.dir;
        }

        // Direction 2 faces side 0 and 1 faces side 1. Any other direction keeps the current side.
        super.dir = direction;

        if (super.dir == 2)
        {
            super.side = 0;
        }
        else if (super.dir == 1)
        {
            super.side = 1;
        }

        return result;
    }

    /**
     * Starts state 5 at phase 0, so the charge includes its 50-step dash. It sets dir to match the
     * chosen side.
     */
    public void chooseSide(int side)
    {
        this.retreating = true;
        this.state = 5;
        this.phase = 0;

        if (side == 0)
        {
            super.dir = 2;
        }
        else if (side == 1)
        {
            super.dir = 1;
        }

        super.side = side;
    }

    /**
     * Only works while skill index 0 is unlocked. The second argument becomes the starting phase
     * of state 5: 1 skips the dash and goes straight to the queued strike.
     */
    public void startSkill(int side, int sound)
    {
        if (this.unlockedSkills[0])
        {
            try
            {
                this.state = 5;
                this.phase = sound;
                this.pendingAttack = true;
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * skillType 0 to 3 maps to skill index skillType + 1 and state 6 + skillType. fleePrevention
     * bypasses both the unlock and the HP and MP cost. Without it, costs are deducted only when
     * the skill is unlocked, because of short-circuit evaluation.
     */
    public void startAttackSkill(int skillType, boolean fleePrevention)
    {
        if ((skillType <= 3) && (fleePrevention ||
                (unlockedSkills[skillType + 1] && spendResources(
                        statFor(skillType + 1, 0), statFor(skillType + 1, 1)))))
        {
            this.fleeing = fleePrevention;
            this.state = 0x06 + skillType;
            this.phase = 0;
            this.acting = true;

            // Only skill types 0 and 2 can queue a replay, since only states 6 and 8 check
            // revivePending.
            if (maxedSkills[1] && (skillType == 0))
            {
                this.revivePending[skillType + 1] = true;
            }
            else if (maxedSkills[3] && (skillType == 2))
            {
                this.revivePending[skillType + 1] = true;
            }
        }
    }

    /**
     * Resets the position and other states of the hero.
     */
    public void resetState()
    {
        // Clears the walk flag (dead), the attack flag, acting and attackCount. fleeing, raging
        // and revivePending are left as they are.
        try
        {
            super.sprite.setFrame(Hero.this.idleFrames[0] + (super.side * 9));
            this.state = 0;
            this.phase = 0;
            super.dead = false;
            this.flag = false;
            this.acting = false;
            this.attackCount = 0;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Cases 1 and 3 flip side between 0 and 1 through abs(side - 1) and restart state 6 or 8 at
     * phase 0. They clear the pending flag so each replay happens once. Cases 0 and 2 do nothing.
     */
    public void revive(int skillType)
    {
        switch (skillType)
        {
        case 0:

            break;

        case 1:
            super.side = Math.abs(super.side - 1);
            super.sprite.setFrame(Hero.this.dragonFrames[0] + (super.side * 9));
            this.state = 0x06;
            this.phase = 0;
            this.revivePending[1] = false;

            break;

        case 2:

            break;

        case 3:
            super.side = Math.abs(super.side - 1);
            super.sprite.setFrame(Hero.this.dragonFrames[0] + (super.side * 9));
            this.state = 0x08;
            this.phase = 0;
            this.revivePending[3] = false;

            break;
        }
    }

    /**
     * The scaling of experience against experienceNeeded to maxExp is left to
     * GameScreen.scaleValue.
     */
    public int calcExpProgress(int maxExp)
    {
        return GameScreen.scaleValue(this.experience, this.experienceNeeded,
            maxExp);
    }

    public Bounds getRect(int offsetY)
    {
        Bounds rect = super.sprite.boundsRect();

        // Above 10, the box reaches offsetY left and up from the sprite's bottom edge. offsetY 32
        // gives height 64, and for example 20 gives height 30. Otherwise it is a 7-tall strip near
        // the feet, 20 narrower and shifted 20 right when facing side 0.
        if (offsetY > 10)
        {
            if (offsetY == 32)
            {
                rect.setBounds(rect.x - offsetY,
                        (rect.y + rect.height) - offsetY, rect.width + offsetY,
                        offsetY + 32);
            }
            else
            {
                rect.setBounds(rect.x - offsetY,
                        (rect.y + rect.height) - offsetY, rect.width + offsetY,
                        offsetY + 10);
            }
        }
        else
        {
            int offsetX = 0;

            if (super.side == 0)
            {
                offsetX = 20;
            }
            else
            {
                offsetX = 0;
            }

            rect.setBounds(rect.x + offsetX, (rect.y + rect.height) - 9,
                    rect.width - 20, 7);
        }

        return rect;
    }

    public Bounds getRect()
    {
        Bounds rect = super.sprite.boundsRect();

        // During knockdown an empty box is returned, so nothing can touch the hero. Otherwise it
        // is the bottom 10 pixels of the sprite.
        if (this.state == 4)
        {
            rect.setBounds(0, 0, 0, 0);
        }
        else
        {
            /**Gets the current location of the state*/
            rect.setBounds(rect.x, (rect.y + rect.height) - 10, rect.width, 10);
        }

        return rect;
    }

    /**
     * Same bottom 10-pixel strip as getRect, but returned in every state, knockdown included.
     */
    public Bounds getFootBox()
    {
        Bounds rect = super.sprite.boundsRect();
        rect.setBounds(rect.x, (rect.y + rect.height) - 10, rect.width, 10);

        return rect;
    }
}
