/*
 * Checks Enemy's rules on stage 0, loaded by Battlefield.load with fixed difficulty numbers, with
 * enemies placed directly on the field. An enemy counts as dead when it leaves battle.enemies.
 * Movement is measured as the change in position over update calls. GameStage.stage is static, and
 * the kill test sets it to 8, so it is put back to 0 after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnemyTest {

	private Phone phone;
	private GameStage battle;
	private int offMapX, offMapY;

	@Before
	public void battle() {
		phone = Phone.fresh();
		battle = Battlefield.load(phone, 0);
		// beyond the map no tile turns an enemy: it walks on the way it was sent
		offMapX = battle.map.cols * 32 + 100;
		offMapY = battle.map.rows * 32 + 100;
	}

	@After
	public void backToTheCampaign() {
		GameStage.stage = 0;
	}

	@Test
	public void anEnemyHasTheHealthTheWavePanelShows() {
		GameProgress save = phone.game.saveData;
		for (int type = 0; type < 16; type++) {
			// Health is computed from type, level 6, 30 per wave and 20 base. Health minus 1
			// leaves the enemy alive, and one more point kills it, so it dies exactly at 0.
			int health = Enemy.computeHealth((byte) type, (byte) 6, save.enemyHealthPerWave, save.enemyBaseHealth);
			Enemy enemy = Battlefield.enemy(battle, type, 500, 500, 6, 0);
			enemy.takeDamage(health - 1);
			assertTrue("type " + type + " lives on with 1", battle.enemies.contains(enemy));
			enemy.takeDamage(1);
			assertFalse("type " + type + " dies at " + health, battle.enemies.contains(enemy));
		}
	}

	@Test
	public void armourTakesItsShareOfEveryHitButEachHitTakesOne() {
		int health = Enemy.computeHealth((byte) 7, (byte) 12, phone.game.saveData.enemyHealthPerWave, phone.game.saveData.enemyBaseHealth);
		assertEquals(8, Enemy.computeArmor((byte) 7, (byte) 12));
		Enemy enemy = Battlefield.enemy(battle, 7, 500, 500, 12, 0);
		// Type 7 at level 12 has armour 8 and 10 health left. A hit of 8 still takes 1, leaving 9.
		// A hit of 16 takes 16 - 8 = 8, leaving 1. A hit of 1 takes the last.
		enemy.takeDamage(health - 10);
		enemy.takeHitWithArmor(8);
		enemy.takeHitWithArmor(16);
		assertTrue("10 - 1 - (16 - 8) = 1 left", battle.enemies.contains(enemy));
		enemy.takeHitWithArmor(1);
		assertFalse(battle.enemies.contains(enemy));

		Enemy other = Battlefield.enemy(battle, 7, 500, 500, 12, 0);
		other.takeDamage(health - 4);
		// Armour 8 - 3 = 5, so the 7 hit takes 2 of 4, leaving 2. If reduceArmor(100) took armour
		// below zero, the next 1 hit would take more than 1 and kill.
		other.reduceArmor(3);
		other.takeHitWithArmor(7);
		other.reduceArmor(100);
		other.takeHitWithArmor(1);
		assertTrue("4 - (7 - 5) - 1 = 1 left: armour cut to nothing, not below", battle.enemies.contains(other));
		other.takeHitWithArmor(1);
		assertFalse(battle.enemies.contains(other));
	}

	@Test
	public void immunitiesToInstantKillSlowAndFreezeGoByType() {
		for (int type = 0; type < 16; type++) {
			boolean instantKillImmune = type == 4 || type == 11 || type == 15;
			boolean slowImmune = type == 5 || type == 12;
			boolean freezeImmune = type == 3 || type == 10;
			int speed = Enemy.getSpeed((byte) type);

			Enemy killed = Battlefield.enemy(battle, type, 500, 500, 6, 0);
			killed.killInstantly();
			assertEquals("type " + type + " survives an instant kill", instantKillImmune, battle.enemies.contains(killed));

			// Direction 4 walks along x, so one update moves posX by the full speed, by half of it
			// with integer division under a 50% slow, or by 0 when frozen, unless the type is
			// immune.
			Enemy slowed = Battlefield.enemy(battle, type, offMapX, offMapY, 6, 4);
			slowed.applySlow(50, 10);
			slowed.update();
			assertEquals("type " + type + " slowed", slowImmune ? speed : speed * 50 / 100, slowed.posX - offMapX);

			Enemy frozen = Battlefield.enemy(battle, type, offMapX, offMapY, 6, 4);
			frozen.applyFreeze(10);
			frozen.update();
			assertEquals("type " + type + " frozen", freezeImmune ? speed : 0, frozen.posX - offMapX);
		}
	}

	@Test
	public void aSlowLastsItsTicksThenTheEnemyWalksAtFullSpeed() {
		// Type 0 walks 4 pixels a tick in direction 2, along y; a 50% slow halves that to 2.
		Enemy enemy = Battlefield.enemy(battle, 0, offMapX, offMapY, 0, 2);
		enemy.applySlow(50, 3);
		assertEquals("2 2", steps(enemy, 2));
		// With 1 slowed tick left, a 25% slow for 1 tick still gives a step of 2, not 4 * 25 / 100
		// = 1, so the 50 is kept; the next step is full speed.
		enemy.applySlow(25, 1);
		assertEquals("the stronger slow stays for the new ticks", "2 4", steps(enemy, 2));
	}

	@Test
	public void aFreezeStopsTheEnemyForItsTicks() {
		Enemy enemy = Battlefield.enemy(battle, 0, offMapX, offMapY, 0, 2);
		enemy.applyFreeze(2);
		assertEquals("0 0 4", steps(enemy, 3));
		enemy.applySlow(50, 1);
		// The 1-tick slow runs out during the 3 frozen ticks, and the enemy then walks at its full
		// 4.
		enemy.applyFreeze(3);
		assertEquals("a slow that ends first leaves the enemy frozen", "0 0 0 4", steps(enemy, 4));
	}

	@Test
	public void aKillPaysGoldAndScoreOnceAndInChallengeCountsMoves() {
		GameProgress save = phone.game.saveData;
		int gold = battle.economy.gold;
		Enemy enemy = Battlefield.enemy(battle, 6, 500, 500, 5, 0);
		enemy.killInstantly();
		// The gold is the difficulty's 9 plus the enemy's level, 5, so 14 in all.
		assertEquals("the difficulty's reward plus the wave", gold + save.killReward + 5, battle.economy.gold);
		assertEquals(Enemy.getKillScore((byte) 6), save.score);
		assertEquals(2, battle.effects.size);
		// Damage to a dead enemy pays nothing more.
		enemy.takeDamage(1000);
		assertEquals("the dead pay once", gold + save.killReward + 5, battle.economy.gold);

		// In the challenge the kill's score goes to moves, and score is left as it was.
		GameStage.stage = 8;
		Battlefield.enemy(battle, 7, 500, 500, 0, 0).killInstantly();
		assertEquals(Enemy.getKillScore((byte) 6), save.score);
		assertEquals(Enemy.getKillScore((byte) 7), save.moves);
	}

	@Test
	public void anEnemyAtTheBaseCostsLivesByTypeAndTheLastLifeLosesTheBattle() {
		// Attribute 9 marks the base tile.
		int[] base = Battlefield.find(battle.map, 9);
		// Within 31 pixels of the base tile, even a row above, counts as reaching it; 32 pixels
		// away on each axis does not.
		Battlefield.enemy(battle, 2, base[0] + 31, base[1] - 31, 0, 0);
		Battlefield.enemy(battle, 0, base[0] + 32, base[1] + 32, 0, 0);
		int gold = battle.economy.gold;
		// The wave manager's update checks the enemies here: type 2 takes 2 of the 20 lives, and
		// neither gold nor score is paid.
		battle.wave.update();
		assertEquals("type 2 costs 2 of 20 lives", 18, Battlefield.get(battle, "lives"));
		assertEquals("a tile away is not at the base", 1, battle.enemies.size);
		assertEquals("no reward for reaching the base", gold, battle.economy.gold);
		assertEquals(0, phone.game.saveData.score);

		Battlefield.set(battle, "lives", Integer.valueOf(2));
		// With 2 lives left, a type 14 enemy at the base brings lives to 0 and the lose screen, 4.
		Battlefield.enemy(battle, 14, base[0], base[1], 0, 0);
		battle.wave.update();
		assertEquals(0, Battlefield.get(battle, "lives"));
		assertEquals("the lose screen", (byte) 4, Battlefield.get(GameStage.class, "screen"));
	}

	/** The pixels walked in each of n ticks. */
	private static String steps(Enemy enemy, int n) {
		StringBuffer steps = new StringBuffer();
		for (int i = 0; i < n; i++) {
			int y = enemy.posY;
			enemy.update();
			// Writes the posY change of each update, separated by spaces.
			steps.append(i == 0 ? "" : " ").append(enemy.posY - y);
		}
		return steps.toString();
	}
}
