/*
 * JUnit tests that play battles through a Phone driver: press sends keys, tick advances game
 * frames, and field uses reflection to read or set private state such as the screen number, lives
 * and enemy stats. shown renders one frame into a Graphics that records every drawString call, so
 * panel text can be checked with line. The first tests follow whole player tasks; the later ones
 * place a unit and an enemy directly to check single hit effects, with dice forcing random chances
 * and fairDice restoring the generator after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The battle as the player plays it: keys and ticks on GameStage through GameScreen. */
public class BattleJobsTest {

	// map1 (the first stage): the gate at (11,10), the path's turns (11,3) (7,3) (7,7) (2,7) (2,10), the base at (4,10)

	@Test
	public void buildsAUnitOnABuildableTileAndSaysWhenGoldOrPopulationLack() {
		// Building at (8,4) charges the build cost, adds the unit's population and marks the tile
		// 15. Then being one gold short and having a full population each show their message and
		// build nothing, as the single unit and the unchanged 1000 gold show.
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		int gold = b.economy.gold;
		build(phone, 8, 4);
		assertEquals(1, b.towers.size);
		Tower unit = (Tower) b.towers.get(0);
		assertEquals(0, unit.kind);
		assertEquals(8 * 32, unit.posX);
		assertEquals(4 * 32, unit.posY);
		assertEquals(gold - Tower.getBuildCost((byte) 0), b.economy.gold);
		assertEquals(Tower.getPopulation((byte) 0), b.economy.population);
		assertEquals(15, b.map.getAttribute(8, 4));

		moveTo(phone, 8, 5);
		b.economy.gold = Tower.getBuildCost((byte) 0) - 1;
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertTrue(shown(phone).indexOf("金钱不足") >= 0);
		phone.tick(10);
		b.economy.gold = 1000;
		b.economy.population = b.economy.capacity;
		phone.press(Phone.FIRE);
		assertTrue(shown(phone).indexOf("人口上限已满") >= 0);
		assertEquals(1, b.towers.size);
		assertEquals(1000, b.economy.gold);
	}

	/**
	 * The first enemy is caught one speed step above the gate, so it has moved once upward. Its
	 * tile is logged every tick until it leaves, each turn of the path must appear, and its exit
	 * costs lives from 20. After a unit is built, the score grows only by whole kill scores, and
	 * gold rises by one wave-scaled kill reward per kill.
	 */
	@Test
	public void enemiesLeaveTheGateFollowThePathCostLivesAtTheBaseAndDieForGoldAndScore() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		tickUntil(phone, b.enemies, 1);
		Enemy first = (Enemy) b.enemies.get(0);
		assertEquals(11 * 32, first.posX);
		assertEquals(10 * 32 - Enemy.getSpeed(first.type), first.posY);
		String visited = "";
		for (int i = 0; i < 1000 && b.enemies.contains(first); i++) {
			visited += "(" + first.posX / 32 + "," + first.posY / 32 + ")";
			phone.tick(1);
		}
		assertFalse(b.enemies.contains(first));
		String[] turns = {"(11,3)", "(7,3)", "(7,7)", "(2,7)", "(2,10)"};
		for (int i = 0; i < turns.length; i++) {
			assertTrue(turns[i], visited.indexOf(turns[i]) >= 0);
		}
		assertEquals(20 - Enemy.getExitDamage(first.type), lives(b));
		assertEquals(0, phone.game.saveData.score);

