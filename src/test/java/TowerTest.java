/*
 * Checks Tower behaviour on a loaded battle. It covers the shape of the range mask, build and
 * upgrade timing, per-level stats and target choice by distance and by ground or air. It also
 * covers the gold and tiles of building, upgrading and selling, and the life of a supply crate.
 * Helpers run a unit until it is idle, find a free 2 by 2 spot and read the attributes of the four
 * tiles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TowerTest {

	@Test
	public void theRangeMaskIsTheRangeAroundTheUnitWithItsCornersCut() {
		String[] mask = {"..XXX..", ".XXXXX.", "XXXXXXX", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX.."};
		// Radius 3 around a 1 by 1 unit gives 2 * 3 + 1 = 7 rows and columns, with the corners
		// cut.
		boolean[][] built = Tower.buildMask((byte) 3, (byte) 1, (byte) 1);
		assertEquals(mask.length, built.length);
		for (int i = 0; i < mask.length; i++) {
			for (int j = 0; j < mask.length; j++) {
				assertEquals(i + "," + j, mask[i].charAt(j) == 'X', built[i][j]);
			}
		}
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		Tower tank = new Tower((byte) 5, battle, 320, 320);
		assertArrayEquals("radius 5 around 2 x 2 tiles", Tower.buildMask((byte) 5, (byte) 2, (byte) 2), tank.rangeMask);
		// Radius 5 around 2 by 2 tiles gives 2 * 5 + 2 = 12.
		assertEquals(12, tank.rangeMask.length);
	}

	@Test
	public void aUnitIsBuiltThenUpgradedLevelByLevelToThree() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		Tower rifle = new Tower((byte) 0, battle, 320, 320);
		// The count includes the one update that first reports idle.
		assertEquals("5 seconds to build", 5 * Balance.getTimeScale() + 1, ticksToIdle(rifle));
		for (int level = 1; level <= 3; level++) {
			int buildTime = rifle.getUpgradeTime();
			// Setting mode 2 starts an upgrade, which takes its upgrade time plus the one
			// reporting tick.
			rifle.mode = 2;
			assertEquals(buildTime + 1, ticksToIdle(rifle));
			assertEquals(level, rifle.level);
		}
		rifle.mode = 2;
		// At level 3 the upgrade ends after one tick with no change of level.
		assertEquals(1, ticksToIdle(rifle));
		assertEquals("no level past 3", 3, rifle.level);
	}

	@Test
	public void eachLevelHitsHarderOrAsHardAndAsFastOrFaster() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		for (byte kind = 0; kind < 12; kind++) {
			Tower unit = new Tower(kind, battle, 320, 320);
			int power = 1;
			// Power starts at 1 and delay at the largest int, so level 0 only needs a positive
			// power and a positive delay.
			int delay = Integer.MAX_VALUE;
			for (int level = 0; level <= 3; level++) {
				String what = "kind " + kind + ", level " + level;
				assertEquals(what, level, unit.level);
				// The private fields are read by reflection and must match the static tables for
				// the same kind and level.
				int levelPower = ((Integer) Battlefield.get(unit, "attackPower")).intValue();
				int levelDelay = ((Integer) Battlefield.get(unit, "cooldownMax")).intValue();
				assertEquals(what, Tower.getAttackPower(kind, (byte) level), levelPower);
				assertEquals(what, Tower.getFireDelay(kind, (byte) level), levelDelay);
				assertTrue(what, levelPower >= power && levelDelay <= delay && levelDelay > 0);
				assertTrue(what + ": sells for something", unit.getSellPrice() > 0);
				assertTrue(what + ": an upgrade has its price and time", level == 3 || unit.getUpgradePrice() > 0 && unit.getUpgradeTime() > 0);
				power = levelPower;
				delay = levelDelay;
				unit.upgrade();
			}
		}
	}

	@Test
	public void theTargetIsTheEarliestEnemyWithinTheRangesCircle() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		// Made idle first, so building does not keep the unit from choosing a target.
		Tower rifle = idle(new Tower((byte) 0, battle, 320, 320));
		int x = rifle.centerX;
		int y = rifle.centerY;
		Battlefield.enemy(battle, 0, x - 96, y, 0, 0);
		Enemy air = Battlefield.enemy(battle, 8, x + 95, y, 0, 0);
		// This enemy is about 94.8 pixels away, inside the circle too, but was added after the air
		// unit, so the earlier one is chosen; the first, 96 pixels out, is outside.
		Battlefield.enemy(battle, 0, x - 67, y - 67, 0, 0);
		rifle.update();
		assertSame("3 tiles: 95 pixels in, 96 out", air, rifle.target);
	}

	@Test
	public void tanksHitOnlyGroundUnitsAndAntiAircraftOnlyAirUnits() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		Tower tank = idle(new Tower((byte) 2, battle, 320, 320));
		Tower antiAir = idle(new Tower((byte) 8, battle, 640, 320));
		// Each enemy starts on the tower that must ignore it, and moving posX then puts it under
		// the other tower.
		Enemy air = Battlefield.enemy(battle, 8, tank.centerX, tank.centerY, 0, 0);
		Enemy ground = Battlefield.enemy(battle, 0, antiAir.centerX, antiAir.centerY, 0, 0);
		tank.update();
		antiAir.update();
		assertNull(tank.target);
		assertNull(antiAir.target);
		air.posX = antiAir.centerX;
		ground.posX = tank.centerX;
		tank.update();
		antiAir.update();
		assertSame(ground, tank.target);
		assertSame(air, antiAir.target);
	}

	@Test
	public void sellingRefundsHalfOfAllPaidAndFreesTheTilesAndPopulation() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		int[] spot = buildable2x2(battle);
		battle.cursorX = spot[0];
		battle.cursorY = spot[1];
		((byte[]) Battlefield.get(battle, "loadout"))[0] = 5;
		battle.economy.gold = 300;
		Battlefield.call(battle, "buildTower", Byte.valueOf((byte) 5));
		assertEquals(0, battle.economy.gold);
		assertEquals(Tower.getPopulation((byte) 5), battle.economy.population);
		// Attribute 15 marks each of the four tiles the unit now covers.
		assertEquals("4 tiles taken", "15 15 15 15", attributes(battle, spot));
		Tower tank = idle((Tower) battle.towers.get(0));

		Battlefield.set(battle, "selectedTower", tank);
		Battlefield.set(battle, "sellCursor", Byte.valueOf((byte) 1));
		// One gold short of the upgrade price sets the notEnoughGold flag and leaves the unit
		// idle.
		battle.economy.gold = tank.getUpgradePrice() - 1;
		battle.handleUnitPanelKey(Phone.FIRE);
		assertTrue("金钱不足", ((Boolean) Battlefield.get(battle, "notEnoughGold")).booleanValue());
		assertTrue(tank.isIdle());
		// 60 is exactly the upgrade price, since gold ends at 0.
		battle.economy.gold = 60;
		battle.handleUnitPanelKey(Phone.FIRE);
		assertEquals(0, battle.economy.gold);
		idle(tank);
		assertEquals(1, tank.level);

		Battlefield.set(battle, "sellCursor", Byte.valueOf((byte) 0));
		battle.handleUnitPanelKey(Phone.FIRE);
		// Half of everything paid: (300 + 60) / 2 = 180.
		assertEquals((300 + 60) / 2, battle.economy.gold);
		assertEquals(0, battle.economy.population);
		assertEquals("0 0 0 0", attributes(battle, spot));
		assertTrue(battle.towers.isEmpty());
	}

	@Test
	public void aSupplyCrateNotPickedUpLandsThenGoesAndFreesItsTile() {
		Phone phone = Phone.fresh();
		phone.game.saveData.stage = 1;
		GameStage battle = Battlefield.load(phone, 1);
		// Each try resets the timer to its interval so a spawn is due; up to 1000 tries allow for
		// spawns that place no crate.
		for (int i = 0; i < 1000 && battle.towers.isEmpty(); i++) {
			Battlefield.set(battle, "crateTimer", Battlefield.get(battle, "crateInterval"));
			Battlefield.call(battle, "spawnBonusCrate");
		}
		Tower crate = (Tower) battle.towers.get(0);
		assertEquals(12, crate.kind);
		assertEquals(15, battle.map.getAttribute(crate.posX / 32, crate.posY / 32));
		for (int i = 0; i < 50; i++) {
			assertTrue("still falling", crate.yOffset > 0);
			crate.update();
		}
		assertEquals("landed", 0, crate.yOffset);
		// Present through 217 updates, the crate is removed by the 218th and its tile goes back to
		// 0.
		for (int i = 50; i <= 217; i++) {
			assertTrue(battle.towers.contains(crate));
			crate.update();
		}
		assertFalse(battle.towers.contains(crate));
		assertEquals(0, battle.map.getAttribute(crate.posX / 32, crate.posY / 32));
	}

	private static int ticksToIdle(Tower tower) {
		int ticks = 0;
		// Counts the update that first reports idle, with a cap of 1000 so a unit that never idles
		// ends the loop.
		do {
			tower.update();
			ticks++;
		} while (!tower.isIdle() && ticks < 1000);
		return ticks;
	}

	private static Tower idle(Tower tower) {
		ticksToIdle(tower);
		return tower;
	}

	private static int[] buildable2x2(GameStage battle) {
		// The minus 32 keeps the right and bottom neighbours on the map; a tile counts as free
		// only if canBuildAt allows it and it is not already attribute 15.
		for (int y = 0; y < battle.map.getPixelHeight() - 32; y += 32) {
			for (int x = 0; x < battle.map.getPixelWidth() - 32; x += 32) {
				boolean free = true;
				for (int i = 0; i < 4; i++) {
					// i % 2 picks the column and i / 2 the row, so i = 3 gives the tile 32 pixels
					// right and 32 down.
					int tx = x + i % 2 * 32;
					int ty = y + i / 2 * 32;
					free &= ((Boolean) Battlefield.call(battle, "canBuildAt", Integer.valueOf(tx), Integer.valueOf(ty))).booleanValue()
							&& battle.map.getAttribute(tx / 32, ty / 32) != 15;
				}
				if (free) {
					return new int[] {x, y};
				}
			}
		}
		throw new AssertionError("no room for a 2 x 2 unit");
	}

	private static String attributes(GameStage battle, int[] spot) {
		int col = spot[0] / 32;
		int row = spot[1] / 32;
		TileMapRenderer map = battle.map;
		// The order is top-left, top-right, bottom-left, bottom-right.
		return map.getAttribute(col, row) + " " + map.getAttribute(col + 1, row) + " " + map.getAttribute(col, row + 1) + " " + map.getAttribute(col + 1, row + 1);
	}
}
