/*
 * Checks GameProgress on its own: level and slots from score, units unlocked by stage, the target
 * place of each stage, high-score tables and clearing. JUnit builds a new test instance for each
 * test, so every test starts from a new GameProgress. getSlotCount and getUnlockedUnits also read
 * the static GameStage.stage, so it is reset to 0 before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameProgressTest {

	private final GameProgress progress = new GameProgress();

	@Before
	public void aCampaignBattle() {
		GameStage.stage = 0;
	}

	@Test
	public void scoreGivesTheLevelAndTheLevelTheRank() {
		// Levels begin at 400, 900, 1500, 2100, 2800, 3600, 4500, 5500 and 6600. The slots are 2
		// at level 0, 3 at levels 1 and 2, 4 at levels 3 to 5, 5 at levels 6 to 8, and 6 at level
		// 9.
		int[] score = {0, 399, 400, 899, 900, 1499, 1500, 2099, 2100, 2799, 2800, 3599, 3600, 4499, 4500, 5499, 5500, 6599, 6600};
		int[] level = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9};
		int[] rank = {2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6};
		for (int i = 0; i < score.length; i++) {
			progress.score = score[i];
			// Before reset, the level still holds the previous score's value, so a level up shows
			// only when this score's level is higher.
			assertEquals("a level up waits for the level to be recomputed", level[i] > progress.level, progress.hasLevelUp());
			progress.reset();
			assertEquals("score " + score[i], level[i], progress.level);
			assertEquals("score " + score[i], rank[i], progress.getSlotCount());
			assertFalse(progress.hasLevelUp());
		}
		progress.score = 0;
		progress.reset();
		GameStage.stage = 8;
		// In the challenge the slot count is 6 whatever the level.
		assertEquals("challenge: every slot", 6, progress.getSlotCount());
	}

	@Test
	public void stagesUnlockUnitsAndChallengeHasAll() {
		// One string per stage: an X marks each unlocked unit of the twelve. Stage 8 unlocks what
		// stage 7 does, and stage 9 unlocks all.
		String[] units = {"X.X.........", "XXX.........", "XXX..X......", "XXXX.X......", "XXXX.XX.....",
				"XXXX.XX.X...", "XXXXXXX.X...", "XXXXXXXXXX..", "XXXXXXXXXX..", "XXXXXXXXXXXX"};
		for (byte stage = 0; stage < units.length; stage++) {
			progress.stage = stage;
			assertEquals("stage " + stage, units[stage], marks(progress.computeUnlockedUnits()));
		}
		progress.stage = 0;
		progress.reset();
		// getUnlockedUnits returns what reset computed for stage 0, unless the battle stage is the
		// challenge.
		assertEquals(units[0], marks(progress.getUnlockedUnits()));
		GameStage.stage = 8;
		assertEquals(units[9], marks(progress.getUnlockedUnits()));
	}

	private static String marks(boolean[] flags) {
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < flags.length; i++) {
			marks.append(flags[i] ? 'X' : '.');
		}
		return marks.toString();
	}

	@Test
	public void winningEachStagesPlaceLeadsThroughTheCampaignAndBack() {
		progress.clear();
		byte[] stages = {0, 1, 2, 3, 4, 4, 4, 5, 6, 7};
		byte[] places = {0, 1, 0, 6, 2, 3, 4, 5, 6, 7};
		// Stage 4 must win three places, 2, 3 and 4, before moving to 5. The count of open places
		// grows along the way.
		int[] open = {1, 2, 2, 3, 6, 6, 6, 7, 7, 8};
		for (int win = 0; win < stages.length; win++) {
			assertEquals(stages[win], progress.stage);
			byte place = progress.getStageTarget();
			assertEquals("stage " + progress.stage, places[win], place);
			assertEquals(open[win], progress.countSlots());
			assertTrue("the map shows the place to win", progress.computeVisibleSlots()[place]);
			// advanceStage leaves the stage unchanged while its target place is not marked won.
			if (!progress.buttons[place]) {
				progress.advanceStage();
				assertEquals("its place not won yet", stages[win], progress.stage);
			}
			progress.buttons[place] = true;
			progress.advanceStage();
		}
		// Winning stage 7's place takes the stage back to 0, while stage 8 never advances.
		assertEquals("after the last stage the campaign starts over", 0, progress.stage);
		progress.stage = 8;
		progress.advanceStage();
		assertEquals(8, progress.stage);
	}

	@Test
	public void aHighScoreTakesTheFirstLowerPlace() {
		int[] scores = {300, 200, 100, 50, 400};
		// Three places are kept. 50 is below all three and is not recorded, while 400 takes the
		// first place and pushes 100 out. Moves follow the same rule.
		boolean[] recorded = {true, true, true, false, true};
		for (int i = 0; i < scores.length; i++) {
			progress.score = scores[i];
			progress.moves = scores[i];
			assertEquals(recorded[i], progress.recordHighScore());
			assertEquals(recorded[i], progress.recordHighMoves());
		}
		assertArrayEquals(new int[] {400, 300, 200}, progress.highScores);
		assertArrayEquals(new int[] {400, 300, 200}, progress.highMoves);
	}

	@Test
	public void clearingStartsANewCampaignAndKeepsTheHighScores() {
		progress.score = 2000;
		progress.stage = 5;
		progress.active = true;
		progress.finished = true;
		progress.buttons[3] = true;
		progress.slots[0] = 4;
		progress.highScores[0] = 2000;
		// clear resets the campaign fields and the slots to -1 (empty), but keeps the high scores.
		progress.clear();
		assertEquals(0, progress.score);
		assertEquals(0, progress.stage);
		assertFalse(progress.active);
		assertFalse(progress.finished);
		assertArrayEquals(new boolean[8], progress.buttons);
		assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, progress.slots);
		assertEquals(2000, progress.highScores[0]);
	}
}
