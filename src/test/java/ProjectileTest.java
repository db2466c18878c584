/*
 * Checks that a shell from unit 2 flies to its target before it hits, damaging every enemy within
 * 40 pixels of it by the unit's power less armour. A sniper's shot is also fired a thousand times
 * at fresh enemies, and an outright kill must happen at least once and in fewer than one shot in
 * ten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectileTest {

	@Test
	public void aShellHitsWhereItLandsAndEveryEnemyWithinItsBlast() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		Tower tank = new Tower((byte) 2, battle, 320, 320);
		Enemy target = Battlefield.enemy(battle, 7, 420, 320, 12, 0);
		// Placed 40 pixels straight below the target, while beyond sits 41 pixels to its left.
		Enemy edge = Battlefield.enemy(battle, 7, 420, 360, 12, 0);
		Enemy beyond = Battlefield.enemy(battle, 7, 379, 320, 12, 0);
		int full = health(target);
		// The shell starts at the tank's position, 100 pixels left of the target.
		Projectile shell = new Projectile((byte) 2, battle, tank.posX, tank.posY, target, (byte) 0, tank);
		battle.bullets.add(shell);
		for (int i = 0; i < 4; i++) {
			shell.update();
		}
		assertEquals("100 pixels at 20 a tick: still flying", full, health(target));
		shell.update();
		// Hitting takes the shell out of battle.bullets.
		assertFalse(battle.bullets.contains(shell));
		int hit = Tower.getAttackPower((byte) 2, (byte) 0) - Enemy.computeArmor((byte) 7, (byte) 12);
		assertEquals(full - hit, health(target));
		assertEquals("40 pixels away: in the blast", full - hit, health(edge));
		assertEquals("41 pixels away: not", full, health(beyond));
	}

	@Test
	public void aSnipersShotSometimesKillsOutright() {
		GameStage battle = Battlefield.load(Phone.fresh(), 0);
		Tower sniper = new Tower((byte) 4, battle, 320, 320);
		int outright = 0;
		for (int i = 0; i < 1000; i++) {
			Enemy target = Battlefield.enemy(battle, 7, 500, 500, 12, 0);
			int full = health(target);
			// The shot starts on the target itself, so one update resolves it.
			new Projectile((byte) 5, battle, 500, 500, target, (byte) 0, sniper).update();
			if (battle.enemies.contains(target)) {
				assertEquals(full - (Tower.getAttackPower((byte) 4, (byte) 0) - 8), health(target));
				// Survivors are removed so that the enemy list does not grow over the thousand
				// shots.
				battle.enemies.remove(target);
			} else {
				outright++;
			}
		}
		assertTrue("4 in 100: " + outright + " in 1000", outright > 0 && outright < 100);
	}

	private static int health(Enemy enemy) {
		// Health is a private field, read by reflection.
		return ((Integer) Battlefield.get(enemy, "health")).intValue();
	}
}
