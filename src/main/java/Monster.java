/**
 * Enemy combatant run by a frame-driven state machine. Construction fills stats from the stage and
 * type tables and aims at the hero. Each update on which the sprite advances while running turns
 * pending hurt or stunned flags into a reaction state and steps the current state. State 0 decides
 * through chooseAction, 1 walks, 2 attacks through performAttack, 3 plays a short flinch, 4 knocks
 * back and 5 pays out the kill. Frames come from ACTION_TABLE[state][phase], plus 5 when side is
 * 1.
 */
public class Monster extends BattleWindow {
    private final byte reserved;
    /**
     * Copied from DELAY_TABLE by type and passed to chooseAction, where 1 makes the idle-walk
     * threshold 0 and 0 makes it 3.
     */
    int stepDelay;
    /**
     * Compared with the scene's lastHitIndex when this monster dies; filled from the constructor's
     * tier argument.
     */
    int slot;
    int tier;
    boolean hitFlag;
    /**
     * Set for each stage's boss type, the same pairs calcStat moves to row 3; after a knockdown
     * such a monster goes straight into its attack at phase 2.
     */
    boolean rangedFlag;
    static int counter;
    static final int STATE_IDLE = 1;
    static final int STATE_ATTACK = 2;
    static final int STATE_WAIT = 3;
    static final int STATE_HURT = 3;
    static final int STATE_KNOCKDOWN = 4;
    static final int STATE_DEAD = 5;
    /**
     * Four values per row (attr 0 to 3) for each of four rows, read at attr + row * 4; attr 0
     * feeds hpMax[0] and attrs 1 to 3 feed hp[1] to hp[3], where hp[2] is attack power and hp[3]
     * armor.
     */
    public static final short[] STAT_BASE = {100, 7, 20, 15, 100, 7, 20, 15, 100, 7, 20, 15, 150, 21, 25, 20};