		build(phone, 8, 4);
		int gold = b.economy.gold;
		for (int i = 0; i < 1000 && phone.game.saveData.score == 0; i++) {
			phone.tick(1);
		}
		int size = Enemy.getKillScore(b.wave.enemyId);
		assertTrue(phone.game.saveData.score > 0);
		assertEquals(0, phone.game.saveData.score % size);
		int kills = phone.game.saveData.score / size;
		assertEquals(gold + kills * Enemy.offsetByLevel(phone.game.saveData.killReward, (byte) b.wave.wave), b.economy.gold);
	}

	/**
	 * Each round waits for the unit to go idle so that FIRE opens its panel (screen 3) with the
	 * upgrade price; a second FIRE pays it and returns to screen 0. After three upgrades FIRE only
	 * reports the top level, DOWN reaches the attack line, two UPs reach selling, and selling
	 * refunds the price and frees the population and the tile.
	 */
	@Test
	public void unitPanelUpgradesToLevelThreeInformsAndSells() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		build(phone, 1, 1); // out of every enemy's way: no reward but the panel's changes the gold
		Tower unit = (Tower) b.towers.get(0);
		for (int level = 1; level <= 3; level++) {
			idle(phone, unit);
			int gold = b.economy.gold;
			int price = unit.getUpgradePrice();
			phone.press(Phone.FIRE);
			assertEquals(3, screen());
			assertEquals("" + price, line(shown(phone), "升级价格 : "));
			phone.press(Phone.FIRE);
			assertEquals(0, screen());
			idle(phone, unit);
			assertEquals(level, unit.level);
			assertEquals(gold - price, b.economy.gold);
		}
		phone.press(Phone.FIRE);
		assertTrue(shown(phone).indexOf("该单位已经是最高等级了。") >= 0);
		phone.press(Phone.DOWN);
		assertEquals("" + Tower.getAttackPower((byte) 0, (byte) 3), line(shown(phone), "攻击力 : "));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		int gold = b.economy.gold;
		assertEquals("" + unit.getSellPrice(), line(shown(phone), "售价 : "));
		phone.press(Phone.FIRE);
		assertTrue(b.towers.isEmpty());
		assertEquals(gold + unit.getSellPrice(), b.economy.gold);
		assertEquals(0, b.economy.population);
		assertEquals(0, b.map.getAttribute(1, 1));
	}

	/**
	 * The crate is a kind 12 tower. While phaseTimer is below 50 it hangs above its tile (yOffset
	 * > 0) and FIRE leaves it alone; at 50 it has landed, and FIRE takes it, freeing the tile and
	 * paying at least 50 gold.
	 */
	@Test
	public void supplyCrateFallsByParachuteAndIsPickedUpForGold() {
		Phone phone = secondStage();
		GameStage b = phone.game.screen.battle;
		build(phone, 5, 6); // map2: three units on its bends hold the waves while the crate comes
		build(phone, 8, 6);
		build(phone, 5, 3);
		Tower crate = null;
		for (int i = 0; i < 1500 && crate == null; i++) {
			phone.tick(1);
			for (int t = 0; t < b.towers.size; t++) {
				if (((Tower) b.towers.get(t)).kind == 12) {
					crate = (Tower) b.towers.get(t);
				}
			}
		}
		assertNotNull(crate);
		assertTrue(crate.yOffset > 0);
		assertTrue(shown(phone).indexOf("补给物资抵达!!") >= 0);
		moveTo(phone, crate.posX / 32, crate.posY / 32);
		assertTrue(crate.phaseTimer < 50);
		phone.press(Phone.FIRE); // still in the air: nothing to pick up
		assertTrue(b.towers.contains(crate));
		while (crate.phaseTimer < 50) {
			phone.tick(1);
		}
		assertEquals(0, crate.yOffset);
		int gold = b.economy.gold;
		phone.press(Phone.FIRE);
		assertFalse(b.towers.contains(crate));
		assertEquals(0, b.map.getAttribute(crate.posX / 32, crate.posY / 32));
		assertTrue(b.economy.gold - gold >= 50);
	}

	/**
	 * The camera starts at (64,128); m toggles the minimap frame animation, checked four ticks
	 * after each press. The v panel text is captured while the enemy is alive, and its money line
	 * must equal the gold its death actually pays. Moving the cursor to (0,0) scrolls the camera
	 * there.
	 */
	@Test
	public void minimapWaveInformationAndScrollingTheMap() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		assertEquals(64, b.cameraX);
		assertEquals(128, b.cameraY);
		phone.press('m');
		phone.tick(4);
		assertEquals(1, ((SpriteAnimator) field(b, "mapFrameAnim")).animIndex);
		phone.press('m');
		phone.tick(4);
		assertEquals(0, ((SpriteAnimator) field(b, "mapFrameAnim")).animIndex);

		build(phone, 8, 4);
		tickUntil(phone, b.enemies, 1);
		Enemy enemy = (Enemy) b.enemies.get(0);
		phone.press('v');
		String panel = shown(phone);
		assertEquals("1", line(panel, "当前波次 : "));
		assertEquals("" + field(enemy, "maxHealth"), line(panel, "生命值 : "));
		assertEquals("" + Math.max(0, ((Integer) field(enemy, "armor")).intValue()), line(panel, "防御力 : "));
		assertEquals("" + Enemy.getSpeed(enemy.type), line(panel, "移动速度 : "));
		assertEquals("" + Enemy.getExitDamage(enemy.type), line(panel, "出口伤害 : "));
		int gold = b.economy.gold;
		while (b.enemies.contains(enemy)) {
			phone.tick(1);
		}
		int reward = b.economy.gold - gold;
		assertTrue(reward > 0);
		assertEquals("" + reward, line(panel, "提供金钱 : "));
		phone.press('v');
		assertEquals(-1, shown(phone).indexOf("当前波次"));

		moveTo(phone, 0, 0);
		assertEquals(0, b.cameraX);
		assertEquals(0, b.cameraY);
	}

	/**
	 * Screen 9 is the battle menu; its entries count from 0 at continue, so 1 is restart, 2 help,
	 * 3 options and 4 quit.
	 */
	@Test
	public void battleMenuContinuesShowsHelpSetsOptionsRestartsAndQuits() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		phone.press(Phone.OK);
		assertEquals(9, screen());
		phone.press(Phone.FIRE); // continue
		assertEquals(0, screen());

		phone.press(Phone.OK);
		menuEntry(phone, 2); // help: three pages
		String page = shown(phone);
		phone.press(Phone.RIGHT);
		assertFalse(page.equals(shown(phone)));
		phone.press(Phone.BACK);
		menuEntry(phone, 3); // options: sound, instant help
		boolean music = phone.game.musicEnabled;
		phone.press(Phone.RIGHT);
		assertEquals(!music, phone.game.musicEnabled);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertTrue(phone.game.saveData.instantHelpOff);
		phone.press(Phone.BACK);
		phone.press(Phone.BACK);
		assertEquals(0, screen());

		build(phone, 8, 4);
		phone.press(Phone.OK);
		menuEntry(phone, 1); // restart: a new battle of the same stage
		assertTrue(shown(phone).indexOf("是否确定重新开始") >= 0);
		phone.press(Phone.FIRE);
		phone.waitFor(16);
		phone.settle(6);
		// A restart makes a new GameStage, so b is read again before checking that the battle
		// starts empty in the arsenal (screen 1).
		b = phone.game.screen.battle;
		assertEquals(1, screen());
		assertTrue(b.towers.isEmpty());
		phone.press(Phone.BACK);
		ready(phone);
		assertEquals(0, screen());

		phone.press(Phone.OK);
		menuEntry(phone, 4); // quit
		assertTrue(shown(phone).indexOf("是否确定回主菜单") >= 0);
		phone.press(Phone.FIRE);
		phone.settle(2);
	}

	/**
	 * One unit earns some score before the lives run out (screen 4). Leaving the defeat screen
	 * stores that score as the top high score and clears the campaign score, and a restarted phone
	 * reads the same high score back.
	 */
	@Test
	public void defeatRecordsTheScoreReloadsTheSavedCampaignAndGoesToTheMainMenu() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		build(phone, 8, 4);
		for (int i = 0; i < 5000 && lives(b) > 0; i++) {
			phone.tick(1);
		}
		assertEquals(4, screen());
		int score = phone.game.saveData.score;
		assertTrue(score > 0);
		defeated(phone);
		assertEquals(score, phone.game.saveData.highScores[0]);
		assertEquals(0, phone.game.saveData.score);
		assertEquals(score, Phone.restarted().game.saveData.highScores[0]);
	}

	/**
	 * The challenge runs on stage index 8 with a 20-column map and a capacity of 150. Buying
	 * population spends 5000 for 5 more places and raises the next price to 5500. Surviving waves
	 * count moves instead of score, and the moves become the top entry of highMoves.
	 */
	@Test
	public void challengeOnMapNineBuysPopulationWavesOnAndScoresAsChallenge() {
		Phone phone = challenge();
		GameStage b = phone.game.screen.battle;
		assertEquals(8, GameStage.stage);
		assertEquals(20, b.map.cols);
		assertEquals(150, b.economy.capacity);

		b.economy.gold = 5000;
		phone.press('*');
		assertTrue(shown(phone).indexOf("是否花费5000金钱") >= 0);
		phone.press(Phone.OK);
		assertEquals(155, b.economy.capacity);
		assertEquals(0, b.economy.gold);
		assertEquals(5500, b.economy.populationPrice);

		b.economy.gold = 200;
		build(phone, 1, 3); // map9's gate is (0,2)
		build(phone, 3, 3);
		for (int i = 0; i < 8000 && lives(b) > 0; i++) {
			phone.tick(1);
		}
		assertTrue(b.wave.wave > 0);
		assertFalse(b.wave.finished);
		int moves = phone.game.saveData.moves;
		assertTrue(moves > 0);
		assertEquals(0, phone.game.saveData.score);
		defeated(phone);
		assertEquals(moves, phone.game.saveData.highMoves[0]);
		assertEquals(moves, Phone.restarted().game.saveData.highMoves[0]);
	}

	/**
	 * While paused, twenty ticks leave the enemy where it is and only the resume text is drawn.
	 * The first key only resumes, so the cursor stays put, and later ticks move the enemy again.
	 */
	@Test
	public void pausedByThePhoneTheBattleStandsStillAndAnyKeyResumes() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		tickUntil(phone, b.enemies, 1);
		Enemy enemy = (Enemy) b.enemies.get(0);
		int y = enemy.posY;
		MIDletBridge.getMIDletAccess(_Project.instance).pauseApp(); // as MicroEmulator does when its window is iconified
		phone.tick(20);
		assertEquals(y, enemy.posY);
		assertEquals("按任意键继续\n", shown(phone));
		int row = b.cursorY;
		phone.press(Phone.DOWN);
		assertFalse(phone.game.screen.paused);
		assertEquals("the key only resumes", row, b.cursorY);
		phone.tick(5);
		assertTrue(enemy.posY != y);
	}

	/**
	 * Digits go through GameController.letterKey: 8 and 6 step down and right, 2 and 4 step back
	 * to (8,5), three 5s build there as FIRE does, 7 opens the wave panel and 0 the minimap.
	 */
	@Test
	public void digitKeysActAsTheLettersTheGamesTextsName() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		moveTo(phone, 8, 5);
		phone.press('8');
		phone.press('6');
		assertEquals(6 * 32, b.cursorY);
		assertEquals(9 * 32, b.cursorX);
		phone.press('2');
		phone.press('4');
		for (int i = 0; i < 3; i++) {
			phone.press('5');
		}
		assertEquals(1, b.towers.size);
		assertEquals(8 * 32, ((Tower) b.towers.get(0)).posX);
		assertEquals(5 * 32, ((Tower) b.towers.get(0)).posY);
		phone.press('7');
		assertTrue(shown(phone).indexOf("当前波次") >= 0);
		phone.press('0');
		phone.tick(4);
		assertEquals(1, ((SpriteAnimator) field(b, "mapFrameAnim")).animIndex);
	}

	// ---- the branches these jobs rest on ----

	@Test
	public void aTileNotFlaggedBuildableTakesNoUnit() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		moveTo(phone, 5, 9); // map1's row 9 between the path's legs is not buildable
		int gold = b.economy.gold;
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertTrue(b.towers.isEmpty());
		assertEquals(gold, b.economy.gold);
		assertEquals(0, b.economy.population);
		phone.press(Phone.BACK);
		assertEquals(0, ((Byte) field(GameStage.class, "subScreen")).intValue());
	}

	/**
	 * With the gold below the 5000 price, OK shows the gold message, and both capacity and gold
	 * stay as they were.
	 */
	@Test
	public void populationNotBoughtWithoutTheGold() {
		Phone phone = challenge();
		GameStage b = phone.game.screen.battle;
		int gold = b.economy.gold;
		phone.press('*');
		phone.press(Phone.OK);
		assertTrue(shown(phone).indexOf("金钱不足") >= 0);
		assertEquals(150, b.economy.capacity);
		assertEquals(gold, b.economy.gold);
	}

	/**
	 * A kind 3 unit at column 3, row 2 fires on an enemy walking right along row 1. The tick in
	 * which slowed turns true still moves a full speed step; the next tick moves speed × (100 -
	 * slow strength) / 100, with integer division.
	 */
	@Test
	public void aSlowingHitCutsTheEnemysPace() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		unit(b, 3, 3, 2);
		Enemy enemy = enemy(b, 0, 20, 1);
		enemy.posX = 0;
		field(enemy, "direction", new Byte((byte) 4)); // walking right along row 1
		int x = enemy.posX;
		for (int i = 0; i < 100 && !((Boolean) field(enemy, "slowed")).booleanValue(); i++) {
			x = enemy.posX;
			phone.tick(1);
		}
		assertEquals(Enemy.getSpeed((byte) 0), enemy.posX - x);
		x = enemy.posX;
		phone.tick(1);
		assertEquals(Enemy.getSpeed((byte) 0) * (100 - Tower.getSlowStrength((byte) 3)) / 100, enemy.posX - x);
	}

	/**
	 * dice(0) makes every chance succeed, so the first hit from the kind 1 unit stuns, and the
	 * enemy stays in place for ten ticks.
	 */
	@Test
	public void aStunningHitStopsTheEnemy() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		dice(0);
		unit(b, 1, 3, 2);
		Enemy enemy = enemy(b, 0, 20, 2);
		field(enemy, "direction", new Byte((byte) 2)); // walking down column 2
		hit(phone, enemy);
		int y = enemy.posY;
		phone.tick(10);
		assertEquals(y, enemy.posY);
	}

	/**
	 * A kind 5 unit upgraded to level 1 hits a type 7 enemy; the armour falls by exactly the
	 * reduction for kind 5 at level 1.
	 */
	@Test
	public void armourCutLowersTheArmourOfEnemiesTheShellsHit() {
		Phone phone = playing();
		GameStage b = phone.game.screen.battle;
		Tower cannon = unit(b, 5, 2, 1);
		cannon.upgrade();
		Enemy enemy = enemy(b, 7, 20, 4);
		int armour = ((Integer) field(enemy, "armor")).intValue();
		hit(phone, enemy);
		assertEquals(armour - Tower.getArmorReduction((byte) 5, (byte) 1), ((Integer) field(enemy, "armor")).intValue());
	}

	// ---- the player's moves ----

	/** In battle on the first stage, the tutorial skipped, units 0 and 2 in the slots, "ready? yes". */
	private static Phone playing() {
		Phone phone = Phone.inBattle();
		phone.press(Phone.BACK);
		ready(phone);
		assertEquals(0, screen());
		return phone;
	}

	/** The arsenal: each slot the rank opens takes the first free unit, then OK and "ready? yes". */
	private static void ready(Phone phone) {
		// At most 20 FIREs, stopping once the arsenal (screen 1) is left, so a stuck screen fails
		// the caller's screen check instead of hanging.
		for (int i = 0; i < 20 && screen() == 1; i++) {
			phone.press(Phone.FIRE);
		}
	}

	/** Bought, then the mode select's challenge, its arsenal and "ready? yes". */
	private static Phone challenge() {
		Phone phone = Phone.bought();
		phone.settle(2);
		phone.press(Phone.FIRE);
		phone.settle(3);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.settle(6);
		ready(phone);
		assertEquals(0, screen());
		return phone;
	}

	/** A saved campaign at the second stage (easy), continued through the world map into battle, past its supply tutorial. */
	private static Phone secondStage() {
		// Screen 10 is the supply tutorial; each of its three pages gets five ticks before FIRE
		// moves on.
		Phone phone = Phone.saved(1, new int[] {0}).continued().intoBattle();
		ready(phone);
		assertEquals(10, screen());
		for (int i = 0; i < 3; i++) {
			phone.tick(5);
			phone.press(Phone.FIRE);
		}
		assertEquals(0, screen());
		return phone;
	}

	/**
	 * Tiles are 32 pixels; each axis gets at most 40 presses, so a blocked cursor fails the
	 * asserts below rather than looping forever.
	 */
	private static void moveTo(Phone phone, int col, int row) {
		GameStage b = phone.game.screen.battle;
		for (int i = 0; i < 40 && b.cursorX != col * 32; i++) {
			phone.press(b.cursorX < col * 32 ? Phone.RIGHT : Phone.LEFT);
		}
		for (int i = 0; i < 40 && b.cursorY != row * 32; i++) {
			phone.press(b.cursorY < row * 32 ? Phone.DOWN : Phone.UP);
		}
		assertEquals(col * 32, b.cursorX);
		assertEquals(row * 32, b.cursorY);
	}

	/** The first unit of the build list placed at the tile given. */
	private static void build(Phone phone, int col, int row) {
		moveTo(phone, col, row);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
	}

	/** Keys on the defeat screen until the game leaves the battle: settled on the main menu. */
	private static void defeated(Phone phone) {
		for (int i = 0; i < 10 && !phone.game.screen.effectActive; i++) {
			phone.tick(20);
			phone.press(Phone.FIRE);
		}
		phone.settle(2);
	}

	/** The menu's cursor moved down to the entry given, which is chosen. */
	private static void menuEntry(Phone phone, int entry) {
		for (int i = 0; i < entry; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
	}

	private static void idle(Phone phone, Tower unit) {
		for (int i = 0; i < 1000 && !unit.isIdle(); i++) {
			phone.tick(1);
		}
		phone.tick(1);
		assertTrue(unit.isIdle());
	}

	private static void tickUntil(Phone phone, ObjectList list, int size) {
		for (int i = 0; i < 1000 && list.size < size; i++) {
			phone.tick(1);
		}
		assertEquals(size, list.size);
	}

	/** Ticks until the enemy has been hit. */
	private static void hit(Phone phone, Enemy enemy) {
		// Boxed values are compared with equals; damage of any size ends the wait, and 100 ticks
		// without a hit fail the test.
		for (int i = 0; i < 100 && field(enemy, "health").equals(field(enemy, "maxHealth")); i++) {
			phone.tick(1);
		}
		assertFalse(field(enemy, "health").equals(field(enemy, "maxHealth")));
	}

	private static int screen() {
		// screen and subScreen are static in GameStage, so they are read through the class with a
		// null target.
		return ((Byte) field(GameStage.class, "screen")).intValue();
	}

	private static int lives(GameStage b) {
		return ((Integer) field(b, "lives")).intValue();
	}

	// ---- test fixtures for the units' hits: a built unit and a standing enemy, off the path, before the first wave ----

	private static Tower unit(GameStage b, int kind, int col, int row) {
		// The kind's sprite is loaded into the stage first; the unit goes straight into the towers
		// list without the build keys.
		b.towerSprites[kind] = new Sprite("/towers/" + kind + ".sprite", ImageLoader.loadImage("towers/" + kind));
		Tower unit = new Tower((byte) kind, b, col * 32, row * 32);
		unit.mode = 0;
		b.towers.add(unit);
		return unit;
	}

	/**
	 * The enemy starts at x 64 on the given row with the given wave number, uses the wave's sprite
	 * and the save's health-per-wave value, and goes straight into the enemies list.
	 */
	private static Enemy enemy(GameStage b, int type, int wave, int row) {
		Enemy enemy = new Enemy((byte) type, b, 64, row * 32, (byte) wave, (byte) 0, b.wave.sprite, b.game.saveData.enemyHealthPerWave);
		b.enemies.add(enemy);
		return enemy;
	}

	private static Random dice;

	/** Every ImageLoader.random(n) returns the value given (0: every chance comes true). */
	private static void dice(final int value) {
		// The generator in use is kept in dice and replaced by one whose nextInt ignores its
		// bound.
		dice = (Random) field(ImageLoader.class, "rand");
		field(ImageLoader.class, "rand", new Random() {
			public int nextInt(int n) {
				return value;
			}
		});
	}

	/**
	 * Runs after every test, so forced dice never carry over into the next test.
	 */
	@After
	public void fairDice() {
		if (dice != null) {
			field(ImageLoader.class, "rand", dice);
			dice = null;
		}
	}

	/** The text of the next frame. */
	private static String shown(Phone phone) {
		// Renders one frame; each drawString call adds its string as one line.
		final StringBuffer text = new StringBuffer();
		phone.game.screen.renderFrame(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}
		});
		return text.toString();
	}

	/** What follows the text given on the first line of the frame that begins with it. */
	private static String line(String frame, String begin) {
		// Finds the first occurrence of the label anywhere in the frame, so the label must be
		// unique; e.g. "攻击力 : 12\n" gives "12". Null means the label was not drawn.
		int at = frame.indexOf(begin);
		return at < 0 ? null : frame.substring(at + begin.length(), frame.indexOf('\n', at)).trim();
	}

	private static Object field(Object of, String name) {
		return field(of, name, null);
	}

	/**
	 * A Class reaches a static field with a null target; any other object reaches an instance
	 * field of its exact class, because getDeclaredField skips superclasses. A null value means
	 * read only, so null can never be written. Any reflection error becomes a RuntimeException
	 * that fails the test.
	 */
	private static Object field(Object of, String name, Object value) {
		try {
			Field f = (of instanceof Class ? (Class) of : of.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			Object target = of instanceof Class ? null : of;
			if (value != null) {
				f.set(target, value);
			}
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
