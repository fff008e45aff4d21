/*
 * Runs in-battle overlay menus of two kinds, chosen by menuType: a four-entry pause menu with two
 * menuDialog pages (menuType 0, modes 6 to 8), and a character menu with stats, skill list,
 * animated skill preview and ending panel (menuType 1, modes 0 to 4), plus a stage-intro card
 * (mode 5). Each show method sets mode, rebuilds the MenuCursor where needed, centres a panel
 * rectangle in the canvas area and flags a repaint. handleKey reads the cursor result and either
 * switches mode or leaves through GameScreen scene calls. update drives the skill preview loop and
 * the intro countdown, and paintFrame draws whichever mode is current. init must run first, since
 * it captures the canvas geometry and the scene that painting and input use.
 */
import javax.microedition.lcdui.Graphics;

public class BattleScreen extends BaseScreen {

	/**
	 * Canvas area captured from GameScreen in init; every panel is centred inside it.
	 */
	int areaX;

	int areaY;

	int areaWidth;

	int areaHeight;

	/**
	 * Current panel rectangle, recomputed by each show method and used as the clip when only the
	 * panel is repainted.
	 */
	int panelX;

	int panelY;

	int panelWidth;

	int panelHeight;

	int screenWidth;

	int screenHeight;

	/**
	 * Which panel is showing: 0 main, 1 stats, 2 skill list, 3 skill preview, 4 ending, 5 stage
	 * intro, 6 pause menu, 7 and 8 the two menuDialog pages.
	 */
	int mode;

	/**
	 * 0 selects the pause-menu branch and 1 the character-menu branch; init leaves 2, which
	 * paintFrame and handleKey treat as neither.
	 */
	int menuType;

	/**
	 * Set by each show method so the next paintFrame clips to the whole screen once; after that
	 * only the panel rectangle is clipped.
	 */
	boolean redraw;

	static byte spareByte = 0;

	static final byte STEP_ONE = 1;

	static final byte STEP_TWO = 2;

	static final byte STEP_THREE = 3;

	static final byte STEP_FOUR = 4;

	static final byte STEP_FIVE = 5;

	static final byte STEP_SIX = 6;

	static final byte STEP_SEVEN = 7;

	static final byte STEP_EIGHT = 8;

	static final byte STEP_NINE = 9;

	BattleScene game;

	Hero previewHero;

	MenuCursor menu;

	Dialog dialog;

	/**
	 * paintFrame skips all drawing while this is false; the skill list clears it after drawing,
	 * and a cursor move (result 1) sets it again.
	 */
	boolean needsRepaint;

	int spareCounter;

	int counter;

	int timer;

	int pendingHeight;

	int selectedSkill;

	/**
	 * waitDone's threshold and running total, in the units of GameScreen.frameDelta.
	 */
	int waitLimit;

	int waitElapsed;

	/**
	 * Counts toward leaving the stage intro; update and the intro branch of paintFrame both add to
	 * it, and update calls restoreGame once it passes 10.
	 */
	int idleTicks;

	/**
	 * Position in the skill preview loop: 4 starts the skill, 20 fires the extra hit effect for
	 * skill 4, 25 puts the hero back and restarts.
	 */
	int stepCount;

	/**
	 * Three entries, matching the three-item MenuCursor that showMainMenu builds for menuType 1.
	 */
	private static final String[] mainMenuLabels = { "\u5c5e\u3000\u3000\u6027",
			"\u6280\u3000\u3000\u80fd", "\u7ee7\u7eed\u6e38\u620f" };

	/**
	 * Four entries drawn by paintMenuPanel for the four-item pause cursor.
	 */
	private static final String[] pauseMenuLabels = { "\u7ee7\u7eed\u6e38\u620f",
			"\u5e2e\u3000\u3000\u52a9", "\u8bbe\u3000\u3000\u7f6e",
			"\u9000\u3000\u3000\u51fa" };

	private static final String[] statLabels = { "\u4f53\u529b:",
			"\u7cbe\u529b:", "\u653b\u51fb:", "\u9632\u5fa1:" };

