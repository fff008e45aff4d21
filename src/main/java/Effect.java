/**
 * Animates one moving effect tied to a battle scene. start places it, records kind and variant and
 * sets the timer passed to moveClamped. Each animation step in tick sets the frame from
 * FRAME_TABLE, moves the sprite, hides it when the move fails or after a hit, and, when repeat is
 * set, asks the scene for a hit and plays a sound on one. getBounds supplies a thin box along the
 * sprite's bottom.
 */
public class Effect {

	BattleScene game;

	Animation sprite;

	/**
	 * Indexed [kind][variant]; tick reads variant 0 or 1 as the column.
	 */
	private static final byte[][] FRAME_TABLE = {
			{ 0, 1 },
			{ 2, 3 },
			{ 4, 4 },
			{ 5, 5 },
			// Kind 4 has no frames of its own and reuses kind 3's.
			{ 5, 5 },
	};

	boolean repeat;

	int timer;

	int kind;

	int variant;

	int speed;

	int phase;

	int elapsed;

	boolean fired = false;

	public Effect() {
	}

	public Effect(BattleScene scene, Animation sprite) {
		game = scene;

		this.sprite = sprite;

		sprite.running = false;
		elapsed = 0;
	}

	public void start(int kind, int x, int y, int variant, int speed, boolean repeat) {
		sprite.running = true;
		sprite.setPosition(x, y);
		this.kind = kind;
		this.variant = variant;
		this.speed = speed;
		elapsed = 0;
		fired = false;
		this.repeat = repeat;
		phase = 1;

		// The timer is passed as the second argument to moveClamped. Kind 0 gets 15 once
		// maxedSkills[2] is set, otherwise 12. Other kinds get 7 + stageIndex/2, so stageIndex 5
		// gives 9.
		if (kind == 0) {
			if (game.getHero().maxedSkills[2])
				timer = 15;
			else
				timer = 12;
		} else if (kind == 4) {
			timer = 15;
		} else {
			timer = 7 + game.stageIndex / 2;
		}
	}

	public void tick() {
		if (sprite.tick()) {
			sprite.setFrame(FRAME_TABLE[kind][variant]);
			int hitIndex = -1;
			// Variant 0 passes 2 and variant 1 passes 1 to moveClamped; any other variant leaves
			// hitIndex at -1, which hides the effect.
			if (variant == 0)
				hitIndex = sprite.moveClamped(2, timer);
			else if (variant == 1)
				hitIndex = sprite.moveClamped(1, timer);
			// fired here still holds the previous step's hit result, so a hit hides the effect on
			// the following step; kind 0 keeps going when maxedSkills[2] is set.
			if (hitIndex == -1)
				hide();
			else if (kind != 0 && fired)
				hide();
			else if (kind == 0 && fired &&
					!game.getHero().maxedSkills[2]) {

				hide();
			}
			if (repeat) {
				if (kind == 0)
					fired = game.checkMissileHit(this, 1, speed);
				else {
					int choice;
					if (Midlet.random(0, 100) > 70)
						choice = 1;
					else
						choice = 0;
					fired = game.checkOtherHit(this, choice, speed);
				}
			}
			if (fired && kind != 0) {
				if (kind == 1) {
					Midlet.gameCanvas.playSound(12, 1);
				} else {
					Midlet.gameCanvas.playSound(10, 1);
				}
			}

			else if (fired && kind == 0) {
				Midlet.gameCanvas.playSound(19, 1);
			}
		}
	}

	public boolean isVisible() {
		return sprite.running;
	}

	public void hide() {
		sprite.running = false;
	}

	public Bounds getBounds() {
		Bounds box = sprite.boundsRect();
		int offset = 0;
		// Kind 0 uses a 13 by 7 box starting 9 above the sprite's bottom, shifted 13 right for
		// variant 1.
		if (kind == 0) {
			int shiftX;
			if (variant == 0)
				shiftX = 0;
			else
				shiftX = 13;

			box.setBounds(box.x + shiftX, box.y +
					box.height - 9, 13,
					7);
		} else {

			if (variant == 0) {
				switch (kind) {
					case 1:
					case 2:
						offset = 10;
						break;
					case 3:
						offset = 10;
						break;
					default:
						offset = 0;
						break;
				}
			}

			else {
				offset = 0;
			}
			// Other kinds use a 5-high strip along the bottom, 10 narrower than the sprite: width
			// 40 at x 100 with kind 2, variant 0 gives x 110 and width 30.
			box.setBounds(box.x + offset, box.y +
					box.height - 5, box
					.width - 10, 5);
		}

		return box;
	}

}
