/*
 * Walks the start of the game: logos, the sound question, the intro and the main menu. It checks
 * that a tap on a bottom corner works as a soft key and that the test's own SMS completes the
 * purchase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logosThenSoundQuestionThenIntroThenMainMenu() {
		Phone phone = Phone.fresh();
		assertEquals(0, GameController.currentAction);
		phone.tick(60);
		phone.press(Phone.OK);
		phone.waitFor(1);
		assertTrue(phone.game.musicEnabled);
		phone.tick(50);
		phone.press(Phone.FIRE);
		phone.waitFor(2);
	}

	@Test
	public void theSoftKeysAtTheScreensBottomCornersAnswerATap() {
		Phone phone = Phone.fresh();
		phone.tick(60);
		// Near the bottom-right corner of the 320 by 240 screen, the tap acts as the right soft
		// key.
		phone.game.pointerPressed(300, 230);
		phone.waitFor(1);
		assertFalse("the right soft key: no sound", phone.game.musicEnabled);
		phone.tick(50);
		phone.press(Phone.FIRE);
		phone.settle(2);
		phone.press(Phone.FIRE);
		// State 18 is the purchase page, where the same tap goes back to the main menu.
		phone.settle(18);
		phone.game.pointerPressed(300, 230);
		phone.waitFor(2);
	}

	@Test
	public void boughtThroughTheTestsOwnSms() {
		Phone phone = Phone.bought();
		assertTrue(phone.game.purchased);
	}
}