	private static final String[] skillNames = { "\u51b2\u523a\u653b\u51fb",
			"\u5347\u9f99\u65a9", "\u95ea\u5149\u70ed\u6ce2", "\u5e7b\u821e\u4e71\u5f71",
			"\u5929\u96f7\u6ce2" };

	/**
	 * Indexed 0 to 4; index 0 is reused as the prefix beside each skill's upgrade level.
	 */
	private static final String[] infoLabels = { "\u7b49\u7ea7:",
			"\u7ecf\u9a8c:", "\u5347\u7ea7:", "\u5c5e\u6027\u70b9:",
			"\u6280\u80fd\u70b9:" };

	int extraCount;

	int cursor;

	private int[] statValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private int[] statLimits = { 50, 50, 56, 56, 52, 52, 54, 54, 0 };

	/**
	 * Only type 1 builds the preview hero and its effect overlay, which the item, skill and ending
	 * panels use. Other types must never reach those panels.
	 */
	public void openMode(BattleScene scene, int type) {
		init(scene);
		// init resets menuType to 2, so the type must be assigned after it.
		menuType = type;
		if (menuType == 1) {
			previewHero = new Hero(scene, new Animation(scene.heroFrames,
					BattleScene.HERO_SPRITE_FRAMES, 0, 0, 0, 100));

			previewHero.effect = new Effect(
					scene,

					new Animation(scene.effectImages,
							BattleScene.EFFECT_SPRITE_FRAMES, 0,
							0, 0, 70));
		}
		showMainMenu(0);
	}

	public void init(BattleScene scene) {
		GameScreen.setInputMode(0);

		areaX = GameScreen.offsetX;
		areaY = GameScreen.offsetY;
		areaWidth = GameScreen.canvasWidth;
		areaHeight = GameScreen.canvasHeight;
		screenWidth = GameScreen.screenWidth;
		screenHeight = GameScreen.screenHeight;
		game = scene;
		// Stops the first hit effect; only the skill preview for skill 4 restarts it.
		game.hitEffects[0].running = false;
		menuType = 2;
	}

	private void showMainMenu(int selection) {
		if (menuType == 0)
			mode = 6;
		else
			mode = 0;

		// The old cursor is dropped and a collection requested before the new one is allocated.
		menu = null;
		System.gc();
		if (menuType == 0) {
			// menuType 0 uses the four pause entries; other types use the three main entries.
			menu = new MenuCursor(selection, 4);
		} else {
			menu = new MenuCursor(selection, 3);
		}
		panelWidth = 65;

		panelHeight = 46;
		// Centres the panel: with an areaHeight of 208, panelY = areaY + (208 - 46) / 2 = areaY +
		// 81.
		panelY = areaY + (areaHeight - panelHeight) / 2;
		panelX = areaX + (areaWidth - panelWidth) / 2;
		redraw = true;
		needsRepaint = true;
	}

	private void showItemMenu(int selection) {
		mode = 1;

		menu = null;
		System.gc();
		menu = new MenuCursor(0, 4, selection);

		panelWidth = 140;

		panelHeight = 140;
		panelY = areaY + (areaHeight - panelHeight) / 2;
		panelX = areaX + (areaWidth - panelWidth) / 2;
		// Resets the preview hero and hides its effect before placing it beside the stats.
		previewHero.resetState();

		previewHero.sprite.setPosition(panelX + 26, panelY +
				45);

		previewHero.effect.hide();
		redraw = true;
		needsRepaint = true;
	}

	private void showSkillList(int selection) {
		mode = 2;

		menu = null;
		System.gc();
		menu = new MenuCursor(selection, 5);
		panelWidth = 140;

		panelHeight = 140;
		panelY = areaY + (areaHeight - panelHeight) / 2;
		panelX = areaX + (areaWidth - panelWidth) / 2;
		counter = 0;
		timer = 0;
		redraw = true;
		needsRepaint = true;
	}

