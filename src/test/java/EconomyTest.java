/*
 * Checks Economy, the battle's gold and population. Capacity follows the save's level, and gold
 * follows the difficulty's starting gold, except in the challenge stage 8. Gold and stored
 * population change all or nothing: a request that doesn't fit is refused and leaves the value as
 * it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EconomyTest {

	@Test
	public void aBattleStartsWithTheDifficultysGoldAndTheRanksPopulation() {
		Phone phone = Phone.fresh();
		GameStage battle = phone.game.screen.battle;
		phone.game.saveData.startingGold = 350;
		// The capacity for each level from 0 to 9.
		int[] capacity = {10, 15, 20, 35, 50, 70, 90, 115, 140, 170};
		for (int level = 0; level < capacity.length; level++) {
			phone.game.saveData.level = level;
			Economy economy = new Economy(battle);
			assertEquals("level " + level, capacity[level], economy.capacity);
			assertEquals(350, economy.gold);
			assertEquals(0, economy.population);
			assertEquals("the first population purchase", 5000, economy.populationPrice);
		}
		// After setStage(8), the battle's economy has 150 capacity and 280 gold, ignoring both the
		// level and the 350 set above.
		battle.setStage((byte) 8);
		assertEquals("challenge: its own population, whatever the rank", 150, battle.economy.capacity);
		assertEquals("challenge: its own gold", 280, battle.economy.gold);
	}

	@Test
	public void goldIsSpentOnlyWhenThereIsEnough() {
		Economy economy = Phone.fresh().game.screen.battle.economy;
		economy.gold = 0;
		economy.addGold(120);
		// 121 is more than the 120 held, so it is refused and nothing is taken. Spending exactly
		// the 120 held succeeds and leaves 0.
		assertFalse(economy.spendGold(121));
		assertEquals(120, economy.gold);
		assertTrue(economy.spendGold(120));
		assertEquals(0, economy.gold);
	}

	@Test
	public void populationIsStoredUpToTheCapacityAndReleasedDownToNone() {
		Economy economy = Phone.fresh().game.screen.battle.economy;
		assertEquals(10, economy.capacity);
		assertTrue(economy.tryStore(6));
		// 6 + 5 = 11 is past the capacity of 10, so none of the 5 is stored. Adding 4 instead
		// fills it to exactly 10.
		assertFalse("past the capacity", economy.tryStore(5));
		assertEquals(6, economy.population);
		assertTrue(economy.tryStore(4));
		assertEquals(10, economy.population);
		assertFalse("more than is stored", economy.tryRelease(11));
		assertEquals(10, economy.population);
		assertTrue(economy.tryRelease(10));
		assertEquals(0, economy.population);
	}

	@Test
	public void buyingPopulationAddsCapacityAndRaisesTheNextPrice() {
		Economy economy = Phone.fresh().game.screen.battle.economy;
		// Capacity goes from 10 to 15, and the next price from 5000 to 5500.
		economy.upgradeCapacity(5);
		assertEquals(15, economy.capacity);
		assertEquals(5500, economy.populationPrice);
	}
}
