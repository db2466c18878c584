/*
 * Models one enemy walking a tile map. update first runs the slow and freeze timers, then turns
 * the enemy by the tile attribute under it, then moves it speed pixels in its direction. Static
 * tables keyed by type give speed, health, armor, ground or air, immunities, kill score and exit
 * damage, and reset combines them with the wave level. Damage methods lower health and call die,
 * which pays gold, adds score or moves, removes the enemy from game.enemies and adds two effects.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {

	public GameStage game;
	// built-in
	public SpriteAnimator spriteAnimation;
	public SpriteAnimator freezeAnimation;
	public SpriteAnimator slowAnimation;
	// char states
	private byte direction; // current direction

	/**
	 * Each constructor call takes the current value and then increments it, so the first enemy
	 * built gets id 0.
	 */
	public static int idCounter = 0; // will increase every enemy spawn
	public int id; // id of this enemy
	// paths
	public int posX, posY; // current pos
	public byte type; // type= enemy ID

	private byte level;
	/**
	 * Set to 0 while frozen, and reduced by slowStrength percent while slowed and not frozen.
	 */
	private int speed; // pixels moved per update
	private int health; // current lives
	private int maxHealth; // max lives for the health bar
	private int armor;
	private int scaling;
	public boolean groundUnit;

	private boolean slowed;
	private boolean frozen;
	private int slowDuration;
	private int freezeDuration;
	private int slowTicks;
	private int freezeTicks;
	/**
	 * Percent of base speed removed while slowed. It keeps the highest strength applied since the
	 * slow began and returns to 0 when the slow expires.
	 */
	private int slowStrength;
	private boolean immuneToSlow;
	private boolean immuneToInstantKill;
	private boolean immuneToFreeze;

	public Enemy(byte type, GameStage game, int x, int y, byte level, byte dir,
				 Sprite sprite, int scaling) {

		this.game = game;

		this.type = type;

		spriteAnimation = new SpriteAnimator(sprite);
		freezeAnimation = new SpriteAnimator(game.enemyStopSprite);

		this.posX = x;
		this.posY = y;

		this.direction = dir;

		// increase ids with every different enemy
		id = idCounter++;
		this.level = level;
		this.scaling = scaling;
		// reset derives stats and the starting animation from type, level, scaling and direction,
		// so those must be assigned before this call.
		reset();
	}

	// -----------------------------------------------
	// ! base
	// -----------------------------------------------

	public final void reset() {

		// reset enemy fields
		slowAnimation = new SpriteAnimator(game.enemySlowdownSprite);
		this.speed = getSpeed(type); // base speed
		// For example, type 1, level 4, scaling 2 and base 10 gives 10 + 4 × (2 + 5) = 38 from
		// accumulateHealth, plus 2 × 4, for 46.
		this.health = computeHealth(type, level, scaling, game.game.saveData.enemyBaseHealth); // current hp
		this.maxHealth = health;
		this.armor = computeArmor(type, level);
		this.groundUnit = isGroundType(type);
		this.slowTicks = 0;
		this.freezeTicks = 0;
		this.slowed = false;
		this.frozen = false;
		this.immuneToSlow = isSlowImmuneType(type);
		this.immuneToInstantKill = isInstantKillImmuneType(type);
		this.immuneToFreeze = isFreezeImmuneType(type);

		// walking animation for the starting direction
		switch (direction) {

			// Directions 1 to 4 move up, down, left and right in update, and each uses walk
			// animation direction − 1. Any other value keeps the sprite's current animation.
			case 1:

				spriteAnimation.setAnimation(0);
				break;

			case 2:

				spriteAnimation.setAnimation(1);
				break;

			case 3:

				spriteAnimation.setAnimation(2);
				break;

			case 4:

				spriteAnimation.setAnimation(3);
				break;
		}
	}

	public final void draw(Graphics g) {
		// The enemy and its bars are drawn only when its position is inside the 320 by 240 view.
		// The left edge counts as inside and the top edge does not.
		if (posX >= game.cameraX && posX < game.cameraX + 320
				&& posY > game.cameraY && posY < game.cameraY + 240) {

			// draw the enemy
			spriteAnimation.drawAndAdvance(g, posX - game.cameraX, posY - game.cameraY);

			// draw health bar
			GfxUtil.drawOutlineRect(g, posX - 15
					- game.cameraX, posY + 16 - 4
					- game.cameraY, 30, 4, 0);
			// The fill is 28 pixels scaled by remaining health inside the 30-pixel outline. For
			// example, 46 of 92 health gives 14 pixels.
			GfxUtil.drawOutlineRect(g, posX - 14
					- game.cameraX, posY + 16 - 3
					- game.cameraY, 28 * health / maxHealth,
					2, 0xFF0000);

			if (frozen) {
				freezeAnimation.drawAndAdvance(g, posX - game.cameraX, posY - game.cameraY);
			}

			if (slowed) {
				slowAnimation.drawAndAdvance(g, posX - game.cameraX, posY - game.cameraY);
			}
		}

		// The debug values are drawn even when the enemy is off screen.
		if (Balance.debugOverlay) {
			int color = g.getColor();
			g.setColor(0xFFFFFF);
			g.drawString(health + "", posX  - game.cameraX, posY - game.cameraY, 0);
			g.drawString(armor + "", posX  - game.cameraX, posY - game.cameraY + Balance.fontHeight, 0);
			g.drawString(level + "", posX  - game.cameraX, posY - game.cameraY + 2 * Balance.fontHeight, Graphics.TOP | Graphics.LEFT);
			g.setColor(color);
		}
	}

	public final void update() {
		// check status effects

		if (slowed) {
			// For example, base speed 5 and strength 40 give 5 × 60 / 100 = 3 with integer
			// division. While frozen, speed stays at the 0 that applyFreeze set.
			if (slowTicks < slowDuration) {
				if (!frozen)
					speed = getSpeed(type) * (100 - slowStrength) / 100;
				slowTicks++;
			} else {
				slowed = false;
				slowStrength = 0;
				if (!frozen)
					speed = getSpeed(type);
			}
		}

		if (frozen) {
			if (freezeTicks < freezeDuration) {
				freezeTicks++;
			} else {
				// When a freeze ends on an enemy that is not slowed, it gets its base speed back
				// in the same update.
				frozen = false;
				if (!slowed)
					speed = getSpeed(type);
				else {
					speed = speed * (100 - slowStrength) / 100;
				}
			}
		}

		// Tiles are 32 pixels, so posX 70 reads column 2. The lookup is skipped once the position
		// divides past the map's columns or rows.
		if (posX / 32 < game.map.cols
				&& posY / 32 < game.map.rows) {
			// handle states based on attributes
			switch (game.map.getAttribute(posX / 32, posY / 32)) {

				// if enemy on the tile with proper attribute,
				// - update its direction and set proper animation
				case 1:
					// Attributes 1 to 4 set a new heading. Other values keep the current one, and
					// the animation restarts only when it differs.
					direction = 1;
					if (spriteAnimation.animIndex != 0)
						spriteAnimation.setAnimation(0);
					break;
				case 2:
					direction = 2;
					if (spriteAnimation.animIndex != 1)
						spriteAnimation.setAnimation(1);
					break;
				case 3:
					direction = 3;
					if (spriteAnimation.animIndex != 2)
						spriteAnimation.setAnimation(2);
					break;
				case 4:
					direction = 4;
					if (spriteAnimation.animIndex != 3)
						spriteAnimation.setAnimation(3);
					break;
			}
		}
		// handle moves based on direction(every update)
		switch (direction) {

			// Movement runs every update, even at speed 0, and the tile check above has already
			// chosen the heading.
			case 1:
				posY -= speed;
				break;
			case 2:
				posY += speed;
				break;
			case 4:
				posX += speed;
				break;
			case 3:
				posX -= speed;
				break;

		}
	}

	// -----------------------------------------------
	// ! min + max lives
	// -----------------------------------------------

	public static final int computeHealth(byte type, byte level, int scaling, int delay) {
		// delay is the base health, which reset takes from save data. Types 4, 5 and 8 to 13
		// subtract per level, so they can end below base. An unknown type always gets 10.
		switch (type) {

			case 0:
				return accumulateHealth(delay, level, scaling);
			case 1:
				return accumulateHealth(delay, level, scaling) + 2 * level;
			case 2:
				return accumulateHealth(delay, level, scaling) + 4 * level;
			case 3:
				return accumulateHealth(delay, level, scaling) + 6 * level;
			case 4:
				return accumulateHealth(delay, level, scaling) - 8 * level;
			case 5:
				return accumulateHealth(delay, level, scaling) - 6 * level;
			case 6:
				return accumulateHealth(delay, level, scaling) + 13 * level;
			case 7:
				return accumulateHealth(delay, level, scaling) + 17 * level;
			case 8:
				return accumulateHealth(delay, level, scaling) - 20 * level;
			case 9:
				return accumulateHealth(delay, level, scaling) - 15 * level;
			case 10:
				return accumulateHealth(delay, level, scaling) - 10 * level;
			case 11:
				return accumulateHealth(delay, level, scaling) - 20 * level;
			case 12:
				return accumulateHealth(delay, level, scaling) - 15 * level;
			case 13:
				return accumulateHealth(delay, level, scaling) - 10 * level;
			case 14:
				return accumulateHealth(delay, level, scaling) + 5 * level;
			case 15:
				return accumulateHealth(delay, level, scaling) + 15 * level;
			default:
				return 10;

		}
	}

	// -----------------------------------------------
	// ! speed range
	// -----------------------------------------------

	public static final int getSpeed(byte type) {
		switch (type) {

			case 0:
				return 4;
			case 1:
				return 4;
			case 2:
				return 5;
			case 3:
				return 5;
			case 4:
				return 4;
			case 5:
				return 6;
			case 6:
				return 4;
			case 7:
				return 5;
			case 8:
				return 5;
			case 9:
				return 6;
			case 10:
				return 4;
			case 11:
				return 4;
			case 12:
				return 5;
			case 13:
				return 4;
			case 14:
				return 5;
			case 15:
				return 5;
			default:
				return 4;

		}
	}

	// -----------------------------------------------
	// ! enemy armor
	// -----------------------------------------------

	public static final int computeArmor(byte type, byte level) {
		// Integer division truncates toward zero, so type 0 at level 3 gets (3 − 12) / 2 = −4.
		// Negative armor makes takeHitWithArmor deal extra damage.
		switch (type) {

			case 0:
				return (level - 12) / 2;
			case 1:
				return (level - 8) / 2;
			case 2:
				return ((level - 10) / 2) + 2;
			case 3:
				return (level - 6) / 2;
			case 4:
				return ((level - 5) / 2) + 3;
			case 5:
				return ((level - 7) / 2) + 2;
			case 6:
				return ((level - 10) / 2) + 4;
			case 7:
				return ((level - 10) / 2) + 7;
			case 8:
				return (level - 12) / 2 - 3;
			case 9:
				return (level - 8) / 2 - 3;
			case 10:
				return ((level - 10) / 2) + 2;
			case 11:
				return (level - 8) / 2;
			case 12:
				return ((level - 5) / 2) + 3;
			case 13:
				return ((level - 10) / 2) + 2;
			case 14:
				return (level - 8) / 2;
			case 15:
				return ((level - 5) / 2) + 8;
			default:
				return 4;

		}

	}

	// -----------------------------------------------
	// ! available places for enemies to walk on
	// -----------------------------------------------

	public static final boolean isGroundType(byte type) {
		// Types 8 to 12 are the only ones not on the ground. Unknown types count as ground.
		switch (type) {

			case 0:
				return true;
			case 1:
				return true;
			case 2:
				return true;
			case 3:
				return true;
			case 4:
				return true;
			case 5:
				return true;
			case 6:
				return true;
			case 7:
				return true;
			case 8:
				return false;
			case 9:
				return false;
			case 10:
				return false;
			case 11:
				return false;
			case 12:
				return false;
			case 13:
				return true;
			case 14:
				return true;
			case 15:
				return true;
			default:
				return true;

		}
	}

	// -----------------------------------------------
	// ! enemy immunities
	// -----------------------------------------------

	public static final boolean isSlowImmuneType(byte type) {
		// Only types 5 and 12 ignore slows.
		switch (type) {

			case 5:
				return true;
			case 12:
				return true;
			default:
				return false;
		}
	}

	public static final boolean isInstantKillImmuneType(byte type) {
		switch (type) {

			case 4:
				return true;
			case 11:
				return true;
			case 15:
				return true;
			default:
				return false;
		}
	}

	public static final boolean isFreezeImmuneType(byte type) {
		switch (type) {

			case 3:
				return true;
			case 10:
				return true;
			default:
				return false;
		}
	}


	// -----------------------------------------------
	// ! score for a kill
	// -----------------------------------------------

	public static final int getKillScore(byte type) {
		// Added to the score, or to moves on stage 8, when the enemy dies. Unknown types give 0.
		switch (type) {

			case 0:
				return 1;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 2;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 8;
			case 7:
				return 15;
			case 8:
				return 1;
			case 9:
				return 2;
			case 10:
				return 2;
			case 11:
				return 3;
			case 12:
				return 3;
			case 13:
				return 2;
			case 14:
				return 3;
			case 15:
				return 3;
			default:
				return 0;
		}
	}

	// -----------------------------------------------
	// ! damage at the exit
	// -----------------------------------------------

	public static final int getExitDamage(byte type) {
		// EnemyWaveManager.checkBaseHits passes this to game.loseLives when an enemy comes within
		// 32 pixels of the exit.
		switch (type) {

			case 0:
				return 1;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 2;
			case 4:
				return 1;
			case 5:
				return 1;
			case 6:
				return 1;
			case 7:
				return 2;
			case 8:
				return 1;
			case 9:
				return 1;
			case 10:
				return 1;
			case 11:
				return 1;
			case 12:
				return 1;
			case 13:
				return 1;
			case 14:
				return 2;
			case 15:
				return 1;
			default:
				return 0;
		}
	}

	// -----------------------------------------------
	// ! enemies of the first ten waves
	// -----------------------------------------------

	public static final boolean isEarlyWaveType(byte type) {
		// True for types 0 to 6, 8 to 10 and 13.
		switch (type) {

			case 0:
				return true;
			case 1:
				return true;
			case 2:
				return true;
			case 3:
				return true;
			case 4:
				return true;
			case 5:
				return true;
			case 6:
				return true;
			case 8:
				return true;
			case 9:
				return true;
			case 10:
				return true;
			case 13:
				return true;
			default:
				return false;

		}
	}

	// -----------------------------------------------
	// ! enemy modificators
	// -----------------------------------------------

	public final void takeHitWithArmor(int damage) {
		// Damage not above armor still costs 1 health. With armor 3, damage 2 costs 1 and damage 7
		// costs 4. With armor −4, damage 5 costs 9.
		if (health > 0) {
			if (damage > armor) {
				health -= damage - armor;

			} else {
				health -= 1;
			}
		}
		// die runs whenever health is at or below 0, even if it was already there before this hit.
		if (health <= 0) {
			die();
		}
	}

	/**
	 * Ignores armor completely.
	 */
	public final void takeDamage(int damage) {
		if (health > 0) {
			health -= damage;

		}
		if (health <= 0) {
			die();
		}
	}

	public final void applySlow(int strength, int duration) {
		if (!immuneToSlow) {
			if (strength >= 0 || strength <= 100) {
				// Only a stronger slow raises strength, but any slow restarts the timer with its
				// own duration. A later weak slow can therefore shorten or extend a strong one.
				if (strength > slowStrength) {
					slowStrength = strength;
				}
				if (!slowed) {
					slowed = true;

				}
				slowDuration = duration;
				slowTicks = 0;
			}
		}
	}

	/**
	 * Speed drops to 0 at once, and a new freeze restarts the timer instead of adding to it.
	 */
	public final void applyFreeze(int duration) {
		if (!immuneToFreeze) {

			if (!frozen) {
				frozen = true;
			}
			speed = 0;
			freezeDuration = duration;
			freezeTicks = 0;
		}
	}

	public final void killInstantly() {
		if (!immuneToInstantKill) {
			die();
		}
	}

	/**
	 * For example, armor 5 reduced by 7 becomes 0, so the result is never below 0.
	 */
	public final void reduceArmor(int amount) {
		if (amount < armor) {
			armor -= amount;
		} else {
			armor = 0;
		}
	}

	/**
	 * The contains check means only the first call while the enemy is listed pays a reward,
	 * because the enemy is removed before the effects are added.
	 */
	private void die() {
		if (game.enemies.contains(this)) {

			// The reward is killReward plus the wave level, so 10 at level 4 pays 14. The same
			// amount is passed to the second effect.
			int reward = offsetByLevel(game.game.saveData.killReward, level);
			game.economy.addGold(reward);
			if (GameStage.stage != 8) {
				game.game.saveData.addScore(getKillScore(this.type));
			} else
				game.game.saveData.addMoves(getKillScore(this.type));

			game.enemies.remove(this);

			game.effects.add(new Effect(game, (byte) 5,
					posX, posY));
			game.effects.add(new Effect(game, (byte) 6,
					posX, posY, reward));
		}
	}


	/**
	 * Each of the level steps adds scaling + (level − 3) × 5, using the full level and not i, so
	 * health grows roughly with level squared. Level 2 with scaling 8 adds 3 twice, and level 0
	 * returns delay.
	 */
	private static int accumulateHealth(int delay, byte level, int scaling) {
		int hp = delay;
		for (int i = 0; i < level; ++i) {
			hp += scaling + (level - 3) * 5;
		}
		return hp;
	}

	public static final int offsetByLevel(int value, byte level) {
		return value + level;
	}

}