	private void showSkillDetail(int skill) {
		mode = 3;

		panelWidth = 140;

		panelHeight = 190;
		panelY = areaY + (areaHeight - panelHeight) / 2;
		panelX = areaX + (areaWidth - panelWidth) / 2;
		previewHero.resetState();

		previewHero.sprite.setPosition(panelX + 26, panelY +
				55);

		previewHero.effect.hide();
		// Restarts the preview loop; waitLimit 100 paces each of its steps through waitDone.
		stepCount = 0;

		waitLimit = 100;
		selectedSkill = skill;
		redraw = true;
		needsRepaint = true;
	}

	public void showEnding() {
		mode = 4;

		panelWidth = 84;
		panelHeight = 80;
		panelY = areaY + (areaHeight - panelHeight) / 2 - 10;
		panelX = areaX + (areaWidth - panelWidth) / 2;

		previewHero.sprite.setPosition(panelX + 43, panelY +
				55);

		// Shows frame 5 of the hero sprite, centred horizontally at panelX + 43 in the 84-wide
		// panel.
		previewHero.sprite.setFrame(5);
		previewHero.effect.hide();
		Midlet.gameCanvas.playSound(7, 1);

		redraw = true;
		needsRepaint = true;
	}

	public void showStageIntro() {
		mode = 5;
		// Covers the full screen, so a canvas narrower than the screen gives a negative offset:
		// areaWidth 176 and screenWidth 240 give panelX = areaX - 32.
		panelWidth = screenWidth;
		panelHeight = screenHeight;
		panelY = areaY + (areaHeight - panelHeight) / 2 - 10;
		panelX = areaX + (areaWidth - panelWidth) / 2;
		redraw = true;
		needsRepaint = true;
	}

	public void paint(Graphics g) {
		// For the pause menu the battle scene is painted underneath first, except in modes 7 and
		// 8, where the dialog is only marked dirty.
		if (menuType == 0) {
			if (mode == 7) {
				Midlet.menuDialog.dirty = true;
			} else if (mode == 8) {
				Midlet.menuDialog.dirty = true;
			} else {
				Midlet.battleScene.paint(g);
				Midlet.battleScene.paintFrame(g);
			}
		}
		// Forces paintFrame to draw even when the last panel paint cleared the flag.
		needsRepaint = true;
		paintFrame(g);
	}

	// Accumulates frame time; true once waitLimit has been reached.
	public boolean waitDone() {
		boolean done = false;
		// A waitLimit of 0 makes every call return true. With limit 100 and frameDelta 30 the
		// total goes 30, 60, 90, 120, and the fifth call returns true and resets it to 0; a single
		// frameDelta above 100 returns true at once.
		if (waitLimit != 0) {
			if (GameScreen.frameDelta > waitLimit
					|| waitElapsed >= waitLimit) {
				waitElapsed = 0;
				done = true;
			} else
				waitElapsed += GameScreen.frameDelta;
		} else
			done = true;
		return done;
	}

	public void update() {
		if (menuType == 1) {
			switch (mode) {
				case 3:
					if (waitDone()) {
						// Each step happens only when waitDone returns true, so the steps are
						// spaced by waitLimit.
						if (stepCount == 4) {
							// Skill 0 uses startSkill with the fleeing flag; skills 1 to 4 map to
							// attack skills 0 to 3.
							if (selectedSkill == 0) {

								previewHero.startSkill(0, 0);
								previewHero.fleeing = true;
							}
							else if (selectedSkill - 1 >= 0)
								previewHero.startAttackSkill(selectedSkill - 1, true);
						} else {
							// Skill 4 also gets the scene's first hit effect, placed 50 right and
							// 50 up from the hero, with hitLimit 4.
							if (stepCount == 20
									&& selectedSkill == 4) {
								game.hitEffects[0].setFrame(1);
								game.hitEffects[0].setPosition(
										previewHero.sprite.position.x + 50,
										previewHero.sprite.position.y - 50);
								game.hitEffects[0].running = true;
								game.hitLimit = 4;
								Midlet.gameCanvas.playSound(19, 1);
							} else if (stepCount == 25) {
								previewHero.sprite
										.setPosition(panelX + 26, panelY +
												55);

								// Resets side and position; the stepCount++ below makes the loop
								// resume at 1, not 0.
								previewHero.side = 0;
								stepCount = 0;
							}
						}
						stepCount++;
					}

					// Falls through so that mode 3 also runs previewHero.update, just like mode 1.
					game.updateEffects();

				case 1:
					previewHero.update();
				default:
			}
		} else {

			// Outside menuType 1, update's only work is the stage-intro countdown when stageMode
			// is 1.
			if (game.stageMode == 1) {
				if (mode == 5) {
					idleTicks++;
					if (idleTicks > 10) {
						restoreGame();
						idleTicks = 0;
					}
				}
			}
		}
	}