    public static final short[] STAT_GROWTH = {30, 4, 10, 8, 35, 8, 12, 8, 35, 10, 12, 8, 45, 12, 14, 10};
    public static int nextId = 0;
    /**
     * Maps a monster type (0 to 12) to its stat row; boss pairings override it with row 3.
     */
    public static final byte[] TIER_INDEX = {0, 1, 2, 1, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    public static final byte[] DELAY_TABLE = {1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0};
    /**
     * Frame numbers per state, one per phase: walk alternates two frames, attack holds four,
     * flinch two and knockdown six; row 5 is the charge sequence used while charging and by
     * strafe.
     */
    private static final byte[][] ACTION_TABLE = {{0}, {1, 0}, {0, 2, 2, 2}, {1, 3}, {1, 3, 4, 4, 4, 4}, {10, 0, 0, 0, 0, 2, 2}};
    /**
     * Phase counts for states 0 to 4; the knockdown count of 6 ends the animated part, though that
     * state keeps counting to 10.
     */
    public static final byte[] ACTION_COUNTS = {1, 2, 4, 2, 6};
    boolean moving;
    boolean wandering;
    /**
     * Length of a walk in frames; the walking case leaves state 1 when phase reaches it.
     */
    int actionTimer;
    Bounds target;
    /**
     * Set only for type 8 by prepareCast; switches performAttack to the row-5 sequence and is
     * cleared when that sequence ends.
     */
    boolean charging;

    public Monster() {
        reserved = 10;
    }

    public Monster(BattleScene scene, Animation sprite, int type, int tier) {
        super(scene, sprite);
        reserved = 10;
        slot = tier;
        initLevel(type, tier);
    }

    public void initLevel(int type, int tier) {
        super.type = type;
        this.tier = tier;
        stepDelay = DELAY_TABLE[type];
        if (game.stageIndex == 3 && type == 0 || game.stageIndex == 7 && type == 11 || game.stageIndex == 11 && type == 12 || game.stageIndex == 15 && type == 4) {
            rangedFlag = true;
        }
        super.hpMax[0] = calcStat(0, game.stageIndex, type, game.stageMode);
        super.hp[0] = super.hpMax[0];
        super.hp[1] = calcStat(1, game.stageIndex, type, game.stageMode);
        super.hp[2] = calcStat(2, game.stageIndex, type, game.stageMode);
        super.hp[3] = calcStat(3, game.stageIndex, type, game.stageMode);
        // retarget needs game.getHeroRect() to succeed here, or target is still null when the side
        // test reads it.
        retarget();
    }

    // Stat = base + growth * level; the boss of a stage uses the strongest table row.
    public static int calcStat(int attr, int stageIndex, int type, int mode) {
        int level;

        if (mode == 1) {
            level = (23 * GameScreen.getFrame() + stageIndex) / 2;
        } else {
            level = stageIndex;
        }
        byte tierType;
        if (stageIndex == 3 && type == 0 || stageIndex == 7 && type == 11 || stageIndex == 11 && type == 12 || stageIndex == 15 && type == 4) {
            tierType = 3;
        } else {
            tierType = TIER_INDEX[type];
        }
        // Type 2 at stage 3 in mode 0 reads row 2: attr 0 gives 100 + 35 * 3 = 205; the stage 3
        // boss (type 0) reads row 3 and gets 150 + 45 * 3 = 285.
        return STAT_BASE[attr + (tierType << 2)] + STAT_GROWTH[attr + (tierType << 2)] * level;
    }

    /**
     * Picks one of four actions from a distance score and a random roll, with the first matching
     * branch winning; action 0 retargets, 1 wanders, 2 attacks through defend and 3 walks through
     * prepareCast.
     */
    public void chooseAction(int distance) {
        int action = 0;
        int nextState = 0;
        int dist = distanceScore(super.sprite.position, target);

        // nextState is 0 or 1 from dir and which side of the target the monster is on; for dir 0
        // or 3 it stays 0.
        if (super.dir == 2) {
            nextState = super.sprite.position.x < target.x ? 0 : 1;
        } else if (super.dir == 1) {
            nextState = super.sprite.position.x < target.x ? 1 : 0;
        }
        int rand = Midlet.random(0, 100);
        int dx = super.sprite.position.x - target.x;
        int dy = super.sprite.position.y - target.y;
        // Within a score of 3000 while the stage state is 4, the monster walks for 6 frames along
        // x before any attack check is made.
        if (dist <= 3000 && game.getStageState() == 4) {
            action = 3;
            if (dx > 0) {
                super.dir = 2;
            } else {
                super.dir = 1;
            }
            actionTimer = 6;
        } else if (dist <= 1500 && nextState == 0) {
            if (rand > 10 && Math.abs(dy) < 8) {
                action = 2;
            } else if (rand <= 10) {
                action = 1;
                actionTimer = 6;
            }
        } else if (dist <= 8000 && dist >= 6000 && nextState == 1) {
            if (rand > 40) {
                action = 3;
                if (Math.abs(dy) > 10) {
                    if (dy > 0) {
                        super.dir = 0;
                    } else {
                        super.dir = 3;
                    }
                } else if (Math.abs(dx) > 10) {
                    if (dx > 0) {
                        super.dir = 1;
                    } else {
                        super.dir = 2;
                    }
                }
                actionTimer = 4;
            }
        } else {
            // Idle walk: the roll must beat |distance - 1| * 3, and moving alternates between x
            // and y steps on successive walks.
            if (Midlet.random(1, 6) > Math.abs(distance - 1) * 3) {
                action = 3;
                if (moving) {
                    if (dx > 0) {
                        super.dir = 1;
                    } else {
                        super.dir = 2;
                    }
                } else if (dy > 0) {
                    super.dir = 0;
                } else {
                    super.dir = 3;
                }
                moving = !moving;
                actionTimer = 6;
            }
            // Near either edge of the box (within 10 px of originX, or past originX + boxWidth)
            // this overrides the roll and walks 6 frames along x.
            if (super.sprite.position.x < GameScreen.originX + 10 || super.sprite.position.x + super.sprite.position.width > GameScreen.originX + GameScreen.boxWidth) {
                action = 3;
                if (dx > 0) {
                    super.dir = 1;
                } else {
                    super.dir = 2;
                }
                actionTimer = 6;
            }
        }
        switch (action) {
            case 0:
                retarget();
                break;
            case 1:
                wander();
                break;
            case 2:
                defend();
                break;
            case 3:
                prepareCast();
                break;
        }
    }

    /**
     * Walks in a random direction; actionTimer is left as the caller set it.
     */
    public void wander() {
        state = 1;
        super.phase = 0;
        super.dir = Midlet.random(0, 4);
    }

    /**
     * Type 8 starts a charge attack on a roll above 8 of random(0, 10); every other case walks,
     * since STATE_IDLE is handled as the walking case in update.
     */
    public void prepareCast() {
        if (super.type == 8) {
            if (Midlet.random(0, 10) > 8) {
                charging = true;
                state = STATE_ATTACK;
            } else {
                state = STATE_IDLE;
            }
        } else {
            state = STATE_IDLE;
        }
        super.phase = 0;
    }

    /**
     * Starts the attack state unless the monster's effect is still visible, in which case it only
     * retargets.
     */
    public void defend() {
        if (effect != null && effect.isVisible()) {
            retarget();
            return;
        }
        state = STATE_ATTACK;
        super.phase = 0;
    }

    /**
     * Returns to state 0 facing the hero; if getHeroRect throws, the previous target is kept.
     */
    public void retarget() {
        try {
            target = game.getHeroRect();
        } catch (Exception e) {
        }
        state = 0;
        super.side = super.sprite.position.x < target.x ? 0 : 1;
        super.sprite.setFrame(ACTION_TABLE[state][0] + super.side * 5);
    }

    /**
     * With side 0 it recomputes side as retarget does; with side 1 the same test gives the reverse
     * value.
     */
    public void flipSide() {
        if (super.side == 0) {
            super.side = super.sprite.position.x < target.x ? 0 : 1;
        } else {
            super.side = super.sprite.position.x < target.x ? 1 : 0;
        }
    }

    /**
     * Runs only on frames where sprite.tick() returns true; the state machine also needs the
     * sprite running, while the effect is ticked on those frames either way.
     */
    public void update() {
        if (super.sprite.tick()) {
            if (super.sprite.running) {
                // A hurt that leaves hp at or below 0 becomes a stun, so a killing blow always
                // passes through knockdown before the death state.
                if (this.hurt && super.hp[0] <= 0) {
                    this.hurt = false;
                    this.stunned = true;
                }
                // Reactions reset phase and interrupt any state; if both flags are set, the flinch
                // plays first and the stun waits for a later frame.
                if (this.hurt) {
                    state = STATE_WAIT;
                    super.phase = 0;
                    this.hurt = false;
                } else if (stunned) {
                    state = STATE_KNOCKDOWN;
                    super.phase = 0;
                    stunned = false;
                }
                // faceOffset is read before the switch, so a facing change made inside a case shows
                // only from the next frame.
                int faceOffset = 0;
                if (super.side == 0) {
                    faceOffset = 0;
                } else if (super.side == 1) {
                    faceOffset = 5;
                }
                switch (state) {
                    case 5:
                        // The phase 0 guard and the phase 1 set below make the payout run once: a
                        // random item drop, gold of stageIndex * 4 + 15 (27 on stage 3), the
                        // bonus, and the sprite stops running if handleHit returns false.
                        if (super.phase == 0) {
                            if (Midlet.random(0, 25) > 12) {
                                int itemType = Midlet.random(0, 4);
                                game.addItem(super.sprite.position.x + 10, super.sprite.position.y + 15, itemType);
                            }
                            // Clears the scene's hit highlight when it pointed at this monster's
                            // slot.
                            if (game.lastHitIndex == slot) {
                                game.lastHitIndex = -1;
                                game.hitFlash = false;
                            }
                            game.addGold((game.stageIndex << 2) + 15);
                            game.addBonus();
                            if (!game.handleHit(this)) {
                                super.sprite.running = false;
                            }
                        }
                        super.phase = STATE_IDLE;
                        break;
                    case 0:
                        this.chooseAction(this.stepDelay);
                        break;
                    case 1:
                        target = game.getHeroRect();
                        super.side = super.sprite.position.x < target.x ? 0 : 1;
                        // Moves 4 px in dir each frame until actionTimer frames pass, while side
                        // follows the hero every frame.
                        if (super.phase < actionTimer) {
                            super.sprite.moveClamped(super.dir, 4);
                        }
                        super.sprite.setFrame(ACTION_TABLE[state][super.phase % 2] + super.side * 5);
                        ++super.phase;
                        if (super.phase == actionTimer) {
                            state = 0;
                            super.phase = 0;
                            super.sprite.setFrame(ACTION_TABLE[state][super.phase] + faceOffset);
                        }
                        break;
                    case 2:
                        this.performAttack();
                        break;
                    case 3:
                        // Flinch: two frames, then back to state 0.
                        super.sprite.setFrame(ACTION_TABLE[state][super.phase] + faceOffset);
                        ++super.phase;
                        if (super.phase == ACTION_COUNTS[state]) {
                            state = 0;
                            super.phase = 0;
                        }
                        break;
                    case 4:
                        // Phases 0 to 5 animate: the bounces net to zero height, each phase but
                        // the last pushes 8 px (direction 1 when side is 0, 2 when side is 1), and
                        // phase 1 shows a hit effect; phases 6 to 9 keep the last frame.
                        if (super.phase < ACTION_COUNTS[state]) {
                            // bounce while being knocked back
                            switch (super.phase) {
                                case 2:
                                    super.sprite.setY(super.sprite.position.y - 6);
                                    break;
                                case 3:
                                    super.sprite.setY(super.sprite.position.y + 6);
                                    break;
                                case 4:
                                    super.sprite.setY(super.sprite.position.y - 3);
                                    break;
                                case 5:
                                    super.sprite.setY(super.sprite.position.y + 3);
                            }
                            super.sprite.setFrame(ACTION_TABLE[state][super.phase] + faceOffset);
                            if (super.side == 0) {
                                if (super.phase != ACTION_COUNTS[state] - 1) {
                                    super.sprite.moveClamped(1, 8);
                                }
                                if (super.phase == 1) {
                                    game.showHitEffect(super.sprite, 0);
                                }
                            } else if (super.side == 1) {
                                if (super.phase != ACTION_COUNTS[state] - 1) {
                                    super.sprite.moveClamped(2, 8);
                                }
                                if (super.phase == 1) {
                                    game.showHitEffect(super.sprite, 0);
                                }
                            }
                        }
                        ++super.phase;
                        // At phase 10 a monster with no hp left enters the death state; otherwise
                        // a rangedFlag monster resumes its attack at phase 2, the hit frame, and
                        // any other returns to state 0.
                        if (super.phase == 10) {
                            if (super.hp[0] <= 0) {
                                state = 5;
                                super.phase = 0;
                                break;
                            }
                            if (this.rangedFlag) {
                                state = STATE_ATTACK;
                                super.phase = 2;
                            } else {
                                state = 0;
                                super.phase = 0;
                            }
                            super.sprite.setFrame(ACTION_TABLE[state][super.phase] + faceOffset);
                            break;
                        }
                }
            }
            if (effect != null && effect.isVisible()) {
                effect.tick();
            }
        }
    }

    /**
     * Puts the monster 40 px left or right of the target at the target's y. faceOffset is read
     * before side changes, so the frame uses the old facing.
     */
    public void strafe() {
        int roll = Midlet.random(0, 11);
        int faceOffset = 0;
        if (super.side == 0) {
            faceOffset = 0;
        } else if (super.side == 1) {
            faceOffset = 5;
        }
        if (roll > 5) {
            super.side = 1;
            super.sprite.setFrame(ACTION_TABLE[5][super.phase] + faceOffset);
            super.sprite.setPosition(target.x + 40, target.y);
            return;
        } else {
            super.side = 0;
            super.sprite.setFrame(ACTION_TABLE[5][super.phase] + faceOffset);
            super.sprite.setPosition(target.x - 40, target.y);
            return;
        }
    }

    /**
     * Attack box: a 7 px strip ending 2 px above the sprite bottom, 25 px narrower and shifted
     * right for side 0; bounds 100, 40, 50, 60 with side 0 give 125, 91, 25, 7.
     */
    public Bounds getRect(int attr) {
        Bounds rect = super.sprite.boundsRect();
        int offset;
        if (super.side == 0) {
            offset = 25;
        } else {
            offset = 0;
        }
        rect.setBounds(rect.x + offset, rect.y + rect.height - 9, rect.width - 25, 7);
        return rect;
    }

    /**
     * Body box: the bottom 10 px, 7 px narrower and shifted 7 px for side 1; it is empty during
     * knockdown (state 4).
     */
    public Bounds getRect() {
        Bounds rect = super.sprite.boundsRect();
        int offset;
        if (super.side == 0) {
            offset = 0;
        } else {
            offset = 7;
        }
        if (state == 4) {
            rect.setBounds(0, 0, 0, 0);
        } else {
            rect.setBounds(rect.x + offset, rect.y + rect.height - 10, rect.width - 7, 10);
        }
        return rect;
    }

    /**
     * Weighted squared distance with dy counting five times dx, so offsets of 30 and 2 score 900 +
     * 20 = 920; types 3, 6 and 10 score only the row gap, 2 px giving 1000.
     */
    private int distanceScore(Bounds a, Bounds b) {
        int dx = Math.abs(a.x - b.x);
        int dy = Math.abs(a.y - b.y);

        if (super.type != 3 && super.type != 6 && super.type != 10) {
            return dx * dx + dy * dy * 5;
        }
        return dy * 500;
    }

    /**
     * Steps one attack frame per call; any exception is swallowed, and the message prints only on
     * that path because the normal path returns first.
     */
    private void performAttack() {
        try {
            int offset = 0;
            if (super.side == 0) {
                offset = 0;
            } else if (super.side == 1) {
                offset = 5;
            }
            if (charging) {
                // The charge sequence ignores facing: phases 1 and 2 park the sprite at y 500, and
                // phase 3 places it 40 px beside the target.
                super.sprite.setFrame(ACTION_TABLE[5][super.phase]);
                if (super.phase > 0 && super.phase < 3) {
                    super.sprite.setPosition(super.sprite.position.x, 500);
                } else if (super.phase == 3) {
                    this.strafe();
                }
            } else {
                super.sprite.setFrame(ACTION_TABLE[state][super.phase] + offset);
            }
            // The blow lands once: at phase 2 of a normal attack, or at phase 5 of a charge but
            // only while game.isBusy() is true.
            if (!charging && super.phase == 2 || charging && super.phase == 5 && game.isBusy()) {
                int variant;
                // variant is 1 on rolls above 70 and only the melee check uses it.
                if (Midlet.random(0, 100) > 70) {
                    variant = 1;
                } else {
                    variant = 0;
                }
                // Types 6, 3 and 10 launch effect kinds 1, 2 and 3 with hp[2] as power; other
                // types test a melee hit with 9 and hp[2].
                if (super.type == 6) {
                    this.showEffect(1, super.hp[2], true);
                } else if (super.type == 3) {
                    this.showEffect(2, super.hp[2], true);
                } else if (super.type == 10) {
                    this.showEffect(3, super.hp[2], true);
                } else {
                    game.checkHeroAttack(this, variant, 9, super.hp[2]);
                }
            }
            ++super.phase;
            // A charge ends at phase 7, the length of row 5, and clears charging; a normal attack
            // ends at phase 4, the length of row 2.
            if (charging) {
                if (super.phase == 7) {
                    state = 0;
                    super.phase = 0;
                    super.sprite.setFrame(ACTION_TABLE[state][super.phase]);
                    if (charging) {
                        charging = !charging;
                        return;
                    }
                }
            } else if (super.phase == 4) {
                state = 0;
                super.phase = 0;
                super.sprite.setFrame(ACTION_TABLE[state][super.phase] + offset);
            }
            return;

        } catch (Exception e) {
        }
        System.out.println("attk Proc..excep");
    }
}
