/*
 * Checks the wave manager's timing, counted in update calls. A wave waits 100 updates, then sends
 * an enemy every 20 updates, 15 in all. The next wave starts only once every enemy is gone. The
 * number sent is read as the change in the static Enemy.idCounter. The play helper empties
 * battle.enemies after each update, so a wave can end, and checks that every enemy it sees has the
 * wave's type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EnemyWaveManagerTest {

	@After
	public void backToTheCampaign() {
		GameStage.stage = 0;
	}

	@Test
	public void aWaveWaitsTenSecondsSendsFifteenFromTheGateAndEndsWhenTheyAreGone() {
		Phone phone = Phone.fresh();
		GameStage battle = Battlefield.load(phone, 0);
		EnemyWaveManager waves = battle.wave;
		int[] gate = gate(battle.map);
		int first = Enemy.idCounter;
		// The 100th update makes the wave active.
		for (int i = 0; i < 99; i++) {
			waves.update();
		}
		assertFalse(waves.active);
		waves.update();
		assertTrue("after 10 x 10 ticks", waves.active);
		// The first enemy comes on the 20th update after that.
		for (int i = 0; i < 19; i++) {
			waves.update();
		}
		assertEquals(0, battle.enemies.size);
		waves.update();
		Enemy enemy = (Enemy) battle.enemies.get(0);
		assertEquals("one each 20 ticks", 1, battle.enemies.size);
		assertEquals(waves.enemyId, enemy.type);
		// It may have taken one step already, so it is within one step's speed of the gate.
		assertTrue("from the gate", Math.abs(enemy.posX - gate[0]) + Math.abs(enemy.posY - gate[1]) <= Enemy.getSpeed(enemy.type));
		// 300 updates are more than enough for the other 14.
		for (int i = 0; i < 20 * 15; i++) {
			waves.update();
		}
		assertEquals(15, Enemy.idCounter - first);
		assertEquals("the wave goes on while enemies are left", 0, waves.wave);
		// Replacing the list with an empty one removes the enemies, so the next update moves on to
		// wave 1 and waits again.
		battle.enemies = new ObjectList();
		waves.update();
		assertEquals(1, waves.wave);
		assertFalse("the next wave waits again", waves.active);
	}

	@Test
	public void everyFifthWaveFliesAndTheFirstTenAreRangedUnits() {
		Phone phone = Phone.fresh();
		phone.game.saveData.stage = 2;
		GameStage battle = Battlefield.load(phone, 2);
		// Stage 2 has 10 + 5 * 2 = 20 waves.
		assertEquals(20, battle.wave.waveCount);
		for (int wave = 0; wave < 20; wave++) {
			byte type = play(battle);
			// Waves 5, 10, 15 and 20 send non-ground types, and waves 1 to 10 send early-wave
			// types.
			assertEquals("wave " + (wave + 1), (wave + 1) % 5 != 0, Enemy.isGroundType(type));
			assertTrue("wave " + (wave + 1), wave >= 10 || Enemy.isEarlyWaveType(type));
		}
	}

	@Test
	public void aStageEndsWithItsLastWaveAndTheChallengeNever() {
		Phone phone = Phone.fresh();
		GameStage battle = Battlefield.load(phone, 0);
		for (byte stage = 0; stage <= 8; stage++) {
			phone.game.saveData.stage = stage;
			// A new manager takes its wave count from the save's stage: 10 + 5 * stage for
			// campaign stages 0 to 7, and 99 for the challenge.
			assertEquals("stage " + stage, stage < 8 ? 10 + 5 * stage : 99, new EnemyWaveManager(battle, phone.game).waveCount);
		}
		for (int wave = 0; wave < 10; wave++) {
			assertFalse(battle.wave.finished);
			play(battle);
		}
		assertTrue(battle.wave.finished);
		// The last wave's zero-based index stays 9 once the stage is finished, and 500 more
		// updates send no one.
		assertEquals(9, battle.wave.wave);
		int sent = Enemy.idCounter;
		for (int i = 0; i < 500; i++) {
			battle.wave.update();
		}
		assertEquals("nothing more comes", sent, Enemy.idCounter);

		battle = Battlefield.load(phone, 8);
		for (int wave = 0; wave < 12; wave++) {
			play(battle);
		}
		// After 12 challenge waves the challenge is not finished and is on wave 12.
		assertFalse(battle.wave.finished);
		assertEquals(12, battle.wave.wave);
	}

	/** Plays the current wave to its end, each enemy taken off as it comes; the wave's enemy type. */
	private static byte play(GameStage battle) {
		EnemyWaveManager waves = battle.wave;
		int wave = waves.wave;
		byte type = waves.enemyId;
		int sent = Enemy.idCounter;
		// The loop ends when the wave index changes or the stage finishes, or after 1000 updates.
		for (int i = 0; i < 1000 && waves.wave == wave && !waves.finished; i++) {
			waves.update();
			for (int e = 0; e < battle.enemies.size; e++) {
				assertEquals("wave " + (wave + 1), type, ((Enemy) battle.enemies.get(e)).type);
			}
			battle.enemies = new ObjectList();
		}
		// Every wave sends exactly 15 enemies.
		assertEquals("wave " + (wave + 1), 15, Enemy.idCounter - sent);
		return type;
	}

	private static int[] gate(TileMapRenderer map) {
		// Gates use attributes 5 to 8; the first attribute that has a tile gives the gate.
		for (int attribute = 5; attribute <= 8; attribute++) {
			try {
				return Battlefield.find(map, attribute);
			} catch (AssertionError none) {
				// another direction
			}
		}
		throw new AssertionError("no gate");
	}
}