	public void paintFrame(Graphics g) {
		// Modes 7 and 8 hand drawing to menuDialog regardless of needsRepaint.
		if (mode == 7) {
			Midlet.menuDialog.drawPanel(g);
		} else if (mode == 8) {
			Midlet.menuDialog.drawPanel(g);
		} else if (needsRepaint) {
			if (redraw)
				g.setClip(0, 0, screenWidth, screenHeight);
			else {
				g.setClip(panelX, panelY, panelWidth, panelHeight);
			}
			// The ending clears the canvas area to black before the panel content draws over it.
			if (mode == 4) {
				g.setColor(0, 0, 0);
				g.fillRect(areaX, areaY, areaWidth, areaHeight);
			} else if (game.stageMode == 1 && mode == 5) {
				idleTicks++;
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 220);
				g.drawString("\u5173 \u5361", GameScreen.centerX - 33,
						GameScreen.centerY - 15, 0);

				// Draws the stage number one-based from stageIndex combined with
				// GameScreen.getFrame(); stageIndex 0 with frame 0 shows 1.
				g.drawString(Integer.toString(
						GameScreen.getFrame() * 23 + game.stageIndex + 1),
						GameScreen.centerX + 22, GameScreen.centerY -
								15, 0);
			}

			// paintMenuPanel serves the pause menu and paintPanelContent the character menu; other
			// types draw only the black fills above.
			if (menuType == 0)
				paintMenuPanel(g);
			else if (menuType == 1) {
				paintPanelContent(g);
			}

			if (redraw)
				redraw = false;
		}
	}

	public void paintMenuPanel(Graphics g) {
		// The pause panel sits at the bottom-left of the canvas area, 95 pixels up from the bottom
		// of the screen.
		g.setClip(areaX, screenHeight - 95, 84, 96);
		GameScreen.drawPanel(g, areaX, screenHeight - 95, 84, 81,
				1);

		cursor = menu.getIndex();
		int centerX = areaX + 40;
		int startY = screenHeight - 95 + 10;
		g.setColor(255, 255, 128);
		// Highlight bar under the selected row; rows are 16 pixels apart, so cursor 2 fills from
		// startY + 30.
		g.fillRect(areaX + 6, startY - 2 + cursor * 16, 72, 16);

		for (int i = 0; i < 4; i++) {
			if (cursor == i)
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);

			// Anchor 17 is HCENTER | TOP, so each label is centred on centerX.
			g.drawString(pauseMenuLabels[i], centerX, startY + i * 16,
					17);
		}
	}

	public void paintPanelContent(Graphics g) {
		GameScreen.drawBackground(g);
		switch (mode) {
			case 0:

				cursor = menu.getIndex();

				g.setColor(255, 255, 128);
				g.fillRect(panelX, panelY - 2 + cursor * 16, panelWidth, 16);

				for (int i = 0; i < 3; i++) {
					if (cursor == i)
						g.setColor(0, 0, 0);
					else
						g.setColor(255, 255, 255);

					g.drawString(mainMenuLabels[i], GameScreen.centerX, panelY + i * 16,
							17);
				}

				GameScreen.drawSoftKeys(g, 2);
				break;
			case 1:

				GameScreen.drawButton(g, panelX, panelY, panelWidth,
						58, 0);

				g.setColor(89, 200, 201);
				g.drawString(infoLabels[0], areaWidth / 2, panelY + 6, 0);

				g.setColor(191, 150, 61);
				g.drawString(infoLabels[1], areaWidth / 2, panelY + 23, 0);

				g.setColor(252, 127, 4);
				g.drawString(infoLabels[2], areaWidth / 2, panelY + 40, 0);

				g.setColor(255, 255, 255);
				// Any stageMode other than 0 shows the level five higher than the stored value.
				if (Midlet.battleScene.stageMode == 0)
					g.drawString(Integer.toString(getPlayerData().level),
							areaWidth / 2 + 35, panelY + 6, 0);
				else
					g.drawString(
							Integer.toString(getPlayerData().level + 5),
							areaWidth / 2 + 35, panelY + 6, 0);

				g.drawString(Integer.toString(getPlayerData().experience),
						areaWidth / 2 + 35, panelY + 23, 0);

				g.drawString(
						Integer.toString(getPlayerData().experienceNeeded),
						areaWidth / 2 + 35, panelY + 40, 0);

				previewHero.sprite.draw(g);

				cursor = menu.getIndex();
				g.setColor(252, 249, 178);
				int offsetLeft = 0;
				int offsetUp = 0;
				// The fourth stat is drawn in a second column on the third row, so its highlight
				// moves 61 right and 15 up.
				if (cursor == 3) {
					offsetLeft = 61;
					offsetUp = 15;
				}
				g.fillRect(panelX + 5 + offsetLeft, panelY + 56 + cursor * 15
						- offsetUp, 28, 14);

				// Bars for stats 0 and 1 fill the right-hand space of the first two rows.
				drawPowerBar(g);
				drawSpiritBar(g);

				for (int i = 0; i < 4; i++) {
					if (cursor == i)
						g.setColor(0, 0, 0);
					else
						g.setColor(255, 255, 255);
					offsetLeft = 0;
					offsetUp = 0;
					// Row 3 lands at y = 57 + 45 - 15 = 57 + 30, the same line as row 2.
					if (i == 3) {
						offsetLeft = 62;
						offsetUp = 15;
					}
					g.drawString(statLabels[i], panelX + 6 + offsetLeft, panelY +
							57 + i * 15 - offsetUp, 20);

					g.setColor(255, 255, 255);
					g.drawString(Integer.toString(getPlayerData().hp[i]),
							panelX + 35 + offsetLeft, panelY + 57 +
									i * 15 - offsetUp, 0);
				}
				g.drawString(infoLabels[3], panelX + 6, panelY + 120, 0);
				g.drawString(Integer.toString(getPlayerData().skillPoints),
						panelX + 60, panelY + 120, 0);

				GameScreen.drawSoftKeys(g, 3);
				break;
			case 2:

				GameScreen.drawPanel(g, panelX, panelY, panelWidth,
						panelHeight - 5, 1);

				GameScreen.drawArrow(g, screenWidth / 2, panelY + 6,
						0);

				GameScreen.drawArrow(g, screenWidth / 2, panelY +
						102, 1);

				cursor = menu.getIndex();
				g.setColor(58, 105, 152);
				g.fillRect(panelX + 6, panelY + 11 + cursor * 18, 60,
						17);

				int row = 0;
				// Colour per row: white when selected, cyan when unlocked, grey when locked; only
				// unlocked rows can be opened.
				for (int i = 0; i < 5; i++) {
					if (cursor == i)
						g.setColor(255, 255, 255);
					else if (getPlayerData().unlockedSkills[i])
						g.setColor(0, 255, 255);
					else
						g.setColor(150, 150, 150);

					g.drawString(skillNames[i], panelX + 10, panelY +
							13 + row * 18, 0);

					g.setColor(89, 136, 201);
					g.drawString(infoLabels[0], panelX + 80, panelY +
							13 + row * 18, 0);

					g.setColor(255, 255, 255);
					g.drawString(Integer.toString(getPlayerData().upgradeLevels[i]),
							panelX + 120, panelY + 13 + row * 18, 0);

					row++;
				}
				g.drawString(infoLabels[4], panelX + 10, panelY + 115, 0);
				g.drawString(Integer.toString(getPlayerData().pendingUpgrades),
						panelX + 60, panelY + 115, 0);

				GameScreen.drawSoftKeys(g, 3);
				// Cleared after drawing, so later frames leave the list alone until a key changes
				// it.
				needsRepaint = false;
				break;
			case 3:

				// The hero and its effect are drawn first, so the info box below draws over them
				// where they overlap.
				previewHero.sprite.draw(g);
				if (previewHero.effect.isVisible())
					previewHero.effect.sprite.draw(g);

				if (game.hitEffects[0].running) {
					game.hitEffects[0].draw(g);
				}
				GameScreen.drawButton(g, panelX, panelY, panelWidth,
						83, 0);

				g.setColor(166, 149, 244);
				g.drawString(skillNames[selectedSkill], panelX + 5, panelY +
						7, 20);

				g.setColor(91, 155, 253);
				g.drawString(infoLabels[0], panelX + 90, panelY +
						7, 0);

				g.setColor(255, 255, 255);
				g.drawString(
						Integer.toString(getPlayerData().upgradeLevels[selectedSkill]),
						panelX + 120, panelY + 9, 0);

				// Upgrade levels above 4 pick the first of the two tier labels.
				if (getPlayerData().upgradeLevels[selectedSkill] > 4) {
					g.setColor(200, 104, 57);
					g.drawString("\u7ec8\u7ea7\u6280\u80fd", areaX + areaWidth -
							80, panelY + 65, 0);
				} else {
					g.setColor(176, 164, 149);
					g.drawString("\u666e\u901a\u6280\u80fd", areaX + areaWidth -
							80, panelY + 65, 0);
				}
				g.setColor(255, 255, 255);
				g.drawString("\u4f53\u529b\u6d88\u8017:", panelX +
						20, panelY + 91, 20);

				g.drawString(
						Integer.toString(getPlayerData().statFor(selectedSkill, 0)),
						panelX + 78, panelY + 91, 0);

				g.drawString("\u7cbe\u529b\u6d88\u8017:", panelX +
						20, panelY + 105, 20);

				g.drawString(
						Integer.toString(getPlayerData().statFor(selectedSkill, 1)),
						panelX + 78, panelY + 106, 0);

				g.drawString("\u64cd\u4f5c\u65b9\u6cd5:", panelX +
						20, panelY + 120, 20);
				// Skill 0 shows two arrows and a digit; other skills show columns 2 and 3 of their
				// statTable row, separated by a comma.
				if (selectedSkill == 0) {
					GameScreen.drawArrow(g, panelX + 78, panelY + 123, 3);
					GameScreen.drawArrow(g, panelX + 85, panelY + 123, 3);
					g.drawString("5", panelX + 92, panelY + 121, 0);
				} else {
					g.drawString(new StringBuffer().append(
							Integer.toString(getPlayerData().statTable[selectedSkill][2])).append(
							" ,").toString(),
							panelX + 78, panelY + 121, 0);

					g.drawString(
							Integer.toString(getPlayerData().statTable[selectedSkill][3]),
							panelX + 97, panelY + 121, 0);
				}
				g.drawString(infoLabels[4], panelX + 20, panelY + 145, 0);
				g.drawString(Integer.toString(getPlayerData().pendingUpgrades),
						panelX + 78, panelY + 146, 0);

				GameScreen.drawSoftKeys(g, 3);
				break;

			// The same text is drawn three times, each copy one pixel up and left of the last,
			// with the top copy drawn last.
			case 4:

				g.setColor(227, 37, 22);
				g.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth / 2, panelY +
						10, 17);

				g.setColor(0, 0, 0);
				g.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth / 2 - 1, panelY +
						9, 17);

				g.setColor(255, 105, 33);
				g.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth / 2 - 2, panelY +
						8, 17);

				previewHero.sprite.draw(g);
		}
	}

	/**
	 * Draws stat 0's bar as a grey frame, a black border and a 49-pixel white track, then two red
	 * lines from panelX + 62 to panelX + 61 + barWidth, so a full width of 49 ends at panelX +
	 * 110, the track's last column.
	 */
	public void drawPowerBar(Graphics g) {
		int barWidth = getPlayerData().scaledStat(0, 49);

		g.setColor(200, 200, 200);
		g.fillRect(panelX + 60, panelY + 59, 53, 9);

		g.setColor(0, 0, 0);
		g.fillRect(panelX + 61, panelY + 61, 51, 5);

		g.setColor(255, 255, 255);
		g.fillRect(panelX + 62, panelY + 62, 49, 3);

		g.setColor(215, 19, 19);

		GameScreen.drawLine(g, panelX + 62, panelY + 64, panelX + 61 +
				barWidth, panelY + 64);

		g.setColor(255, 87, 87);
		GameScreen.drawLine(g, panelX + 62, panelY + 63, panelX + 61 +
				barWidth, panelY + 63);

		g.setColor(255, 255, 255);
		g.drawString(Integer.toString(getPlayerData().hpMax[0]),
				panelX + 115, panelY + 58, 0);
	}

	/**
	 * Same layout as drawPowerBar, for stat 1, 14 pixels lower and in blue.
	 */
	public void drawSpiritBar(Graphics g) {
		int barWidth = getPlayerData().scaledStat(1, 49);

		g.setColor(200, 200, 200);
		g.fillRect(panelX + 60, panelY + 73, 53, 9);

		g.setColor(0, 0, 0);
		g.fillRect(panelX + 61, panelY + 75, 51, 5);

		g.setColor(255, 255, 255);
		g.fillRect(panelX + 62, panelY + 76, 49, 3);

		g.setColor(44, 52, 212);
		GameScreen.drawLine(g, panelX + 62, panelY + 78, panelX + 61 +
				barWidth, panelY + 78);

		g.setColor(81, 85, 255);
		GameScreen.drawLine(g, panelX + 62, panelY + 77, panelX + 61 +
				barWidth, panelY + 77);

		g.setColor(255, 255, 255);
		g.drawString(Integer.toString(getPlayerData().hpMax[1]),
				panelX + 115, panelY + 72, 0);
	}

	private Hero getPlayerData() {
		return game.hero;
	}

	public void tick() {
	}

	public void dispose() {
		if (menuType == 1) {
			// The overlay is only reachable through previewHero, so it is cleared first.
			if (previewHero.effect != null)
				previewHero.effect = null;
		}
		if (menuType == 1) {
			if (previewHero != null)
				previewHero = null;
		}
		menu = null;
		System.gc();
	}

	// Maps left (-3 or '4') to -1 and right (-4 or '6') to -2.
	public int mapKey(int key) {
		switch (key) {
			case -4:
			case 54:
				return -2;
			case -3:
			case 52:
				return -1;
			default:
				return key;
		}
	}

	/**
	 * Only action 0 is handled. The cursor result is read as -1 confirm, -2 back and 1 moved
	 * (repaint only); in mode 4 any key leaves to the menu screen.
	 */
	public void handleKey(int key, int action) {

		switch (action) {
			case 0:

				if (menuType == 1) {
					int result = menu.handleKey(key);
					switch (mode) {
						case 0:
							switch (result) {
								case -1:
									// Entry 0 opens the stats panel, entry 1 the skill list at the
									// last previewed skill, and entry 2 resumes the battle.
									switch (menu.getIndex()) {
										case 0:
											showItemMenu(0);
											return;

										case 1:
											showSkillList(selectedSkill);
											return;

										case 2:
											// markPauseEnd precedes popScene on every resume path.
											game.markPauseEnd();
											GameScreen.popScene();
									}

									return;
								case -2:
									game.markPauseEnd();
									GameScreen.popScene();
									break;
								case 1:
									needsRepaint = true;
							}

							return;
						case 1:
							switch (result) {
								case 1:
									needsRepaint = true;
									break;
								case -1:

									// Confirm on a stat row spends a point on that stat's index.
									getPlayerData().spendPoint(menu.getIndex());
									return;
								case -2:
									showMainMenu(0);
							}
							break;
						case 2:
							switch (result) {
								case 1:
									needsRepaint = true;
									return;
								case -1:

									// Locked skills ignore confirm.
									if (getPlayerData().unlockedSkills[menu.getIndex()]) {
										showSkillDetail(menu.getIndex());
										return;
									}
									break;
								case -2:
									showMainMenu(1);
							}

							break;

						case 3:
							switch (result) {
								case -1:
									// Confirm in the preview upgrades the skill being shown.
									getPlayerData().upgradeSkill(selectedSkill);
									return;
								case -2:
									// Back returns to the list with the same skill selected.
									showSkillList(selectedSkill);
									break;
							}
							break;
						case 4:
							// The battle scene is popped and disposed before the menu screen is
							// entered and set.
							GameScreen.popScene();
							GameScreen.disposeCurrent();
							Midlet.menuScreen.enterWithFlag(true);
							GameScreen.setScene(Midlet.menuScreen);
					}
					return;
				}
				if (menuType == 0) {

					int result;
					// Dialog modes route keys to menuDialog; only mode 6 uses the cursor.
					if (mode == 7) {
						result = Midlet.menuDialog.select(key, false);
					} else if (mode == 8) {
						result = Midlet.menuDialog.select(key, false);
					} else {
						result = menu.handleKey(key);
					}

					switch (mode) {
						case 6:
							switch (result) {
								case -1:
									switch (menu.getIndex()) {
										case 0:
											game.markPauseEnd();
											GameScreen.popScene();
											break;

										case 1:
											// Entries 1 and 2 open menuDialog pages 0 and 1 as
											// modes 7 and 8.
											mode = 7;
											Midlet.menuDialog.init(0);
											return;

										case 2:
											mode = 8;
											Midlet.menuDialog.init(1);
											return;

										case 3:
											GameScreen.popScene();
											GameScreen.disposeCurrent();
											Midlet.menuScreen.enterWithFlag(true);
											GameScreen.setScene(Midlet.menuScreen);
											return;
									}

									return;
								case -2:
									game.markPauseEnd();
									GameScreen.popScene();
									break;
								case 1:
									needsRepaint = true;
							}

							return;
						case 7:
							switch (result) {
								case -1:
									return;
								case -2:
									Midlet.menuDialog.release();
									GameScreen.setSceneFlagged(Midlet.battleScene, true);
									mode = 6;
									needsRepaint = true;
							}
							break;
						case 8:
							switch (result) {
								case -1:
								case 1:
									// Confirm or a cursor move toggles sound: optionValue 0 turns
									// it on and starts sound 1; otherwise sound is turned off and
									// stopped.
									if (GameScreen.optionValue == 0) {
										GameScreen.optionValue = 1;
										GameScreen.soundEnabled = true;
										Midlet.gameCanvas.playSound(1, -1);
									} else {
										GameScreen.optionValue = 0;
										GameScreen.soundEnabled = false;
										Midlet.gameCanvas.stopSound();
									}
									needsRepaint = true;
									return;
								case -2:
									// Back saves record 0 before closing the dialog, then returns
									// to the battle scene with the pause menu in mode 6.
									GameScreen.saveRecord(0, null);
									Midlet.menuDialog.release();
									GameScreen.setSceneFlagged(Midlet.battleScene, true);
									mode = 6;
									needsRepaint = true;
							}
							return;
					}
					break;
				}

		}
	}

	/**
	 * Reads save slot 1 before the current scene is popped and disposed, then rebuilds the stage
	 * from it and resumes with the same data.
	 */
	public void restoreGame() {
		SaveData data = GameScreen.loadRecord(1);
		GameScreen.popScene();
		GameScreen.disposeCurrent();

		// resumeWith runs on the stage that initStage has just built.
		game.initStage(data.stage);

		game.resumeWith(data);

		GameScreen.setScene(Midlet.battleScene);
	}

	public void reloadScreen() {
		Midlet.menuScreen.enterWithFlag(true);
		GameScreen.setScene(Midlet.menuScreen);
	}

}
