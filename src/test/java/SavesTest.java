/*
 * Checks which save records survive a restart. Record 1 holds the campaign, 2 the high scores and
 * moves, 3 the purchase and 4 the read-dialogue flag. Each record is loaded back by a new
 * controller from Phone.restarted, while Phone.fresh deletes every record store first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavesTest {

	@Test
	public void withoutSavesTheGameStartsNew() {
		GameController game = Phone.fresh().game;
		assertFalse(game.saveData.active);
		assertEquals(0, game.saveData.score);
		assertEquals(0, game.saveData.stage);
		// With nothing saved, all eight place flags are false, all six slots are -1 and the three
		// high scores are 0.
		assertArrayEquals(new boolean[8], game.saveData.buttons);
		assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, game.saveData.slots);
		assertArrayEquals(new int[3], game.saveData.highScores);
		assertFalse(game.purchased);
		assertFalse(game.saveData.finished);
	}

	@Test
	public void theLastSavedCampaignSurvivesARestart() {
		GameController game = Phone.fresh().game;
		GameProgress save = game.saveData;
		save.active = true;
		save.score = 700;
		save.stage = 3;
		// This first save is overwritten by the second, so the restart must read 1234 and stage 4.
		game.saveRecord((byte) 1);
		save.score = 1234;
		save.stage = 4;
		save.buttons[0] = save.buttons[1] = save.buttons[6] = true;
		save.slots[0] = 0;
		save.slots[1] = 2;
		save.slots[2] = 5;
		save.enemyHealthPerWave = 40;
		save.enemyBaseHealth = 70;
		save.killReward = 7;
		save.startingGold = 220;
		save.hardUnlocked = true;
		// These last two values belong to other records, so saving record 1 does not store them.
		save.highScores[0] = 999;
		save.finished = true;
		game.saveRecord((byte) 1);

		GameProgress loaded = Phone.restarted().game.saveData;
		assertTrue(loaded.active);
		assertEquals(1234, loaded.score);
		assertEquals(4, loaded.stage);
		assertArrayEquals(save.buttons, loaded.buttons);
		assertArrayEquals(new byte[] {0, 2, 5, -1, -1, -1}, loaded.slots);
		assertEquals(40, loaded.enemyHealthPerWave);
		assertEquals(70, loaded.enemyBaseHealth);
		assertEquals(7, loaded.killReward);
		assertEquals(220, loaded.startingGold);
		assertTrue(loaded.hardUnlocked);
		assertEquals("high scores have their own record", 0, loaded.highScores[0]);
		assertFalse("so has the dialogue flag", loaded.finished);
	}

	@Test
	public void highScoresThePurchaseAndTheReadDialogueSurviveARestart() {
		GameController game = Phone.fresh().game;
		game.saveData.highScores = new int[] {900, 500, 20};
		game.saveData.highMoves = new int[] {80, 70, 0};
		game.saveRecord((byte) 2);
		game.purchased = true;
		game.saveRecord((byte) 3);
		game.saveData.finished = true;
		game.saveRecord((byte) 4);
		// Changed after the last save, so it is lost on restart and stage reads 0.
		game.saveData.stage = 5;

		GameController restarted = Phone.restarted().game;
		assertArrayEquals(new int[] {900, 500, 20}, restarted.saveData.highScores);
		assertArrayEquals(new int[] {80, 70, 0}, restarted.saveData.highMoves);
		assertTrue(restarted.purchased);
		assertTrue(restarted.saveData.finished);
		assertEquals("the campaign was not saved", 0, restarted.saveData.stage);
	}
}
