/**
 * Base for battle combatants: keeps a sprite, an optional effect, facing flags and stat arrays,
 * and turns hits into health loss. applyHit and applyStun set the hurt or stunned flag and the
 * facing from the hit's source. Both then go through takeDamage, which lowers hp[0] by an amount
 * set against the armor in hp[3]. Subclasses read those flags in update and supply hit boxes
 * through getRect.
 */
public abstract class BattleWindow {
    Animation sprite;
    Effect effect;
    int state;
    int phase;
    int dir;
    int type;
    boolean dead;
    boolean flag;
    boolean hurt;
    boolean stunned;
    int side;
    BattleScene game;
    int hitTimer;
    int[] hp;
    int[] hpMax;
    int[] baseStats;
    int[] baseMax;

    /**
     * Leaves the game, sprite and every array null, so takeDamage, the stat methods and showEffect
     * fail until those are set.
     */
    public BattleWindow() {
    }

    public BattleWindow(BattleScene game, Animation sprite) {
        this.game = game;
        this.sprite = sprite;
        this.side = 0;
        this.hurt = false;
        this.stunned = false;
        this.hp = new int[4];
        this.hpMax = new int[2];
        this.baseMax = new int[2];
        this.baseStats = new int[4];
    }

    public void applyHit(int from, int timer, int power) {
        hurt = true;
        if (from == 0) {
            dir = 1;
            side = 1;
        } else {
            dir = 2;
            side = 0;
        }
        hitTimer = timer;
        takeDamage(power);
    }

    // Damage is twice the power above armor plus a small random bonus, at least 1.
    public void takeDamage(int power) {
        // Shift binds looser than minus, so this is (power - armor) * 2: power 20 against armor 15
        // gives 10 plus the roll, while power 5 gives -20 plus the roll and falls to the floor of
        // 1.
        int damage = (power - getArmor() << 1) + Midlet.random(0, 5);

        if (damage <= 0) {
            damage = 1;
        }
        hp[0] -= damage;
    }

    public int getArmor() {
        return hp[3];
    }

    public void applyStun(int from, int power) {
        stunned = true;
        if (from == 0) {
            dir = 1;
            side = 1;
        } else {
            dir = 2;
            side = 0;
        }
        takeDamage(power);
    }

    /**
     * index must be 0 or 1, since hpMax has only two slots.
     */
    public int scaledStat(int index, int scale) {
        return GameScreen.scaleValue(hp[index], hpMax[index], scale);
    }

    public int computeStat(int value, int max, int scale) {
        return GameScreen.scaleValue(value, max, scale);
    }

    public void showEffect(int kind, int variant, boolean repeat) {

        int x;
        int y;
        // Kind 3 is centred on the sprite 2 px lower; other kinds sit 15 px to the right for side
        // 0 and 15 px to the left otherwise.
        if (kind != 3) {
            if (side == 0) {
                x = sprite.position.x + 15;
            } else {
                x = sprite.position.x - 15;
            }
            y = sprite.position.y;
        } else {
            x = sprite.position.x;
            y = sprite.position.y + 2;
        }
        if (effect != null) {
            effect.start(kind, x, y, side, variant, repeat);
        }
    }

    public abstract void update();

    public abstract Bounds getRect(int kind);

    public abstract Bounds getRect();

}
