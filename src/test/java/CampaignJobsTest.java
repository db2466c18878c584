/*
 * Drives whole campaign flows through a simulated Phone. Each test builds a phone from a purchase
 * or a save, presses keys and advances ticks, then checks the game's fields, or the save as
 * Phone.restarted() reloads it. The helpers read, arm and win press keys in loops capped by a
 * count, so a flow that stalls stops looping and the asserts after it fail instead of hanging.
 * Private state, namely GameStage's static screen, the battle's confirmPrompt and the tutorial's
 * step, is read by reflection through field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The campaign behind the purchase, and the branches its flows take. */
public class CampaignJobsTest {

	@Test
	public void newCampaignGoesThroughDifficultyAndStoryToTheWorldMap() {
		Phone phone = Phone.bought();
		phone.settle(2);
		phone.press(Phone.FIRE);
		phone.settle(3);
		phone.press(Phone.FIRE);
		phone.settle(24);
		phone.press(Phone.FIRE);
		phone.settle(27);
		// These presses take the first choice at each prompt, and that choice stores 25 health per
		// wave; the UP choice tested below stores 40.
		assertEquals(25, phone.game.saveData.enemyHealthPerWave);
		// Each story page must be the current cgStep before its press, and ten ticks pass before
		// each FIRE turns it.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, phone.game.screen.cgStep);
			phone.tick(10);
			phone.press(Phone.FIRE);
		}
		phone.waitFor(16);
		phone.settle(8);
		// The story ends on the world map in state 0, with stage 0's opening dialogue.
		assertEquals(0, phone.game.screen.mapState);
		assertEquals(ImageLoader.readText("dialogues/dialogue_a_0.bmt"), phone.game.screen.openingDialogue.text);
	}

	@Test
	public void worldMapDialogueThenStageSelectOverOpenPlacesThenBriefingThenBattle() {
		// A save at stage 3 with places 0 and 1 won.
		Phone phone = Phone.saved(3, new int[] {0, 1}).continued();
		read(phone);
		assertTrue(phone.game.saveData.finished);
		// The cursor starts on place 6, the place stage 3 must win (see GameProgressTest). RIGHT
		// steps through the open places and wraps, giving 0, then 1, then back to 6.
		assertEquals(6, phone.game.menuIndex);
		int[] places = {0, 1, 6};
		for (int i = 0; i < places.length; i++) {
			phone.press(Phone.RIGHT);
			assertEquals(places[i], phone.game.menuIndex);
		}
		phone.press(Phone.FIRE);
		// FIRE on a place not yet won opens its briefing, state 1, with stage 3's b dialogue.
		assertEquals(1, phone.game.screen.mapState);
		assertEquals(ImageLoader.readText("dialogues/dialogue_b_3.bmt"), phone.game.screen.briefingDialogue.text);
		phone.intoBattle();
		// The battle's static stage is the chosen place, 6, not the save's stage 3.
		assertEquals(6, GameStage.stage);
	}

	@Test
	public void arsenalTakesAsManyUnitsAsTheRankAllowsThenReadyStartsPlay() {
		Phone phone = Phone.inBattle();
		// BACK declines the tutorial.
		phone.press(Phone.BACK);
		assertFalse(phone.game.screen.battle.tutorialShown);
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.FIRE);
		}
		// At score 0 the rank gives two slots, and stage 0 unlocks units 0 and 2 (see
		// GameProgressTest). Four presses therefore don't yet bring the prompt; the fifth does,
		// with only those two units in the slots.
		assertFalse(prompt(phone));
		phone.press(Phone.FIRE);
		assertTrue(prompt(phone));
		assertArrayEquals(new byte[] {0, 2, -1, -1, -1, -1}, phone.game.saveData.slots);
		phone.press(Phone.FIRE);
		// Yes on the prompt returns to screen 0, and 20 ticks later the first wave's wait timer is
		// running.
		assertEquals(0, screen());
		phone.tick(20);
		assertTrue(phone.game.screen.battle.wave.waitTimer > 0);
	}

	@Test
	public void firstStageTutorialLeadsThroughArsenalAndFirstUnit() {
		Phone phone = Phone.inBattle();
		GameStage battle = phone.game.screen.battle;
		Object tutorial = field(battle, "tutorial");
		// Each pass presses the key the tutorial's current step waits for, read from its private
		// step field. The loop stops when the tutorial closes, or after 60 presses.
		for (int i = 0; i < 60 && battle.tutorialShown; i++) {
			int step = ((Integer) field(tutorial, "step")).intValue();
			phone.tick(40);
			phone.press(step == 17 ? 109 : step == 31 ? Phone.DOWN : step == 33 ? Phone.RIGHT : Phone.FIRE);
		}
		assertFalse(battle.tutorialShown);
		assertEquals(0, screen());
		assertArrayEquals(new byte[] {0, 2, -1, -1, -1, -1}, phone.game.saveData.slots);
		// The tutorial ends with the same two slots filled and one tower built.
		assertEquals(1, battle.towers.size);
	}

	@Test
	public void secondStageShowsTheSupplyTutorialBeforePlay() {
		Phone phone = Phone.saved(1, new int[] {0}).continued();
		read(phone);
		phone.intoBattle();
		arm(phone);
		// On stage 1, arming leads to screen 10, which takes three FIRE presses before play starts
		// on screen 0.
		assertEquals(10, screen());
		for (int page = 0; page < 3; page++) {
			assertEquals(10, screen());
			phone.press(Phone.FIRE);
		}
		assertEquals(0, screen());
	}

	@Test
	public void wonStageIsSavedAndTheWorldMapOpensTheNextWithNewUnitAndRank() {
		Phone phone = Phone.inBattle();
		arm(phone);
		// A score of 450 is level 1 (400 to 899 in GameProgressTest), one level up from a fresh
		// save, so the win brings a promotion.
		phone.game.saveData.score = 450;
		phone.game.screen.battle.wave.finished = true;
		// One tick after the wave manager is marked finished, the battle shows screen 5.
		phone.tick(1);
		assertEquals(5, screen());
		win(phone);
		phone.waitFor(16);
		phone.settle(8);
		GameScreen map = phone.game.screen;
		// The map opens on place 1, stage 1's target, in state 2, the state a continued save also
		// opens in.
		assertEquals(1, phone.game.menuIndex);
		assertEquals(2, map.mapState);
		assertTrue(map.promotionNotice.text.indexOf("\u4e2d\u5c09") > 0);
		assertTrue(map.promotionNotice.text.indexOf("\u7a81\u51fb\u5175") > 0);
		assertEquals(ImageLoader.readText("dialogues/dialogue_a_1.bmt"), map.openingDialogue.text);
		// The reloaded save proves the win was written: stage 1, place 0 marked won, the score
		// kept and also recorded as the first high score.
		GameProgress save = Phone.restarted().game.saveData;
		assertTrue(save.active);
		assertEquals(1, save.stage);
		assertTrue(save.buttons[0]);
		assertEquals(450, save.score);
		assertFalse(save.finished);
		assertEquals(450, save.highScores[0]);
	}

	@Test
	public void continueTakesTheSavedCampaignToItsWorldMap() {
		Phone phone = Phone.saved(1, new int[] {0}).continued();
		assertEquals(1, phone.game.saveData.stage);
		assertEquals(1, phone.game.menuIndex);
		assertEquals(2, phone.game.screen.mapState);
	}

	@Test
	public void restartYesClearsTheSavedCampaignAndAsksTheDifficulty() {
		Phone phone = Phone.saved(1, new int[] {0}).toCampaignMenu();
		phone.press(Phone.FIRE);
		// The first FIRE picks restart; the second, with no key moved, picks yes.
		phone.settle(21);
		phone.press(Phone.FIRE);
		phone.settle(24);
		GameProgress save = Phone.restarted().game.saveData;
		assertFalse(save.active);
		assertEquals(0, save.stage);
		assertFalse(save.buttons[0]);
	}

	@Test
	public void finishingTheCampaignShowsCreditsThenUnlocksHellAndChallenge() {
		// A save at the last campaign stage with places 0 to 6 won, so the map opens on place 7.
		Phone phone = Phone.saved(7, new int[] {0, 1, 2, 3, 4, 5, 6}).continued();
		read(phone);
		assertEquals(7, phone.game.menuIndex);
		phone.intoBattle();
		arm(phone);
		phone.game.screen.battle.wave.finished = true;
		phone.tick(1);
		win(phone);
		phone.waitFor(19);
		phone.waitFor(26);
		phone.tick(20);
		phone.press(Phone.FIRE);
		phone.settle(2);
		GameProgress save = Phone.restarted().game.saveData;
		// The finished campaign is cleared from the save, and the flag that the hell test needs is
		// set.
		assertTrue(save.hardUnlocked);
		assertFalse(save.active);
		assertEquals(0, save.stage);
	}

	// The branches the flows rest on.

	@Test
	public void hellDifficultyIsRefusedUntilTheCampaignIsFinished() {
		Phone phone = Phone.bought();
		phone.settle(2);
		phone.press(Phone.FIRE);
		phone.settle(3);
		phone.press(Phone.FIRE);
		phone.settle(24);
		// UP moves to the other difficulty. FIRE on it without hardUnlocked leaves the game on the
		// same action, 24.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.tick(30);
		assertEquals(24, GameController.currentAction);
		// With the flag set, the same choice is taken and stores 40 health per wave.
		phone.game.saveData.hardUnlocked = true;
		phone.press(Phone.FIRE);
		phone.settle(27);
		assertEquals(40, phone.game.saveData.enemyHealthPerWave);
	}

	@Test
	public void secondNewCampaignTellsTheStoryFromItsFirstPage() {
		Phone phone = Phone.bought();
		// Plays a first campaign through by FIRE presses until action 8 (at most 100), then leaves
		// and starts a new one.
		for (int i = 0; i < 100 && GameController.currentAction != 8; i++) {
			phone.tick(25);
			phone.press(Phone.FIRE);
		}
		phone.settle(8);
		phone.press(Phone.BACK);
		phone.settle(2);
		phone.newCampaign();
		// The story starts again from page 0 rather than where the first campaign's story ended.
		assertEquals(0, phone.game.screen.cgStep);
	}

	@Test
	public void restartNoAndBackKeepTheSavedCampaign() {
		Phone phone = Phone.saved(1, new int[] {0}).toCampaignMenu();
		phone.press(Phone.FIRE);
		phone.settle(21);
		// DOWN moves to no. BACK then leaves the menu, and the reloaded save still holds stage 1.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.settle(20);
		phone.press(Phone.BACK);
		phone.settle(3);
		assertEquals(1, Phone.restarted().game.saveData.stage);
	}

	@Test
	public void wonPlaceSkipsTheBriefingAndBackLeavesTheMapOrTheArsenal() {
		Phone phone = Phone.saved(3, new int[] {0, 1}).continued();
		read(phone);
		// From place 6, RIGHT reaches place 0, which is already won.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		// FIRE on a won place stays in state 3 with no briefing, and the battle that loads is
		// stage 0.
		assertEquals(3, phone.game.screen.mapState);
		phone.settle(6);
		assertEquals(0, GameStage.stage);
		// BACK in the arsenal returns to the world map, whose dialogues are read again.
		phone.press(Phone.BACK);
		phone.waitFor(16);
		phone.settle(8);
		read(phone);
		phone.press(Phone.FIRE);
		// This time FIRE opens a briefing, and BACK after 12 ticks leaves it.
		assertEquals(1, phone.game.screen.mapState);
		phone.tick(12);
		phone.press(Phone.BACK);
		phone.settle(2);
	}

	/** The world map's dialogues read to the end: the stage select. */
	private static void read(Phone phone) {
		// Presses FIRE every 12 ticks until the map reaches state 3, at most 100 times; 12 more
		// ticks follow the last press.
		for (int i = 0; i < 100 && phone.game.screen.mapState != 3; i++) {
			phone.tick(12);
			phone.press(Phone.FIRE);
		}
		phone.tick(12);
	}

	/** The first stage's tutorial declined, the arsenal's slots filled with the first units, "ready?" yes. */
	private static void arm(Phone phone) {
		// BACK only when the tutorial is showing; otherwise a BACK would act on whatever screen is
		// open.
		if (phone.game.screen.battle.tutorialShown) {
			phone.press(Phone.BACK);
		}
		// Up to 20 FIRE presses while the battle stays on screen 1.
		for (int i = 0; i < 20 && screen() == 1; i++) {
			phone.press(Phone.FIRE);
		}
	}

	/** Keys on the victory screen until the game leaves the battle. */
	private static void win(Phone phone) {
		// Up to 10 presses, 40 ticks apart, while the action stays 6.
		for (int i = 0; i < 10 && GameController.currentAction == 6; i++) {
			phone.tick(40);
			phone.press(Phone.FIRE);
		}
	}

	private static int screen() {
		// screen is a static byte of GameStage, so the class itself is the reflection target.
		return ((Byte) field(GameStage.class, "screen")).intValue();
	}

	private static boolean prompt(Phone phone) {
		return ((Boolean) field(phone.game.screen.battle, "confirmPrompt")).booleanValue();
	}

	/** A private field: target is the object, or the class for a static one. */
	private static Object field(Object target, String name) {
		// Any reflection failure is rethrown unchecked, so the test fails with its cause.
		try {
			Class type = target instanceof Class ? (Class) target : target.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
