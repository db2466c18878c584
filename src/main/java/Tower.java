/*
 * Models one structure on a tower-defense stage: it holds the stats for its kind, runs a state
 * machine once per tick and paints itself relative to the world camera. Creation computes the
 * footprint center, then init() loads sprites and stats for the kind; kind 12 instead gets only a
 * parachute sprite and a timed drop sequence that ends by removing itself from world.towers. For
 * other kinds, update() moves mode from constructing to neutral, and from upgrading back to
 * neutral through upgrade(). In neutral mode the tower collects in-range enemies from
 * world.enemies, then hits directly, adds projectiles to world.bullets, or pays gold through
 * world.economy. draw() picks its picture from the same mode, and the cooldown and target state
 * written during update() drives both the aiming sprites and the firing; static tables at the end
 * map kind and level to range, footprint, timing, damage and prices.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Turret-type structure - spawns projectiles when there are available targets in range.
public final class Tower {

	/** Reference to game world */
	public GameStage world;

	/** Tile image drawn over the range mask */
	public Image image;
	
	/** Main tower animator */
	public SpriteAnimator mainSprite;

	/** Overlay animator drawn during construction */
	public SpriteAnimator buildingSprite;
	
	/** Base animator drawn during construction */
	public SpriteAnimator cursorSprite;
	
	/** Upgrade animation animator */
	public SpriteAnimator upgradeSprite;

	/** Level indicator sprite animator */
	public SpriteAnimator levelSprite;

	/** Target effect animator */
	public SpriteAnimator auxSprite;

	/** Tower type */
	public byte kind;

	/** Location on world map (pixels) */
	public int posX, posY;

	/** Center point of influence (pixels) */
	public int centerX, centerY;

	/** Weapon reload time */
	private int cooldownMax;

	/** Elapsed time to reload weapon */
	private int cooldown;

	/** Construction progress timer */
	private int constructTimer;

	/** Timer for upgrades, maximum defined by buildtime */
	private int buildTimer;

	/** Construction duration */
	private int constructTime;

	/** Upgrade duration */
	private int buildTime;

	/** Current tower mode: 0 = active, 1 = constructing, 2 = upgrading */
	public int mode;

	/** Attack range (tiles) */
	private byte radius;

	/** Squared attack range */
	private int radiusSq;

	/** Squared attack range extended by the tower size */
	private int rangeSq;

	/** Range mask tiles drawn when the tower is selected */
	public boolean[][] rangeMask;

	/** In-range objects */
	private ObjectList targets;

	/** Current objective */
	public Enemy target = null;

	/** Tower level, up to 3 */
	public byte level;

	/** Attack power, or gold gained for kind 10 */
	private int attackPower;

	/** Fire animation timer - time when cannon must be drawn pointing to target */
	private int fireFrame;

	/** Tower height (tiles) */
	private byte heightTiles;

	/** Tower width (tiles) */
	private byte widthTiles;

	/** Last valid aiming direction */
	private byte lastDirection;

	/** Whether tower targets units that are not ground units */
	private boolean targetsAir;

	/** Whether tower targets ground units */
	private boolean targetsGround;

	/** Whether tower has identified a target and is ready to fire at it */
	private boolean hasTarget;

	/** Selection flag - true when user is pointing at tower */
	public boolean selected = false;

	/** Whether hits use takeDamage instead of takeHitWithArmor */
	private boolean ignoresArmor;

	/** Whether hits may apply the freeze effect */
	private boolean stuns;

	/** Whether hits apply the slow effect */
	private boolean slows;

	/** Whether hits may kill the target outright */
	private boolean killsOutright;

	/** Whether hits reduce armor */
	private boolean reducesArmor;

	/** Slow effect strength, percentage */
	private int slowStrength;

	/** Slow effect duration */
	private int slowDuration;

	/** Freeze effect argument */
	private int stunDuration;

	/** Freeze effect trigger chance, percentage */
	private int stunChance;

	/** Instant kill trigger chance, percentage */
	private int killChance;

	/** Reduced armor points */
	public int armorReduction;

	/** Vertical position offset during the drop sequence */
	public int yOffset;

	/** Timer of the drop sequence */
	public int phaseTimer;

	/* Tower modes */
	
	private static final int MODE_NEUTRAL = 0;
	/**
	 * init() sets this mode for every kind except 12; kind 12 never assigns mode, so it keeps the
	 * default 0 (MODE_NEUTRAL) and isIdle() reports true for it.
	 */
	private static final int MODE_CONSTRUCTING = 1;
	/**
	 * This class never assigns this value itself; it only reads it in update() and draw(), where
	 * advanceUpgrade() and drawUpgrade() handle it.
	 */
	private static final int MODE_UPGRADING = 2;

	/** Constructor
	 * 
	 * @param kind Tower type
	 * @param world Reference to game world
	 * @param posX Map location (pixels)
	 * @param posY Map location (pixels)
	 */
	public Tower(byte kind, GameStage world, int posX, int posY) {
		// kind and position must be stored before getCenterX() and getCenterY() run, because both
		// switch on kind and offset from posX/posY.
		this.world = world;
		this.kind = kind;
		this.posX = posX;
		this.posY = posY;
		centerX = getCenterX();
		centerY = getCenterY();
		// init() runs after the centers are set and never recomputes them, so centerX/centerY stay
		// fixed for the tower's life and are the origin for all range checks and aiming.
		init();
	}

	/** Initializer */
	public final void init() {
		// Kind 12 is a dropped unit: it gets only the parachute sprite and starts 200 pixels above
		// its tile, and none of the combat fields are set; update() never reaches the mode-based
		// code for it.
		if (kind == 12) {
			mainSprite = new SpriteAnimator(world.parachuteSprite);
			yOffset = 200;
			phaseTimer = 0;
		} else {
			mainSprite = new SpriteAnimator(world.towerSprites[kind]);
			if (kind == 7)
				auxSprite = new SpriteAnimator(world.explodeSprites[7]);
			buildingSprite = new SpriteAnimator(world.buildingSprite);
			cursorSprite = new SpriteAnimator(world.mapCursorSprite);
			upgradeSprite = new SpriteAnimator(world.updatingSprite);
			levelSprite = new SpriteAnimator(world.levelSprite);
			image = world.fireRangeImg;
			level = 0;
			constructTime = getConstructTime(kind);
			constructTimer = 0;
			// buildTime is looked up from the current level, so at level 0 it is the time needed
			// to reach level 1.
			buildTime = getUpgradeTime();
			buildTimer = 0;
			mode = MODE_CONSTRUCTING;
			heightTiles = getHeightTiles(kind);
			widthTiles = getWidthTiles(kind);
			// cooldownMax and attackPower are loaded for every kind because kind 10 reuses them as
			// payout interval and gold amount.
			cooldownMax = getFireDelay(kind, level);
			attackPower = getAttackPower(kind, level);
			fireFrame = Tower.getFireFrame(kind);
			// Kind 10 produces gold only, so it gets no radius, range mask or targets list;
			// updateBehaviour() sends it to updateSupply() instead of findTargets().
			switch (kind) {
				case 10:
					mainSprite.setAnimation(0);
					break;
				default:
					radius = getRadius(kind);
					radiusSq = radius * radius;
					// The radius is widened by the tower height so that large footprints reach
					// from their center to their edge plus the radius. For kind 5, radius 5 and
					// height 2 give 49, which isInRange() compares as 49 * 1024, a reach of 224
					// pixels.
					rangeSq = (radius + heightTiles) * (radius + heightTiles);
					// The mask covers radius tiles on every side of the footprint, with the
					// corners cut; see buildMask().
					rangeMask = buildMask(radius, heightTiles, widthTiles);
					// Kind 9 starts on animation 1, the only animation in which updateBehaviour()
					// lets it look for targets. The other kinds start on 6, the same pose
					// fireAtTarget() shows when it has no target.
					if (kind != 9) {
						mainSprite.setAnimation(6);
					} else {
						mainSprite.setAnimation(1);
					}
					// cooldown climbs to cooldownMax while the tower is idle and stays there, so a
					// tower that has waited fires on the first tick a target appears.
					cooldown = 0;
					targets = new ObjectList();
					attackPower = getAttackPower(kind, level);
					targetsAir = targetsAir(kind);
					targetsGround = targetsGround(kind);
					ignoresArmor = ignoresArmor(kind);
					stuns = stunsTargets(kind);
					slows = slowsTargets(kind);
					killsOutright = killsOutright(kind);
					reducesArmor = reducesArmor(kind);
					slowDuration = getSlowDuration(kind);
					slowStrength = getSlowStrength(kind);
					stunDuration = getStunDuration(kind);
					stunChance = getStunChance(kind);
					killChance = getKillChance(kind);
					// Only kind 5 gets a non-zero value, 2 per level, so it reduces no armor until
					// it is upgraded.
					armorReduction = getArmorReduction(kind, level);
					break;
			}
		}
	}

	/** Paints the tower sprite on screen */
	public final void draw(Graphics g) {
		// Kind 12 is culled against a 320x240 view widened by 32 pixels. Its top bound and its
		// draw position are shifted by yOffset, so the parachute stays visible while it is still
		// above its tile.
		switch (kind) {
			case 12:
				if (posX >= world.cameraX - 32
						&& posX < world.cameraX + 320 + 32
						&& posY > world.cameraY - 32 - yOffset
						&& posY < world.cameraY + 32 + 240) {
					mainSprite.drawStatic(g, posX - world.cameraX, posY
							- world.cameraY - yOffset);
				}
				break;
			default:
				// Other kinds use the same 32-pixel margin and then draw according to mode; a mode
				// value outside 0-2 draws nothing.
				if (posX >= world.cameraX - 32
						&& posX < world.cameraX + 320 + 32
						&& posY > world.cameraY - 32
						&& posY < world.cameraY + 32 + 240) {
					switch (mode) {
						case MODE_NEUTRAL:
							drawActive(g);
							break;
						case MODE_CONSTRUCTING:
							drawConstruction(g);
							break;
						case MODE_UPGRADING:
							drawUpgrade(g);
							break;
					}
				}
				break;
		}
		// Debug overlay: a bar twice as long as the current cooldown, small squares on tile
		// corners that isInRange() accepts, and the object's hash code as a label. The caller's
		// color is restored afterwards.
		if (Balance.debug) {
			int oldColor = g.getColor();
			g.setColor(0xFF0000);
			g.drawLine(posX - world.cameraX, posY - world.cameraY + 25,
					posX - world.cameraX + cooldown * 2, posY - world.cameraY
							+ 25);
			for (int i = world.cameraX / 32; i < (world.cursorX + 320)
					/ 32; i++) {
				for (int j = world.cameraY / 32; j < (world.cursorY + 240)
						/ 32; j++) {
					if (isInRange(radius, i * 32, j * 32))
						g.drawRect(i * 32 - world.cameraX, j * 32
								- world.cameraY, 3, 3);
				}
			}
			GfxUtil.drawText(g, hashCode() + "", posX - world.cameraX, posY
					- world.cameraY, 0xFFFFFF, 20);
			g.setColor(oldColor);
		}
	}

	/** Draws the upgrade progress */
	private void drawUpgrade(Graphics g) {
		// The tower is drawn 8 pixels up, as in drawActive(), with the upgrade effect placed at
		// the bottom of its footprint.
		mainSprite.drawAndAdvance(g, posX - world.cameraX, posY - world.cameraY - 8);
		upgradeSprite.drawAndAdvance(g, posX - world.cameraX, posY + heightTiles
				* 32 - world.cameraY - 7);
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 11:
				// Each branch forces the kind's idle pose (6, or 1 for kind 9) so the tower stops
				// aiming while upgrading. Then it draws a progress bar inset one pixel in its
				// outline, with fill width 32 * buildTimer / buildTime - 2; buildTimer 15 of 30
				// gives 14 pixels.
				if (mainSprite.animIndex != 6) {
					mainSprite.setAnimation(6);
				}
				GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 32 - 12
						- world.cameraY, 32, 4, 0x000000);
				GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 32 - 11
						- world.cameraY, (32 * buildTimer / buildTime) - 2, 2,
						0x00FF00);
				return;
			// 2x2 kinds draw a 64-pixel bar near the bottom of their 64-pixel-tall footprint.
			case 5:
			case 7:
			case 8:
				if (mainSprite.animIndex != 6) {
					mainSprite.setAnimation(6);
				}
				GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 64 - 12
						- world.cameraY, 64, 4, 0x000000);
				GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 64 - 11
						- world.cameraY, (64 * buildTimer / buildTime) - 2, 2,
						0x00FF00);
				return;
			// Kind 6 is one tile wide and two tall, so its bar sits near the 64-pixel bottom but
			// is only 32 wide.
			case 6:
				if (mainSprite.animIndex != 6) {
					mainSprite.setAnimation(6);
				}
				GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 64 - 12
						- world.cameraY, 32, 4, 0x000000);
				GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 64 - 11
						- world.cameraY, (32 * buildTimer / buildTime) - 2, 2,
						0x00FF00);
				return;
			case 9:
				if (mainSprite.animIndex != 1) {
					mainSprite.setAnimation(1);
				}
				GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 64 - 12
						- world.cameraY, 64, 4, 0x000000);
				GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 64 - 11
						- world.cameraY, (64 * buildTimer / buildTime) - 2, 2,
						0x00FF00);
				return;
			// Kind 10 draws the bar but keeps whatever animation it already had.
			case 10:
				GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 32 - 12
						- world.cameraY, 32, 4, 0x000000);
				GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 32 - 11
						- world.cameraY, (32 * buildTimer / buildTime) - 2, 2,
						0x00FF00);
				break;
			default:
				if (mainSprite.animIndex != 6) {
					mainSprite.setAnimation(6);
				}
				break;
		}
	}

	/** Draws the construction progress */
	private void drawConstruction(Graphics g) {
		// Nothing is drawn on the tick when constructTimer equals constructTime;
		// advanceConstruction() switches to neutral on the next update.
		if (constructTimer < constructTime) {
			switch (kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 10:
				case 11:
					// cursorSprite animations 2, 5 and 8 mark 1x1, 2x2 and 1x2 footprints.
					// buildingSprite is shifted 16 pixels toward the middle of larger footprints,
					// and the bar fill is footprint width * constructTimer / constructTime - 2.
					if (cursorSprite.animIndex != 2) {
						cursorSprite.setAnimation(2);
					}
					cursorSprite.drawAndAdvance(g,
							posX - world.cameraX, posY - 8 - world.cameraY);
					buildingSprite.drawAndAdvance(g,
							posX - world.cameraX, posY - 8 - world.cameraY);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 32 - 12
							- world.cameraY, 32, 4, 0x000000);
					GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 32 - 11
							- world.cameraY, (32 * constructTimer / constructTime)
							- 2, 2, 0xFFFF);
					break;
				case 5:
				case 7:
				case 8:
				case 9:
					if (cursorSprite.animIndex != 5) {
						cursorSprite.setAnimation(5);
					}
					cursorSprite.drawAndAdvance(g,
							posX - world.cameraX, posY - 8 - world.cameraY);
					buildingSprite.drawAndAdvance(g,
							posX - world.cameraX + 16, posY - 8 - world.cameraY + 16);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 64 - 12
							- world.cameraY, 64, 4, 0x000000);
					GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 64 - 11
							- world.cameraY, (64 * constructTimer / constructTime)
							- 2, 2, 0xFFFF);
					break;
				case 6:
					if (cursorSprite.animIndex != 8) {
						cursorSprite.setAnimation(8);
					}
					cursorSprite.drawAndAdvance(g,
							posX - world.cameraX, posY - 8 - world.cameraY);
					buildingSprite.drawAndAdvance(g,
							posX - world.cameraX, posY - 8 - world.cameraY + 16);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY + 64 - 12
							- world.cameraY, 32, 4, 0x000000);
					GfxUtil.fillRectangle(g, posX + 1 - world.cameraX, posY + 64 - 11
							- world.cameraY, (32 * constructTimer / constructTime)
							- 2, 2, 0xFFFF);
					return;
			}
		}
	}

	/** Draws the active tower, its level and, for kind 7, the beam to its target */
	private void drawActive(Graphics g) {
		// Selection and range mask are drawn first, so the tower sprite covers them.
		drawSelection(g);
		// drawStatic only paints the current frame; updateBehaviour() advances it once per tick.
		mainSprite.drawStatic(g, posX - world.cameraX, posY - world.cameraY - 8);
		// The levelSprite animation index equals the level, 0 to 3.
		levelSprite.setAnimation(level);
		levelSprite.drawAndAdvance(g,
				posX - world.cameraX, posY - world.cameraY + 20);
		// Kind 7 draws a three-line beam, a middle line between two lines offset by one pixel,
		// from a muzzle point chosen by facing animation 0-3. With animation 4-7 no beam is drawn,
		// but auxSprite is still painted on the target.
		if (kind == 7 && target != null && hasTarget) {
			switch (mainSprite.animIndex) {
				case 0:
					GfxUtil.drawLine(g, target.posX - world.cameraX - 1, target.posY
							- world.cameraY, centerX - world.cameraX - 1 - 3,
							centerY - world.cameraY - 30, 0xFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY, centerX - world.cameraX - 3,
							centerY - world.cameraY - 30, 0xFFFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX + 1, target.posY
							- world.cameraY, centerX - world.cameraX + 1 - 3,
							centerY - world.cameraY - 30, 0xFF);
					break;
				case 1:
					GfxUtil.drawLine(g, target.posX - world.cameraX - 1, target.posY
							- world.cameraY, centerX - world.cameraX - 1 - 3,
							centerY - world.cameraY - 2, 0xFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY, centerX - world.cameraX - 3,
							centerY - world.cameraY - 2, 0xFFFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX + 1, target.posY
							- world.cameraY, centerX - world.cameraX + 1 - 3,
							centerY - world.cameraY - 2, 0xFF);
					break;
				case 2:
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY - 1, centerX - world.cameraX - 19,
							centerY - world.cameraY - 1 - 19, 0xFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY, centerX - world.cameraX - 19,
							centerY - world.cameraY - 19, 0xFFFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY + 1, centerX - world.cameraX - 19,
							centerY - world.cameraY + 1 - 19, 0xFF);
					break;
				case 3:
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY - 1, centerX - world.cameraX + 13,
							centerY - world.cameraY - 1 - 18, 0xFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY, centerX - world.cameraX + 13,
							centerY - world.cameraY - 18, 0xFFFF);
					GfxUtil.drawLine(g, target.posX - world.cameraX, target.posY
							- world.cameraY + 1, centerX - world.cameraX + 13,
							centerY - world.cameraY - 18 + 1, 0xFF);
					break;
			}
			auxSprite.drawAndAdvance(g, target.posX - world.cameraX, target.posY
					- world.cameraY);
		}
	}

	/** Update logic */
	public final void update() {
		// Kind 12 ignores modes: it runs its drop sequence, advances its animation and can still
		// be selected.
		switch (kind) {
			case 12:
				updateSpawning();
				mainSprite.nextFrame();
				updateSelection();
				break;
			default:
				// Every branch ends with updateSelection(), so the selected flag follows the
				// cursor even while the tower is building or upgrading.
				switch (mode) {
					case MODE_NEUTRAL:
						updateBehaviour();
						updateSelection();
						break;
					case MODE_CONSTRUCTING:
						advanceConstruction();
						updateSelection();
						break;
					case MODE_UPGRADING:
						advanceUpgrade();
						updateSelection();
						break;
					default:
						updateSelection();
						break;
				}
				break;
		}
	}

	/** Advances the upgrade progress and upgrades the tower when done */
	private void advanceUpgrade() {
		// The upgrade is applied on the tick after buildTimer reaches buildTime, so one upgrade
		// takes buildTime + 1 updates; upgrade() then loads buildTime for the following level.
		if (buildTimer < buildTime) {
			buildTimer++;
		} else {
			buildTimer = 0;
			upgrade();
			mode = MODE_NEUTRAL;
		}
	}

	/** Advances the construction progress */
	private void advanceConstruction() {
		// Construction likewise takes constructTime + 1 updates; the timer returns to 0 when the
		// tower goes neutral.
		if (constructTimer < constructTime) {
			constructTimer++;
		} else {
			constructTimer = 0;
			mode = MODE_NEUTRAL;
		}
	}

	/** Towers under this mode are waiting for enemies to get into their attack range */
	private void updateBehaviour() {
		// Kind 9 refreshes its target list only on animation 1. updateDetonation() holds animation
		// 0 until cooldown reaches fireFrame, so the list stays frozen during that part of each
		// cycle, and detonation keeps cycling while the list is non-empty.
		switch (kind) {
			case 9:
				if (mainSprite.animIndex == 1) {
					findTargets();
				}
				if (!targets.isEmpty()) {
					updateDetonation();
				}
				break;
			case 10:
				updateSupply();
				break;
			default:
				// findTargets() must run first, because it sets target and hasTarget, which
				// fireAtTarget() uses in the same tick.
				findTargets();
				fireAtTarget();
				break;
		}
		// Animations advance here once per tick, after the behavior may have switched them.
		mainSprite.nextFrame();
	}

	/** Handles the drop sequence of kind 12, removing the tower at its end */
	private void updateSpawning() {
		// Phases by phaseTimer: ticks 0-49 fall 4 pixels each, taking yOffset from 200 to exactly
		// 0 after 50 ticks; 50-56 show animation 0, 57-206 animation 2, and 207-216 animation 3.
		// From 217 on, the unit is removed.
		if (phaseTimer >= 0 && phaseTimer < 50) {
			yOffset -= 4;
			if (mainSprite.animIndex != 1)
				mainSprite.setAnimation(1);
		} else if (phaseTimer >= 50 && phaseTimer < 57) {
			yOffset = 0;
			if (mainSprite.animIndex != 0)
				mainSprite.setAnimation(0);
		} else if (phaseTimer >= 57 && phaseTimer < 207) {
			yOffset = 0;
			if (mainSprite.animIndex != 2)
				mainSprite.setAnimation(2);
		} else if (phaseTimer >= 207 && phaseTimer < 217) {
			yOffset = 0;
			if (mainSprite.animIndex != 3)
				mainSprite.setAnimation(3);
		} else {
			// The contains() check makes removal and freeTile() happen once even if update() runs
			// again afterwards; phaseTimer keeps counting past 217.
			if (phaseTimer >= 217 && world.towers.contains(this)) {
				world.towers.remove(this);
				world.freeTile(posX, posY);
			}
		}
		phaseTimer++;
	}

	/** Draws the range mask */
	private void drawMask(Graphics g) {
		// Mask cell 0,0 sits radius tiles left of and above the tower's top-left, plus a 6-pixel
		// nudge. i steps along x and j along y, matching buildMask(), whose rows span the width
		// and cols the height.
		int startX = (posX - world.cameraX + 6) - radius * 32;
		int startY = (posY - world.cameraY + 6) - radius * 32;
		for (int i = 0; i < rangeMask.length; i++) {
			for (int j = 0; j < rangeMask[0].length; j++) {
				if (rangeMask[i][j]) {
					GfxUtil.drawImage(g, image, startX + i * 32, startY + j * 32, 0);
				}
			}
		}
	}

	/** Marks selected towers and displays their range of influence */
	private void drawSelection(Graphics g) {
		// Acts only when selected: draws the range mask and an outline the size of the footprint
		// (32x32, 64x64 or 32x64). Kind 10 has no mask, so only its outline is drawn.
		if (selected) {
			switch (kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 11:
					drawMask(g);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY - world.cameraY, 32, 32, 0x00FF00);
					return;
				case 5:
				case 7:
				case 8:
				case 9:
					drawMask(g);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY - world.cameraY, 64, 64, 0x00FF00);
					return;
				case 6:
					drawMask(g);
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY - world.cameraY, 32, 64, 0x00FF00);
					break;
				case 10:
					GfxUtil.drawOutlineRect(g, posX - world.cameraX, posY - world.cameraY, 32, 32, 0x00FF00);
					return;
			}
		}
	}

	/** Checks if specified point is within the attack range of this tower
	 * 
	 * @param radius Range (tiles)
	 * @param x Location to check (pixels)
	 * @param y Location to check (pixels)
	 * @return True if target point is within range, false otherwise
	 */
	private boolean isInRange(byte radius, int x, int y) {
		// Compares squared pixel distance from the footprint center with the squared tile range
		// times 1024, which is 32 squared, so no square root is needed. For kind 0, radius 3 gives
		// 9 * 1024 = 96 squared: a point 95 pixels away counts and one 96 away does not.
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 11:
				if (((x - centerX) * (x - centerX) + (y - centerY)
						* (y - centerY)) < (radiusSq * 1024)) {
					return true;
				}
				return false;
			// Kinds 5 to 9 use the height-widened rangeSq; kinds 10, 12 and any unlisted kind
			// never count as in range.
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (((x - centerX) * (x - centerX) + (y - centerY)
						* (y - centerY)) < (rangeSq * 1024)) {
					return true;
				}
				return false;
		}
		return false;
	}

	/** Sets the tower's aim direction, using a simple dynamic angular quadrant system
	 * 
	 * @param dx Difference in pixels
	 * @param dy Difference in pixels
	 */
	private void setDirection(int dx, int dy) {
		// Splits the plane along both diagonals in screen space, where y grows downward: dy >=
		// |dx| is below (1), dy < -|dx| above (0), dx < dy < -dx left (2), and -dx < dy < dx right
		// (3). For example, dx 10, dy -3 gives 3. Points on the two upper diagonals, such as dx 5,
		// dy -5, match no branch and keep the current animation; dx = dy = 0 gives 1.
		if (dy >= dx && dy >= -dx) {
			if (mainSprite.animIndex != 1)
				mainSprite.setAnimation(1);
		} else if (dy < dx && dy < -dx) {
			if (mainSprite.animIndex != 0)
				mainSprite.setAnimation(0);
		} else if (dy < -dx && dy > dx) {
			if (mainSprite.animIndex != 2)
				mainSprite.setAnimation(2);
		} else if (dy < dx && dy > -dx) {
			if (mainSprite.animIndex != 3)
				mainSprite.setAnimation(3);
		}
	}

	/** Sets the tower's weapon direction, using a simple dynamic angular quadrant system
	 * 
	 * @param dx Difference in pixels
	 * @param dy Difference in pixels
	 */
	private void setAttackDirection(int dx, int dy) {
		// Uses the same quadrants for the attack animations: above 4, below 5, left 6, right 7.
		// Kinds 9, 10 and any unlisted kind are left unchanged.
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
				if (dy >= dx && dy >= -dx) {
					if (mainSprite.animIndex != 5) {
						mainSprite.setAnimation(5);
					}
				} else if (dy < dx && dy < -dx) {
					if (mainSprite.animIndex != 4) {
						mainSprite.setAnimation(4);
					}
				} else if (dy < -dx && dy > dx) {
					if (mainSprite.animIndex != 6) {
						mainSprite.setAnimation(6);
					}
				} else if (dy < dx && dy > -dx) {
					if (mainSprite.animIndex != 7) {
						mainSprite.setAnimation(7);
					}
				}
				// When a diagonal tie left an idle animation 0-3 in place, this moves it to its
				// attack counterpart by adding 4.
				switch (mainSprite.animIndex) {
					case 0:
						mainSprite.setAnimation(4);
						break;
					case 1:
						mainSprite.setAnimation(5);
						break;
					case 2:
						mainSprite.setAnimation(6);
						break;
					case 3:
						mainSprite.setAnimation(7);
						break;
				}
		}
	}

	/** Collects enemies within range, and prioritizes potential targets */
	private void findTargets() {
		// Checks every enemy. In-range enemies whose ground flag matches targetsGround or
		// targetsAir join targets once, and out-of-range enemies leave; an in-range enemy of the
		// wrong type is neither added nor removed.
		Enemy e = null;
		for (int i = 0; i < world.enemies.size; i++) {
			e = (Enemy) world.enemies.get(i);
			int dx = e.posX;
			int dy = e.posY;
			if (isInRange(radius, dx, dy)) {
				if (e.groundUnit && targetsGround) {
					if (!targets.contains(e)) {
						targets.add(e);
					}
				} else if (targetsAir && !e.groundUnit) {
					if (!targets.contains(e)) {
						targets.add(e);
					}
				}
			} else {
				if (targets.contains(e)) {
					targets.remove(e);
				}
			}
		}
		// e is null only when world.enemies is empty. The target becomes the listed enemy with the
		// smallest id, and it is never cleared here, so it keeps the last enemy once the list
		// empties.
		if (e != null && targets.size > 0) {
			target = (Enemy) targets.get(0);
			if (targets.size > 1) {
				for (int i = 0; i < targets.size; i++) {
					if (target.id > ((Enemy) targets.get(i)).id) {
						target = (Enemy) targets.get(i);
					}
				}
			}
		}
		// hasTarget reflects the list size before the purge below.
		if (targets.size == 0) {
			hasTarget = false;
		} else {
			hasTarget = true;
		}
		// Enemies that have left world.enemies are dropped after target was chosen, so target can
		// still name one of them this tick; the direct-hit branch of fireAtTarget() checks
		// world.enemies.contains(target) before hitting.
		if (targets.size > 0) {
			for (int i = 0; i < targets.size; i++) {
				Enemy foe = (Enemy) targets.get(i);
				if (!world.enemies.contains(foe)) {
					targets.remove(foe);
				}
			}
		} else {
			// An empty list puts kind 9 back on animation 1, which lets it keep searching on later
			// ticks.
			if (kind == 9) {
				mainSprite.setAnimation(1);
			}
		}
	}

	/** Launches projectiles - tower attack routine */
	private void fireAtTarget() {
		// cooldown climbs to cooldownMax and, once there, resets to 0 only when a target exists;
		// the shot happens in the same call, at cooldown 0. With cooldownMax 10 (kind 0, level 0)
		// and a steady target, shots come every 11 ticks.
		if (cooldown < cooldownMax) {
			cooldown++;
		} else {
			if (hasTarget) {
				cooldown = 0;
			}
		}
		// For kinds other than 7, from cooldown 0 up to fireFrame the idle-facing animation tracks
		// the target and is saved in lastDirection. Later in the cycle the attack-facing animation
		// is shown, or animation 6 when target is null.
		if (kind != 7) {
			if (cooldown <= fireFrame) {
				if (hasTarget && target != null) {
					setDirection(target.posX - centerX,	target.posY - centerY);
					lastDirection = (byte) mainSprite.animIndex;
				}
			} else {
				if (target != null) {
					setAttackDirection(target.posX - centerX, target.posY - centerY);
				} else {
					if (mainSprite.animIndex != 6) {
						mainSprite.setAnimation(6);
					}
				}
			}
		} else {
			// Kind 7 keeps the idle-facing set 0-3 while it has a target, which drawActive() uses
			// to place its beam.
			if (target != null && hasTarget) {
				setDirection(target.posX - centerX, target.posY - centerY);
				lastDirection = (byte) mainSprite.animIndex;
			} else {
				if (target != null) {
					setAttackDirection(target.posX - centerX, target.posY - centerY);
				} else {
					mainSprite.setAnimation(6);
				}
			}
		}
		if (cooldown == 0 && hasTarget) {
			switch (kind) {
				// Direct-hit kinds show an effect at the target and then apply slow, the stun
				// roll, the kill roll and armor reduction, all before damage, so a reduction
				// already counts for this hit.
				case 0:
				case 1:
				case 3:
				case 7:
				case 11:
					if (target != null && world.enemies.contains(target)) {
						world.effects.add(new Effect(world, (byte) 0, target.posX, target.posY));
						if (slows) {
							target.applySlow(slowStrength, slowDuration);
						}
						if (stuns) {
							// A roll of ImageLoader.random(100) below stunChance freezes the
							// target; kind 1 uses 10 and kind 11 uses 15.
							if (ImageLoader.random(100) < stunChance) {
								target.applyFreeze(stunDuration);
							}
						}
						if (killsOutright) {
							if (ImageLoader.random(100) < killChance) {
								target.killInstantly();
							}
						}
						if (reducesArmor) {
							target.reduceArmor(armorReduction);
						}
						// Kind 7 is the only kind for which ignoresArmor is true.
						if (ignoresArmor) {
							target.takeDamage(attackPower);
						} else {
							target.takeHitWithArmor(attackPower);
						}
					}
					break;
				case 2:
					if (target != null) {
						world.bullets.add(new Projectile((byte) 2, world, posX, posY, target, lastDirection, this));
					}
					break;
				case 4:
					if (target != null) {
						// Kind 4 places its type 5 projectile at a muzzle offset chosen by
						// lastDirection 0-3; for example, facing 3 spawns at posX + 55, posY + 11.
						switch (lastDirection) {
							case 0:
								world.bullets.add(new Projectile((byte) 5,	world, posX + 16, posY - 2, target, lastDirection, this));
							break;
							case 1:
								world.bullets.add(new Projectile((byte) 5,	world, posX + 16, posY + 37, target, lastDirection, this));
							break;
							case 2:
								world.bullets.add(new Projectile((byte) 5,	world, posX - 25, posY + 10, target, lastDirection, this));
							break;
							case 3:
								world.bullets.add(new Projectile((byte) 5,	world, posX + 55, posY + 11, target, lastDirection, this));
							break;
						}
					}
					break;
				case 5:
				case 8:
					if (target != null) {
						// Kinds 5 and 8 accept both facing sets, idle 0-3 and attack 4-7, and
						// spawn the type 0 projectile 50 pixels out from posX/posY in that
						// direction.
						switch (lastDirection) {
							case 0:
							case 4:
								world.bullets.add(new Projectile((byte) 0, world, posX, posY - 50, target, lastDirection, this));
							break;
							case 1:
							case 5:
								world.bullets.add(new Projectile((byte) 0, world, posX, posY + 50, target, lastDirection, this));
							break;
							case 2:
							case 6:
								world.bullets.add(new Projectile((byte) 0, world, posX - 50, posY, target, lastDirection, this));
							break;
							case 3:
							case 7:
								world.bullets.add(new Projectile((byte) 0, world, posX + 50, posY, target, lastDirection, this));
							break;
						}
					}
					break;
				case 6:
					if (target != null) {
						world.bullets.add(new Projectile((byte) 1, world, posX, posY, target, lastDirection, this));
					}
					break;
			}
		}
	}

	/** Supply logic routine - give gold to player */
	private void updateSupply() {
		// Same counter as firing, but with no target needed: every cooldownMax + 1 ticks the tower
		// adds attackPower gold and shows it in a type 6 effect 32 pixels above. At level 0 that
		// is 7 gold every 81 ticks.
		if (cooldown < cooldownMax) {
			cooldown++;
		} else {
			cooldown = 0;
			world.economy.addGold(attackPower);
			world.effects.add(new Effect(world, (byte) 6, posX + 16, posY - 32, attackPower));
		}
	}

	/** Projectile detonation sequence */
	private void updateDetonation() {
		// One cycle lasts cooldownMax + 1 ticks: animation 0 until cooldown reaches fireFrame,
		// then animation 1, one type 4 projectile exactly at cooldown == fireFrame, and a reset
		// tick at the end. For kind 9 at level 0 (100 and 15), the launch comes on the 16th tick
		// of each 101-tick cycle.
		if (cooldown < cooldownMax) {
			if (cooldown < fireFrame) {
				if (mainSprite.animIndex != 0) {
					mainSprite.setAnimation(0);
				}
			} else {
				if (mainSprite.animIndex != 1) {
					mainSprite.setAnimation(1);
				}
			}
			if (cooldown == fireFrame) {
				world.bullets.add(new Projectile((byte) 4, world, posX, posY, target, lastDirection, this));
			}
			cooldown++;
		} else {
			cooldown = 0;
		}
	}

	/** Upgrade tower - increase damage and fire-rate with levels */
	public final void upgrade() {
		// The level is capped at 3. Each step reloads every level-dependent stat and the next
		// upgrade's buildTime, which getUpgradeTime() gives as 0 once level 3 is reached.
		if (level < 3) {
			level++;
			buildTime = getUpgradeTime();
			buildTimer = 0;
			cooldownMax = getFireDelay(kind, level);
			attackPower = getAttackPower(kind, level);
			radius = getRadius(kind);
			radiusSq = radius * radius;
			rangeSq = (radius + heightTiles) * (radius + heightTiles);
			// The range tables and mask are rebuilt together, so isInRange() and drawMask() stay
			// consistent with radius.
			rangeMask = buildMask(radius, heightTiles, widthTiles);
			attackPower = getAttackPower(kind, level);
			armorReduction = getArmorReduction(kind, level);
		}
	}

	/** Selects the current tower if the cursor is pointing at it - selected structures display visual effects */
	private void updateSelection() {
		// A tower is selected only when the cursor's pixel position equals the top-left corner of
		// one of its tiles.
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
			case 12:
				if (posX == world.cursorX && posY == world.cursorY) {
					if (!selected) {
						selected = true;
					}
				} else {
					if (selected) {
						selected = false;
					}
				}
				break;
			case 5:
			case 7:
			case 8:
			case 9:
				// 2x2 kinds test all four of their tiles.
				if (posX == world.cursorX && posY == world.cursorY
						|| posX + 32 == world.cursorX && posY == world.cursorY
						|| posX == world.cursorX && posY + 32 == world.cursorY
						|| posX + 32 == world.cursorX && posY + 32 == world.cursorY) {
					if (!selected) {
						selected = true;
					}
				} else {
					if (selected) {
						selected = false;
					}
				}
				break;
			case 6:
				// Kind 6 tests its two vertically stacked tiles.
				if (posX == world.cursorX && posY == world.cursorY || posX == world.cursorX && posY + 32 == world.cursorY) {
					if (!selected) {
						selected = true;
					}
				} else {
					if (selected) {
						selected = false;
					}
				}
				break;
		}
	}

	/* BEGIN TOWER SPECIFICATIONS
	 * The following methods provide statistical values for towers.
	 */

	/* Generate range mask with cropped corners */
	public final static boolean[][] buildMask(byte radius, byte heightTiles, byte widthTiles) {
		// rows run along x (width) and cols along y (height), so the grid is the footprint padded
		// by radius tiles on every side.
		byte rows = (byte) (radius * 2 + widthTiles);
		byte cols = (byte) (radius * 2 + heightTiles);
		boolean[][] mask = new boolean[rows][cols];
		// A cell is kept only if its Manhattan distance to every grid corner is at least crop =
		// radius / 2 + 1. For radius 3 on a 1x1 tower the grid is 7x7 and crop is 2, so each
		// corner loses the 3 cells whose index sum is 0 or 1, leaving 37 of 49.
		byte crop = (byte) (radius / 2 + 1);
		for (byte i = 0; i < rows; i++) {
			for (byte j = 0; j < cols; j++) {
				if (i + j > crop - 1 && (rows - 1 - i) + j > crop - 1
						&& i + (cols - 1 - j) > crop - 1
						&& (rows - 1 - i) + (cols - 1 - j) > crop - 1) {
					mask[i][j] = true;
				} else {
					mask[i][j] = false;
				}
			}
		}
		return mask;
	}

	/**
	 * Attack radius in tiles for each kind; kinds 10 and 12 fall through to 0.
	 */
	public final static byte getRadius(byte kind) {
		switch (kind) {
			case 0:
				return 3;
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 4;
			case 8:
				return 4;
			case 9:
				return 12;
			case 11:
				return 4;
		}
		return 0;
	}

	/**
	 * Kinds 2 and 5, and any unlisted kind such as 10 or 12, ignore air units.
	 */
	public final static boolean targetsAir(byte kind) {
		switch (kind) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
				return true;
			case 2:
			case 5:
				return false;
		}
		return false;
	}

	/**
	 * Every kind except 8 hits ground units, so kind 8 attacks air units only.
	 */
	public final static boolean targetsGround(byte kind) {
		switch (kind) {
			case 8:
				return false;
		}
		return true;
	}

	/**
	 * Footprint height in tiles: 1 for kinds 0-4, 10 and 11, 2 for kinds 5 to 9, and 0 otherwise.
	 */
	public final static byte getHeightTiles(byte kind) {

		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
				return 1;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return 2;
		}
		return 0;
	}

	/**
	 * Kind 6 is 1 wide but 2 tall (see getHeightTiles), the only non-square footprint.
	 */
	public final static byte getWidthTiles(byte kind) {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 10:
			case 11:
				return 1;
			case 5:
			case 7:
			case 8:
			case 9:
				return 2;
		}
		return 0;
	}

	/**
	 * Construction ticks as a multiple of Balance.getTimeScale(); kind 0 takes 5 units, so with a
	 * scale of 10 it builds in 50 ticks plus the tick that switches mode.
	 */
	private int getConstructTime(byte kind) {
		int gain = Balance.getTimeScale();
		switch (kind) {
			case 0:
				return gain * 5;
			case 1:
				return gain * 4;
			case 2:
				return gain * 6;
			case 3:
				return gain * 8;
			case 4:
				return gain * 15;
			case 5:
				return gain * 9;
			case 6:
				return gain * 8;
			case 7:
				return gain * 12;
			case 8:
				return gain * 6;
			case 9:
				return gain * 20;
			case 10:
				return gain * 10;
			case 11:
				return gain * 7;
		}
		return 0;
	}

	/**
	 * Indexed by the current level, so it returns the time needed to reach the next level; level 3
	 * yields 0.
	 */
	public final int getUpgradeTime() {
		switch (level) {
			case 0:
				return getBuildTimeLevel0();
			case 1:
				return getBuildTimeLevel1();
			case 2:
				return getBuildTimeLevel2();
		}
		return 0;
	}

	private int getBuildTimeLevel0() {
		int gain = Balance.getTimeScale();
		switch (kind) {
			case 0:
				return 4 * gain;
			case 1:
				return 3 * gain;
			case 2:
				return 5 * gain;
			case 3:
				return 7 * gain;
			case 4:
				return 7 * gain;
			case 5:
				return 8 * gain;
			case 6:
				return 4 * gain;
			case 7:
				return 8 * gain;
			case 8:
				return 2 * gain;
			case 9:
				return 8 * gain;
			case 10:
				return 10 * gain;
			case 11:
				return 2 * gain;
		}
		return 0;
	}

	private int getBuildTimeLevel1() {
		int gain = Balance.getTimeScale();
		switch (kind) {
			case 0:
				return 8 * gain;
			case 1:
				return 6 * gain;
			case 2:
				return 10 * gain;
			case 3:
				return 15 * gain;
			case 4:
				return 15 * gain;
			case 5:
				return 15 * gain;
			case 6:
				return 8 * gain;
			case 7:
				return 15 * gain;
			case 8:
				return 3 * gain;
			case 9:
				return 16 * gain;
			case 10:
				return 10 * gain;
			case 11:
				return 4 * gain;
		}
		return 0;
	}

	/**
	 * Time from level 2 to 3; kind 10 takes 10 units at every level.
	 */
	private int getBuildTimeLevel2() {
		int gain = Balance.getTimeScale();
		switch (kind) {
			case 0:
				return 8 * gain;
			case 1:
				return 14 * gain;
			case 2:
				return 22 * gain;
			case 3:
				return 30 * gain;
			case 4:
				return 30 * gain;
			case 5:
				return 30 * gain;
			case 6:
				return 15 * gain;
			case 7:
				return 30 * gain;
			case 8:
				return 4 * gain;
			case 9:
				return 30 * gain;
			case 10:
				return 10 * gain;
			case 11:
				return 8 * gain;
		}
		return 0;
	}

	/**
	 * Horizontal center of the footprint: +16 for one-tile-wide kinds (including 6), +32 for
	 * two-wide kinds, and posX itself for anything else, such as kind 12.
	 */
	private int getCenterX() {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
				return posX + 16;
			case 5:
			case 7:
			case 8:
			case 9:
				return posX + 32;
			case 6:
				return posX + 16;
		}
		return posX;
	}

	/**
	 * Vertical center: kind 6 uses +32 because it is two tiles tall.
	 */
	private int getCenterY() {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
				return posY + 16;
			case 5:
			case 7:
			case 8:
			case 9:
				return posY + 32;
			case 6:
				return posY + 32;
		}
		return posY;
	}

	/**
	 * Damage per hit for levels 0 to 3, or gold per payout for kind 10; any other level gives 0.
	 */
	public final static int getAttackPower(byte kind, byte level) {
		switch (level) {
			case 0:
				return getAttackPowerLevel0(kind);
			case 1:
				return getAttackPowerLevel1(kind);
			case 2:
				return getAttackPowerLevel2(kind);
			case 3:
				return getAttackPowerLevel3(kind);
		}
		return 0;
	}

	private static int getAttackPowerLevel0(byte kind) {
		switch (kind) {
			case 0:
				return 18;
			case 1:
				return 10;
			case 2:
				return 48;
			case 3:
				return 29;
			case 4:
				return 100;
			case 5:
				return 80;
			case 6:
				return 48;
			case 7:
				return 37;
			case 8:
				return 43;
			case 9:
				return 300;
			case 10:
				return 7;
			case 11:
				return 50;
		}
		return 0;
	}

	private static int getAttackPowerLevel1(byte kind) {
		switch (kind) {
			case 0:
				return 22;
			case 1:
				return 12;
			case 2:
				return 58;
			case 3:
				return 35;
			case 4:
				return 120;
			case 5:
				return 96;
			case 6:
				return 58;
			case 7:
				return 45;
			case 8:
				return 52;
			case 9:
				return 360;
			case 10:
				return 7;
			case 11:
				return 60;
		}
		return 0;
	}

	private static int getAttackPowerLevel2(byte kind) {
		switch (kind) {
			case 0:
				return 30;
			case 1:
				return 17;
			case 2:
				return 82;
			case 3:
				return 50;
			case 4:
				return 170;
			case 5:
				return 136;
			case 6:
				return 82;
			case 7:
				return 63;
			case 8:
				return 73;
			case 9:
				return 510;
			case 10:
				return 8;
			case 11:
				return 85;
		}
		return 0;
	}

	/**
	 * Level 3 values are between about 2.7 and 3 times the level 0 values, for example kind 0 goes
	 * from 18 to 55, except kind 10, which goes from 7 to 8.
	 */
	private static int getAttackPowerLevel3(byte kind) {
		switch (kind) {
			case 0:
				return 55;
			case 1:
				return 27;
			case 2:
				return 130;
			case 3:
				return 79;
			case 4:
				return 270;
			case 5:
				return 216;
			case 6:
				return 130;
			case 7:
				return 100;
			case 8:
				return 116;
			case 9:
				return 810;
			case 10:
				return 8;
			case 11:
				return 135;
		}
		return 0;
	}

	/**
	 * Ticks between shots, used as cooldownMax; a shot actually repeats every value + 1 ticks.
	 */
	public final static int getFireDelay(byte kind, byte level) {
		switch (level) {
			case 0:
				return getFireDelayLevel0(kind);
			case 1:
				return getFireDelayLevel1(kind);
			case 2:
				return getFireDelayLevel2(kind);
			case 3:
				return getFireDelayLevel3(kind);
		}
		return 0;
	}

	/**
	 * Levels 2 and 3 differ only for kind 5, which uses 18 and 16.
	 */
	private static int getFireDelayLevel3(byte kind) {
		switch (kind) {
			case 0:
				return 8;
			case 1:
				return 4;
			case 2:
				return 20;
			case 3:
				return 7;
			case 4:
				return 30;
			case 5:
				return 16;
			case 6:
				return 16;
			case 7:
				return 4;
			case 8:
				return 4;
			case 9:
				return 85;
			case 10:
				return 70;
			case 11:
				return 7;
		}
		return 0;
	}

	private static int getFireDelayLevel2(byte kind) {
		switch (kind) {
			case 0:
				return 8;
			case 1:
				return 4;
			case 2:
				return 20;
			case 3:
				return 7;
			case 4:
				return 30;
			case 5:
				return 18;
			case 6:
				return 16;
			case 7:
				return 4;
			case 8:
				return 4;
			case 9:
				return 85;
			case 10:
				return 70;
			case 11:
				return 7;
		}
		return 0;
	}

	/**
	 * Levels 0 and 1 differ only for kind 4, which uses 40 and 35.
	 */
	private static int getFireDelayLevel1(byte kind) {
		switch (kind) {
			case 0:
				return 10;
			case 1:
				return 5;
			case 2:
				return 22;
			case 3:
				return 8;
			case 4:
				return 35;
			case 5:
				return 20;
			case 6:
				return 20;
			case 7:
				return 4;
			case 8:
				return 5;
			case 9:
				return 100;
			case 10:
				return 80;
			case 11:
				return 8;
		}
		return 0;
	}

	private static int getFireDelayLevel0(byte kind) {
		switch (kind) {
			case 0:
				return 10;
			case 1:
				return 5;
			case 2:
				return 22;
			case 3:
				return 8;
			case 4:
				return 40;
			case 5:
				return 20;
			case 6:
				return 20;
			case 7:
				return 4;
			case 8:
				return 5;
			case 9:
				return 100;
			case 10:
				return 80;
			case 11:
				return 8;
		}
		return 0;
	}

	/**
	 * Cooldown tick that divides each cycle: fireAtTarget() switches from idle-facing to
	 * attack-facing after it, and for kind 9 it is the detonation launch point.
	 */
	public final static int getFireFrame(byte kind) {
		switch (kind) {
			case 0:
			case 1:
			case 3:
				return 2;
			case 2:
			case 4:
				return 1;
			case 5:
			case 6:
			case 7:
			case 8:
				return 3;
			case 9:
				return 15;
			case 10:
			case 11:
				return 3;
		}
		return 0;
	}

	/**
	 * One-time build price per kind; any unlisted kind costs 0.
	 */
	public final static int getBuildCost(byte kind) {
		switch (kind) {
			case 0:
				return 100;
			case 1:
				return 150;
			case 2:
				return 120;
			case 3:
				return 250;
			case 4:
				return 400;
			case 5:
				return 300;
			case 6:
				return 200;
			case 7:
				return 500;
			case 8:
				return 180;
			case 9:
				return 600;
			case 10:
				return 300;
			case 11:
				return 250;
		}
		return 0;
	}
	
	/**
	 * Price of the next upgrade, indexed by the current level; level 3 returns 0.
	 */
	public final int getUpgradePrice() {
		switch (level) {
			case 0:
				return getUpgradePriceLevel0(kind);
			case 1:
				return getUpgradePriceLevel1(kind);
			case 2:
				return getUpgradePriceLevel2(kind);
		}
		return 0;
	}

	/**
	 * Every level 0 price is 20% of the build cost; for example, kind 0 costs 100 and upgrades for
	 * 20.
	 */
	private static int getUpgradePriceLevel0(byte kind) {
		switch (kind) {
			case 0:
				return 20;
			case 1:
				return 30;
			case 2:
				return 24;
			case 3:
				return 50;
			case 4:
				return 80;
			case 5:
				return 60;
			case 6:
				return 40;
			case 7:
				return 100;
			case 8:
				return 36;
			case 9:
				return 120;
			case 10:
				return 60;
			case 11:
				return 50;
		}
		return 0;
	}

	/**
	 * Every level 1 price is half of the build cost.
	 */
	private static int getUpgradePriceLevel1(byte kind) {
		switch (kind) {
			case 0:
				return 50;
			case 1:
				return 75;
			case 2:
				return 60;
			case 3:
				return 125;
			case 4:
				return 200;
			case 5:
				return 150;
			case 6:
				return 100;
			case 7:
				return 250;
			case 8:
				return 90;
			case 9:
				return 300;
			case 10:
				return 150;
			case 11:
				return 125;
		}
		return 0;
	}

	/**
	 * Each level 2 price equals the build cost except for kind 4, which pays 250 instead of 400.
	 */
	private static int getUpgradePriceLevel2(byte kind) {
		switch (kind) {
			case 0:
				return 100;
			case 1:
				return 150;
			case 2:
				return 120;
			case 3:
				return 250;
			case 4:
				return 250;
			case 5:
				return 300;
			case 6:
				return 200;
			case 7:
				return 500;
			case 8:
				return 180;
			case 9:
				return 600;
			case 10:
				return 300;
			case 11:
				return 250;
		}
		return 0;
	}

	/**
	 * Refund for selling at the current level, 0 for any level outside 0-3.
	 */
	public final int getSellPrice() {
		switch (level) {
			case 0:
				return getSellPriceLevel0(kind);
			case 1:
				return getSellPriceLevel1(kind);
			case 2:
				return getSellPriceLevel2(kind);
			case 3:
				return getSellPriceLevel3(kind);
		}
		return 0;
	}

	/**
	 * Level 0 refunds exactly half of the build cost.
	 */
	private static int getSellPriceLevel0(byte kind) {
		switch (kind) {
			case 0:
				return 50;
			case 1:
				return 75;
			case 2:
				return 60;
			case 3:
				return 125;
			case 4:
				return 200;
			case 5:
				return 150;
			case 6:
				return 100;
			case 7:
				return 250;
			case 8:
				return 90;
			case 9:
				return 300;
			case 10:
				return 150;
			case 11:
				return 125;
		}
		return 0;
	}

	/**
	 * Higher levels refund about 60%, 85% and 135% of the build cost, rounded, for every kind but
	 * 7; for example kind 1 (cost 150) gives 90, 128 and 203.
	 */
	private static int getSellPriceLevel1(byte kind) {
		switch (kind) {
			case 0:
				return 60;
			case 1:
				return 90;
			case 2:
				return 72;
			case 3:
				return 150;
			case 4:
				return 240;
			case 5:
				return 180;
			case 6:
				return 120;
			case 7:
				return 270;
			case 8:
				return 108;
			case 9:
				return 360;
			case 10:
				return 180;
			case 11:
				return 150;
		}
		return 0;
	}

	private static int getSellPriceLevel2(byte kind) {
		switch (kind) {
			case 0:
				return 85;
			case 1:
				return 128;
			case 2:
				return 102;
			case 3:
				return 213;
			case 4:
				return 340;
			case 5:
				return 255;
			case 6:
				return 170;
			case 7:
				return 383;
			case 8:
				return 153;
			case 9:
				return 510;
			case 10:
				return 255;
			case 11:
				return 213;
		}
		return 0;
	}

	private static int getSellPriceLevel3(byte kind) {
		switch (kind) {
			case 0:
				return 135;
			case 1:
				return 203;
			case 2:
				return 162;
			case 3:
				return 338;
			case 4:
				return 540;
			case 5:
				return 405;
			case 6:
				return 270;
			case 7:
				return 608;
			case 8:
				return 243;
			case 9:
				return 810;
			case 10:
				return 405;
			case 11:
				return 338;
		}
		return 0;
	}

	/**
	 * Population units used per kind; unlisted kinds use 0.
	 */
	public final static byte getPopulation(byte kind) {
		switch (kind) {
			case 0:
				return 1;
			case 1:
				return 1;
			case 2:
				return 1;
			case 3:
				return 2;
			case 4:
				return 1;
			case 5:
				return 4;
			case 6:
				return 6;
			case 7:
				return 4;
			case 8:
				return 2;
			case 9:
				return 6;
			case 10:
				return 2;
			case 11:
				return 2;
		}
		return 0;
	}

	/**
	 * Only kind 7; fireAtTarget() then calls takeDamage instead of takeHitWithArmor.
	 */
	public final static boolean ignoresArmor(byte kind) {
		switch (kind) {
			case 7:
				return true;
		}
		return false;
	}

	/**
	 * Kinds 1 and 11, paired with getStunChance() and getStunDuration().
	 */
	public final static boolean stunsTargets(byte kind) {
		switch (kind) {
			case 1:
			case 11:
				return true;
		}

		return false;
	}

	/**
	 * Only kind 4, paired with a 4% chance from getKillChance().
	 */
	public final static boolean killsOutright(byte kind) {
		switch (kind) {
			case 4:
				return true;
		}
		return false;
	}

	/**
	 * Only kind 5, with the amount from getArmorReduction().
	 */
	public final static boolean reducesArmor(byte kind) {
		switch (kind) {
			case 5:
				return true;
		}
		return false;
	}

	/**
	 * 5 time units for kinds 3 and 5, scaled like the build times.
	 */
	public final static int getSlowDuration(byte kind) {
		switch (kind) {
			case 3:
			case 5:
				return 5 * Balance.getTimeScale();
		}
		return 0;
	}

	/**
	 * Only kind 3; the direct-hit branch of fireAtTarget() applies slow only when this flag is
	 * true.
	 */
	public final static boolean slowsTargets(byte kind) {
		switch (kind) {
			case 3:
				return true;
		}
		return false;
	}

	/**
	 * Slow percentage: 30 for kind 3 and 10 for kind 5.
	 */
	public final static int getSlowStrength(byte kind) {
		switch (kind) {
			case 3:
				return 30;
			case 5:
				return 10;
		}
		return 0;
	}

	/**
	 * 2 time units for kinds 1 and 11.
	 */
	public final static int getStunDuration(byte kind) {
		switch (kind) {
			case 1:
			case 11:
				return 2 * Balance.getTimeScale();
		}
		return 0;
	}

	/**
	 * Percent chance per hit: 10 for kind 1 and 15 for kind 11.
	 */
	public final static int getStunChance(byte kind) {
		switch (kind) {
			case 1:
				return 10;
			case 11:
				return 15;
		}
		return 0;
	}

	/**
	 * Percent chance per hit for an instant kill.
	 */
	public final static int getKillChance(byte kind) {
		switch (kind) {
			case 4:
				return 4;
		}
		return 0;
	}

	/**
	 * 2 armor points per level for kind 5: 0, 2, 4 and 6 at levels 0 to 3.
	 */
	public final static int getArmorReduction(byte kind, byte level) {
		switch (kind) {
			case 5:
				return 2 * level;
		}
		return 0;
	}

	/**
	 * True only in MODE_NEUTRAL, which includes kind 12 because it never leaves the default mode.
	 */
	public final boolean isIdle() {
		if (mode == MODE_NEUTRAL) {
			return true;
		}
		return false;
	}

}
